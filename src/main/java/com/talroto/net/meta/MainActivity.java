/*
 * Hosts an Egret native player full screen. On create it configures the engine, registers the
 * game's native interfaces and fetches a version JSON on a background thread. When that parses,
 * the thread sends code 200 to mHandler, which sets connect_ok once and loads that version's
 * index.html, swapping the layout for the engine's root view. HttpRequest's timer calls init_index
 * again until connect_ok is set. The rest handles back-press exit, a device identifier lookup and
 * ad status messages sent back to the game.
 */
package com.talroto.net.meta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	private EgretNativeAndroid nativeAndroid;

	private final String TAG = "MainActivity";

	private String ad_uid = "";
	private String ad_tag = "";
	private String ad_type= "";
	private String ad_ext = "";
	private String version;

	/**
	 * The version_url system property overrides this address; without it the built-in default
	 * applies.
	 */
	private String version_url = System.getProperty("version_url", "https://cdn.gamestudio.example/gongf/client_233/version20210527v1.json");

	/**
	 * Written by mHandler after the first version read succeeds. HttpRequest's timer thread reads
	 * it to decide whether to retry, and mHandler reads it to ignore later successes.
	 */
	public boolean connect_ok;
	/**
	 * Keeps the network error dialog to one showing per activity instance, whether it comes from
	 * onCreate or mHandler.
	 */
	public boolean has_show = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// A launcher MAIN intent reaching an instance that is not the task root finishes at once,
		// so no second copy is stacked on the existing task.
		if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null
				&& getIntent().getAction().equals(Intent.ACTION_MAIN)) {
			finish();
			return;
		}
		// 全屏化
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		nativeAndroid = new EgretNativeAndroid(this);
		// Returning here skips the interface setup and init_index, so the engine is never
		// initialized and only the plain layout stays on screen.
		if (!nativeAndroid.checkGlEsVersion()) {
			Toast.makeText(this, "This device does not support OpenGL ES 2.0.",Toast.LENGTH_LONG).show();
			return;
		}

		nativeAndroid.config.preloadPath = "/sdcard/samplegame/";
		nativeAndroid.config.showFPS = false;
		nativeAndroid.config.fpsLogTime = 60;
		nativeAndroid.config.disableNativeRender = false;
		nativeAndroid.config.clearCache = false;
		nativeAndroid.config.loadingTimeout = 0;

		setExternalInterfaces();

		// The dialog is only a warning: init_index runs either way, and its retry timer keeps
		// trying until a version arrives.
		if (!checkNet(this) && !has_show) {

			show_dialog();
			has_show = true;
		}
		init_index();

	}

	/**
	 * Each call starts its own thread and HttpRequest, so fetches can overlap; the connect_ok
	 * check in mHandler lets only the first success initialize the engine.
	 */
	public void init_index() {

			new Thread(){
				public void run(){


					HttpRequest httpRequest = new HttpRequest();
					// The random number is the whole query string, so each request URL differs,
					// such as version_url?0.734.
					String http_str = httpRequest.sendGet(version_url,Math.random()+"",MainActivity.this);

					try {
						// A failed request returns "", and that makes JSONObject throw, as does a
						// missing "version" key. The exception is only printed and no message is
						// sent, so the retry timer becomes the only way forward.
						JSONObject j_object = new JSONObject(http_str);
						version = j_object.getString("version");
						Message msg = mHandler.obtainMessage(200);
						msg.sendToTarget();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}.start();

	}
	public void show_dialog(){

		new AlertDialog.Builder(this).setMessage("网络错误，请检查网络情况后重试")
				.setPositiveButton("确定", null)
				.create()
				.show();
	}

	/**
	 * Only mobile and Wi-Fi are checked; any other network type, or none at all, gives false.
	 */
	public  static boolean checkNet(Context context) {
		boolean isMobileConn, isWifiConn;

		isMobileConn = isMobileConnection(context);
		isWifiConn = isWIFIConnection(context);

		return (isMobileConn || isWifiConn);
	}

	/**
	 * 判断当前的网络是否为手机网络
	 *
	 * @param context
	 *            当前上下文环境
	 * @return
	 */
	public static boolean isMobileConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// A null NetworkInfo means the device has no network of this type, and it counts as
		// disconnected.
		return info == null ? false : info.isConnected();
	}

	/**
	 * 判断当前的网络是否为wifi
	 *
	 * @param context
	 *            当前上下文环境
	 * @return
	 */
	public static boolean isWIFIConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info == null ? false : info.isConnected();
	}

	/**
	 * This is created during field initialization on the main thread, so messages posted from the
	 * fetch thread are handled on the main thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The fetch thread sends only code 200; any other code falls through to the network
			// check below.
			if (msg.what == 200) {
				if(connect_ok) return;
				connect_ok = true;
				init_with_index();
			} else {
				if(!checkNet(MainActivity.this)&& !has_show){
					show_dialog();
					has_show = true;
				}
				Log.d(TAG,"网络错误");
			}
		}
	};

	public void init_with_index(){
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {


				// The fetched version becomes a path segment, so version "v3" gives a path ending
				// in /v3/index.html.
				String main_url = "https://cdn.gamestudio.example/gongf/client_233/"+version+"/index.html";

				Log.d(TAG,main_url);

				// On success the engine's root view replaces activity_main; on failure the plain
				// layout stays and the failure is only logged.
				if (!nativeAndroid.initialize(main_url)) {
					Log.d(TAG,"init fail");
				} else {
					setContentView(nativeAndroid.getRootFrameLayout());
				}
			}
		});
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	protected void onPause() {
		super.onPause();
		this.nativeAndroid.pause();
	}

	protected void onResume() {
		super.onResume();
		this.nativeAndroid.resume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Counts back presses inside the current one-second window; the exit timer task resets it to
	 * 0.
	 */
	private int tap_time = 0;
	private Timer mExitTimer;
	private Toast toast;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			tap_time++;
			// On the first press tap_time becomes 1, the toast shows and a 1000 ms reset is armed.
			// A second press before the reset reaches the else branch and exits. Without one,
			// tap_time returns to 0 and the next press starts over.
			if(tap_time == 1){
				mExitTimer = new Timer();
				setExitTimerTask();
				toast = Toast.makeText(this, "再次点击退出", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 200);
				toast.show();
			}else{
				try {

					mExitTimer.cancel();
					toast.cancel();

				} catch (Exception e) {
					e.printStackTrace();
				}

				gameExit();
			}
			// Returning true consumes every back press, so the default back action never runs and
			// the app leaves only through gameExit.
			return true;

		}

		return super.onKeyDown(keyCode, event);
	}

	private void setExitTimerTask() {
		// The task runs on the timer's own thread and cancels that timer after its single run.
		mExitTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				try {

					mExitTimer.cancel();
					toast.cancel();

				} catch (Exception e) {
					e.printStackTrace();
				}
				tap_time = 0;
			}
		}, 1000);
	}

	public void gameExit() {
		Log.d(TAG, "gameExit: ");
		finish();
	}

	private void setExternalInterfaces() {

		// Echoes each message back to the game through sendToJS with a prefix, so "hi" returns as
		// "Native get message: >>> hi".
		this.nativeAndroid.setExternalInterface("sendToNative", new INativePlayer.INativeInterface() {
			public void callback(String message) {
				String msg = "Native get message: >>> " + message;
				Log.d(TAG, msg);
				MainActivity.this.nativeAndroid.callExternalInterface("sendToJS", msg);
			}
		});

		this.nativeAndroid.setExternalInterface("showVideoAd", new INativePlayer.INativeInterface() {
			public void callback(String message) {

				Log.d(TAG, "show video ad: " + message);
				// The message needs at least four "##"-separated fields: uid, tag, type and ext.
				// For example, "u1##t1##reward##x" sets ad_type "reward" and ad_ext "x". Fewer
				// fields throw ArrayIndexOutOfBoundsException inside this callback.
				String[] ad_info = message.split("##");

				ad_uid = ad_info[0];
				ad_tag = ad_info[1];
				ad_type = ad_info[2];
				ad_ext  = ad_info[3];

				showVideoAd(ad_type);

			}
		});
		this.nativeAndroid.setExternalInterface("getImei", new INativePlayer.INativeInterface() {
			public void callback(String message) {

				String IMEI  = getDeviceIdentifier();
				Log.d(TAG, "IMEI##" + IMEI );

				// The reply is "GET_IMEI##" followed by the identifier, which may be empty.
				MainActivity.this.nativeAndroid.callExternalInterface("callMainFunc", "GET_IMEI##" + IMEI);
			}
		});

		this.nativeAndroid.setExternalInterface("exit_game", new INativePlayer.INativeInterface() {
			public void callback(String message) {
				// Ends the whole process at once instead of finishing the activity.
				System.exit(0);
			}
		});

		this.nativeAndroid.setExternalInterface("sendevent", new INativePlayer.INativeInterface() {
			public void callback(String message) {

				Log.d(TAG, "原生事件上报" + message );

				try {
					// A limit of -1 keeps trailing empty fields, so "login##" still gives two
					// entries and event_info[1] is "" instead of missing.
					String[] event_info = message.split("##", -1);

					JSONObject json_param = new JSONObject();

					if(event_info[1].length() > 0){
						// Parameters are "::"-separated key!!value pairs: "login##lv!!3::vip!!1"
						// builds {"lv":"3","vip":"1"}. A pair without "!!" throws at par[1], and
						// the catch below drops the pairs after it.
						String[] param = event_info[1].split("::");

						for(int i=0;i< param.length;i++){

							String[] par = param[i].split("!!");

							json_param.put(par[0], par[1]);
							Log.d(TAG, "原生事件上报参数" + par[0] + par[1] );
						}
					}

					Log.d(TAG, "原生事件上报类型" + event_info[0]);

				}catch (Exception e){
					e.printStackTrace();

				}
			}
		});

		this.nativeAndroid.setExternalInterface("adbuttonshow", new INativePlayer.INativeInterface() {
			public void callback(String message) {

				Log.d(TAG, "******adbuttonshow" + message );
			}
		});
		this.nativeAndroid.setExternalInterface("hideNativeView", new INativePlayer.INativeInterface() {
			public void callback(String message) {

				Log.d(TAG, "******hideNativeView");

			}
		});
		this.nativeAndroid.setExternalInterface("showBannerAd", new INativePlayer.INativeInterface() {
			public void callback(String message) {


			}
		});
		this.nativeAndroid.setExternalInterface("getbannerheight", new INativePlayer.INativeInterface() {
			public void callback(String message) {

			}
		});


	}

	/**
	 * ANDROID_ID is read only when READ_PHONE_STATE is granted to this package. Otherwise imei
	 * still holds the literal "" and the MAC fallback runs with its colons removed, so "0A:1B:…"
	 * becomes "0A1B…".
	 */
	private String getDeviceIdentifier() {
		String imei = "";
		Context appContext = getApplicationContext();

		boolean hasReadPhoneStatePermission = getPackageManager().checkPermission(android.Manifest.permission.READ_PHONE_STATE,"com.talroto.net.meta") == PackageManager.PERMISSION_GRANTED;
		if (hasReadPhoneStatePermission) {

			imei = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		if(imei == ""){

			try {
				imei = getLocalMac(appContext).replace(":","");
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return imei;

	}

	/**
	 * Tries eth1 first, then wlan0, and returns "" when neither exists or a SocketException
	 * occurs.
	 */
	private static String getLocalMac(Context context) {
		String mac = "";
		StringBuffer buf = new StringBuffer();
		NetworkInterface networkInterface = null;
		try {
			networkInterface = NetworkInterface.getByName("eth1");
			if (networkInterface == null) {
				networkInterface = NetworkInterface.getByName("wlan0");
			}
			if (networkInterface == null) {
				return "";
			}
			// A null address throws in the loop; getDeviceIdentifier catches that and keeps "".
			byte[] addr = networkInterface.getHardwareAddress();
			for (byte b : addr) {
				// %02X prints each byte as two uppercase hex digits, negative ones included, so
				// (byte)-1 prints "FF"; a colon follows each byte.
				buf.append(String.format("%02X:", b));
			}
			if (buf.length() > 0) {
				// Drops the colon left after the last byte, so six bytes give 17 characters.
				buf.deleteCharAt(buf.length() - 1);
			}
			mac = buf.toString();
		} catch (SocketException e) {
			e.printStackTrace();
			return "";
		}
		return mac;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	/**
	 * code_id is not used; each call reports success at once through sendReward, using the ad_type
	 * and ad_ext stored by the showVideoAd interface.
	 */
	public void showVideoAd(String code_id){

		sendReward();

	}


	private void hideLoading(){
		Log.e("激励视频","hide loding");
		// Loading commands carry no fields, only the fixed command word.
		nativeAndroid.callExternalInterface("callMainFunc","HIDE_LOADING");
	}

	private void showLoading(){
		Log.e("激励视频","show loding");
		nativeAndroid.callExternalInterface("callMainFunc","SHOW_LOADING");
	}
	private void sendReward(){

		// Every ad status has the form CODE##ad_type##ad_ext and goes to the game's callMainFunc,
		// so type "reward" with ext "x" gives "AD_SUCC##reward##x".
		String status_str ="AD_SUCC##" + ad_type + "##" + ad_ext;

		Log.e("激励视频",status_str);
		nativeAndroid.callExternalInterface("callMainFunc",status_str);

	}

	private void videoTimeout(){

		String status_str ="AD_TIMEOUT##" + ad_type + "##" + ad_ext;
		Log.e("激励视频",status_str);
		nativeAndroid.callExternalInterface("callMainFunc",status_str);

	}

	private void videoClosed(){

		String status_str ="CLOSE_AD##" + ad_type + "##" + ad_ext;
		Log.e("激励视频",status_str);
		nativeAndroid.callExternalInterface("callMainFunc",status_str);

	}

	private void videoError(){
		String status_str ="AD_VIDEO_FAIL##" + ad_type + "##" + ad_ext;
		Log.e("激励视频",status_str);
		nativeAndroid.callExternalInterface("callMainFunc",status_str);
	}

}
