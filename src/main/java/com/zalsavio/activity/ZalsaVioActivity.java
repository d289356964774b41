/*
 * Hosts the Unity player and bridges two Android inputs into the app. While it exists it keeps a
 * Vending receiver registered for the INSTALL_REFERRER action, which stores the referrer in the
 * shared static field. Intents delivered to the already running activity are checked for an
 * integer "bookid" extra, which is forwarded to Unity as text.
 */
package com.zalsavio.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class ZalsaVioActivity extends UnityPlayerActivity
{
	public static ZalsaVioActivity context;

	public static String referrer = null;

	/**
	 * One receiver per instance, so onDestroy unregisters the same object that onCreate
	 * registered.
	 */
	private Vending referrerReceiver = new Vending();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d("Unity", "onCreate called!");

		// The first instance is kept until it is destroyed; the next one created then takes its place.
		if (context==null) {
			context = this;
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.vending.INSTALL_REFERRER");
		// Registration here must be matched by the unregisterReceiver call in onDestroy, or the
		// activity would leak the receiver.
		registerReceiver(referrerReceiver, filter);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Only clears the shared reference when it points to this instance, so a newer instance
		// set as context is kept.
		unregisterReceiver(referrerReceiver);
		if (context == this) {
			context = null;
		}

		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{  
		// Left as the empty string when there is no intent, no extras or no "bookid" key, which
		// skips the message below.
		String bookId="";

		if(intent != null){
			Bundle bundle = intent.getExtras();
			if(bundle != null && bundle.containsKey("bookid")) {
				// The extra is read as an int and turned into decimal text; a bookid of 42 sends
				// "42" to the SceneManager object's SwitchToPlayerByKey method.
				bookId = String.valueOf(bundle.getInt("bookid"));
			}
		}

		if(bookId != null && bookId != ""){
			Log.d("Unity", "SwitchToPlayerByKey => " + bookId);
			UnityPlayer.UnitySendMessage("SceneManager", "SwitchToPlayerByKey", bookId);
		}

	}	
}
