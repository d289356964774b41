/*
 * Copies the "referrer" string extra of each received broadcast into ZalsaVioActivity.referrer; a
 * broadcast without that extra leaves the earlier value.
 */
package com.zalsavio.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Vending extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("Unity", "Vending: onReceive");

		String referrer = intent.getStringExtra("referrer");
		if(referrer != null) {
			ZalsaVioActivity.referrer = referrer;
		}
	}
}
