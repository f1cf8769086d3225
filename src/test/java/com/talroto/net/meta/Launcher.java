/*
 * Starts MainActivity in Robolectric the way the device launcher would, then keeps the test thread
 * running the main looper so that work posted from other threads gets done. launcherIntent builds
 * the controller and sets the shadow ActivityManager's GL ES version before any lifecycle call, so
 * a check during create reads that value. start sets the activity up, notes the first child of the
 * content view, and waits for something to replace it.
 */
package com.talroto.net.meta;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric, as the Android host, launches MainActivity from the launcher and shows the
 * app's log on stdout. Run it with -Dtest=Launcher; -Dversion_url points the fetch at this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() {
		// Set before setup, so that logs written during create reach stdout too.
		ShadowLog.stream = System.out;
		// 0x20000 is OpenGL ES 2.0, because reqGlEsVersion keeps the major version in the upper 16
		// bits.
		MainActivity activity = launcherIntent(0x20000).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		View layout = content.getChildAt(0);
		// The result is ignored, so after 30 s with the launch layout still showing, the run
		// simply ends.
		runMainLooperUntil(() -> content.getChildAt(0) != layout, 30000);
	}

	/** MainActivity started by the launcher intent on a device with the given OpenGL ES version. */
	static ActivityController<MainActivity> launcherIntent(int reqGlEsVersion) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		ConfigurationInfo device = new ConfigurationInfo();
		device.reqGlEsVersion = reqGlEsVersion;
		shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(device);
		return controller;
	}

	/** Runs what other threads posted to the main looper until done holds or millis have passed. */
	static boolean runMainLooperUntil(BooleanSupplier done, long millis) {
		// done is checked before the first sleep, so a condition that already holds returns at
		// once without idling the looper.
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set and returns false without checking done again.
				Thread.currentThread().interrupt();
				return false;
			}
			// Runs the tasks queued on the main looper, including those posted from other threads
			// since the last pass.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checks once more, so a condition that the last idle made true still counts even when the
		// deadline has passed.
		return done.getAsBoolean();
	}
}
