package com.zalsavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zalsavio.BookLoader.LoadManager;
import com.zalsavio.activity.ZalsaVioActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: runs the app in Robolectric, its host, and plays the Unity scene's part.
 * It launches the activity, downloads a book with LoadManager as the scene does, prints the scene's
 * messages, the notification and the unpacked files, then opens the book from the notification.
 *
 * mvn -q test -Dtest=StartBook -Dbook.url=http://127.0.0.1:8000/book.zip -Dbook.dest=/tmp/books/1
 */
@RunWith(RobolectricTestRunner.class)
public class StartBook {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<ZalsaVioActivity> controller = Robolectric.buildActivity(ZalsaVioActivity.class, launch).setup();
		ZalsaVioActivity activity = controller.get();

		String dest = System.getProperty("book.dest");
		new LoadManager(activity, "BookScene").startTask(Integer.getInteger("book.id", 7),
				System.getProperty("book.title", "Book"), System.getProperty("book.desc", "Ready to read"),
				System.getProperty("book.alert", "Download failed"), System.getProperty("book.url"), dest, "");

		for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowLog.getLogsForTag("UnitySendMessage").stream().anyMatch(m -> m.msg.matches(".*(Complete|Eror)Loading.*"))) {
				break;
			}
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(LoadManager.notifyId);
		System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
				+ " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		if (new File(dest).isDirectory()) {
			try (Stream<Path> files = Files.walk(new File(dest).toPath())) {
				files.filter(Files::isRegularFile).forEach(file -> System.out.println("Unpacked: " + file));
			}
		}

		// A tap on the notification sends its content intent, which reaches the running activity.
		notification.contentIntent.send();
		controller.newIntent(shadowOf(activity).getNextStartedActivity());

		ShadowLog.getLogsForTag("UnitySendMessage").forEach(m -> System.out.println("Unity: " + m.msg));
	}
}
