/*
 * Game over screen. A ShowGameOver command with {score, field size} adds a full-screen backdrop, a
 * title, the score text and three buttons as new renderer sprites, then takes touch ownership.
 * Taps are hit-tested in normalised coordinates and turned into commands that return to the title,
 * start a new game on the same field size or open the leaderboards.
 */
package com.ixvidex.gameofcolors.screens;

import android.graphics.Rect;

import com.ixvidex.engine2d.BT2DEngine;
import com.ixvidex.engine2d.BT2DSprite;
import com.ixvidex.engine2d.BT2DText;
import com.ixvidex.engine2d.IBT2DDrawable;
import com.ixvidex.gameofcolors.R;

public class GameOver extends IStage {

    /**
     * Field size from the last Show, posted back with StartGame when the player retries.
     */
    private int nFieldSize = 0;

    @Override
    public void Init(Core mgr) {
        pCore = mgr;

        BT2DEngine.pTextureStorage.LoadTexture("over_back", R.drawable.over_back);
        BT2DEngine.pTextureStorage.LoadTexture("over_game_over", R.drawable.over_game_over);
        BT2DEngine.pTextureStorage.LoadTexture("over_your_scores", R.drawable.over_your_scores);
        BT2DEngine.pTextureStorage.LoadTexture("over_try_again", R.drawable.over_try_again);
        BT2DEngine.pTextureStorage.LoadTexture("over_top_scores", R.drawable.over_top_scores);
        BT2DEngine.pTextureStorage.LoadTexture("over_to_menu", R.drawable.over_to_menu);
    }

    @Override
    public void onCommand(int nCmd, Object pData) {
        if (nCmd == CoreCommands.ShowGameOver && pData instanceof int[]) {
            Show((int[])pData);
        }
        if (nCmd == CoreCommands.HideAll) { Hide(); }
    }

    public void Show(int[] data) {
        BT2DEngine.bPause = true;

        int nScore = data[0];
        nFieldSize = data[1];

        float sc = pCore.GetGlobalScale();

        BT2DSprite back = new BT2DSprite("over_back");
        back.SetTexture(BT2DEngine.pTextureStorage.GetTexture("over_back"));
        // Positions and sizes are in normalised view units where -1..1 spans the screen, so a 2x2
        // sprite at the origin covers the whole view. All other sizes are multiplied by the global
        // scale so their proportions follow the 0.625 design aspect.
        back.SetPosAndSize(0.0f, 0.0f, 2.0f, 2.0f);
        BT2DEngine.pRenderer.AddSprite(back);

        BT2DSprite gameOver = new BT2DSprite("over_game_over");
        gameOver.SetTexture(BT2DEngine.pTextureStorage.GetTexture("over_game_over"));
        gameOver.SetPosAndSize(-0.0025f, 0.3328125f, 1.480f * sc, 0.181250f * sc);
        BT2DEngine.pRenderer.AddSprite(gameOver);

        BT2DSprite yourScores = new BT2DSprite("over_your_scores");
        yourScores.SetTexture(BT2DEngine.pTextureStorage.GetTexture("over_your_scores"));
        yourScores.SetPosAndSize(0.0f, 0.140625f, 1.145f * sc, 0.153125f * sc);
        BT2DEngine.pRenderer.AddSprite(yourScores);

        BT2DText resScores = new BT2DText("over_scores", 20);
        // The score is drawn with the shared score font that Common loads.
        resScores.SetFont(Core.pData.pScoreFont).SetText(String.valueOf(nScore));
        resScores.SetAnchor(0.5f, 1.0f);
        resScores.SetPosAndSize(0.0f, 0.0f, 1.0f * sc, 0.1640625f * sc);
        BT2DEngine.pRenderer.AddSprite(resScores);

        BT2DSprite tryAgain = new BT2DSprite("over_try_again");
        tryAgain.SetTexture(BT2DEngine.pTextureStorage.GetTexture("over_try_again"));
        tryAgain.SetPosAndSize(0.0f, -0.4046875f, 0.825f * sc, 0.146875f * sc);
        BT2DEngine.pRenderer.AddSprite(tryAgain);

        BT2DSprite topScores = new BT2DSprite("over_top_scores");
        topScores.SetTexture(BT2DEngine.pTextureStorage.GetTexture("over_top_scores"));
        topScores.SetPosAndSize(0.0f, -0.575f, 0.950f * sc, 0.146875f * sc);
        BT2DEngine.pRenderer.AddSprite(topScores);

        BT2DSprite toMenu = new BT2DSprite("over_to_menu");
        toMenu.SetTexture(BT2DEngine.pTextureStorage.GetTexture("over_to_menu"));
        toMenu.SetPosAndSize(0.0f, -0.753125f, 0.705f * sc, 0.100000f * sc);
        BT2DEngine.pRenderer.AddSprite(toMenu);

        // Taking touch ownership sends clicks and back presses to this stage instead of the
        // previous owner.
        pCore.SetTouchStage(this);
        SetActive(true);

        BT2DEngine.bPause = false;
    }

    public void Hide() {
        SetActive(false);
    }

    @Override
    public void onClick(float x, float y) {
        Rect view = BT2DEngine.pView.GetVisibleRect();

        // Maps pixel coordinates inside the visible rect to -1..1 with y flipped. With left 0 and
        // width 1080, x = 540 gives 0.0; y at the top edge gives 1.0 and at the bottom edge -1.0.
        float xx = ((x - view.left) / view.width()) * 2.0f - 1.0f;
        float yy = 1.0f - ((y - view.top) / view.height()) * 2.0f;

        // The sprite under the point is matched by id; taps on any other sprite, or on empty
        // space, are ignored.
        IBT2DDrawable spr = BT2DEngine.pRenderer.GetSpriteByPos(xx, yy);
        if (spr != null) {
            if (spr.GetId().equals("over_to_menu")) {
                BT2DEngine.pSfx.Play("click");
                pCore.Post(CoreCommands.ShowTitle, null);

            } else if (spr.GetId().equals("over_try_again")) {
                BT2DEngine.pSfx.Play("click");
                // nFieldSize is autoboxed to Integer here, unlike the int[] payloads of other
                // commands.
                pCore.Post(CoreCommands.StartGame, nFieldSize);

            } else if (spr.GetId().equals("over_top_scores")) {
                BT2DEngine.pSfx.Play("click");
                // Posted through the UI handler so that Common opens the leaderboards from that
                // thread rather than from the caller's thread.
                pCore.PostUI(CoreCommands.ShowLeadersboard, null);
            }
        }
    }

    @Override
    public boolean onBackClick() {
        BT2DEngine.pSfx.Play("click");
        // Back always returns to the title and reports the press as handled.
        pCore.Post(CoreCommands.ShowTitle, null);
        return true;
    }
}
