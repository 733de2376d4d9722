// Stand-in for the Unity engine's player, which hosts a Unity game and is not to be had here. It
// holds only what the library reads: the activity that the game runs in, set by the engine.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
