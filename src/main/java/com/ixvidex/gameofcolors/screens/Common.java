/*
 * Central service stage that loads shared textures, fonts and sounds, and turns broadcast commands
 * into ad, sound, score, billing and Google Play actions. Startup is a chain driven through Core.
 * The start command shows the loader, and after a 500 ms sleep on a worker thread it posts
 * StartInitialization to the UI handler, which loads saved preferences, asks other stages to check
 * for a saved game and connects to Google Play. A Google Play state change then initialises
 * billing, and the first billing state change turns ads on or off and shows the title.
 */
package com.ixvidex.gameofcolors.screens;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;

import com.ixvidex.engine2d.BT2DEngine;
import com.ixvidex.engine2d.BT2DFontData;
import com.ixvidex.gameofcolors.MainActivity;
import com.ixvidex.gameofcolors.R;
import com.ixvidex.libs.PreferencesHelper;
import com.ixvidex.libs.google.GooglePlay;

public class Common extends IStage {
    /**
     * SharedPreferences file name used by both SaveState and LoadState, so the sound flag and best
     * score survive restarts.
     */
    public static final String prefName = "game_of_colors_main";
    /**
     * True from the start command until the first BillingStateChanged. While it is false,
     * StartInitialization and GooglePlayStateChanged commands are ignored, so billing setup runs
     * only inside the startup chain.
     */
    private boolean bInitialization = false;

    /**
     * Banner height in pixels, computed once in Init and copied into GameData.AdsSize while ads
     * are shown.
     */
    private float nAdsHeight = 0.0f;

