/*
 * Robolectric tests of Game's host side: the views it builds, the feature answers it asks the
 * engine for, and how the more-games screen, the ad and analytics libraries and the store licence
 * check follow those answers and the lifecycle. Each test sets features through the "claw.*"
 * properties that GameHost.start writes before building Game. Results are read back from log tags
 * and from Robolectric's record of started activities, which each read consumes.
 */
package com.norlania.imustrun;

import static com.norlania.imustrun.GameHost.engineCalls;
import static com.norlania.imustrun.GameHost.logs;
import static com.norlania.imustrun.GameHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.Nornetia.Android.ClawActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	/**
	 * During start the engine is expected to be asked each of five feature questions once, in this
	 * order.
	 */
	@Test
	public void startBuildsGlThenVideoViewAndAsksEngineForFeatures() {
		Game game = start().get();
		assertSame(game, Game.getInstance());
		// The animator is expected to hold two children: first a container whose first child is
		// the GL view, then the video view itself.
		assertEquals(2, ClawActivity.mViewAnimator.getChildCount());
		View glChild = ((ViewGroup) ClawActivity.mViewAnimator.getChildAt(0)).getChildAt(0);
		assertTrue(glChild instanceof GLSurfaceView);
		assertSame(ClawActivity.mVideoView, ClawActivity.mViewAnimator.getChildAt(1));
		assertFalse(Game.IMR_DEBUG);
		assertEquals(Arrays.asList("isInfusioEnabled -> true", "isMobirooEnabled -> false",
				"isChartboostEnabled -> true", "isAndroidMarketVersion -> true", "isFlurryEnabled -> true"), engineCalls());
	}

	/**
	 * With these features off, nothing is set up: there is no more-games link, a click starts
	 * nothing, and neither library logs, not even after an ad load is requested and the main
	 * looper is drained.
	 */
	@Test
	public void featuresOffSetNothingUp() {
		Game game = start("claw.infusio=false", "claw.chartboost=false", "claw.flurry=false").get();
		assertFalse(Game.IsGMGActivated());
		assertNull(Game.getInstance().getGMGWapLinkUrl());
		Game.MoreGamesButtonClicked();
		assertNull(shadowOf(game).getNextStartedActivity());
		assertTrue(logs("ChartBoost").isEmpty());
		assertTrue(logs("FlurryAgent").isEmpty());
		Game.chartboostLoadAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logs("ChartBoost").isEmpty());
	}

	/**
	 * The screen is started asynchronously, so the test polls for its intent: up to 100 tries 20
	 * ms apart, about two seconds.
	 */
	@Test
	public void moreGamesOpensPrevScreenWhoseButtonOpensTheLink() throws InterruptedException {
		Game game = start().get();
		assertTrue(Game.IsGMGActivated());
		Game.MoreGamesButtonClicked();
		Intent prevScreen = null;
		for (int i = 0; i < 100 && prevScreen == null; i++) {
			Thread.sleep(20);
			prevScreen = shadowOf(game).getNextStartedActivity();
		}
		assertEquals(PrevScreenActivity.class.getName(), prevScreen.getComponent().getClassName());

		PrevScreenActivity screen = Robolectric.buildActivity(PrevScreenActivity.class, prevScreen).setup().get();
		ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
		RelativeLayout layout = (RelativeLayout) content.getChildAt(0);
		// The colour and the link below are expected to be the values Game reports for the
		// more-games screen.
		assertEquals(Color.parseColor("#203060"), ((ColorDrawable) layout.getBackground()).getColor());
		Button button = (Button) layout.getChildAt(0);
		assertEquals("More games", button.getText().toString());
		button.performClick();
		Intent link = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://example.com/", link.getDataString());
		assertTrue(screen.isFinishing());
	}

	/**
	 * With market off the other credentials are installed. A second start with market on logs the
	 * market ones as the second line.
	 */
	@Test
	public void chartboostUsesMarketOrOtherCredentialsAndLoadsAdsOnUiThread() throws InterruptedException {
		start("claw.market=false");
		assertEquals(Arrays.asList("install YOUR_CHARTBOOST_APP_ID YOUR_CHARTBOOST_APP_SIGNATURE for com.norlania.imustrun"),
				logs("ChartBoost"));
		start();
		assertTrue(logs("ChartBoost").get(1).startsWith("install YOUR_MARKET_CHARTBOOST_APP_ID YOUR_MARKET_CHARTBOOST_APP_SIGNATURE"));

		// The ad load is requested from a thread that is not the main one, as an engine thread
		// would do.
		Thread engine = new Thread(Game::chartboostLoadAd, "engine");
		engine.start();
		engine.join();
		// Still two lines: the load is posted rather than run on the calling thread, and it is
		// logged only once the main looper runs, on the main thread.
		assertEquals(2, logs("ChartBoost").size());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("loadInterstitial YOUR_MARKET_CHARTBOOST_APP_ID on thread " + Looper.getMainLooper().getThread().getName(),
				logs("ChartBoost").get(2));
	}

	/**
	 * The session is expected to open during start and to be closed by the time the activity is
	 * stopped.
	 */
	@Test
	public void flurrySessionFollowsStartAndStop() {
		ActivityController<Game> controller = start();
		assertEquals(1, logs("FlurryAgent").size());
		assertTrue(logs("FlurryAgent").get(0).startsWith("session started, key YOUR_FLURRY_API_KEY"));
		controller.pause().stop();
		assertEquals("session ended", logs("FlurryAgent").get(1));
	}

	/**
	 * Level numbers arrive zero-based and are logged one-based: 0 becomes 1 Prison, 7 becomes 8
	 * Unknown, 5 becomes 6 Roof Tops. Repeating a language sends nothing, so "en" goes once and
	 * "fr" once.
	 */
	@Test
	public void flurryEventsNameLevelsOneBasedAndSendLanguageOncePerChange() {
		start();
		FlurryWrapper.logLevelStart(false, 0, 3);
		FlurryWrapper.logLevelFinished(7);
		FlurryWrapper.logGameOver(true, 5, 100, 2000, 12);
		FlurryWrapper.logEvent(FlurryWrapper.FlurryEvents.EVENT_LIVES_ADDED.ordinal());
		FlurryWrapper.logLanguageSelection("en");
		FlurryWrapper.logLanguageSelection("en");
		FlurryWrapper.logLanguageSelection("fr");
		List<String> sent = logs("IMRFlurry");
		sent.removeIf(line -> !line.startsWith("[event sent]"));
		assertEquals(Arrays.asList(
				"[event sent] Level started: 1 Prison, lives: 3",
				"[event sent] Level finished: 8 Unknown",
				"[event sent] Endless game over: 6 Roof Tops, score: 100, distance: 2000, jumps: 12",
				"[event sent] Additional lives purchased",
				"[event sent] Language selected: en",
				"[event sent] Language selected: fr"), sent);
	}

	/**
	 * Checks that any pending start-for-result is the store licence screen with its request code.
	 * Returns null when nothing was started since the last read.
	 */
	private static ShadowActivity.IntentForResult licenceScreen(Game game) {
		ShadowActivity.IntentForResult asked = shadowOf(game).getNextStartedActivityForResult();
		if (asked != null) {
			assertEquals(MobirooWrapper.MOBIROO_LICENSE_ACTION, asked.intent.getAction());
			assertEquals(MobirooWrapper.MOBIROO_LICENSE_REQUEST, asked.requestCode);
		}
		return asked;
	}

	/**
	 * Focus asks the store once. Pause clears the passed flag but not the waiting flag, so the
	 * next focus asks nothing; a refusal then finishes Game.
	 */
	@Test
	public void licenceCheckAsksOnceOnFocusAndRefusalFinishesTheGame() {
		ActivityController<Game> controller = start("claw.mobiroo=true");
		Game game = controller.get();
		controller.windowFocusChanged(true);
		ShadowActivity.IntentForResult asked = licenceScreen(game);
		controller.pause().resume().windowFocusChanged(true);
		assertNull(licenceScreen(game));

		shadowOf(game).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		assertTrue(game.isFinishing());
	}

	/**
	 * A result with another request code is ignored. An OK then holds across focus gains with no
	 * new request, until a pause makes the next focus ask again.
	 */
	@Test
	public void passedLicenceHoldsUntilPauseAndOtherResultsAreIgnored() {
		ActivityController<Game> controller = start("claw.mobiroo=true");
		Game game = controller.get();
		controller.windowFocusChanged(true);
		ShadowActivity.IntentForResult asked = licenceScreen(game);
		// Request code 1 is not the licence request, so this refusal changes nothing.
		game.onActivityResult(1, Activity.RESULT_CANCELED, null);
		assertFalse(game.isFinishing());

		shadowOf(game).receiveResult(asked.intent, Activity.RESULT_OK, null);
		controller.windowFocusChanged(true);
		assertNull(licenceScreen(game));
		assertFalse(game.isFinishing());

		controller.pause().resume().windowFocusChanged(true);
		asked = licenceScreen(game);
		shadowOf(game).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		assertTrue(game.isFinishing());
	}
}
