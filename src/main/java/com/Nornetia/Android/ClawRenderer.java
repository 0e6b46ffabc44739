/*
 * Runs on the GL thread and forwards surface and frame callbacks to native code under
 * ClawActivity.mSemaphore. The first surface creation initializes native code with the activity's
 * directories and initial screen size; later ones only restore GL state.
 */
package com.Nornetia.Android;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class ClawRenderer implements GLSurfaceView.Renderer {
	private static native void nativeInit(String internalDir,
			String externalDir, int initWidth, int initHeight);

	private static native void nativeRender();

	private static native void nativeRedraw();

	private static native void nativeResize(int width, int height);

	private static native void nativeRestoreGL();

	public void onDrawFrame(GL10 glContext) {
		synchronized (ClawActivity.mSemaphore) {
			// A full render runs while paused or focused; otherwise only a redraw.
			if (ClawActivity.mPause || ClawActivity.mFocus) {
				nativeRender();
			} else {
				nativeRedraw();
			}
		}
	}

	public void onSurfaceChanged(GL10 glContext, int width, int height) {
		synchronized (ClawActivity.mSemaphore) {
			nativeResize(width, height);
		}
	}

	public void onSurfaceCreated(GL10 glContext, EGLConfig config) {
		glContext.glDisable(GL10.GL_DITHER);

		if (ClawConfig.GL_ES1 == ClawConfig.mGl) {
			glContext.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		}

		synchronized (ClawActivity.mSemaphore) {
			if (!ClawActivity.mInitialized) {
				// The external dir is passed as null when storage was not mounted when the
				// activity was created.
				if (ClawActivity.mExternalAvailable) {
					nativeInit(ClawActivity.mFilesDir.toString(),
							ClawActivity.mExternalDir, ClawActivity.initWidth,
							ClawActivity.initHeight);
				} else {
					nativeInit(ClawActivity.mFilesDir.toString(), null,
							ClawActivity.initWidth, ClawActivity.initHeight);
				}
				// Once this is set the activity forwards pause and resume, and any later surface
				// creation goes to nativeRestoreGL instead of nativeInit.
				ClawActivity.mInitialized = true;
			} else {
				nativeRestoreGL();
			}
		}
	}
}
