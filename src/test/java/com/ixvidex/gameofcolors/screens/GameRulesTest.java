/*
 * Checks the game's move and scoring rules by loading fixed boards into a fresh game and driving
 * taps and drags through Device. A board is given as cell masks row by row, and cell_x_y names
 * column x of row y. Cells emptied by a move or a clear come back as the number passed to board
 * before the masks. Masks are bit sets of 1, 2 and 4, and the tests expect two balls to merge only
 * when they are orthogonal neighbours with no shared bit. masks() strips the '*' marks from
 * Device.board, so boards compare by colour alone.
 */
package com.ixvidex.gameofcolors.screens;

import static com.ixvidex.gameofcolors.screens.Play.board;
import static com.ixvidex.gameofcolors.screens.Play.newGame;
import static com.ixvidex.gameofcolors.screens.Play.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.ixvidex.device.Device;
import com.ixvidex.engine2d.BT2DEngine;
import com.ixvidex.engine2d.IBT2DDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the game's jobs rest on: moves, runs and scoring, the colour bag, the save. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

    /**
     * Row 0 reads 1 2 1 1 1; the taps below use cell_1_0 = 2, cell_0_1 = 4, cell_1_1 = 3, cell_2_1
     * = 2 and cell_0_2 = 7.
     */
    private static final int[] REDS = {
            1, 2, 1, 1, 1,
            4, 3, 2, 1, 1,
            7, 1, 1, 1, 1,
            1, 1, 1, 1, 1,
            1, 1, 1, 1, 2};

    private static String masks() {
        return Device.board().replace("*", "");
    }

    private static boolean selected(String id) {
        // A selected ball pulses, so its scale drops below 1.
        return BT2DEngine.GetSprite(id).GetScaleX() < 1;
    }

    @Test
    public void onlyOrthogonalNeighboursWithNoSharedBitMergeAndWhiteIsNeverPicked() {
        Device d = Device.start();
        Game g = newGame(d, "title_menu_hard");
        board(d, g, 4, REDS);
        String before = masks();

        d.tap("cell_1_0");
        d.tap("cell_0_1");
        // cell_1_0 and cell_0_1 touch only at a corner, so the second tap selects instead of
        // merging.
        assertTrue("diagonal: the selection moves", selected("cell_0_1") && !selected("cell_1_0"));
        d.tap("cell_0_1");
        d.tap("cell_1_1");
        d.tap("cell_2_1");
        // 3 and 2 share bit 2, so again the selection moves.
        assertTrue("shared bit: the selection moves", selected("cell_2_1") && !selected("cell_1_1"));
        d.tap("cell_0_1");
        assertTrue("two cells away: the selection moves", selected("cell_0_1"));
        d.tap("cell_0_2");
        assertTrue("white can't be picked", selected("cell_0_1") && !selected("cell_0_2"));
        // Dragging the white ball onto its neighbour changes nothing once 300 ms have passed for
        // any animation.
        d.drag("cell_0_2", "cell_1_2");
        d.waitMs(300);
        assertEquals(before, masks());
    }

    @Test
    public void dragOffTheFieldOrOntoASharedColourSnapsBack() {
        Device d = Device.start();
        Game g = newGame(d, "title_menu_hard");
        board(d, g, 4, REDS);
        String before = masks();
        IBT2DDrawable ball = BT2DEngine.GetSprite("cell_0_0");
        float x = ball.GetPosX(), y = ball.GetPosY();

        float[] a = d.centre("cell_0_0");
        // 60 px left of column 0 is off the field, so the ball returns to its exact position with
        // no offset left over.
        d.drag(a, new float[] {a[0] - 60, a[1]});
        d.waitMs(300);
        assertEquals(before, masks());
        assertEquals(x, ball.GetPosX(), 1e-5);
        assertEquals(y, ball.GetPosY(), 1e-5);
        assertEquals(0, ball.GetOffsetX(), 0);

        IBT2DDrawable shared = BT2DEngine.GetSprite("cell_1_1");
        x = shared.GetPosX();
        d.drag("cell_1_1", "cell_2_1");
        d.waitMs(300);
        assertEquals(before, masks());
        assertEquals(x, shared.GetPosX(), 1e-5);
    }

    @Test
    public void columnOfFourScoresOneToFour() {
        Device d = Device.start();
        Game g = newGame(d, "title_menu_hard");
        board(d, g, 1,
                7, 3, 3, 3, 3,
                7, 3, 3, 3, 3,
                7, 3, 3, 3, 3,
                3, 4, 3, 3, 3,
                3, 3, 3, 3, 4);
        // Tapping the 4 and then its neighbouring 3 makes 7 at cell_0_3 and completes four whites
        // in column 0. They score 1 + 2 + 3 + 4 = 10, and the four cleared cells and the emptied
        // source all refill with 1.
        d.tap("cell_1_3");
        d.tap("cell_0_3");
        d.waitMs(600);
        assertEquals("10", Device.text("txt_score_value"));
        assertEquals("1 3 3 3 3\n1 3 3 3 3\n1 3 3 3 3\n1 1 3 3 3\n", Device.board().substring(0, 40));
    }

    @Test
    public void crossingRunsClearOnceAndTheRecheckSavesTheScore() {
        Device d = Device.start();
        Game g = newGame(d, "title_menu_hard");
        board(d, g, 1,
                7, 7, 3, 4, 3,
                3, 3, 7, 3, 3,
                3, 3, 7, 3, 3,
                3, 3, 3, 3, 3,
                3, 3, 3, 3, 4);
        // Tapping the 4 and then its neighbouring 3 makes 7 at cell_2_0, ending both a row and a
        // column of three 7s. The shared cell clears once, so five cells score 1 + 2 + 3 + 4 + 5 =
        // 15, and the save holds that score and a refilled cell_2_2.
        d.tap("cell_3_0");
        d.tap("cell_2_0");
        d.waitMs(700);
        assertEquals("15", Device.text("txt_score_value"));
        assertEquals(15, prefs(Game.prefName).getInt("scores", 0));
        assertEquals(1, prefs(Game.prefName).getInt("cell_2_2", 0));
    }

    @Test
    public void colourBagHoldsEqualCountsOfTheBaseColours() {
        Device d = Device.start();
        Game g = newGame(d, "title_menu_medium");
        int[] counts = new int[8];
        // The medium board has 36 cells, so the bag is expected to hold 12 of each base colour.
        for (int qq = 0; qq < 36; qq++) counts[g.pRandomData[qq]]++;
        assertEquals(12, counts[1]);
        assertEquals(12, counts[2]);
        assertEquals(12, counts[4]);
    }

    @Test
    public void tryAgainStartsTheSameSize() {
        Device d = Device.start();
        Play.gameOver(d);
        d.tap("over_try_again");
        // The game ended by Play.gameOver has five rows, and Try again is expected to give five
        // rows again with a score of 0.
        assertEquals(5, Device.board().split("\n").length);
        assertEquals("0", Device.text("txt_score_value"));
        assertFalse(Device.visible("over_try_again"));
    }

    @Test
    public void missingCellClearsTheSave() {
        Device d = Device.start();
        Game g = newGame(d, "title_menu_hard");
        board(d, g, 4, REDS);
        d.tap("cell_0_0");
        d.tap("cell_1_0");
        d.waitMs(400);
        assertTrue(prefs(Game.prefName).contains("cell_4_4"));
        d.onGL(() -> {
            // Once a cell is gone the save would be incomplete, so SaveState is expected to wipe
            // the whole preference file and clear the saved-state flag.
            g.pField.RemoveSprite("cell_2_2");
            g.SaveState();
        });
        assertTrue(prefs(Game.prefName).getAll().isEmpty());
        assertFalse(Core.pData.bHasSavingState);
    }

    @Test
    public void continueHiddenWithoutCompleteSave() {
        SharedPreferences.Editor save = prefs(Game.prefName).edit().putInt("field_size", 5).putInt("scores", 3);
        // qq runs from 0 to 23, so the last cell written is cell_3_4 and cell_4_4 is missing; the
        // title must not offer Continue for such a save.
        for (int qq = 0; qq < 24; qq++) save.putInt("cell_" + qq % 5 + "_" + qq / 5, 1);
        save.commit();
        Device.start();
        assertFalse(Device.visible("title_menu_continue"));
    }
}
