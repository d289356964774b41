/*
 * Runs one book download at a time for a Unity game object. startTask saves the URL, target path
 * and notification texts. startDownload then runs Downloader.downloadFile on an AsyncTask, whose
 * listener relays each value through publishProgress to onProgressUpdate on the UI thread. There,
 * one notification and UnitySendMessage calls report progress, completion or error. stopTask sets
 * the downloader to PAUSE, which ends its read loop, and returns the saved Last-Modified so a
 * later startTask can resume the partial file.
 */
package com.zalsavio.BookLoader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

public class LoadManager {
	
	/**
	 * Set by the latest constructor; NotificationDismissedReceiver reaches the download through
	 * it.
	 */
	public static LoadManager instance;
	
	/**
	 * Every notify and cancel here and in DownloaderObserver uses this id, so each update replaces
	 * the one notification.
	 */
	public static int notifyId = 32145;
	
	/**
	 * Minimum gap between shown progress updates: with 45 shown at 1000 ms, 46 at 1300 ms is
	 * dropped and 47 at 1700 ms is shown.
	 */
	private static int NOTIFY_DELAY_MS = 600;
	/**
	 * Method names that UnitySendMessage looks up on the Unity object, so they must match the
	 * receiving script exactly.
	 */
	private static String UNITY_ON_UPDATE_BROADCAST = "OnUpdateLoadingBroadCast";
	private static String UNITY_ON_COMPLETE_BROADCAST = "OnCompleteLoadingBroadCast";
	private static String UNITY_ON_CANCELLED_BROADCAST = "OnCancelledLoadingBroadCast";
	private static String UNITY_ON_ERROR_BROADCAST = "OnErorLoadingBroadCast";
	/**
	 * Reused for every task, so its status and Last-Modified carry over from one download to the
	 * next.
	 */
	private Downloader mDownloader = new Downloader("", Downloader.PAUSE);
	private AsyncTask<URL, Integer, Downloader> asyncTask;
	/**
	 * False from startDownload until release runs; while false, startTask does nothing.
	 */
	private boolean asyncTaskFinished = true;
	private String gameObject = "Main Camera";
	
	private String urlStr;
	private String destPath;
	private String notifyTitle;
	private String notifyDesc;
	private String notifyAlert;
	private int currentBookId;
	private Context context;
	private NotificationManager notificationManager;
	private Notification.Builder notificationBuilder;
	
