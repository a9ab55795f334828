/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer (stubs/, see the README). Unity is not
 * rebuilt: the host sets the activity that Unity's player would hold.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    public static Activity currentActivity;
}
