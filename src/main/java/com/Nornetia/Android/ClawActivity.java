/*
 * Hosts the native game library in a full-screen activity. It loads the library and builds a view
 * switcher that holds the GL surface and a video view. It forwards keys, lifecycle, focus and
 * accelerometer changes into native code. Its static methods let the native side reach platform
 * services: vibration, orientation, assets, a browser and movie playback. Key, touch, sensor,
 * lifecycle and render calls into native code are made while holding mSemaphore, so they never run
 * at the same time. Pause and resume are not forwarded until the renderer sets mInitialized after
 * native init has run.
 */
package com.Nornetia.Android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;
import android.widget.ViewAnimator;

import java.io.File;
import java.io.FileDescriptor;
import java.util.List;

public class ClawActivity extends Activity implements OnCompletionListener,
		OnPreparedListener {

	static {
		// The library must be loaded before any native method here is called, and the static block
		// loads it once, when the class is first loaded.
		System.loadLibrary("ClawApp");
	}

	private static native void nativePause();

	private static native void nativeResume();

	private static native void nativeKeyEvent(int state, int value);

	private static native void nativeFillAndroidFD(
			java.io.FileDescriptor fileDescriptor, int offset, int length);

	/**
	 * Kept static so the static accelerometer methods can register and unregister it as the sensor
	 * listener.
	 */
	private static ClawGLSurfaceView mGLView;

	public static SensorManager mSensorManager;
	public static VideoView mVideoView;
	public static ViewAnimator mViewAnimator;
	public static Activity mActivity = null;
	public static PowerManager.WakeLock mWakeLock;
	/**
	 * Set by the renderer after nativeInit has run, and guards nativePause and nativeResume so
	 * they are not sent before native state exists.
	 */
	public static boolean mInitialized = false;
	/**
	 * mPause and mFocus are read by the renderer on the GL thread to choose between nativeRender
	 * and nativeRedraw.
	 */
	public static boolean mPause = false;
	public static boolean mFocus = false;
	protected static RelativeLayout mLayout;

	public static File mFilesDir;
	public static String mExternalDir;

	public static AssetManager gAssetManager = null;
	public static long mPackageTimeStamp;
	public static boolean mExternalAvailable = false;
	/**
	 * True while the sensor is registered; after onPause it stays true to record that the sensor
	 * must be registered again when focus returns.
	 */
	public static boolean mAccelerometerEnabled = false;
	public static int initWidth;
	public static int initHeight;
	/**
	 * Shared lock that the UI, GL and sensor threads synchronize on around their native calls.
	 */
	public static final Integer mSemaphore = new Integer(0);
	/**
	 * True from PlayMovie until the movie completes or StopMovie runs, and read through
	 * IsMoviePlaying.
	 */
	public static boolean mMovieWait = false;
	public static String mMovieString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mActivity = this;
		super.onCreate(savedInstanceState);
		this.gAssetManager = getAssets();
		try {
			// Only the parent of the stream path is used, which gives the app's private files
			// directory.
			this.mFilesDir = getFileStreamPath("aaa").getParentFile();
			Log.i(getClass().getName(), "files dir: " + this.mFilesDir);

			// The external dir is set only when storage is mounted; otherwise it stays null and
			// the renderer passes null to nativeInit.
			this.mExternalAvailable = Environment.MEDIA_MOUNTED
					.equals(Environment.getExternalStorageState());
			if (this.mExternalAvailable) {
				this.mExternalDir = (Environment
						.getExternalStorageDirectory().toString()
						+ "/Android/data/" + getPackageName() + "/files/");
				Log.i(getClass().getName(), "external dir: "
						+ this.mExternalDir);
			} else {
				Log.i(getClass().getName(),
						"SD card not available or not writable");
			}
		} catch (Exception e) {
			// Any failure while resolving directories aborts activity creation.
			throw new RuntimeException(e);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView, which comes at the end of this
		// method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Volume keys then adjust the music stream, which is the stream ClawAudio plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "Claw");
		// Not reference counted, so the acquire on every focus gain is undone by the single
		// release in onPause.
		mWakeLock.setReferenceCounted(false);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// The size is captured once here and handed to nativeInit when the GL surface is first
		// created.
		Display display = getWindowManager().getDefaultDisplay();
		this.initWidth = display.getWidth();
		this.initHeight = display.getHeight();
		this.mGLView = new ClawGLSurfaceView(this);
		this.mLayout = new RelativeLayout(this);
		this.mLayout.addView(this.mGLView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mVideoView = new VideoView(this);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnPreparedListener(this);

		// Child 0 is the GL layout and child 1 the video view; PlayMovie and StopMovie flip
		// between them with showNext and showPrevious.
		mViewAnimator = new ViewAnimator(this);
		mViewAnimator.addView(this.mLayout, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mViewAnimator.addView(mVideoView, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(mViewAnimator);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys go to default handling so they change the volume; every other key, back
		// included, goes to native code with state 1 for down and is consumed by returning true.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				|| (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			return super.onKeyDown(keyCode, event);
		}
		synchronized (mSemaphore) {
			nativeKeyEvent(1, keyCode);
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Same split as onKeyDown, with state 0 for key up.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				|| (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			return super.onKeyUp(keyCode, event);
		}
		synchronized (mSemaphore) {
			nativeKeyEvent(0, keyCode);
		}
		return true;
	}

	@Override
	protected void onPause() {
		synchronized (mSemaphore) {
			mPause = true;
			super.onPause();
			mGLView.onPause();
			// DisableAccelerometer clears the flag, so it is set back to true to mark that
			// onWindowFocusChanged should register the sensor again.
			if (mAccelerometerEnabled) {
				DisableAccelerometer();
				mAccelerometerEnabled = true;
			}

			// Native pause is only sent once the renderer has initialized the native side.
			if (mInitialized) {
				nativePause();
			}
			// Releases the screen-bright lock taken on focus gain.
			mWakeLock.release();
		}
	}

	@Override
	protected void onResume() {
		synchronized (mSemaphore) {
			mPause = false;
			super.onResume();
			// Native code is not resumed here; that happens when the window regains focus.
			mGLView.onResume();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean isFocus) {
		synchronized (mSemaphore) {
			mFocus = isFocus;
			super.onWindowFocusChanged(isFocus);
			// Focus gain resumes native code, re-registers the accelerometer if it was on before
			// the pause and keeps the screen on; focus loss only pauses native code.
			if (isFocus) {
				if (mInitialized) {
					nativeResume();
				}
				if (mAccelerometerEnabled) {
					// Cleared first because EnableAccelerometer does nothing while the flag is
					// true.
					mAccelerometerEnabled = false;
					EnableAccelerometer();
				}
				mWakeLock.acquire();
			} else if (mInitialized) {
				nativePause();
			}
		}
	}

	public static void DisableAccelerometer() {
		Log.i("ClawActivity", "DisableAccelerometer");
		// Calling this while already disabled only logs.
		if (mAccelerometerEnabled) {
			mSensorManager.unregisterListener(mGLView);
			mAccelerometerEnabled = false;
		}
	}

	public static void EnableAccelerometer() {
		Log.i("ClawActivity", "EnableAccelerometer");
		// The flag is set even when no accelerometer exists, so later calls stay no-ops; only the
		// first listed sensor is used, at game rate.
		if (!mAccelerometerEnabled) {
			List<Sensor> sensorList = mSensorManager
					.getSensorList(Sensor.TYPE_ACCELEROMETER);
			Log.i("ClawActivity", "detected " + sensorList.size()
					+ " accelerometer(s)");
			if (sensorList.size() > 0) {
				mSensorManager.registerListener(mGLView, sensorList.get(0),
						SensorManager.SENSOR_DELAY_GAME);
			}
			mAccelerometerEnabled = true;
		}
	}

	/**
	 * Opens an asset by name and hands its descriptor, start offset and length to native code; the
	 * offset and length locate the asset inside the opened file. Returns false for an invalid
	 * descriptor, while a missing asset or any other exception is thrown as a RuntimeException.
	 */
	public static boolean FillAndroidFD(String filename) {
		try {
			Log.i("ClawActivity", "Checking for: " + filename);
			AssetFileDescriptor afd = gAssetManager.openFd(filename);
			FileDescriptor fd = afd.getFileDescriptor();
			if (!fd.valid()) {
				Log.i("ClawActivity", "Invalid descriptor");
				afd.close();
				return false;
			}

			Log.i("ClawActivity", "Descriptor found offset="
					+ afd.getStartOffset() + " length=" + afd.getLength());

			// Offset and length are cast to int to match the native signature, and the descriptor
			// is closed as soon as the native call returns.
			nativeFillAndroidFD(fd, (int) afd.getStartOffset(),
					(int) afd.getLength());
			afd.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return true;
	}

	/**
	 * time is in milliseconds.
	 */
	public static void StartVibra(int time) {
		Log.i("ClawActivity", "StartVibra time: " + time + " ms, power: "
				+ "ignored");
		((Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(time);
	}

	public static void StopVibra() {
		Log.i("ClawActivity", "StopVibra");
		((Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
	}

	public static void SetOrientation(int mode) {
		Log.i("ClawActivity", "SetOrientation " + mode);
		// Mode 1 requests portrait and 2 landscape; any other mode leaves orientation unchanged.
		// The accelerometer handler reads this requested orientation to swap axes.
		if (mode == 1) {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (mode == 2) {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	public static boolean OpenWebBrowser(String url) {
		Log.i("ClawActivity", "OpenWebBrowser " + url);

		// Opens the URL with whichever activity handles ACTION_VIEW, and always reports true once
		// started.
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		mActivity.startActivity(intent);

		return true;
	}

	public static boolean IsMoviePlaying() {
		return mMovieWait;
	}

	/**
	 * The wait flag is set on the calling thread before the view switch is posted to the UI
	 * thread, so IsMoviePlaying is true right away.
	 */
	public static boolean PlayMovie(String movie) {
		mMovieString = movie;
		mMovieWait = true;

		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Switches to the video view, then loads the path; playback starts in onPrepared.
				mViewAnimator.showNext();
				mVideoView.setVideoPath(mMovieString);
				mVideoView.setMediaController(new MediaController(mActivity));
				mVideoView.requestFocus();
			}
		});
		return true;
	}

	/**
	 * The flag is cleared immediately, while the switch back to the GL layout is posted to the UI
	 * thread.
	 */
	public static void StopMovie() {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mViewAnimator.showPrevious();
			}
		});
		mMovieWait = false;
	}

	/**
	 * Starts playback as soon as the video is prepared.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		mVideoView.start();
	}

	/**
	 * Only clears the wait flag; the view stays on the video until StopMovie switches back.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		mMovieWait = false;
	}
}
