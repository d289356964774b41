/*
 * Handles the broadcast sent when the download notification is dismissed, and cancels the download
 * through LoadManager's static instance, which must already be constructed.
 */
package com.zalsavio.BookLoader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationDismissedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	if (intent.getAction().equals("com.zalsavio.BookLoader.LoadManager.canceled")) {
    		Log.d("Unity", "com.zalsavio.BookLoader.LoadManager.canceled");
    		LoadManager.instance.cancelTask();
    	}
    }

}
