/*
 * Runs the app's main jobs end to end from MainActivity through Device. These cover start-up, new
 * games and their rules screen, moves and clears, game over, saving and continuing, the help
 * sheet, sound, sign-in, banners and the back key. Tests either launch and wait out the loader or
 * call Device.start to reach the title; Play's newGame, board and gameOver put a game into a known
 * state. Results are read from sprites by id in the engine registry, from shared preferences, and
 * from Device.screen's text, which also lists open dialogs.
 */
package com.ixvidex.gameofcolors.screens;

import static com.ixvidex.gameofcolors.screens.Play.board;
import static com.ixvidex.gameofcolors.screens.Play.newGame;
import static com.ixvidex.gameofcolors.screens.Play.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.widget.RelativeLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixvidex.device.Device;
import com.ixvidex.engine2d.BT2DEngine;
import com.ixvidex.engine2d.BT2DSfx;
import com.ixvidex.engine2d.BT2DSprite;
import com.ixvidex.engine2d.BT2DText;
import com.ixvidex.engine2d.IBT2DDrawable;
import com.ixvidex.gameofcolors.MainActivity;
import com.ixvidex.gameofcolors.R;
import com.ixvidex.libs.PreferencesHelper;
import com.ixvidex.libs.ads.AdMobController;
import com.ixvidex.libs.google.GooglePlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** One test a job (NOTES J1-J11), each started from MainActivity on the phone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * Returns which sprite-sheet frame an icon shows: for the sound and Google Play icons, 0 means
     * on or signed in and 1 means off or signed out.
     */
    private static int frame(String id) {
        return ((BT2DSprite) BT2DEngine.GetSprite(id)).GetSelectSprite();
    }

    @Test
    public void startLoadsPrefsSignsInShowsBannerAndTitle() {
        // Sound off and a best score of 42 are stored before launch, so start-up must read them
        // back.
        prefs(Common.prefName).edit().putBoolean("sound", false).putLong("best_score", 42).commit();
        Device d = Device.launch();
        // The title sprite appears while the loader still runs, before any menu entry; the second
        // wait is given a larger limit.
        d.until(() -> Device.visible("title_title"), 20);
        assertFalse("the loader shows first", Device.visible("title_menu_easy"));
        d.until(() -> Device.visible("title_menu_easy"), 200);

        assertFalse(BT2DEngine.bSound);
        assertEquals(1, frame("title_icon_sound"));
        assertEquals(0, frame("title_icon_google_play"));
        assertNotNull(d.banner());
        assertFalse("no saved game", Device.visible("title_menu_continue"));
        newGame(d, "title_menu_hard");
        assertEquals("42", Device.text("txt_best_value"));
        // The stored best score shows once a game is open.
        assertTrue(Device.visible("txt_best_value"));
    }

    @Test
    public void aNewGlContextOrActivityStartsOverWithFreshTexturesAndOneSetOfStages() {
        Device d = Device.start();
        // The back texture's id is taken before newSurface; afterwards the title is rebuilt and
        // the texture comes back under a new id, while the main layout keeps just two children,
        // one of them the banner.
        int back = BT2DEngine.pTextureStorage.GetTexture("back");
        d.newSurface();
        assertFalse(Device.visible("title_menu_easy"));
        d.until(() -> Device.visible("title_menu_easy"), 200);
        assertNotEquals(back, BT2DEngine.pTextureStorage.GetTexture("back"));
        assertEquals("one banner", 2, ((RelativeLayout) d.activity.findViewById(R.id.mainLayout)).getChildCount());
        Play.gameOver(d);
        // A game played after the rebuild still ends at 6, as in the plain game-over test.
        assertEquals("6", Device.text("over_scores"));

        // recreate gives a new activity, which must reach the title and show its own banner.
        d = d.recreate();
        d.until(() -> Device.visible("title_menu_easy"), 200);
        assertNotNull(d.banner());
    }

    @Test
    public void shippedFontsHaveEveryGlyphAndTitlePiecesDoNotOverlap() {
        Device.start();
        for (char c : "0123456789+".toCharArray()) {
            // Each digit and '+' has a glyph in the flow font; the score font needs only the
            // digits.
            assertNotNull(Core.pData.pFlowFont.GetDataByCode(c));
            assertTrue(c == '+' || Core.pData.pScoreFont.GetDataByCode(c) != null);
        }
        String[] ids = {"title_title", "title_icon_google_play", "title_icon_leadersboard", "title_icon_achievements",
                "title_icon_sound", "title_menu_continue", "title_menu_easy", "title_menu_medium", "title_menu_hard",
                "title_menu_exit", "title_icon_no_ads"};
        for (int qq = 0; qq < ids.length; qq++) {
            for (int ww = qq + 1; ww < ids.length; ww++) {
                BT2DSprite a = (BT2DSprite) BT2DEngine.GetSprite(ids[qq]);
                BT2DSprite b = (BT2DSprite) BT2DEngine.GetSprite(ids[ww]);
                // Two pieces are apart on an axis when their centres are at least half the sum of
                // their scaled sizes apart; for example, widths 0.2 and 0.4 at scale 1 need
                // centres 0.3 apart. Each pair must be apart on x or y.
                boolean apartX = Math.abs(a.GetPosX() - b.GetPosX()) * 2 >= a.GetWidth() * a.GetScaleX() + b.GetWidth() * b.GetScaleX();
                boolean apartY = Math.abs(a.GetPosY() - b.GetPosY()) * 2 >= a.GetHeight() * a.GetScaleY() + b.GetHeight() * b.GetScaleY();
                assertTrue(ids[qq] + " overlaps " + ids[ww], apartX || apartY);
            }
        }
    }

    @Test
    public void firstNewGameShowsRulesThenBoardOfThatSize() {
        Device d = Device.start();
        d.tap("title_menu_easy");
        assertTrue(Device.visible("rules"));
        d.tap("rules");
        // Easy gives seven rows and medium six.
        assertEquals(7, Device.board().split("\n").length);
        d.back();
        d.tap("title_menu_medium");
        assertFalse("rules show only once", Device.visible("rules"));
        assertEquals(6, Device.board().split("\n").length);
    }

    @Test
    public void tapAndDragMergeNeighboursWithNoSharedColour() {
        Device d = Device.start();
        Game g = newGame(d, "title_menu_hard");
        board(d, g, 4, Play.MERGES);
        d.tap("cell_0_0");
        // Selection shows as the pulse that shrinks the ball.
        assertTrue("the selected ball pulses", BT2DEngine.GetSprite("cell_0_0").GetScaleX() < 1);
        d.tap("cell_1_0");
        d.waitMs(400);
        // The merged mask lands on the tapped target, and the source takes 4, the value passed to
        // board.
        assertEquals(3, Device.mask(1, 0));
        assertEquals("the source refills from the bag", 4, Device.mask(0, 0));

        d.drag("cell_2_0", "cell_3_0");
        d.waitMs(400);
        // A drag merges like a tap: the target ends as 5 and the emptied source refills with 4.
        assertEquals(5, Device.mask(3, 0));
        assertEquals(4, Device.mask(2, 0));
    }

    @Test
    public void whiteRunClearsScoresAndFloatsPoints() {
        Device d = Device.start();
        Play.clearThreeWhites(d, 4);
        // Three whites scored in turn make 1 + 2 + 3 = 6.
        d.until(() -> "6".equals(Device.text("txt_score_value")), 30);

        List<String> floating = new ArrayList<>();
        BT2DSprite field = (BT2DSprite) BT2DEngine.GetSprite("game_field");
        // The floating points are BT2DText children of the field, collected in child order.
        for (int qq = 0; qq < field.SpriteCount(); qq++) {
            IBT2DDrawable c = field.GetSprite(qq);
            if (c instanceof BT2DText) floating.add(Device.text(c.GetId()));
        }
        assertEquals(List.of("+1", "+2", "+3"), floating);
        d.waitMs(600);
        // Once the points have floated away the cleared row shows its new cells, and since a pair
        // can still merge the game goes on.
        assertEquals("1 1 1 1 3", Device.board().split("\n")[0]);
        assertFalse("a pair can still merge", Device.visible("over_try_again"));
    }

    @Test
    public void gameOverStoresAndSubmitsScoreThenOffersTopScoresAndMenu() {
        Device d = Device.start();
        Play.gameOver(d);
        // At game over the score of 6 becomes the best and is sent to the hard leaderboard; the
        // achievement gains one step, and the saved game is dropped.
        assertEquals("6", Device.text("over_scores"));
        assertEquals(6, prefs(Common.prefName).getLong("best_score", 0));
        assertEquals(6, prefs(GooglePlay.PREF_NAME).getLong("leaderboard:leaderboard_hard_top", 0));
        assertEquals(1, prefs(GooglePlay.PREF_NAME).getInt("steps:achievement_play_10_times", 0));
        assertFalse("the save is dropped", prefs(Game.prefName).contains("field_size"));

        d.tap("over_top_scores");
        // The leaderboard dialog appears in Device.screen's text, which also serves as the failure
        // message.
        assertTrue(d.screen(), d.screen().contains("dialog: Leaderboards\n  leaderboard_hard_top: 6"));
        d.back();
        d.tap("over_to_menu");
        assertTrue(Device.visible("title_menu_easy"));
    }

    @Test
    public void settledMoveIsSavedAndContinueRestoresIt() {
        Device d = Device.start();
        Game g = newGame(d, "title_menu_hard");
        board(d, g, 4, Play.MERGES);
        d.tap("cell_0_0");
        d.tap("cell_1_0");
        d.waitMs(400);
        String saved = Device.board();
        assertEquals(5, prefs(Game.prefName).getInt("field_size", 0));
        assertEquals(3, prefs(Game.prefName).getInt("cell_1_0", 0));

        // A new start of the app finds the save too.
        d = Device.start();
        assertTrue(Device.visible("title_menu_continue"));
        d.tap("title_menu_continue");
        assertEquals(saved, Device.board());
    }

    @Test
    public void helpSheetGrowsFromButtonAndTapOrBackReturnsToGame() {
        Device d = Device.start();
        // From the title, where there is no help button, the command must leave the engine
        // unpaused and touches with Title.
        Play.core(d).PostGL(CoreCommands.ShowCheatList, null);
        d.frame();
        assertFalse("no help button, no sheet", BT2DEngine.bPause);
        assertTrue(Play.core(d).GetTouchStage() instanceof Title);
        Game g = newGame(d, "title_menu_hard");
        d.tap("game_help");
        d.waitMs(300);
        IBT2DDrawable sheet = BT2DEngine.GetSprite("game_cheat_list");
        // Once grown, the sheet's scale equals the global layout scale and its x is 0, and touches
        // go to GameCheatList.
        assertEquals(Play.core(d).GetGlobalScale(), sheet.GetScaleX(), 1e-4);
        assertEquals(0, sheet.GetPosX(), 1e-4);
        assertTrue(Play.core(d).GetTouchStage() instanceof GameCheatList);

        // A tap near the corner shrinks the sheet to scale 0 and hands touches back to the game.
        d.tap(10, 10);
        d.waitMs(300);
        assertEquals(0, sheet.GetScaleX(), 1e-4);
        assertEquals(g, Play.core(d).GetTouchStage());

        d.tap("game_help");
        // Back while the sheet is open closes only the sheet.
        d.back();
        d.waitMs(300);
        assertEquals(0, BT2DEngine.GetSprite("game_cheat_list").GetScaleX(), 1e-4);
        assertTrue("back closes the sheet, not the game", Device.visible("game_field"));
        assertEquals(g, Play.core(d).GetTouchStage());
    }

    @Test
    public void soundIconTogglesSoundStoresItAndSilencesEffects() {
        Device d = Device.start();
        // The SoundPool is read from BT2DSfx's private field so that Robolectric's shadow can
        // report which sounds played.
        SoundPool pool = (SoundPool) Device.field(BT2DEngine.pSfx, BT2DSfx.class, "pPool");
        // The first tap turns sound off, stores false and plays no click; the second turns it on,
        // stores true and clicks.
        d.tap("title_icon_sound");
        assertEquals(1, frame("title_icon_sound"));
        assertFalse(prefs(Common.prefName).getBoolean("sound", true));
        assertFalse("no click while off", shadowOf(pool).wasResourcePlayed(R.raw.click));

        d.tap("title_icon_sound");
        assertEquals(0, frame("title_icon_sound"));
        assertTrue(prefs(Common.prefName).getBoolean("sound", false));
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.click));
    }

    @Test
    public void googlePlayIconSignsOutAndInAndGameEventsUnlockAchievements() {
        Device d = Device.start();
        // The first tap signs out; the achievements icon then signs back in instead of opening a
        // dialog.
        d.tap("title_icon_google_play");
        assertEquals(1, frame("title_icon_google_play"));
        d.tap("title_icon_achievements");
        assertNull("signed out, the icon signs in", Device.dialog());
        assertEquals(0, frame("title_icon_google_play"));

        Game g = newGame(d, "title_menu_hard");
        board(d, g, 1,
                7, 7, 7, 7, 3,
                3, 3, 3, 3, 4,
                3, 3, 3, 3, 3,
                3, 3, 3, 3, 3,
                3, 3, 3, 3, 4);
        // Tapping the 4 and then the 3 at cell_4_0 makes a 7 that completes row 0 as five 7s,
        // which unlocks achievement_full_line; back returns to the title, where the dialog is
        // opened.
        d.tap("cell_4_1");
        d.tap("cell_4_0");
        d.waitMs(600);
        d.back();
        d.tap("title_icon_achievements");
        assertTrue(d.screen(), d.screen().contains("dialog: Achievements\n  achievement_full_line: unlocked"));
    }

    @Test
    public void bannerSitsBelowTheGameAndNoAdsStaysUnpaid() {
        Device d = Device.start();
        RelativeLayout.LayoutParams banner = (RelativeLayout.LayoutParams) d.banner().getLayoutParams();
        // The banner is pinned to the bottom, and its height matches the AdsSize that Core uses,
        // within 1 px.
        assertEquals(RelativeLayout.TRUE, banner.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        Core core = Play.core(d);
        assertEquals(banner.height, Core.pData.AdsSize, 1);
        // The title's y is the constant 0.6203125 scaled by GetGlobalScaleOffset and shifted by
        // GetGlobalOffset, which is positive while a banner shows.
        float title = core.GetGlobalScaleOffset() * 0.6203125f + core.GetGlobalOffset();
        assertEquals(title, BT2DEngine.GetSprite("title_title").GetPosY(), 1e-5);
        assertTrue(core.GetGlobalOffset() > 0);

        // The store reports no purchase, so the banner and the No ads icon stay, and no second
        // banner is added.
        d.tap("title_icon_no_ads");
        assertNotNull("the store answers unpaid", d.banner());
        assertEquals("one banner", 2, ((RelativeLayout) d.activity.findViewById(R.id.mainLayout)).getChildCount());
        assertTrue(Device.visible("title_icon_no_ads"));

        Object ads = Device.field(d.activity, MainActivity.class, "ads");
        // Pausing and resuming the activity must reach the ad controller's bPaused flag.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(d.activity);
        assertTrue((boolean) Device.field(ads, AdMobController.class, "bPaused"));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(d.activity);
        assertFalse((boolean) Device.field(ads, AdMobController.class, "bPaused"));
    }

    @Test
    public void noBannerWhenAdsAreDisabled() {
        // With ads disabled in preferences there is no banner, no No ads icon and no shift of the
        // layout.
        prefs(PreferencesHelper.PREF_NAME).edit().putBoolean(PreferencesHelper.KEY_ADS_DISABLED, true).commit();
        Device d = Device.start();
        assertNull(d.banner());
        assertFalse(Device.visible("title_icon_no_ads"));
        assertEquals(0, Play.core(d).GetGlobalOffset(), 0);
    }

    @Test
    public void backLeavesEachScreenForTheTitleAndQuitsFromIt() {
        Device d = Device.launch();
        d.until(() -> Device.visible("title_title"), 20);
        d.back();
        // Back pressed while the loader runs must not end the activity.
        assertFalse("the loader swallows back", d.ended());
        d.until(() -> Device.visible("title_menu_easy"), 200);

        // From the rules, the game and game over, back returns to the title; back on the title
        // ends the activity, and so does the Exit entry.
        d.tap("title_menu_easy");
        d.back();
        assertTrue("rules: back to the title", Device.visible("title_menu_easy"));
        newGame(d, "title_menu_easy");
        d.back();
        assertTrue("game: back to the title", Device.visible("title_menu_easy"));
        Play.gameOver(d);
        d.back();
        assertTrue("game over: back to the title", Device.visible("title_menu_easy"));
        d.back();
        assertTrue(d.ended());

        d = Device.start();
        d.tap("title_menu_exit");
        assertTrue(d.ended());
    }
}