	public LoadManager(Context _context, String _gameObject) {
		instance = this;
		context = _context;
		gameObject = _gameObject;
		
		notificationBuilder = new Notification.Builder(context);
		notificationBuilder.setSmallIcon(context.getApplicationInfo().icon)
			.setOngoing(false)
			.setAutoCancel(true)
			.setProgress(100, 0, false)
			.setDeleteIntent(getDeleteIntent());
		
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	protected PendingIntent getDeleteIntent() {
	    Intent intent = new Intent(context, NotificationDismissedReceiver.class);
	    intent.setAction("com.zalsavio.BookLoader.LoadManager.canceled");
	    return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	protected PendingIntent getActivationIntent() {
	    Intent notificationIntent = new Intent(context, context.getClass());
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    return PendingIntent.getActivity(context, 0, notificationIntent, 0);
	}

	/**
	 * Ignored while an earlier task is active. A non-empty lastModified goes to the downloader so
	 * prepareDownload can match it against the server header and append to the partial .zip.
	 */
	public void startTask(int _currentBookId, String _notifyTitle, String _notifyDesc, String _notifyAlert, String _urlStr, String _destPath, String lastModified) {
		if (this.asyncTaskFinished && mDownloader.getStatus() != Downloader.DOWNLOADING) {
			this.urlStr = _urlStr;
			this.destPath = _destPath;
			this.notifyTitle = _notifyTitle;
			this.notifyDesc = _notifyDesc;
			this.notifyAlert = _notifyAlert;
			
			notificationBuilder.setContentTitle(notifyTitle).setContentText("");
			notificationManager.notify(LoadManager.notifyId, getNotification());
			
	        if (!"".equals(lastModified)) {
				mDownloader.setResume(lastModified, Downloader.PAUSE);
	        }
			// Notifications built after this point carry this id in their OpenBook intent.
			currentBookId = _currentBookId;
			startDownload();
		}
	}
	
	private Notification getNotification() {
		Intent intent = new Intent(context, context.getClass()).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("bookid", currentBookId);
		intent.setAction("OpenBook");
		
		Notification notification = notificationBuilder.build();
		// The current time, cut to an int, is the request code, so each update gets its own
		// PendingIntent.
		notification.contentIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT); 
		
		return notification;
	}
	
	public void cancelTask() {
		
		String lastMod = stopTask();
		UnityPlayer.UnitySendMessage(this.gameObject, UNITY_ON_CANCELLED_BROADCAST, lastMod);
	}
	
	/**
	 * Only acts while DOWNLOADING. PAUSE stops the read loop, and downloadFile then ends in ERROR
	 * without sending -1. cancel(true) makes AsyncTask call onCancelled, not onPostExecute.
	 */
	public String stopTask() {
		
		if (mDownloader.getStatus() == Downloader.DOWNLOADING) {
			Log.d("Unity", "Stopped task");
			mDownloader.setStatus(Downloader.PAUSE);
			asyncTask.cancel(true);
			context.stopService(new Intent(context, DownloaderObserver.class));
			notificationManager.cancel(notifyId);
		}
		return mDownloader.getLastModified();
	
	}
	
	private void startDownload() {
		this.asyncTaskFinished = false;
		asyncTask = new AsyncTask<URL, Integer, Downloader>() {

			private PowerManager.WakeLock mWakeLock;
			private int prevProgress = -1;
			private long prevTs;
			
			@Override
			protected Downloader doInBackground(URL... params) {
				
			    try {
				// The listener runs on the background thread; publishProgress hands each value to
				// onProgressUpdate on the UI thread.
				mDownloader.downloadFile(urlStr, destPath, new DownloadListener() {
					@Override
					public void progressUpdate(int value) {
						publishProgress(value);
					}
		    	});
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// A thrown IOException, FileNotFoundException included, is reported like a
					// failed download: ERROR plus -1.
					mDownloader.setStatus(Downloader.ERROR);
					this.publishProgress(-1);
				} catch (IOException e) {
					e.printStackTrace();
					mDownloader.setStatus(Downloader.ERROR);
					this.publishProgress(-1);
				} finally {
					Log.d("Unity", "downloadFile finallized");
				}
				return mDownloader;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Starting the clock here makes the first progress notification wait at least
				// NOTIFY_DELAY_MS.
				prevTs = System.currentTimeMillis();
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				// The partial wake lock keeps the CPU running with the screen off. release() frees
				// it on both the finish path and the cancel path.
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.zalsavio.activity.ZalsaVioActivity_tag");
				mWakeLock.acquire();

				Log.d("Unity", "DownloaderObserver");
				// The observer service is started here and stopped by stopTask or when the task ends.
				context.startService(new Intent(context, DownloaderObserver.class));
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				long curTs = System.currentTimeMillis();
				int progress = values[0];
				// Status is read when this runs, not when the value was published, so a queued
				// value can already meet COMPLETE or ERROR.
				int curStatus = mDownloader.getStatus();
				
				// Progress is shown only if it is positive, the downloader is active, the delay
				// has passed and the value changed.
				if (progress > 0 && (curStatus == Downloader.DOWNLOADING || curStatus == Downloader.EXTRACT) && ((curTs - prevTs) > NOTIFY_DELAY_MS) && (prevProgress != progress)) {
					
					notificationBuilder.setContentTitle(notifyTitle);
					notificationBuilder.setContentText(progress + " %");
					notificationBuilder.setProgress(100, progress, false);
					notificationManager.notify(notifyId, getNotification());

					prevTs = curTs;
					prevProgress = progress;
					UnityPlayer.UnitySendMessage(gameObject, UNITY_ON_UPDATE_BROADCAST, String.valueOf(progress));
				} else if (curStatus == Downloader.COMPLETE) {
					Log.d("Unity", "progress update COMPLETEs");
					notificationBuilder.setProgress(0, 0, false);
					notificationBuilder.setContentTitle(notifyTitle);
					notificationBuilder.setContentText(notifyDesc);
					notificationManager.notify(notifyId, getNotification());
					
					UnityPlayer.UnitySendMessage(gameObject, UNITY_ON_COMPLETE_BROADCAST, String.valueOf(curStatus));
					// After cancel, AsyncTask calls onCancelled instead of onPostExecute once
					// doInBackground returns, so release still runs.
					this.cancel(true);
				} else if (curStatus == Downloader.ERROR) {
					Log.d("Unity", "progress update ERRORs");
					notificationBuilder.setProgress(0, 0, false);
					notificationBuilder.setContentTitle(notifyTitle);
					notificationBuilder.setContentText(notifyAlert);
					notificationManager.notify(notifyId, getNotification());
						
					UnityPlayer.UnitySendMessage(gameObject, UNITY_ON_ERROR_BROADCAST, "");
					this.cancel(true);
				}
			}

			@Override
			protected void onPostExecute(Downloader o) {
				// free up resources by releasing any lock we hold.
				release();
				notificationBuilder.setContentText(notifyDesc).setProgress(0,0,false);
				notificationManager.notify(notifyId, getNotification());
				super.onPostExecute(o);
			}

			@Override
			protected void onCancelled() {
				// free up resources by releasing any lock we hold.
				release();
				super.onCancelled();
			}

			// Shared by both end paths; setting asyncTaskFinished lets startTask accept the next
			// book.
			void release() {
				// stop our "wake lock".
				Log.d("Unity", "RELEASED");
		        mWakeLock.release();
				context.stopService(new Intent(context, DownloaderObserver.class));
				LoadManager.this.asyncTaskFinished = true;
			}

		};
		// No URL is passed; doInBackground reads urlStr and destPath from the fields.
		asyncTask.execute();
	}
}
