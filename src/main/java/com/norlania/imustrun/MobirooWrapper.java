package com.norlania.imustrun;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * The licence check for the Mobiroo store: on a focus gain the store's licence screen is started for
 * a result, and Game hands that result back through onMobirooResult.
 */
public class MobirooWrapper {
	private static final String MOBIROO_LOG_TAG = "IMRMobiroo";
	
	public static final String MOBIROO_LICENSE_ACTION = "com.mobiroo.action.LICENSE_CHECK";
	
	/**
	 * onMobirooResult acts only on results carrying this request code; any other code leaves the
	 * licence state untouched.
	 */
	public static final int MOBIROO_LICENSE_REQUEST = 0x4d52;
	
	public enum MobirooEvents {
		MOBIROO_EVENT_PAUSE_ENTERED,
		MOBIROO_EVENT_FOCUS_GAINED,
	};
	
	private static boolean licensePassed = false;
	
	/**
	 * Set while the store's screen is open, so further focus gains start no second check. Only a
	 * result with the licence request code clears it.
	 */
	private static boolean checkWaiting = false;
	
	private static void debug(String str) {
		Log.v(MOBIROO_LOG_TAG, str);
	}
	
	/**
	 * Only Activity.RESULT_OK passes the licence; any other answer finishes the game.
	 */
	public static void onMobirooResult(int requestCode, int resultCode) {
		// A result for another request must not clear checkWaiting, or the next focus gain would
		// open a second licence screen.
		if (requestCode != MOBIROO_LICENSE_REQUEST) {
			return;
		}
		checkWaiting = false;
		if (resultCode == Activity.RESULT_OK) {
			debug("[licence] passed");
			licensePassed = true;
		} else {
			debug("[licence] refused (" + resultCode + "), finishing the game");
			licensePassed = false;
			Game.getInstance().finish();
		}
	}
	
	public static void updateState(MobirooEvents event) {
		switch (event) {
		case MOBIROO_EVENT_FOCUS_GAINED:
			if (!licensePassed && !checkWaiting) {
				debug("[licence] asking the store");
				checkWaiting = true;
				Game.getInstance().startActivityForResult(new Intent(MOBIROO_LICENSE_ACTION), MOBIROO_LICENSE_REQUEST);
			}
			break;
		case MOBIROO_EVENT_PAUSE_ENTERED:
			// The next focus gain checks again. The pause that the store's own screen causes changes
			// nothing: while a check waits, the licence has not passed.
			licensePassed = false;
			break;
		}
	}
}
