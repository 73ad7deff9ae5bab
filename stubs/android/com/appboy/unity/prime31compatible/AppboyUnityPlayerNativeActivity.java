package com.appboy.unity.prime31compatible;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Stand-in for the Unity player activity the game's launcher extends: it makes itself
 * UnityPlayer.currentActivity when created, as Unity's own activity does.
 */
public class AppboyUnityPlayerNativeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
