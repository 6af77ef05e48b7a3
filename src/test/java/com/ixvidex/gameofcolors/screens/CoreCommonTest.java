/*
 * Checks three pieces of game logic through the running app. The first is what counts as a tap on
 * a title menu entry, judged by how long the touch lasts and how far it moves. The second is how
 * Core scales and shifts the layout when an ad band takes room at the bottom. The third is how
 * SaveScore posts on the GL thread update the stored best score, the per-size leaderboards and the
 * play-count achievement.
 */
package com.ixvidex.gameofcolors.screens;

import static com.ixvidex.gameofcolors.screens.Play.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ixvidex.device.Device;
import com.ixvidex.engine2d.BT2DEngine;
import com.ixvidex.libs.google.GooglePlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Core's tap rule and layout scale, and Common's score submission. */
@RunWith(RobolectricTestRunner.class)
public class CoreCommonTest {

    @Test
    public void clickNeedsAQuickUpUnderOnePercentOfTheLongerSide() {
        Device d = Device.start();
        float[] p = d.centre("title_menu_easy");
        // md is one percent of the longer view side, the movement limit for a click.
        float md = Math.max(BT2DEngine.viewWidth, BT2DEngine.viewHeight) / 100f;

        long down = SystemClock.uptimeMillis();
        d.touch(MotionEvent.ACTION_DOWN, down, p[0], p[1]);
        // Held for 300 ms, the touch is too slow to count, even though it did not move.
        d.waitMs(300);
        d.touch(MotionEvent.ACTION_UP, down, p[0], p[1]);
        d.frames(3);
        assertFalse("a long touch is no click", Device.visible("rules"));

        d.touch(MotionEvent.ACTION_DOWN, down, p[0], p[1]);
        // A release 1.1 md away fails, 0.9 md passes, and only the last gesture opens the rules.
        d.touch(MotionEvent.ACTION_UP, down, p[0] + md * 1.1f, p[1]);
        d.frames(3);
        assertFalse("a touch that moved is no click", Device.visible("rules"));

        d.touch(MotionEvent.ACTION_DOWN, down, p[0], p[1]);
        d.touch(MotionEvent.ACTION_UP, down, p[0] + md * 0.9f, p[1]);
        d.frames(3);
        assertTrue(Device.visible("rules"));
    }

    @Test
    public void globalScaleAndOffsetsLeaveRoomForTheAdBand() {
        Core core = new Core();
        BT2DEngine.viewWidth = 800;
        BT2DEngine.viewHeight = 1380;
        // Without ads the scale is 800/1380/0.625 ≈ 0.928, and the layout is neither shrunk nor
        // shifted.
        assertEquals(800f / 1380f / 0.625f, core.GetGlobalScale(), 1e-5);
        assertEquals(1, core.GetGlobalScaleOffset(), 0);
        assertEquals(0, core.GetGlobalOffset(), 0);

        Core.pData.bShowAds = true;
        Core.pData.AdsSize = 100;
        assertEquals(1, core.GetGlobalScale(), 1e-5);
        assertEquals(1 - 100f / 1380f, core.GetGlobalScaleOffset(), 1e-5);
        // A 100 px band gives a scale of 1, shrinks the usable height to 1280/1380 of the view and
        // shifts the layout by half the band, 50/1380.
        assertEquals(50f / 1380f, core.GetGlobalOffset(), 1e-5);
    }

    @Test
    public void saveScoreStoresOnlyAHigherBestAndSubmitsNonZeroScoresBySize() {
        Device d = Device.start();
        Core core = Play.core(d);
        // The second number is the board size: 6 goes to the medium leaderboard, 7 to easy and 5
        // to hard. The best keeps the highest score, 5, the zero for hard is not submitted, and
        // the achievement counts two steps.
        d.onGL(() -> core.Post(CoreCommands.SaveScore, new int[] {5, 6}));
        d.onGL(() -> core.Post(CoreCommands.SaveScore, new int[] {3, 7}));
        d.onGL(() -> core.Post(CoreCommands.SaveScore, new int[] {0, 5}));

        assertEquals(5, prefs(Common.prefName).getLong("best_score", 0));
        SharedPreferences player = prefs(GooglePlay.PREF_NAME);
        assertEquals(5, player.getLong("leaderboard:leaderboard_medium_top", 0));
        assertEquals(3, player.getLong("leaderboard:leaderboard_easy_top", 0));
        assertFalse("zero is not submitted", player.contains("leaderboard:leaderboard_hard_top"));
        assertEquals(2, player.getInt("steps:achievement_play_10_times", 0));
    }
}
