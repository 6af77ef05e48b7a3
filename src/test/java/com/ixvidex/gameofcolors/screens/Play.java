package com.ixvidex.gameofcolors.screens;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvidex.device.Device;
import com.ixvidex.engine2d.BT2DEngine;
import com.ixvidex.engine2d.BT2DSprite;
import com.ixvidex.gameofcolors.MainActivity;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Test helper: reaches the running app's Core and Game, and lays out the board. */
class Play {
    /** Reds, but for a green and a blue at the top: two merges, and no game over after them. */
    static final int[] MERGES = {
            1, 2, 4, 1, 1,
            1, 1, 1, 1, 1,
            1, 1, 1, 1, 1,
            1, 1, 1, 1, 1,
            1, 1, 1, 1, 1};

    static Core core(Device d) {
        return (Core) Device.field(d.activity, MainActivity.class, "pGameCore");
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** From the title: the menu entry, then the rules if they show; returns the game stage. */
    static Game newGame(Device d, String menuId) {
        d.tap(menuId);
        if (Device.visible("rules")) d.tap("rules");
        d.until(() -> Device.visible("game_field"), 50);
        return (Game) core(d).GetTouchStage();
    }

    /** Sets the board's colour masks, row by row, and the colour every refill takes. */
    static void board(Device d, Game g, int refill, int... masks) {
        int n = (int) Math.round(Math.sqrt(masks.length));
        d.onGL(() -> {
            for (int qq = 0; qq < masks.length; qq++) {
                ((BT2DSprite) BT2DEngine.GetSprite("cell_" + qq % n + "_" + qq / n)).SelectSprite(masks[qq] - 1);
            }
            Arrays.fill(g.pRandomData, refill);
            g.nRandomPos = 0;
        });
    }

    /**
     * A hard game of yellows whose one move makes and clears three whites (score 6);
     * the refills are red. With a blue corner a pair can still merge; with a yellow one none can.
     */
    static void clearThreeWhites(Device d, int corner) {
        Game g = newGame(d, "title_menu_hard");
        board(d, g, 1,
                7, 7, 3, 4, 3,
                3, 3, 3, 3, 3,
                3, 3, 3, 3, 3,
                3, 3, 3, 3, 3,
                3, 3, 3, 3, corner);
        d.tap("cell_3_0");
        d.tap("cell_2_0");
    }

    /** A hard game over with a score of 6. */
    static void gameOver(Device d) {
        clearThreeWhites(d, 3);
        d.until(() -> Device.visible("over_try_again"), 60);
    }
}
