/*
 * Stand-in for Unity's UnityPlayerActivity: the game engine is not rebuilt here. It extends
 * com.belroria.MyUnityActivity, so MyUnityActivity started by itself is the one-button test screen
 * and a UnityPlayerActivity (or OneSDKUnityActivity) is the Unity bridge; it shows a UnityPlayer.
 */
package com.unity3d.player;

import android.os.Bundle;

import com.belroria.MyUnityActivity;

public class UnityPlayerActivity extends MyUnityActivity {
    protected UnityPlayer mUnityPlayer;

    /**
     * Lifecycle calls aren't forwarded, unlike Unity's.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }
}
