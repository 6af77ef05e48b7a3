/*
 * Mutable state shared by all stages through the static Core.pData: loaded fonts, best score, ad
 * visibility with banner height, and startup flags.
 */
package com.ixvidex.gameofcolors.screens;

import com.ixvidex.engine2d.BT2DFontData;

public class GameData {
    /**
     * Field side lengths per difficulty; Common.SaveScore compares against them to pick a
     * leaderboard.
     */
    public static final int FIELD_SIZE_EASY = 7;
    public static final int FIELD_SIZE_MEDIUM = 6;
    public static final int FIELD_SIZE_HARD = 5;

    public BT2DFontData pScoreFont = null;
    public BT2DFontData pFlowFont = null;

    public boolean bHasSavingState = false;
    public long nBestScore = 0;
    public boolean bShowAds = false;
    public float AdsSize = 0.0f;
    public boolean bFirstStart = true;
    public boolean bGooglePlaySigned = false;
}
