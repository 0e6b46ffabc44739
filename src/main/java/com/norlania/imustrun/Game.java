/*
 * Runs the game's main activity and, at creation, asks native code which optional services to
 * switch on: a properties-driven "more games" link, Mobiroo, Chartboost and Flurry. The answers
 * are cached in instance fields, and several lifecycle callbacks pass them on through protected
 * hooks that call the superclass first and then notify only the enabled services. The link feature
 * reads a raw "key: value" resource into a map, which decides whether the link is active, whether
 * an intermediate screen comes first, and which URL is opened. Static entry points reach the
 * activity through a static reference that is set during creation.
 */
package com.norlania.imustrun;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.Nornetia.Android.ClawActivity;
import com.chartboost.sdk.ChartBoost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import qzhAJHDB.PkzKVdQyK5;

public class Game extends ClawActivity {

	/**
	 * Each native flag is read once in onCreateGame and cached in the matching field below.
	 */
	private native static boolean isInfusioEnabled();
	private native static boolean isMobirooEnabled();
	private native static boolean isChartboostEnabled();
	private native static boolean isAndroidMarketVersion();
	private native static boolean isFlurryEnabled();
	
	/**
	 * Assigned in onCreateGame; the static methods dereference it, so calling them before the
	 * activity is created throws a NullPointerException.
	 */
	private static Game instance = null;
	/**
	 * Assigned only by chartboostInit, which runs only when chartboostEnabled is true, the same
	 * condition chartboostLoadAd checks before using it.
	 */
	private static ChartBoost chartboost = null;
	/**
	 * Set by readApplicationInfo from the debuggable bit of the application flags.
	 */
	public static boolean IMR_DEBUG = false;
	
	private boolean        mobirooEnabled = false;
	private boolean        infusioEnabled = false;
	private boolean 	   chartboostEnabled = false;
	private boolean 	   flurryEnabled = false;
	
    //GMG FIELDS
	private HashMap<String,String> m_jadProperties = null;
	
	
	//GMG METHOD
	public static boolean IsGMGActivated()
    {
        // isGMGActivated is evaluated twice, once for the log message and once for the result;
        // both give the same answer because the map is not changed in between.
        Log.w("MyError", "Checking IsGMGActivated" + instance.isGMGActivated());
        return instance.isGMGActivated();
    }
	
	public static void MoreGamesButtonClicked()
	{
        Log.w("ClawActivity", "MoreGamesButtonClicked");
        
        // Both checks come out false when the properties map was never loaded, so the browser path
        // is taken and then does nothing.
        if(instance.isGMGPrevScreenRequired())
        {
            Thread doLater = new Thread()
            {
                public void run()
                {
                    // The worker thread needs its own Looper before starting the activity from
                    // outside the UI thread; it runs no loop, so the thread ends after startActivity.
                    Looper.prepare();
                    
                    Intent i = new Intent(mActivity, PrevScreenActivity.class);
                    
                	mActivity.startActivity(i);
                }
            };
            
            doLater.start();        	
        }
        else
        {
            instance.gmgOpenBrowser();
        }

	}

	private void chartboostInit()
	{
		chartboost = ChartBoost.getSharedChartBoost();
		// The context is set before the id and signature, and install runs last after both are
		// set.
		chartboost.setContext(instance);
		
    	// The native market flag picks which id and signature pair is registered.
    	if(isAndroidMarketVersion())
    	{
    		Log.v("ClawActivity", "Chartboost - Android Market version");
    		
    		chartboost.setAppId("YOUR_MARKET_CHARTBOOST_APP_ID");
    		chartboost.setAppSignature("YOUR_MARKET_CHARTBOOST_APP_SIGNATURE");    		
    	}
    	else
    	{
    		Log.v("ClawActivity", "Chartboost - outside AM version");
    		
    		chartboost.setAppId("YOUR_CHARTBOOST_APP_ID");
    		chartboost.setAppSignature("YOUR_CHARTBOOST_APP_SIGNATURE");
    	}
    	
    	chartboost.install();		
			
	}
	
