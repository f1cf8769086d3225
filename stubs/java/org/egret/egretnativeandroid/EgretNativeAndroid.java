// Stand-in for the Egret runtime, a renderer that no registry serves: it renders nothing, and keeps
// what MainActivity hands it where the game's side can read and call it.
package org.egret.egretnativeandroid;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.egret.runtime.launcherInterface.INativePlayer;

public class EgretNativeAndroid {

	public static class Config {
		public String preloadPath;
		public boolean showFPS;
		public int fpsLogTime;
		public boolean disableNativeRender;
		public boolean clearCache;
		public int loadingTimeout;
	}

	public final Config config = new Config();
	/** The native functions the game's JS can call, by name. */
	public final Map<String, INativePlayer.INativeInterface> externalInterfaces = new HashMap<>();
	/** Each (name, message) sent to the game's JS, in order. */
	public final List<String[]> sentToJS = new ArrayList<>();
	/** The URL the page was loaded from; null until initialize. */
	public String url;
	public boolean paused;

	private final Activity activity;
	private FrameLayout rootFrameLayout;

	public EgretNativeAndroid(Activity activity) {
		this.activity = activity;
	}

	public boolean checkGlEsVersion() {
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
	}

	public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
		externalInterfaces.put(name, callback);
	}

	/**
	 * This stub only logs the message and records it, while Egret delivers it to the game's JS.
	 */
	public void callExternalInterface(String name, String message) {
		Log.d("EgretNativeAndroid", name + " <<< " + message);
		sentToJS.add(new String[] {name, message});
	}

	/**
	 * This stub only stores the URL and makes an empty FrameLayout, while Egret loads and runs the
	 * game from that URL.
	 */
	public boolean initialize(String url) {
		this.url = url;
		rootFrameLayout = new FrameLayout(activity);
		return true;
	}

	public FrameLayout getRootFrameLayout() {
		return rootFrameLayout;
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}
}