    @Override
    public void Init(Core mgr) {
        pCore = mgr;

        BT2DEngine.pTextureStorage.LoadTexture("back", R.drawable.background);
        BT2DEngine.pTextureStorage.LoadTexture("font_score", R.drawable.font_score);
        BT2DEngine.pTextureStorage.LoadTexture("font_flow", R.drawable.font_flow);

        Core.pData.pScoreFont = new BT2DFontData();
        Core.pData.pScoreFont.LoadDataFromJson("font-score.json");

        Core.pData.pFlowFont = new BT2DFontData();
        Core.pData.pFlowFont.LoadDataFromJson("font-flow.json");

        BT2DEngine.pSfx.LoadSfx("move", R.raw.move, 0.5f);
        BT2DEngine.pSfx.LoadSfx("combine", R.raw.combine, 0.5f);
        BT2DEngine.pSfx.LoadSfx("click", R.raw.click, 0.5f);

        // Converts 50 dp to pixels using the display density; for example, density 2.0 gives 100.0
        // px and 3.0 gives 150.0 px.
        nAdsHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, BT2DEngine.pActivity.getResources().getDisplayMetrics());
    }


    @Override
    public void onCommand(final int nCmd, final Object pData) {
        if (nCmd == CoreCommands.ShowAds) { AdsShow(); }
        if (nCmd == CoreCommands.HideAds) { AdsHide(); }
        if (nCmd == CoreCommands.SwitchSound) { SoundSwitch(); }
        // The score payload is an int[] of {score, field size}; a payload of any other type is
        // ignored.
        if (nCmd == CoreCommands.SaveScore && pData instanceof int[]) { SaveScore((int[])pData); }
        if (nCmd == CoreCommands.BuyNoAds) { BuyNoAds(); }
        if (nCmd == CoreCommands.HideAll) { pCore.SetTouchStage(null); }

        if (nCmd == CoreCommands.start) { doOnStartInit(); }
        if (bInitialization && nCmd == CoreCommands.StartInitialization) { StartInitialization(); }
        if (bInitialization && nCmd == CoreCommands.GooglePlayStateChanged) { GooglePlayStateChanged(); }
        if (nCmd == CoreCommands.BillingStateChanged) { BillingStateChanged(); }

        if (nCmd == CoreCommands.SignInToGooglePlay) { SignInToGooglePlay(); }
        if (nCmd == CoreCommands.SignOutFromGooglePlay) { SignOutFromGooglePlay(); }
        if (nCmd == CoreCommands.ShowLeadersboard) { ShowLeadersboard(); }
        if (nCmd == CoreCommands.ShowAchievements) { ShowAchievements(); }
    }

    public void AdsShow() {
        // GameData is updated before onGLResize so that Core.GetGlobalScale, which subtracts
        // AdsSize from the view height, gives the new layout to every active stage. The banner
        // view itself is then shown on the Android UI thread.
        Core.pData.AdsSize = nAdsHeight;
        Core.pData.bShowAds = true;
        pCore.onGLResize();

        BT2DEngine.pActivity.runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity)BT2DEngine.pActivity).ShowAds();
            }
        });
    }

    public void AdsHide() {
        Core.pData.AdsSize = 0.0f;
        Core.pData.bShowAds = false;
        pCore.onGLResize();

        BT2DEngine.pActivity.runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity)BT2DEngine.pActivity).HideAds();
            }
        });
    }

    public void SoundSwitch() {
        // Toggles the flag, saves it immediately, then resizes the active stages so their layout
        // reflects the new setting.
        BT2DEngine.bSound = !BT2DEngine.bSound;
        SaveState();
        pCore.onGLResize();
    }

    public void SaveState() {
        SharedPreferences sharedPref = BT2DEngine.pActivity.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("sound", BT2DEngine.bSound);
        // Both values are always written together, so saving the sound flag also rewrites the
        // current best score.
        editor.putLong("best_score", Core.pData.nBestScore);
        // apply() commits the change to memory now and writes the file asynchronously.
        editor.apply();
    }

    public void LoadState() {
        SharedPreferences sharedPref = BT2DEngine.pActivity.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // When nothing has been saved yet, sound defaults to on and the best score to 0.
        BT2DEngine.bSound = sharedPref.getBoolean("sound", true);
        Core.pData.nBestScore = sharedPref.getLong("best_score", 0);
    }

    public void SaveScore(final int[] data) {
        final int nScore = data[0];
        final int nFieldSize = data[1];

        // Only a strictly higher score replaces and saves the best score; an equal score changes
        // nothing.
        if (nScore > Core.pData.nBestScore) {
            Core.pData.nBestScore = nScore;
            SaveState();
        }

        // A zero score is neither submitted nor counted toward the play-count achievement.
        if (nScore > 0) {
            BT2DEngine.pActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Larger fields are easier: a size of 7 or more goes to the easy board,
                    // exactly 6 to medium, and 5 or less to hard. For example, {1200, 6} submits
                    // 1200 to the medium board.
                    if (nFieldSize >= GameData.FIELD_SIZE_EASY) {
                        GooglePlay.SubmitScore(BT2DEngine.pActivity.getString(R.string.leaderboard_easy_top), nScore);
                    }
                    else if (nFieldSize == GameData.FIELD_SIZE_MEDIUM) {
                        GooglePlay.SubmitScore(BT2DEngine.pActivity.getString(R.string.leaderboard_medium_top), nScore);
                    }
                    else if (nFieldSize <= GameData.FIELD_SIZE_HARD) {
                        GooglePlay.SubmitScore(BT2DEngine.pActivity.getString(R.string.leaderboard_hard_top), nScore);
                    }

                    GooglePlay.IncrementAchievements(BT2DEngine.pActivity.getString(R.string.achievement_play_10_times), 1);
                }
            });
        }
    }

    private void BuyNoAds() {
        ((MainActivity)BT2DEngine.pActivity).GetBilling().BuyNoAds();
    }

    private void doOnStartInit() {
        // Set before the loader is shown so that the StartInitialization posted below is accepted.
        bInitialization = true;
        pCore.Post(CoreCommands.ShowLoader, null);

        new Thread() {
            @Override
            public void run() {
                try {
                    // The 500 ms delay runs on a separate thread so the caller is not blocked, and
                    // PostUI then delivers the command through Core's Handler. If the thread is
                    // interrupted, StartInitialization is never posted.
                    sleep(500);
                    pCore.PostUI(CoreCommands.StartInitialization, null);
                } catch (InterruptedException e) { }
            }
        }.start();
    }

    private void StartInitialization() {
        LoadState();
        pCore.Post(CoreCommands.CheckGameSavedState, null);
        StartGooglePlayInitialization();
    }

    private void StartGooglePlayInitialization() {
        ((MainActivity)BT2DEngine.pActivity).ConnectToGooglePlay();
    }

    private void GooglePlayStateChanged() {
        BT2DEngine.pActivity.runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity)BT2DEngine.pActivity).InitBilling();
            }
        });
    }

    private void BillingStateChanged() {
        if (PreferencesHelper.isAdsDisabled()) {
            // Posted through Core so that every stage, this one included, receives the ads
            // command, and AdsShow or AdsHide then adjusts the layout.
            pCore.Post(CoreCommands.HideAds, null);
        } else {
            pCore.Post(CoreCommands.ShowAds, null);
        }

        // Only the first billing change after startup shows the title screen; later changes only
        // switch ads on or off.
        if (bInitialization) {
            pCore.Post(CoreCommands.ShowTitle, null);
            bInitialization = false;
        }
    }

    private void SignInToGooglePlay() {
        ((MainActivity)BT2DEngine.pActivity).ConnectToGooglePlay();
    }
    private void SignOutFromGooglePlay() {
        ((MainActivity)BT2DEngine.pActivity).DisconectFromGooglePlay();
    }
    private void ShowLeadersboard() {
        GooglePlay.ShowLeaderboards(null);
    }
    private void ShowAchievements() {
        GooglePlay.ShowAchievements();
    }
}
