package com.norlania.imustrun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.Nornetia.Android.ClawActivity;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start example: does the host's part only. It builds Game, gives it window focus, plays the GL
 * thread's part once, answers the store's licence screen with a refusal, and stops.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

	@Test
	public void start() throws Exception {
		// Unlike GameHost.start, this sets no claw.* property and clears no shell static. The run
		// follows what this JVM already holds.
		ActivityController<Game> controller = Robolectric.buildActivity(Game.class).setup();
		Game game = controller.get();
		controller.windowFocusChanged(true);

		GLSurfaceView.Renderer renderer = GameHost.renderer();
		// Every GL call returns null. That suits void methods, but a GL method returning a
		// primitive would throw NullPointerException.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> null);
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, ClawActivity.initWidth, ClawActivity.initHeight);
		renderer.onDrawFrame(gl);

		ShadowActivity.IntentForResult licenceScreen = shadowOf(game).getNextStartedActivityForResult();
		// A licence screen is asked for only when the licence check is on, so it may be null.
		if (licenceScreen != null) {
			shadowOf(game).receiveResult(licenceScreen.intent, Activity.RESULT_CANCELED, null);
		}
		// The outcome is logged, not asserted, so the example passes whether or not the game
		// finishes.
		Log.i("StartGame", "game finishing: " + game.isFinishing());
		controller.pause().stop().destroy();
	}
}
