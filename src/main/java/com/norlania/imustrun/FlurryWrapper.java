/*
 * Sends game analytics to Flurry through static methods that share the same preferences and
 * counter cache. startSession sets Flurry's logging and opens a session, the log methods turn a
 * FlurryEvents ordinal into a display name from EVENT_NAMES and attach string parameters, and
 * endSession flushes cached counts before closing the session. init must run before
 * logLanguageSelection or endSession, because it creates the preferences handle and cache they
 * use. Each event sent is also written to the verbose log.
 */
package com.norlania.imustrun;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FlurryWrapper {
	private static final String FLURRY_LOG_TAG = "IMRFlurry";
	
	/**
	 * Passed to onStartSession in startSession.
	 */
	private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	
	/**
	 * Preferences key holding the last language that logLanguageSelection sent.
	 */
	private static final String PREF_NAME_LANGUAGE_SELECTED = "flurry_language_selected";
	
	/**
	 * Constants must stay in the same order as EVENT_NAMES, since every lookup uses ordinal(); a
	 * constant without a matching name throws ArrayIndexOutOfBoundsException.
	 */
	public enum FlurryEvents {
		EVENT_LANGUAGE_SELECTED,
		EVENT_LEVEL_STARTED,
		EVENT_LEVEL_FINISHED,
		EVENT_ENDLESS_STARTED,
		EVENT_GAME_OVER,
		EVENT_ENDLESS_GAME_OVER,
		EVENT_TAPJOY_OFFERWALL_LAUNCHED,
		EVENT_ENDLESS_UNLOCKED,
		EVENT_LIVES_ADDED,
	};
	
	// Indexed by FlurryEvents ordinal
	private static final String[] EVENT_NAMES = {
		"Language selected",
		"Level started",
		"Level finished",
		"Endless started",
		"Game over",
		"Endless game over",
		"Tapjoy offerwall launched",
		"Endless mode unlocked",
		"Additional lives purchased",
	};
	
	/**
	 * Set by init; read and written only by logLanguageSelection.
	 */
	private static SharedPreferences m_prefs;
	
	/**
	 * Event name to count; endSession sends and empties it.
	 */
	private static HashMap<String, Integer> eventsCache;
	
	private static void debug(String str) {
		Log.v(FLURRY_LOG_TAG, str);
	}
	
	public static void endSession(Context context) {
		// Like logLanguageSelection, this dereferences a static field, so init() must run
		// first or this throws NullPointerException. Each cached entry is sent as one
		// parameterless event whose name is the key plus its count, e.g. a key with count 3
		// becomes "<key> 3"; the cache is then emptied so counts aren't sent twice.
		if (!eventsCache.isEmpty()) {
			Iterator<Map.Entry<String, Integer>> it = eventsCache.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Integer> pairs = it.next();
				String eventName = pairs.getKey();
				Integer count = pairs.getValue();
				debug("[event sent] " + eventName + " " + count);
				FlurryAgent.logEvent(eventName + " " + count);
			}
			eventsCache.clear();
		}
		FlurryAgent.onEndSession(context);
	}
	
	/**
	 * Covers zero-based ids 0 to 5, and any other id, including negatives, gives "Unknown".
	 * Callers report levelId + 1, so id 3 goes out as level number "4" with name "Construction
	 * Yard".
	 */
	private static String getLevelName(int levelId) {
		String levelName;
		switch (levelId) {
		case 0:
			levelName = "Prison";
			break;
		case 1:
			levelName = "Underground";
			break;
		case 2:
			levelName = "Sewers";
			break;
		case 3:
			levelName = "Construction Yard";
			break;
		case 4:
			levelName = "Suburbs";
			break;
		case 5:
			levelName = "Roof Tops";
			break;
		default:
			levelName = "Unknown";
			break;
		}
		return levelName;
	}
	
	/**
	 * Calling this again replaces the cache with an empty map, dropping counts that endSession has
	 * not yet sent.
	 */
	public static void init() {
		m_prefs = Game.getInstance().getPreferences(Context.MODE_PRIVATE);
		eventsCache = new HashMap<String, Integer>();
	}
	
	/**
	 * eventNum must be an ordinal from 0 to 8; anything else throws before the event is sent.
	 */
	public static void logEvent(int eventNum) {
		debug("[event sent] " + EVENT_NAMES[eventNum]);
		FlurryAgent.logEvent(EVENT_NAMES[eventNum]);
	}
	
	public static void logGameOver(boolean isEndless, int levelId, int score, int distance, int jumps) {
		// The flag picks the event name, so isEndless true sends "Endless game over" while the
		// level parameters stay the same.
		int eventType = (isEndless) ?
				FlurryEvents.EVENT_ENDLESS_GAME_OVER.ordinal() :
				FlurryEvents.EVENT_GAME_OVER.ordinal();
		String levelName = getLevelName(levelId);
		String debugEventStr = EVENT_NAMES[eventType] + ": " + (levelId + 1) + " " +  levelName + ", score: " + score + ", distance: " + distance + ", jumps: " + jumps;
		debug("[event sent] " + debugEventStr);
		
		// Flurry takes only string parameters here, so the numbers are converted with
		// String.valueOf.
		Map<String, String> params = new HashMap<String, String>();
		params.put("level number", String.valueOf(levelId + 1));
		params.put("level name", levelName);
		params.put("score", String.valueOf(score));
		params.put("distance", String.valueOf(distance));
		params.put("jumps", String.valueOf(jumps));
		FlurryAgent.logEvent(EVENT_NAMES[eventType], params);
	}
	
	// Only logs when the language differs from the last one stored
	public static void logLanguageSelection(String lang) {
		int eventType = FlurryEvents.EVENT_LANGUAGE_SELECTED.ordinal();
		debug("[log attempt] " + EVENT_NAMES[eventType] + ", lang: " + lang);
		// With the empty default, the first call sends any non-empty language, but an empty lang
		// on a first call sends nothing.
		String prefsString = m_prefs.getString(PREF_NAME_LANGUAGE_SELECTED, "");
		// A null lang never equals the stored string: it is sent as "null", and storing it removes
		// the key.
		if (!prefsString.equals(lang)) { 
			String debugEventStr = EVENT_NAMES[eventType] + ": " + lang;
			debug("[event sent] " + debugEventStr);
			SharedPreferences.Editor editor = m_prefs.edit();
		    editor.putString(PREF_NAME_LANGUAGE_SELECTED, lang);
		    // commit writes synchronously, and its success result is ignored, so the event is
		    // still sent if the write fails.
		    editor.commit();
		    
		    Map<String, String> params = new HashMap<String, String>();
		    params.put("name", String.valueOf(lang));
		    FlurryAgent.logEvent(EVENT_NAMES[eventType], params);
		}
	}
	
	/**
	 * Uses the same parameter keys as logLevelStart and logGameOver, so they can be compared per
	 * level.
	 */
	public static void logLevelFinished(int levelId) {
		int eventType = FlurryEvents.EVENT_LEVEL_FINISHED.ordinal();
		String levelName = getLevelName(levelId);
		String debugEventStr = EVENT_NAMES[eventType] + ": " + (levelId + 1) + " " + levelName;
		debug("[event sent] " + debugEventStr);
		Map<String, String> params = new HashMap<String, String>();
		params.put("level number", String.valueOf(levelId + 1));
		params.put("level name", levelName);
	    FlurryAgent.logEvent(EVENT_NAMES[eventType], params);
	}
	
	public static void logLevelStart(boolean isEndless, int levelId, int numOfLives) {
		int eventType = (isEndless) ?
				FlurryEvents.EVENT_ENDLESS_STARTED.ordinal() :
				FlurryEvents.EVENT_LEVEL_STARTED.ordinal();
		String levelName = getLevelName(levelId);
		String debugEventStr = EVENT_NAMES[eventType] + ": " + (levelId + 1) + " " + levelName + ", lives: " + numOfLives;
		debug("[event sent] " + debugEventStr);
		Map<String, String> params = new HashMap<String, String>();
		params.put("level number", String.valueOf(levelId + 1));
		params.put("level name", levelName);
		params.put("number of lives", String.valueOf(numOfLives));
	    FlurryAgent.logEvent(EVENT_NAMES[eventType], params);
	}
	
	public static void startSession(Context context) {
		// Flurry's own logging follows the game's debug flag, while event logging is always on.
		FlurryAgent.setLogEnabled(Game.IMR_DEBUG);
		FlurryAgent.setLogEvents(true);
		// Opens the session that endSession closes with onEndSession.
		FlurryAgent.onStartSession(context, FLURRY_API_KEY);
	}
}
