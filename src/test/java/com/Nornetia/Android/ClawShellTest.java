/*
 * Robolectric tests that drive the shell's static entry points and its GL view through a resumed
 * Game, then check what reaches the engine as the "ClawApp" log lines that GameHost reads back.
 * Each test begins with GameHost.start, which clears the shell's statics and builds Game. It then
 * feeds surface callbacks, lifecycle steps, keys, touches, sensor readings, assets, movies or
 * audio periods, and compares the last engine calls in order. GL is replaced by a proxy that
 * records method names, and EGL by a small class that offers fixed configs, so the renderer and
 * config chooser run without native graphics.
 */
package com.Nornetia.Android;

import static com.norlania.imustrun.GameHost.engineCalls;
import static com.norlania.imustrun.GameHost.lastEngineCalls;
import static com.norlania.imustrun.GameHost.renderer;
import static com.norlania.imustrun.GameHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.norlania.imustrun.Game;
import com.norlania.imustrun.GameHost;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class ClawShellTest {

	/**
	 * Records the name of each GL method called. The handler returns List.add's Boolean, which
	 * Java ignores for void methods, so this fits only while the renderer calls void GL methods.
	 */
	private static GL10 gl(List<String> calls) {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> calls.add(method.getName()));
	}

	/**
	 * Two onSurfaceCreated calls must give one nativeInit, with the second taken as a surface
	 * re-creation that restores GL. Each call sets the same two GL states, and resizing or drawing
	 * makes no GL call.
	 */
	@Test
	public void surfaceInitsOnceThenRestoresAndDrawsFrames() throws Exception {
		start();
		GLSurfaceView.Renderer renderer = renderer();
		List<String> glCalls = new ArrayList<String>();
		renderer.onSurfaceCreated(gl(glCalls), null);
		renderer.onSurfaceCreated(gl(glCalls), null);
		renderer.onSurfaceChanged(gl(glCalls), 800, 480);
		// A frame drawn with focus is expected to render. The next frame, with no focus and no
		// pause, is expected to reach only nativeRedraw.
		ClawActivity.mFocus = true;
		renderer.onDrawFrame(gl(glCalls));
		ClawActivity.mFocus = false;
		ClawActivity.mPause = false;
		renderer.onDrawFrame(gl(glCalls));

		List<String> calls = engineCalls();
		// The expected size is initWidth x initHeight, not the 800x480 passed later, because init
		// happens in onSurfaceCreated before any resize.
		assertTrue(calls.contains("nativeInit internal=" + ClawActivity.mFilesDir + " external=null size="
				+ ClawActivity.initWidth + "x" + ClawActivity.initHeight));
		assertEquals(1, calls.stream().filter(call -> call.startsWith("nativeInit")).count());
		// Init is expected to load the data.pak asset, the same 40-byte asset the FillAndroidFD
		// test opens.
		assertTrue(calls.contains("data.pak loaded"));
		assertEquals(Arrays.asList("nativeRestoreGL", "nativeResize 800x480", "nativeRender", "nativeRedraw"), lastEngineCalls(4));
		assertEquals(Arrays.asList("glDisable", "glHint", "glDisable", "glHint"), glCalls);
	}

	/**
	 * In ES2 mode onSurfaceCreated is expected to make a single glDisable call, and the view gets
	 * a context factory and a chooser that wants exact colour sizes.
	 */
	@Test
	public void glEs2ChoosesExactColourSizesWithContextFactory() throws Exception {
		ClawConfig.mGl = ClawConfig.GL_ES2;
		List<String> glCalls = new ArrayList<String>();
		try {
			start();
			renderer().onSurfaceCreated(gl(glCalls), null);
		} finally {
			// mGl is a static shared by every test in the JVM. Restoring ES1 even when start
			// throws keeps the later tests on ES1.
			ClawConfig.mGl = ClawConfig.GL_ES1;
		}
		assertEquals(Arrays.asList("glDisable"), glCalls);
		// Only the suffix of the factory's class name is checked, so any class whose name ends in
		// ContextFactory passes.
		assertTrue(field(GLSurfaceView.class, "mEGLContextFactory").getClass().getName().endsWith("ContextFactory"));

		// An exact 5-6-5 match is expected to win even though rgba8888 comes first. With only
		// rgba8888 offered the chooser returns null, and with no configs at all it throws
		// IllegalArgumentException.
		GLSurfaceView.EGLConfigChooser chooser = (GLSurfaceView.EGLConfigChooser) field(GLSurfaceView.class, "mEGLConfigChooser");
		EGLConfig rgba8888 = new EGLConfig() {};
		EGLConfig rgb565Depth = new EGLConfig() {};
		// red 12324, green 12323, blue 12322, alpha 12321, depth 12325
		Map<EGLConfig, Map<Integer, Integer>> attributes = Map.of(
				rgba8888, Map.of(12324, 8, 12323, 8, 12322, 8, 12321, 8),
				rgb565Depth, Map.of(12324, 5, 12323, 6, 12322, 5, 12325, 16));
		assertSame(rgb565Depth, chooser.chooseConfig(egl(attributes, rgba8888, rgb565Depth), new EGLDisplay() {}));
		assertNull(chooser.chooseConfig(egl(attributes, rgba8888), new EGLDisplay() {}));
		try {
			chooser.chooseConfig(egl(attributes), new EGLDisplay() {});
			fail("no config");
		} catch (IllegalArgumentException expected) {
		}
	}

	/**
	 * getDeclaredField on GLSurfaceView.class reaches its private fields even though the shell's
	 * view is a subclass. Asking the view's own class would miss them.
	 */
	private static Object field(Class<?> type, String name) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(GameHost.glView());
	}

	private static EGL10 egl(Map<EGLConfig, Map<Integer, Integer>> attributes, EGLConfig... configs) {
		return new ConfigsEgl(attributes, configs);
	}

	/**
	 * An EGL that offers the given configs with their attributes. A Proxy can't stand in here: its
	 * class initializes EGL10, whose constants need the platform's native EGL.
	 */
	private static class ConfigsEgl implements EGL10 {
		private final Map<EGLConfig, Map<Integer, Integer>> attributes;
		private final EGLConfig[] configs;

		ConfigsEgl(Map<EGLConfig, Map<Integer, Integer>> attributes, EGLConfig[] configs) {
			this.attributes = attributes;
			this.configs = configs;
		}

		/**
		 * Supports the two-call EGL pattern: with a null array only the count is filled, then the
		 * caller passes an array of that size. The copy is capped at size so a smaller array is
		 * not overrun.
		 */
		public boolean eglChooseConfig(EGLDisplay display, int[] spec, EGLConfig[] found, int size, int[] count) {
			if (found != null) {
				System.arraycopy(configs, 0, found, 0, Math.min(size, configs.length));
			}
			// The count always reports every offered config, even when fewer were copied.
			count[0] = configs.length;
			return true;
		}

		/**
		 * Every offered config must be a key in the map, or this throws NullPointerException. An
		 * attribute a config lacks reads as 0, so rgba8888 has no depth and rgb565Depth has no
		 * alpha.
		 */
		public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
			Integer known = attributes.get(config).get(attribute);
			value[0] = known == null ? 0 : known;
			return true;
		}

		/**
		 * The rest exist only to satisfy EGL10; each reports failure, null or success without
		 * doing anything.
		 */
		public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
		public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
		public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
		public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
		public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
		public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
		public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
		public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int n, int[] a) { return false; }
		public EGLContext eglGetCurrentContext() { return null; }
		public EGLDisplay eglGetCurrentDisplay() { return null; }
		public EGLSurface eglGetCurrentSurface(int which) { return null; }
		public EGLDisplay eglGetDisplay(Object d) { return null; }
		public int eglGetError() { return EGL10.EGL_SUCCESS; }
		public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
		public boolean eglMakeCurrent(EGLDisplay d, EGLSurface r, EGLSurface w, EGLContext c) { return false; }
		public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
		public String eglQueryString(EGLDisplay d, int name) { return null; }
		public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
		public boolean eglReleaseThread() { return false; }
		public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
		public boolean eglTerminate(EGLDisplay d) { return false; }
		public boolean eglWaitGL() { return false; }
		public boolean eglWaitNative(int engine, Object binding) { return false; }
	}

	/**
	 * Pause is expected to release the wake lock, unregister the GL view from the accelerometer
	 * and set mPause. Resume plus focus takes both back. Pause, resume and focus loss reach the
	 * engine as pause, resume, pause.
	 */
	@Test
	public void pauseAndFocusDriveEngineWakeLockAndAccelerometer() throws Exception {
		ActivityController<Game> controller = start();
		renderer().onSurfaceCreated(gl(new ArrayList<String>()), null);
		SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
		// Robolectric's SensorManager has no sensors until one is added, so this comes before
		// EnableAccelerometer registers the GL view as listener.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ClawActivity.EnableAccelerometer();

		controller.pause();
		// The test creates no wake lock of its own, so the latest one is taken to be the shell's.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertFalse(wakeLock.isHeld());
		assertFalse(shadowOf(sensors).hasListener((ClawGLSurfaceView) GameHost.glView()));
		assertTrue(ClawActivity.mPause);

		// The same WakeLock object is expected to be held again, not a new one.
		controller.resume().windowFocusChanged(true);
		assertTrue(wakeLock.isHeld());
		assertTrue(shadowOf(sensors).hasListener((ClawGLSurfaceView) GameHost.glView()));
		controller.windowFocusChanged(false);
		assertEquals(Arrays.asList("nativePause", "nativeResume", "nativePause"), lastEngineCalls(3));
	}

	/**
	 * A key is expected to reach the engine as state 1 for down, state 0 for up, and the key code
	 * as value (DPAD_LEFT is 21). Volume keys return false so the platform still handles them.
	 */
	@Test
	public void keysGoToEngineButVolumeKeys() {
		Game game = start().get();
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
		assertTrue(game.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT)));
		assertFalse(game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(game.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(Arrays.asList("nativeKeyEvent state=1 value=21", "nativeKeyEvent state=0 value=21"), lastEngineCalls(2));
	}

	/**
	 * Builds an event with one pointer per id. The pointer at index i sits at (10(i+1), 20(i+1)),
	 * so index 0 is at 10,20 and index 1 at 20,40, whatever its id.
	 */
	private static MotionEvent touch(int action, int... ids) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 * (i + 1);
			coords[i].y = 20 * (i + 1);
		}
		return MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Expected types are 0 for down, 1 for up and 2 for move. The pointer named by the action's
	 * index bits gets its own down or up, and every other pointer a move, all in index order.
	 */
	@Test
	public void touchSendsChangedPointerAsDownOrUpAndOthersAsMoves() {
		start();
		GLSurfaceView view = GameHost.glView();
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 4));
		// Index 1 in the pointer-index bits (shift 8) makes pointer 7, at 20,40, the one going
		// down. Pointer 4 is reported as a move before it.
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 4, 7));
		// With no index bits, index 0 is the pointer lifted, so pointer 4 goes up and pointer 7
		// moves.
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 4, 7));
		// Pointer 7 is now alone at index 0, so it is reported at 10,20.
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 7));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 7));
		assertEquals(Arrays.asList(
				"nativeStylusEvent type=0 x=10 y=20 pointer=4",
				"nativeStylusEvent type=2 x=10 y=20 pointer=4",
				"nativeStylusEvent type=0 x=20 y=40 pointer=7",
				"nativeStylusEvent type=1 x=10 y=20 pointer=4",
				"nativeStylusEvent type=2 x=20 y=40 pointer=7",
				"nativeStylusEvent type=2 x=10 y=20 pointer=7",
				"nativeStylusEvent type=1 x=10 y=20 pointer=7"), lastEngineCalls(7));
	}

	/**
	 * Readings are expected in units of g, so g, 2g, 0 becomes 1, 2, 0. After SetOrientation(2),
	 * which the orientation test maps to landscape, x and y swap.
	 */
	@Test
	public void accelerometerSendsReadingsInGravitySwappedInLandscape() {
		Game game = start().get();
		SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		ClawActivity.EnableAccelerometer();
		float g = SensorManager.STANDARD_GRAVITY;
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { g, 2 * g, 0 }).build());
		ClawActivity.SetOrientation(2);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { g, 2 * g, 0 }).build());
		// Disabling is expected to unregister the GL view, so no third reading could reach the
		// engine.
		ClawActivity.DisableAccelerometer();
		assertFalse(shadowOf(sensors).hasListener((ClawGLSurfaceView) GameHost.glView()));
		assertEquals(Arrays.asList("nativeAccelerometerEvent x=1.000 y=2.000 z=0.000",
				"nativeAccelerometerEvent x=2.000 y=1.000 z=0.000"), lastEngineCalls(2));
	}

	/**
	 * FillAndroidFD is expected to hand the engine the asset's whole length and read all of it: 40
	 * bytes for data.pak. A missing asset surfaces as a RuntimeException, not a false return.
	 */
	@Test
	public void fillAndroidFDHandsTheAssetToEngineAndMissingAssetThrows() {
		start();
		assertTrue(ClawActivity.FillAndroidFD("data.pak"));
		assertTrue(lastEngineCalls(1).get(0).endsWith("length=40 read=40"));
		try {
			ClawActivity.FillAndroidFD("missing.pak");
			fail("missing asset");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void vibrateOrientationAndWebBrowser() {
		Game game = start().get();
		// The vibrator is expected to get the duration unchanged, in milliseconds.
		ClawActivity.StartVibra(120);
		ShadowVibrator vibrator = shadowOf((android.os.Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE));
		assertEquals(120, vibrator.getMilliseconds());
		ClawActivity.StopVibra();
		assertTrue(vibrator.isCancelled());

		// Orientation 1 maps to portrait (1), while both 2 and 3 map to landscape (0).
		ClawActivity.SetOrientation(1);
		assertEquals(1, game.getRequestedOrientation());
		ClawActivity.SetOrientation(2);
		assertEquals(0, game.getRequestedOrientation());
		ClawActivity.SetOrientation(3);
		assertEquals(0, game.getRequestedOrientation());

		// OpenWebBrowser is expected to return true and start a VIEW intent for the URL unchanged.
		assertTrue(ClawActivity.OpenWebBrowser("http://example.org/page"));
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.org/page", intent.getDataString());
	}

	@Test
	public void movieShowsVideoViewUntilStopped() {
		start();
		// Robolectric's ViewAnimator shadow leaves the index at 1 after the first add, where the
		// platform wraps it back to 0: start where a device starts, on the GL view.
		ClawActivity.mViewAnimator.setDisplayedChild(0);
		// The switch to the video view is posted, so the main looper is idled before the displayed
		// child is checked.
		assertTrue(ClawActivity.PlayMovie("/data/intro.mp4"));
		assertTrue(ClawActivity.IsMoviePlaying());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ClawActivity.mViewAnimator.getDisplayedChild());
		assertEquals("/data/intro.mp4", ((ShadowVideoView) shadowOf(ClawActivity.mVideoView)).getVideoPath());

		((ClawActivity) ClawActivity.mActivity).onCompletion(null);
		assertFalse(ClawActivity.IsMoviePlaying());
		assertEquals(1, ClawActivity.mViewAnimator.getDisplayedChild());
		ClawActivity.StopMovie();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ClawActivity.mViewAnimator.getDisplayedChild());
	}

	@Test
	public void audioWritesEngineBlocksEachPeriod() {
		start();
		// Built with the same rate, channel count and buffer size as the track below.
		ClawAudio audio = new ClawAudio(22050, 2, 16384);
		audio.Start();
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, audio.mAudioTrack.getPlayState());
		// Start is expected to ask the engine for a first block before or while it starts playing.
		assertTrue(lastEngineCalls(1).get(0).startsWith("nativeFillAudioBuffer"));
		// Robolectric's track keeps no notification period: this one reports the period that
		// ClawAudio set, half the 16384-byte buffer in stereo frames.
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 22050, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, 16384, AudioTrack.MODE_STREAM) {
			@Override
			public int getPositionNotificationPeriod() {
				return 2048;
			}
		};
		// One period notification is expected to ask the engine for exactly one block.
		audio.onPeriodicNotification(track);
		assertEquals(Arrays.asList("nativeFillAudioBuffer length=16384 samples=8192"), lastEngineCalls(1));
		audio.Stop();
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, audio.mAudioTrack.getPlayState());
	}
}