	public static void chartboostLoadAd()
	{
		if(instance.chartboostEnabled)
		{
			// Posting the call makes the interstitial load on the UI thread, whatever thread calls
			// this static method.
			mActivity.runOnUiThread(new Runnable() {
		        public void run() {
		        	chartboost.loadInterstitial();
		        }
		    });	
		}
	}
	
	public static Game getInstance()
	{
		return instance;
	}
	
	private void readApplicationInfo() {
		PackageManager pm = this.getPackageManager();
		try {
			String packageName = this.getPackageName();
			pm.getApplicationInfo(packageName, 0);
			// Masks a single bit: the flag is true only when FLAG_DEBUGGABLE is set in the
			// returned application info's flags.
			IMR_DEBUG = (PkzKVdQyK5.OGB4j62Y88nRYtsG(pm, packageName, 0).applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			 Log.v("ClawActivity", "This device ANDROID ID: " + android_id );
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// The checked exception becomes a RuntimeException, so onCreateGame stops before any
			// service flag is read.
			throw new RuntimeException("Unable to get application info, aborting..");
		}
	}
	
	
	
	//GMG METHOD
	public String getGMGPrevScreenBackgroundColor()
    {
        if(m_jadProperties == null)
            return null;
        
        if(m_jadProperties.containsKey("INFUSIO-WAPLINK-BACKGROUND-COLOR"))
        {
            return m_jadProperties.get("INFUSIO-WAPLINK-BACKGROUND-COLOR");
        }   

        return null;
    }
	
	public String getGMGWapLinkUrl()
    {
        if(m_jadProperties == null)
        {
            Log.w("*****my error  ", "m_jadProperties IS NULL");
            return null;
         } 
        
        // The URL is found in two steps: the value of INFUSIO-WAPLINK-NAME is itself a key. For
        // example, if NAME maps to "A" and "A" maps to the URL text, the URL text is returned;
        // with no "A" entry the result is null.
        if(!m_jadProperties.containsKey("INFUSIO-WAPLINK-NAME"))
        {
            Log.w("*****my error  ", "no key: INFUSIO-WAPLINK-NAME");
            return null;
         }
        
      String url = m_jadProperties.get("INFUSIO-WAPLINK-NAME");
        
        if(m_jadProperties.containsKey(url))
            return m_jadProperties.get(url);
        
        return null;
    }
	
	//GMG METHOD
	public void gmgOpenBrowser()
    {
        String url = this.getGMGWapLinkUrl();
        Log.w("*****my error  ", "url" + url);
        
        // getGMGWapLinkUrl returns null when the properties or keys are missing: no link to open.
        if(url == null)
            return;
        
        // The URL string is parsed into a Uri and shown with a generic view intent, so the system
        // picks the handling app.
        Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
        mActivity.startActivity(i);         
    }
	
	//GMG METHOD
	public boolean isGMGActivated()
    {
        if(m_jadProperties == null)
            return false;
        
        if(m_jadProperties.containsKey("INFUSIO-WAPLINK-ACTIVATE"))
        {
            String temp = m_jadProperties.get("INFUSIO-WAPLINK-ACTIVATE");
            // The match is exact and case-sensitive, so "yes" or "Y" count as not activated.
            if(temp.equals("YES"))
                return true;
        }   
        
        return false;       
    }

	//GMG METHOD
	public boolean isGMGPrevScreenRequired()
    {
        if(m_jadProperties == null)
            return false;
        
        if(m_jadProperties.containsKey("INFUSIO-WAPLINK-PREVSCREEN"))
        {
            String temp = m_jadProperties.get("INFUSIO-WAPLINK-PREVSCREEN");
            // Same exact "YES" rule as the activation check; a missing or different value means no
            // intermediate screen.
            if(temp.equals("YES"))
                return true;
        }   
        
        return false;		
    }
	

	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The override only delegates; the protected hook calls super first and then forwards the
		// result to Mobiroo, so an override of the hook that skips it loses both.
		onActivityResultGame(requestCode, resultCode, data); 
	}
	
