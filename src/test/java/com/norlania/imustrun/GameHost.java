package com.norlania.imustrun;

import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import com.Nornetia.Android.ClawActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's side for the tests: the engine's feature answers, Game as Robolectric builds it, and
 * what the engine stand-in logged.
 */
public final class GameHost {

	/**
	 * Every feature on but the licence check, then the given "claw.x=value" settings; the shell's
	 * statics are cleared as a new process would have them, and Game is built up to resumed.
	 */
	public static ActivityController<Game> start(String... settings) {
		// System properties outlive a test in this JVM, so every feature is set again on each
		// start. Mobiroo is off, so a focus gain opens no licence screen.
		for (String feature : new String[] { "infusio", "chartboost", "market", "flurry" }) {
			System.setProperty("claw." + feature, "true");
		}
		System.setProperty("claw.mobiroo", "false");
		for (String setting : settings) {
			// A setting without "=" throws ArrayIndexOutOfBoundsException. Anything after a second
			// "=" is dropped.
			String[] pair = setting.split("=");
			System.setProperty(pair[0], pair[1]);
		}
		// Left as an earlier test set them, these statics would carry into the new Game.
		ClawActivity.mInitialized = false;
		ClawActivity.mAccelerometerEnabled = false;
		ClawActivity.mMovieWait = false;
		return Robolectric.buildActivity(Game.class).setup();
	}

	public static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	public static List<String> engineCalls() {
		return logs("ClawApp");
	}

	public static List<String> lastEngineCalls(int count) {
		List<String> calls = engineCalls();
		// A count above the number of calls throws IndexOutOfBoundsException. The list is a view
		// over the logged calls.
		return calls.subList(calls.size() - count, calls.size());
	}

	public static GLSurfaceView glView() {
		// The GL view sits inside the group at index 0 of the animator. The video view is index 1.
		return (GLSurfaceView) ((ViewGroup) ClawActivity.mViewAnimator.getChildAt(0)).getChildAt(0);
	}

	/** The renderer that the GL view hands to its GL thread. */
	public static GLSurfaceView.Renderer renderer() throws ReflectiveOperationException {
		// getDeclaredField looks only at the view's own class, not at GLSurfaceView, so the field
		// must be declared there.
		Field field = glView().getClass().getDeclaredField("mRenderer");
		field.setAccessible(true);
		return (GLSurfaceView.Renderer) field.get(glView());
	}
}
