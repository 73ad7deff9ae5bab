package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player (the engine is not to be had here): the activity the game runs in,
 * and UnitySendMessage, which prints each message on a line of its own, as the game would receive
 * it.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("[Unity] " + gameObject + "." + method + "(" + message + ")");
    }
}
