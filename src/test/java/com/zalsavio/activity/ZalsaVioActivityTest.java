/*
 * Checks the manifest wiring of ZalsaVioActivity through the package manager (launcher intent,
 * theme, label and icon) and that its install-referrer broadcast receiver stores the referrer in a
 * static field.
 */
package com.zalsavio.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zalsavio.books.ar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZalsaVioActivityTest {

	@Test
	public void launcherStartsTheActivityWithIconLabelAndTheme() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PackageManager packageManager = app.getPackageManager();
		// The launcher intent is resolved from the manifest, so the class-name assertion proves
		// ZalsaVioActivity is the launcher entry.
		Intent launch = packageManager.getLaunchIntentForPackage(app.getPackageName());
		ActivityInfo info = packageManager.getActivityInfo(launch.getComponent(), 0);

		ZalsaVioActivity activity = Robolectric.buildActivity(ZalsaVioActivity.class, launch).setup().get();

		assertEquals(ZalsaVioActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals(R.style.UnityThemeSelector, info.getThemeResource());
		assertEquals("Zalsa Vio Books", info.loadLabel(packageManager).toString());
		assertEquals(R.drawable.app_icon, activity.getApplicationInfo().icon);
	}

	@Test
	public void installReferrerBroadcastKeepsTheReferrer() {
		ZalsaVioActivity activity = Robolectric.buildActivity(ZalsaVioActivity.class).setup().get();

		activity.sendBroadcast(new Intent("android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=mail"));
		// Idling the main looper delivers the broadcast to the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("utm_source=mail", ZalsaVioActivity.referrer);

		// A broadcast without the referrer extra must leave the value stored from the first one in
		// place.
		activity.sendBroadcast(new Intent("android.vending.INSTALL_REFERRER"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("utm_source=mail", ZalsaVioActivity.referrer);
	}
}
