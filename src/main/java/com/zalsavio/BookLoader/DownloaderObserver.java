/*
 * Started, unbound service that runs while a LoadManager download is active. When the app's task
 * is swiped away, it cancels the download notification and stops itself. START_NOT_STICKY keeps
 * the system from restarting it after a kill.
 */
package com.zalsavio.BookLoader;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class DownloaderObserver extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }
    
	@Override
	public void onDestroy() {
		Log.d("Unity", "DownloaderObserver:onDestroy");
		super.onDestroy();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.d("Unity", "DownloaderObserver:onTaskRemoved");
		NotificationManager notifyMgr = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the same static id as LoadManager, so the progress notification is removed.
		notifyMgr.cancel(LoadManager.notifyId);
		this.stopSelf();
		super.onTaskRemoved(rootIntent);
	}
}
