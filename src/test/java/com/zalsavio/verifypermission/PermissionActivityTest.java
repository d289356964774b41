/*
 * Tests the static PermissionActivity entry points from inside a ZalsaVioActivity, reading each
 * outcome as a message logged under the UnitySendMessage tag. answerRequest plays the system's
 * dialog: it finds the permission request the code started for a result, reads the names asked
 * for, and feeds back a result in the platform's own extras. Answers arrive as JSON with a result
 * and, on denial, the rejected names; an empty callback name falls back to
 * permissionRequestCallbackInternal.
 */
package com.zalsavio.verifypermission;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.zalsavio.activity.ZalsaVioActivity;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

	/**
	 * Extra keys of the platform's permission request intent, for both the names asked for and the
	 * results handed back.
	 */
	private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
	private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

	private final ActivityController<ZalsaVioActivity> controller = Robolectric.buildActivity(ZalsaVioActivity.class).setup();
	/**
	 * Not final, because the recreation test swaps in the activity that the recreation creates.
	 */
	private Activity activity = controller.get();

	private static List<String> messages() {
		return ShadowLog.getLogsForTag("UnitySendMessage").stream().map(m -> m.msg).collect(Collectors.toList());
	}

	/** Plays the system's part: the permission dialog asked for by the fragment answers with grants, none if cancelled. */
	private String[] answerRequest(int... grants) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		String[] asked = request.getStringArrayExtra(NAMES);
		// Names are cut to the number of grants: one grant answers the first name, and no grants
		// give empty arrays, which is how a cancelled dialog looks.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
				new Intent().putExtra(NAMES, Arrays.copyOf(asked, grants.length)).putExtra(RESULTS, grants));
		shadowOf(Looper.getMainLooper()).idle();
		return asked;
	}

	@Test
	public void heldPermissionsAreGrantedAtOnceAndEachIsAnswered() {
		// CAMERA is already held, so grantPermission answers at once with no request; RECORD_AUDIO
		// is set to want a rationale for the checks below.
		shadowOf(activity.getApplication()).grantPermissions(CAMERA);
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);

		PermissionActivity.grantPermission(activity, new String[] { CAMERA }, "onPermission");

		assertEquals(List.of("PermissionGranter.onPermission({\"result\":\"PERMISSION_GRANTED\"})"), messages());
		assertTrue(PermissionActivity.hasPermission(activity, CAMERA));
		assertFalse(PermissionActivity.hasPermission(activity, RECORD_AUDIO));
		assertTrue(PermissionActivity.shouldShowRequestPermission(activity, RECORD_AUDIO));
		assertFalse(PermissionActivity.shouldShowRequestPermission(activity, CAMERA));
	}

	@Test
	public void missingPermissionsAreAskedForAndGranted() {
		shadowOf(activity.getApplication()).grantPermissions(CAMERA);

		PermissionActivity.grantPermission(activity, new String[] { CAMERA, RECORD_AUDIO }, "onPermission");
		// The request goes on in the activity that a recreation brings, as after process death.
		shadowOf(Looper.getMainLooper()).idle();
		activity = controller.recreate().get();

		// Only RECORD_AUDIO is asked for, since CAMERA is held, and the answer reaches the
		// recreated activity.
		assertArrayEquals(new String[] { RECORD_AUDIO }, answerRequest(PackageManager.PERMISSION_GRANTED));
		assertEquals(List.of("PermissionGranter.onPermission({\"result\":\"PERMISSION_GRANTED\"})"), messages());
	}

	@Test
	public void deniedOrCancelledPermissionsAreRejectedUnderTheDefaultCallback() {
		// The first request is denied, listing RECORD_AUDIO in rejects; the second is cancelled,
		// leaving rejects empty, and both answers go to the default callback.
		PermissionActivity.grantPermission(activity, new String[] { RECORD_AUDIO }, "");
		answerRequest(PackageManager.PERMISSION_DENIED);
		PermissionActivity.grantPermission(activity, new String[] { RECORD_AUDIO }, "");
		answerRequest();

		assertEquals(List.of("PermissionGranter.permissionRequestCallbackInternal("
				+ "{\"result\":\"PERMISSION_DENIED\",\"rejects\":[\"android.permission.RECORD_AUDIO\"]})",
				"PermissionGranter.permissionRequestCallbackInternal({\"result\":\"PERMISSION_DENIED\",\"rejects\":[]})"), messages());
	}

	@Test
	public void rationaleDialogConfirmSendsThePermission() {
		// The positive button sends the permission name to the given object and method, giving
		// Scanner.onConfirm(android.permission.CAMERA).
		PermissionActivity.showDialog(activity, "Camera", "To scan pages", "OK", "Scanner", "onConfirm", CAMERA);

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of("Scanner.onConfirm(android.permission.CAMERA)"), messages());
	}

	@Test
	public void openSettingsShowsTheAppDetailsAndFinishesWhenAsked() {
		// With false the app's settings page opens as a new task and the activity stays; with true
		// the activity is also finished.
		PermissionActivity.OpenSettings(activity, false);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals(Uri.parse("package:com.zalsavio.books.ar"), settings.getData());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.getFlags());
		assertFalse(activity.isFinishing());

		PermissionActivity.OpenSettings(activity, true);
		assertTrue(activity.isFinishing());
	}
}
