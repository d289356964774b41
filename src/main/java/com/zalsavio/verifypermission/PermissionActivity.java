/*
 * Static helpers that a Unity script calls to check and request Android runtime permissions, with
 * answers sent back as JSON to the Unity object "PermissionGranter". grantPermission reports a
 * grant at once below API 23; otherwise grantPermission23 checks each permission with
 * hasPermission and either reports the grant or adds a headless PermissionRequestFragment. That
 * fragment carries the missing permissions, callback name and request code in its arguments, asks
 * the system for them, reports the outcome through SendResultToUnity and then removes itself.
 * showDialog, shouldShowRequestPermission and OpenSettings support the flow when a user has
 * refused.
 */
package com.zalsavio.verifypermission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionActivity {

    /**
     * Stored in the fragment's arguments and compared in onRequestPermissionsResult, so the
     * fragment only acts on results carrying this code.
     */
    public static final int REQUEST_CODE = 543431;

    /**
     * Values of the "result" field in the JSON that SendResultToUnity builds.
     */
    private static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    private static final String PERMISSION_DENIED = "PERMISSION_DENIED";

    /**
     * Receiver object of every SendResultToUnity message; only the method name varies per call.
     */
    private static String UNITY_CALLBACK_GAMEOBJECT_NAME = "PermissionGranter";
    private static final String UNITY_DEFAULT_CALLBACK_METHOD_NAME = "permissionRequestCallbackInternal";

    /**
     * A null or empty callback name falls back to the default method. Below API 23 permissions are
     * granted at install, so success is reported without checking.
     */
    public static void grantPermission(Activity currentActivity, String[] permissions, String callbackMethodName) {
        if ((callbackMethodName == null) || callbackMethodName.isEmpty()) {
            callbackMethodName = UNITY_DEFAULT_CALLBACK_METHOD_NAME;
        }

        if (android.os.Build.VERSION.SDK_INT < 23) {
            Log.i("PermissionGranter", "Build.VERSION.SDK_INT < 23 (" + android.os.Build.VERSION.SDK_INT + ")");
            SendResultToUnity(PERMISSION_GRANTED, callbackMethodName, null);
        } else {
            Log.i("PermissionGranter", "call grantPermission23");
            grantPermission23(currentActivity, permissions, callbackMethodName, REQUEST_CODE);
        }
    }

    /**
     * Shows a one-button dialog; pressing the button sends the plain permission string, not JSON,
     * to objName's callback method, while dismissing it another way sends nothing.
     */
    @TargetApi(Build.VERSION_CODES.M)
    static public void showDialog(Activity currentActivity, String title, String message, String confirmButton, final String objName, final String callback, final String permission){
        Log.d("Unity", "showDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        builder.setTitle(title)
            .setMessage(message)
            .setPositiveButton(confirmButton,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            UnityPlayer.UnitySendMessage(objName, callback, permission);
                        }
                    }
            );

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns false below API 23, where there is no runtime request to explain.
     */
    public static boolean shouldShowRequestPermission(Activity currentActivity, String permission) {
        if (android.os.Build.VERSION.SDK_INT < 23) {
            return false;
        } else {
            return shouldShowRequestPermission23(currentActivity, permission);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean shouldShowRequestPermission23(Activity currentActivity, String permission) {
        return currentActivity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Only permissions not yet held go to the fragment; for ["CAMERA","RECORD_AUDIO"] with CAMERA
     * already held, the fragment receives ["RECORD_AUDIO"]. An empty array leaves allGranted true
     * and reports a grant.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void grantPermission23(final Activity currentActivity, String[] permissions, String callback, final int PERMISSIONS_REQUEST_CODE) {
        Log.i("PermissionGranter", "invoke grantPermission23");

        boolean allGranted = true;

        try {
            final List<String> missingPermissions = new ArrayList<String>();

            for (int i = 0; i < permissions.length; i++) {
                Log.i("PermissionGranter", permissions[i]);
                if (!hasPermission(currentActivity, permissions[i])) {
                    allGranted = false;
                    missingPermissions.add(permissions[i]);
                }
            }

            Log.i("PermissionGranter", allGranted ? "granted" : "not granted");
            
            if (allGranted) {
                SendResultToUnity(PERMISSION_GRANTED, callback, null);
                Log.i("PermissionGranter", "already granted");
            } else {
                final android.app.FragmentManager fragmentManager = currentActivity.getFragmentManager();

                // Headless fragment that requests the missing permissions and receives the result
                android.app.Fragment fragment = new PermissionRequestFragment();
                Bundle arguments = new Bundle();
                // putStringArrayList takes an ArrayList, so the list is copied into one.
                arguments.putStringArrayList("permissions", new ArrayList<String>(missingPermissions));
                arguments.putString("callback", callback);
                arguments.putInt("requestCode", PERMISSIONS_REQUEST_CODE);
                fragment.setArguments(arguments);
                FragmentTransaction trs = fragmentManager.beginTransaction();
                // Container id 0 adds the fragment without a view; it exists only to issue the
                // request and receive its result.
                trs.add(0, fragment);
                trs.commit();
            }
        } catch (Exception ex) {
            Log.i("PermissionGranter", String.format("Unable to request permission: %s", ex.getMessage()));
            Log.w("[PermissionGranter]", String.format("Unable to request permission: %s", ex.getMessage()));
            SendResultToUnity(PERMISSION_DENIED, callback, null);
        }
    }

    /**
     * The fragment of grantPermission23. Its state is in its arguments, and the class is public and
     * static, so that the framework can recreate it with the activity, e.g. after process death.
     */
    public static class PermissionRequestFragment extends android.app.Fragment {
        /**
         * Asks on every start of the fragment; it stays attached until a matching result removes
         * it.
         */
        @Override
        public void onStart() {
            super.onStart();
        
            Log.i("PermissionGranter", "fragment start");
            List<String> missingPermissions = getArguments().getStringArrayList("permissions");
            String[] permission = new String[missingPermissions.size()];
            missingPermissions.toArray(permission);
            this.requestPermissions(permission, getArguments().getInt("requestCode"));
        }
        /**
         * Results with another request code are ignored and the fragment stays attached. For
         * permissions [A,B] and results [granted, denied], rejects becomes ["B"] and
         * PERMISSION_DENIED is sent.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Log.i("PermissionGranter", "onRequestPermissionsResult");
            String callback = getArguments().getString("callback");
            if (requestCode == getArguments().getInt("requestCode")) {
                // Empty results, from a cancelled or interrupted request, count as denied.
                boolean isAllGranted = grantResults.length > 0;
                JSONArray rejects = new JSONArray();
            
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isAllGranted = false;
                        rejects.put(permissions[i]);
                    }
                }
            
                if (isAllGranted) {
                    SendResultToUnity(PERMISSION_GRANTED, callback, null);
                } else {
                    SendResultToUnity(PERMISSION_DENIED, callback, rejects);
                }
            
                // Removing the fragment after answering keeps a later start from asking again.
                FragmentTransaction trans = getFragmentManager().beginTransaction();
                trans.remove(this);
                trans.commit();
            }
        }
    }

    /**
     * Builds {"result":...} and adds "rejects" only when a list is given; a JSON error is printed
     * and whatever was already added is still sent.
     */
    public static void SendResultToUnity(String result, String callbackName, JSONArray rejects) {
        JSONObject json = new JSONObject();

        try {
            json.put("result", result);
            if (rejects != null) {
                json.put("rejects", rejects);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, callbackName, json.toString());
    }

    /**
     * Opens this package's app details page in the system settings, in a new task; with
     * immediateTerminate the given activity is finished right after the launch.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void OpenSettings(Activity currentActivity, boolean immediateTerminate) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", currentActivity.getPackageName(), null);
        intent.setData(uri);
        currentActivity.startActivity(intent);
        
        if (immediateTerminate) {
            currentActivity.finish();
        }
    }

    /**
     * Below API 23 every permission counts as held; otherwise the check goes through the
     * application context.
     */
    public static boolean hasPermission(Activity currentActivity, String permission) {
        //is MarshMallow?
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        } else {
            return currentActivity.getApplicationContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
    }
}
