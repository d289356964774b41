// Stand-in for the Unity engine's player, which is not rebuilt here: the scene is not there, so a
// message meant for it is written to the log, where it can be read.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("UnitySendMessage", gameObject + "." + methodName + "(" + message + ")");
	}
}
