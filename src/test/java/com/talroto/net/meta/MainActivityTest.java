/*
 * Runs MainActivity end to end under Robolectric against a local HTTP server that answers the
 * version fetch. Before each test, serveVersion starts that server on a free loopback port and
 * puts its URL in the version_url system property. Each test queues the response bodies it needs,
 * launches through Launcher.launcherIntent, and runs the main looper until the runtime's root
 * layout has replaced the launch layout. The runtime is read from MainActivity's private
 * nativeAndroid field, and its externalInterfaces and sentToJS serve as the game's side. After
 * each test, waitOutTimers waits for Timer threads and then stops the server.
 */
package com.talroto.net.meta;

import static com.talroto.net.meta.Launcher.launcherIntent;
import static com.talroto.net.meta.Launcher.runMainLooperUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, run through MainActivity as Robolectric launches it, with the game's JS played here. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Gives the app version v5; launchLoaded queues it before launching.
	 */
	private static final String VERSION_V5 = "{\"version\":\"v5\"}";

	private HttpServer server;
	/** The bodies the version server answers, one a request; it waits up to 5 s for the next. */
	private final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
	/**
	 * Counts requests as they arrive, so tests can count fetch attempts even while a request is
	 * still waiting for its body.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private String url;

	@Before
	public void serveVersion() throws Exception {
		// Port 0 picks a free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			String body;
			try {
				// If nothing is queued within 5 s, or the wait is interrupted, the body is null
				// and the request gets an empty body with status 200.
				body = bodies.poll(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				body = null;
			}
			byte[] bytes = (body == null ? "" : body).getBytes("UTF-8");
			// A length of 0 makes HttpServer use chunked encoding, which close ends with no data,
			// so an empty body still reads as empty.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/version.json";
		// Set before any launch, because each test launches only after this method has run.
		System.setProperty("version_url", url);
	}

	/** Lets the retry and Back timers of this test run out, so that none reaches the next. */
	@After
	public void waitOutTimers() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// java.util.Timer names its threads "Timer-" plus a number; each such thread gets up
			// to 5 s to end.
			if (thread.getName().startsWith("Timer-")) {
				thread.join(5000);
			}
		}
		// A delay of 0 closes the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	private static EgretNativeAndroid runtime(MainActivity activity) throws Exception {
		// getDeclaredField reaches the private field, and it throws NoSuchFieldException if the
		// field is renamed.
		Field field = MainActivity.class.getDeclaredField("nativeAndroid");
		field.setAccessible(true);
		return (EgretNativeAndroid) field.get(activity);
	}

	private static boolean loaded(MainActivity activity) throws Exception {
		EgretNativeAndroid runtime = runtime(activity);
		return runMainLooperUntil(() -> {
			ViewGroup content = activity.findViewById(android.R.id.content);
			// This holds only once initialize has made the root layout and that layout has taken
			// the launch layout's place in the content view.
			return runtime.getRootFrameLayout() != null && content.getChildAt(0) == runtime.getRootFrameLayout();
		}, 10000);
	}

	private ActivityController<MainActivity> launchLoaded() throws Exception {
		// Queued before launch, so the first fetch is answered at once.
		bodies.add(VERSION_V5);
		ActivityController<MainActivity> controller = launcherIntent(0x20000).setup();
		assertTrue(loaded(controller.get()));
		return controller;
	}

	/** Calls a native function as the game's JS does; returns what came back to JS, or null. */
	private static String callFromJs(MainActivity activity, String name, String message) throws Exception {
		EgretNativeAndroid runtime = runtime(activity);
		// The size is taken before the call; if nothing was added, the result is null, otherwise
		// only the first new entry is returned, e.g. {"sendToJS", "Native get message: >>> hi"}
		// becomes "sendToJS: Native get message: >>> hi". A name that was never registered gives a
		// NullPointerException.
		int sent = runtime.sentToJS.size();
		runtime.externalInterfaces.get(name).callback(message);
		return runtime.sentToJS.size() == sent ? null : String.join(": ", runtime.sentToJS.get(sent));
	}

	/** What MainActivity logged, in order. */
	private static List<String> logged() {
		return ShadowLog.getLogsForTag("MainActivity").stream().map(log -> log.msg).toList();
	}

	@Test
	public void launchShowsTheLayoutRegistersTheInterfacesAndStartsTheFetch() throws Exception {
		// No body is queued yet, so the fetch waits in the server's poll; this is why the root
		// layout below is still null.
		MainActivity activity = launcherIntent(0x20000).setup().get();
		EgretNativeAndroid runtime = runtime(activity);

		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof FrameLayout);
		assertNull(runtime.getRootFrameLayout());
		assertEquals("/sdcard/samplegame/", runtime.config.preloadPath);
		assertEquals(new HashSet<>(Arrays.asList("sendToNative", "showVideoAd", "getImei", "exit_game", "sendevent",
				"adbuttonshow", "hideNativeView", "showBannerAd", "getbannerheight")), runtime.externalInterfaces.keySet());
		// Exactly one fetch reached the server; the network is connected by default in
		// Robolectric, so no warning dialog is shown.
		assertTrue(runMainLooperUntil(() -> requests.get() == 1, 5000));
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		// Releases the request that is waiting, so loading can finish.
		bodies.add(VERSION_V5);
		assertTrue(loaded(activity));
	}

	@Test
	public void loadsThePageOfTheFetchedVersion() throws Exception {
		MainActivity activity = launchLoaded().get();

		assertEquals("https://cdn.gamestudio.example/gongf/client_233/v5/index.html", runtime(activity).url);
	}

	@Test
	public void retriesUntilAVersionIsReadAndInitializesOnce() throws Exception {
		// The first launch gets an empty answer.
		bodies.add("");
		ActivityController<MainActivity> left = launcherIntent(0x20000).setup();
		assertTrue(runMainLooperUntil(() -> requests.get() == 1, 5000));
		// The first activity is destroyed after its empty answer; 4 s later no second request has
		// come, so no retry outlived it in that time.
		left.pause().stop().destroy();
		Thread.sleep(4000);
		assertEquals(1, requests.get());

		// The second launch first reads a page that is not JSON and then v6, so it loads after one
		// retry: three requests counted, one of them from the first launch.
		bodies.add("<html>busy</html>");
		bodies.add("{\"version\":\"v6\"}");
		MainActivity activity = launcherIntent(0x20000).setup().get();

		assertTrue(loaded(activity));
		assertTrue(runtime(activity).url.endsWith("/v6/index.html"));
		assertEquals(3, requests.get());

		bodies.add(VERSION_V5);
		// A second init_index fetches again, making a fourth request, but the page stays at v6 and
		// the index URL is logged only once.
		activity.init_index();
		// The timers are waited out and the looper is idled, so anything the extra fetch posted
		// has run before the asserts.
		waitOutTimers();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, requests.get());
		assertTrue(runtime(activity).url.endsWith("/v6/index.html"));
		assertEquals(1, logged().stream().filter(msg -> msg.endsWith("/index.html")).count());
	}

	@Test
	public void offlineLaunchWarnsOnceAndStillFetches() throws Exception {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Null info for both mobile and Wi-Fi makes the device read as offline.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		bodies.add(VERSION_V5);
		MainActivity activity = launcherIntent(0x20000).setup().get();

		assertTrue(loaded(activity));
		// The warning is shown once, and the page still loads because the fetch ran anyway.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络错误，请检查网络情况后重试", shadowOf(dialog).getMessage());
		assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	@Test
	public void withoutOpenGlEs2NothingIsRegisteredOrFetched() throws Exception {
		// 0x10000 is OpenGL ES 1.0, below the 0x20000 that the runtime's checkGlEsVersion
		// requires.
		MainActivity activity = launcherIntent(0x10000).setup().get();

		assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());
		assertTrue(runtime(activity).externalInterfaces.isEmpty());
		// Gives a fetch time to reach the server before asserting that none did.
		Thread.sleep(500);
		assertEquals(0, requests.get());
	}

	@Test
	public void aLauncherRelaunchIntoARunningTaskFinishes() {
		ActivityController<MainActivity> controller = launcherIntent(0x20000);
		// Not being the task root is how a launcher relaunch into a running task looks; create
		// alone is enough to finish.
		shadowOf(controller.get()).setIsTaskRoot(false);

		assertTrue(controller.create().get().isFinishing());
		assertEquals(0, requests.get());
	}

	@Test
	public void backTwiceWithinASecondExits() throws Exception {
		MainActivity activity = launchLoaded().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		activity.dispatchKeyEvent(back);
		assertEquals("再次点击退出", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// Once the Back timer has run out, the next press counts as a first press again and shows
		// a second toast; the press after that, with the timer still running, exits.
		waitOutTimers();
		activity.dispatchKeyEvent(back);
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseAndResumeReachTheRuntime() throws Exception {
		ActivityController<MainActivity> controller = launchLoaded();
		EgretNativeAndroid runtime = runtime(controller.get());

		controller.pause();
		assertTrue(runtime.paused);
		controller.resume();
		assertFalse(runtime.paused);
	}

	@Test
	public void answersTheGamesCalls() throws Exception {
		MainActivity activity = launchLoaded().get();

		assertEquals("sendToJS: Native get message: >>> hi", callFromJs(activity, "sendToNative", "hi"));
		// The answer repeats the third and fourth ##-separated fields of the request after
		// AD_SUCC.
		assertEquals("callMainFunc: AD_SUCC##video##e1", callFromJs(activity, "showVideoAd", "u1##t1##video##e1"));
		// These calls send nothing back to JS; adbuttonshow and hideNativeView only log, with a
		// "******" prefix.
		assertNull(callFromJs(activity, "adbuttonshow", "b1"));
		assertNull(callFromJs(activity, "hideNativeView", ""));
		assertNull(callFromJs(activity, "showBannerAd", "x"));
		assertNull(callFromJs(activity, "getbannerheight", "x"));
		assertTrue(logged().containsAll(Arrays.asList("******adbuttonshowb1", "******hideNativeView")));
	}

	@Test
	public void getImeiAnswersAndroidIdWithThePermissionElseTheMac() throws Exception {
		MainActivity activity = launchLoaded().get();
		// Set after launch, which works because the ID is read when getImei is called.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");

		assertEquals("callMainFunc: GET_IMEI##a1b2c3d4", callFromJs(activity, "getImei", ""));

		PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.talroto.net.meta");
		// After READ_PHONE_STATE is removed from the package's requested permissions, the answer
		// is expected to be a MAC with its colons removed.
		info.requestedPermissions = Arrays.stream(info.requestedPermissions)
				.filter(permission -> !permission.equals(android.Manifest.permission.READ_PHONE_STATE)).toArray(String[]::new);
		String mac = callFromJs(activity, "getImei", "").substring("callMainFunc: GET_IMEI##".length());
		assertFalse(mac.contains(":"));
		// The MAC depends on the host's interfaces, so an empty answer is required only when the
		// host has neither eth1 nor wlan0.
		if (NetworkInterface.getByName("eth1") == null && NetworkInterface.getByName("wlan0") == null) {
			assertEquals("", mac);
		}
	}

	@Test
	public void sendeventLogsTypeAndParametersAndDropsAMalformedEvent() throws Exception {
		MainActivity activity = launchLoaded().get();

		callFromJs(activity, "sendevent", "level##id!!3::name!!cave");
		callFromJs(activity, "sendevent", "login##");
		callFromJs(activity, "sendevent", "broken##id");
		// Each event's parameters are logged before its type, as key followed by value, e.g.
		// "id!!3" gives "id3"; "login##" logs only a type, and "broken##id", which has no "!!",
		// logs nothing at all.
		assertEquals(Arrays.asList("原生事件上报参数id3", "原生事件上报参数namecave", "原生事件上报类型level", "原生事件上报类型login"),
				logged().stream().filter(msg -> msg.startsWith("原生事件上报参数") || msg.startsWith("原生事件上报类型")).toList());
	}

	@Test
	public void sendGetJoinsTheBodysLinesAndAnswersEmptyOnFailure() throws Exception {
		MainActivity activity = launchLoaded().get();
		bodies.add("{\"version\":\n\"v7\"}\n");

		// The body's lines are joined with no separator, so the two lines come back as one.
		assertEquals("{\"version\":\"v7\"}", new HttpRequest().sendGet(url, "1", activity));
		server.stop(0);
		// With the server stopped the connection fails, and sendGet answers an empty string
		// instead of throwing.
		assertEquals("", new HttpRequest().sendGet(url, "2", activity));
	}
}
