/*
 * Provides the GL surface that drives the renderer and feeds touch and accelerometer input into
 * native code. The constructor picks plain ES1 setup, or a custom ES2 context factory and config
 * chooser, from ClawConfig.mGl. Touch and sensor callbacks run while holding
 * ClawActivity.mSemaphore, the lock the renderer and activity use around their own native calls.
 * The activity registers this view as its accelerometer listener.
 */
package com.Nornetia.Android;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

class ClawGLSurfaceView extends GLSurfaceView implements SensorEventListener {
	/**
	 * Values arrive here in units of standard gravity.
	 */
	private static native void nativeAccelerometerEvent(float x, float y, float z);
	
	/**
	 * type is 0 for down, 1 for up and 2 for move, and p carries the pointer id.
	 */
	private static native void nativeStylusEvent(int type, int x, int y, int p);
	
	ClawRenderer mRenderer;

	public ClawGLSurfaceView(Context context) {
		super(context);

		if (ClawConfig.mGl == ClawConfig.GL_ES2) {
			initGl2();

		} else {
			initGl1();

		}
	}

	/**
	 * Drains every pending EGL error, logging each, until EGL reports success.
	 */
	private static void checkEglError(String prompt, EGL10 egl) {
		int error;
		while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
			Log.i("Context factory", String.format("%s: EGL error: 0x%x", prompt, error));
		}
	}

	public void initGl1() {
		// The ES1 path uses a default config chooser with no depth buffer and the default context.
		setEGLConfigChooser(false);
		mRenderer = new ClawRenderer();
		setRenderer(mRenderer);
	}

	public void initGl2() {
		setEGLContextFactory(new ContextFactory());
		// Asks for exactly 5/6/5 color with no alpha, and at least zero depth and stencil bits.
		setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, 0, 0));
		mRenderer = new ClawRenderer();
		setRenderer(mRenderer);
	}

	/**
	 * Chooses in two stages: EGL filters by a loose minimum spec, then the three-argument
	 * chooseConfig picks the first config with exact color sizes.
	 */
	private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
		private static int EGL_OPENGL_ES2_BIT = 4;

		/**
		 * The minimum spec is at least 4 bits per color channel and ES2 renderable; exact sizes
		 * are checked afterwards.
		 */
		private static int[] s_configAttribs2 = { EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
		protected int mRedSize;
		protected int mGreenSize;
		protected int mBlueSize;
		protected int mAlphaSize;
		protected int mDepthSize;
		protected int mStencilSize;
		/**
		 * Scratch array reused by findConfigAttrib to receive one attribute value.
		 */
		private int[] mValue;

		public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
			this.mValue = new int[1];

			this.mRedSize = r;
			this.mGreenSize = g;
			this.mBlueSize = b;
			this.mAlphaSize = a;
			this.mDepthSize = depth;
			this.mStencilSize = stencil;
		}

		/**
		 * Returns the attribute's value, or defaultValue if EGL cannot report it.
		 */
		private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {

			if (egl.eglGetConfigAttrib(display, config, attribute, this.mValue)) {
				return this.mValue[0];
			}
			return defaultValue;
		}

		private void printConfig(EGL10 egl, EGLDisplay display, EGLConfig config) {
			// attributes and names are parallel arrays matched by index; after a failed query the
			// pending errors are drained so they do not show up in later checks.
			int[] attributes = { EGL10.EGL_BUFFER_SIZE, EGL10.EGL_ALPHA_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_RED_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE, EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_CONFIG_ID, EGL10.EGL_LEVEL, EGL10.EGL_MAX_PBUFFER_HEIGHT, EGL10.EGL_MAX_PBUFFER_PIXELS, EGL10.EGL_MAX_PBUFFER_WIDTH, EGL10.EGL_NATIVE_RENDERABLE, EGL10.EGL_NATIVE_VISUAL_ID, EGL10.EGL_NATIVE_VISUAL_TYPE, 12336, EGL10.EGL_SAMPLES, EGL10.EGL_SAMPLE_BUFFERS, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_TRANSPARENT_TYPE, EGL10.EGL_TRANSPARENT_RED_VALUE, EGL10.EGL_TRANSPARENT_GREEN_VALUE, EGL10.EGL_TRANSPARENT_BLUE_VALUE, 12345, 12346, 12347, 12348, EGL10.EGL_LUMINANCE_SIZE, EGL10.EGL_ALPHA_MASK_SIZE, EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RENDERABLE_TYPE, 12354 };

			String[] names = { "EGL_BUFFER_SIZE", "EGL_ALPHA_SIZE", "EGL_BLUE_SIZE", "EGL_GREEN_SIZE", "EGL_RED_SIZE", "EGL_DEPTH_SIZE", "EGL_STENCIL_SIZE", "EGL_CONFIG_CAVEAT", "EGL_CONFIG_ID", "EGL_LEVEL", "EGL_MAX_PBUFFER_HEIGHT", "EGL_MAX_PBUFFER_PIXELS", "EGL_MAX_PBUFFER_WIDTH", "EGL_NATIVE_RENDERABLE", "EGL_NATIVE_VISUAL_ID", "EGL_NATIVE_VISUAL_TYPE", "EGL_PRESERVED_RESOURCES", "EGL_SAMPLES", "EGL_SAMPLE_BUFFERS", "EGL_SURFACE_TYPE", "EGL_TRANSPARENT_TYPE", "EGL_TRANSPARENT_RED_VALUE", "EGL_TRANSPARENT_GREEN_VALUE", "EGL_TRANSPARENT_BLUE_VALUE", "EGL_BIND_TO_TEXTURE_RGB", "EGL_BIND_TO_TEXTURE_RGBA", "EGL_MIN_SWAP_INTERVAL", "EGL_MAX_SWAP_INTERVAL", "EGL_LUMINANCE_SIZE", "EGL_ALPHA_MASK_SIZE", "EGL_COLOR_BUFFER_TYPE", "EGL_RENDERABLE_TYPE", "EGL_CONFORMANT" };

			int[] value = new int[1];
			for (int i = 0; i < attributes.length; i++) {
				int attribute = attributes[i];
				String name = names[i];
				if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
					Log.i("ConfigChooser", String.format("  %s: %d\n", name, value[0]));
				} else {
					while (egl.eglGetError() != EGL10.EGL_SUCCESS)
						;
				}
			}
		}

		private void printConfigs(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
			int numConfigs = configs.length;
			Log.i("ConfigChooser", String.format("%d configurations", numConfigs));

			for (int i = 0; i < numConfigs; i++) {
				Log.i("ConfigChooser", String.format("Configuration %d:\n", i));

				printConfig(egl, display, configs[i]);
			}
		}

		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			int[] num_config = new int[1];
			// The first call, with a null array, only counts matches, and the second fills an
			// array of that size; no match throws, so the surface cannot start without an
			// ES2-renderable config.
			egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);

			int numConfigs = num_config[0];
			if (numConfigs <= 0) {
				throw new IllegalArgumentException("No configs match configSpec");
			}

			EGLConfig[] configs = new EGLConfig[numConfigs];
			egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);

			return chooseConfig(egl, display, configs);
		}

		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
			for (EGLConfig config : configs) {
				int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);

				int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
				// Depth and stencil are minimums, while color and alpha must match exactly, so
				// with 5,6,5,0 an 8-bit RGBA config is skipped; returns null when none fits.
				if ((d >= this.mDepthSize) && (s >= this.mStencilSize)) {
					int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
					int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
					int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
					int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);

					if ((r == this.mRedSize) && (g == this.mGreenSize) && (b == this.mBlueSize) && (a == this.mAlphaSize)) {
						return config;
					}
				}
			}

			return null;
		}
	}

	private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
		/**
		 * Attribute key passed with value 2 to request an ES 2 context.
		 */
		private static int EGL_CONTEXT_CLIENT_VERSION = 12440;

		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
			Log.i("Context factory", "creating OpenGL ES 2.0 context");
			// Pending errors are drained first, so the check after creation reports only errors
			// from eglCreateContext.
			ClawGLSurfaceView.checkEglError("Before eglCreateContext", egl);
			int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };

			EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);

			ClawGLSurfaceView.checkEglError("After eglCreateContext", egl);
			return context;
		}

		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			egl.eglDestroyContext(display, context);
		}
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		synchronized (ClawActivity.mSemaphore) {
			int iCnt = event.getPointerCount();

			// Masking drops the pointer index bits so the switch compares against the plain
			// action.
			int actionCode = event.getAction() & MotionEvent.ACTION_MASK;

			int iToDown = -1;
		    int iToUp = -1;

		    int i;

		    switch(actionCode)
		    {
		        // For the first finger only pointer 0 is reported, and the method returns before
		        // the loop.
		        case MotionEvent.ACTION_DOWN:
		        { // first finger down only

		            nativeStylusEvent(0, (int)event.getX(0), (int)event.getY(0), event.getPointerId(0));

		            return true;
		        }
		        case MotionEvent.ACTION_UP:
		        { // first finger lifted

		            nativeStylusEvent(1, (int)event.getX(0), (int)event.getY(0), event.getPointerId(0));          

		            return true;
		        }
		        case MotionEvent.ACTION_POINTER_DOWN:
		        { // second and subsequent finger down
		            // Shifting the raw action leaves the pointer index; for example, a second
		            // finger down gives index 1, so pointer 1 is sent as down (0) and pointer 0 as
		            // move (2).
		            iToDown = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		            break;
		        }
		        case MotionEvent.ACTION_POINTER_UP:
		        { // second and subsequent finger lifted
		            iToUp = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		            break;
		        }
		        // Moves fall through with neither index set, so the loop reports every pointer as
		        // a move.
		        case MotionEvent.ACTION_MOVE:
		        {

		        }
		        default:;
		    }

		    // Every pointer in the event is reported once, with x and y truncated to whole pixels.
		    for (i = 0; i < iCnt; ++i)
		    {
		        int iPointerId = event.getPointerId(i);

		        if (i == iToDown) 
		        	nativeStylusEvent(0, (int)event.getX(i), (int)event.getY(i), iPointerId);
		        else if (i == iToUp)
		        	nativeStylusEvent(1, (int)event.getX(i), (int)event.getY(i), iPointerId);
		        else
		        	nativeStylusEvent(2, (int)event.getX(i), (int)event.getY(i), iPointerId);
		    }

		    return true;

		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		synchronized (ClawActivity.mSemaphore) {
			// Divides in place so 1.0 means one standard gravity; for example, 9.81 becomes about
			// 1.0.
			event.values[0] /= SensorManager.STANDARD_GRAVITY;
			event.values[1] /= SensorManager.STANDARD_GRAVITY;
			event.values[2] /= SensorManager.STANDARD_GRAVITY;

			// With landscape requested, the x and y axes are swapped before being passed on; any
			// other requested orientation passes them unchanged.
			if (ClawActivity.mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				nativeAccelerometerEvent(event.values[1], event.values[0], event.values[2]);
			} else {
				nativeAccelerometerEvent(event.values[0], event.values[1], event.values[2]);
			}
		}
	}
}
