/*
 * Stand-in for the Chartboost ad SDK: only the members that Game calls. It keeps the context, the
 * app id and the signature, logs the install and each interstitial request under the tag
 * "ChartBoost", and shows no ad.
 */
package com.chartboost.sdk;

import android.content.Context;
import android.util.Log;

public final class ChartBoost {
	private static final String TAG = "ChartBoost";
	private static ChartBoost shared;

	private Context context;
	private String appId;
	private String appSignature;

	public static synchronized ChartBoost getSharedChartBoost() {
		if (shared == null) {
			shared = new ChartBoost();
		}
		return shared;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppSignature(String appSignature) {
		this.appSignature = appSignature;
	}

	public void install() {
		Log.i(TAG, "install " + appId + " " + appSignature + " for " + context.getPackageName());
	}

	public void loadInterstitial() {
		Log.i(TAG, "loadInterstitial " + appId + " on thread " + Thread.currentThread().getName());
	}
}
