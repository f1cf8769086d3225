/*
 * Performs a blocking HTTP GET with a query string and returns the whole response body joined into
 * one string, or an empty string when the request fails before any data is read. Each call also
 * arms a one-shot 3-second timer that calls back into the given activity's init_index. A request
 * that has not produced a version by then is therefore started again.
 */
package com.talroto.net.meta;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HttpRequest {

    /**
     * The activity whose flags the timer checks and whose init_index it calls; each sendGet
     * replaces it.
     */
    private MainActivity mainActivity;

    private Timer mTimer;

    public String sendGet(String url, String param,MainActivity context) {
        String result = "";
        BufferedReader in = null;
        mainActivity = context;
        try {
            // The timer is armed before connecting, so it fires after 3 s whether the request has
            // finished, is still blocked or has failed.
            mTimer = new Timer();
            setTimerTask();
            // The param is appended after "?" without encoding: url "u" with param "0.42" gives
            // "u?0.42".
            String urlNameString =url + "?" + param;
            URL realUrl = new URL(urlNameString);
            // 打开和URL之间的连接
            URLConnection connection = realUrl.openConnection();
            // Exceeding either 10 s limit throws; the catch below then returns whatever was read,
            // usually "".
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // 设置通用的请求属性
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("user-agent","Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            connection.connect();
            // 获取所有响应头字段
            Map<String, List<String>> map = connection.getHeaderFields();
            // 遍历所有的响应头字段
            for (String key : map.keySet()) {
                // Prints every response header to standard output.
                System.out.println(key + "--->" + map.get(key));
            }
            in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                // Lines are joined with no separator, so the line breaks in the body are dropped.
                result += line;
            }
        } catch (Exception e) {
            // A failure partway through reading keeps the partial text already added to result.
            System.out.println("发送GET请求出现异常！" + e);
            e.printStackTrace();
        }
        // 使用finally块来关闭输入流
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return result;
    }

    /** * 设置定时器检查网络状态 */
    private void setTimerTask()
    {
        // After 3000 ms, refetch through init_index unless the activity has already read a
        // version or been destroyed. That call arms a new timer, so retries repeat every 3 s until
        // connect_ok is true or the activity is gone.
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                Log.d("ContentValues", "connectagain");
                // Cancelling after this single run ends the timer's thread.
                mTimer.cancel();

                if(!mainActivity.connect_ok && !mainActivity.isDestroyed()) {
                    mainActivity.init_index();
                }

            }
        }, 3000);
    }


}