	protected void onActivityResultGame(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (mobirooEnabled) 
		{
			MobirooWrapper.onMobirooResult(requestCode, resultCode);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreateGame(savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}
	
	protected void onCreateGame(Bundle savedInstanceState) {
        // The static reference is set before super.onCreate, so it is already non-null while the
        // superclass sets up.
        instance = this;
		super.onCreate(savedInstanceState);
		
		readApplicationInfo();
		infusioEnabled = isInfusioEnabled();
		
		// The map stays null when this service is off, so every link query returns false or null.
		if(infusioEnabled)
		{
			readGMGProperties(R.raw.jad_properties);
		}
		
		mobirooEnabled = isMobirooEnabled();
		chartboostEnabled = isChartboostEnabled();
		
		// chartboostEnabled is assigned before init, and it stays false if init is skipped, which
		// keeps chartboostLoadAd from touching the unset static.
		if(chartboostEnabled)
		{
			chartboostInit();
		}
			
		flurryEnabled = isFlurryEnabled();
		if(flurryEnabled)
			FlurryWrapper.init();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		onPauseGame();
	}
	
	protected void onPauseGame() 
	{
		super.onPause();
		// Mobiroo is told about the pause only after the superclass has handled it.
		if (mobirooEnabled) 
			MobirooWrapper.updateState(MobirooWrapper.MobirooEvents.MOBIROO_EVENT_PAUSE_ENTERED);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		onStartGame();
	}

	protected void onStartGame()
	{
		super.onStart();
		// The Flurry session starts here and ends in onStopGame, so the two calls stay paired.
		if(flurryEnabled)
			FlurryWrapper.startSession(this);
	}
	
	@Override
	public void onStop() 
	{
		onStopGame();
	}
	
	protected void onStopGame()
	{
		super.onStop();
		if(flurryEnabled)
			FlurryWrapper.endSession(this);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Only focus gains are reported; losing focus sends nothing.
		if (mobirooEnabled && hasFocus) 
			MobirooWrapper.updateState(MobirooWrapper.MobirooEvents.MOBIROO_EVENT_FOCUS_GAINED);
	}
	
	
	public void readGMGProperties(int fileId) {
	     InputStream is = null;
	     InputStreamReader ir = null;
	     BufferedReader br = null;
	    
	        // A fresh map replaces any earlier one, so entries from a previous call are dropped.
	        m_jadProperties = new HashMap<String, String>();
	        
	        try {
	            is = this.getResources().openRawResource(fileId);
	            ir = new InputStreamReader(is);
	            br = new BufferedReader(ir);
	            
	            // Each line has the form "key: value"
	            for(String line = br.readLine(); line != null; line = br.readLine())
	            {       
	                // The line splits at the first colon only: "A: b:c" gives key "A" and value
	                // "b:c". Lines without a colon are skipped, and a repeated key keeps its last
	                // value.
	                int sepIdx = line.indexOf(':');
	                if(sepIdx != -1)
	                {
	                    String key = line.substring(0, sepIdx).trim();
	                    String value = line.substring(sepIdx+1, line.length()).trim();
	                    
	                    m_jadProperties.put(key, value);
	                    
	                    Log.w("MyError", "Key: " + key + " Value: " + value );
	                }
	            }
	            
	        } catch (java.io.IOException e) {
	            e.printStackTrace();
	            Log.w("MyError", "jad_properties.txt file cannot be found!");
	            // On a read error the whole map is discarded, including entries already parsed, so
	            // every query behaves as if nothing was loaded.
	            m_jadProperties = null;
	        }
	        finally
	        {
	            try {
	                // Closes the buffered reader, then the wrapped reader, then the raw stream.
	                br.close();
	                ir.close();
	                is.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }   
	    
	}

	

}
