/*
 * Modal overlay that pops the cheat list sprite out of the game's help sprite and holds touch
 * input until any tap or back press. The previous touch owner is saved when the list opens and
 * restored when it closes, so the overlay nests over whichever stage had input.
 */
package com.ixvidex.gameofcolors.screens;

import com.ixvidex.engine2d.BT2DEngine;
import com.ixvidex.engine2d.BT2DSprite;
import com.ixvidex.engine2d.anim.BT2DAnimMove;
import com.ixvidex.engine2d.anim.BT2DAnimScale;
import com.ixvidex.gameofcolors.R;

public class GameCheatList extends IStage {
    /**
     * Touch owner to restore when the list closes; null while the list is closed.
     */
    private IStage pOldTouchStage = null;

    @Override
    public void Init(Core mgr) {
        pCore = mgr;

        BT2DEngine.pTextureStorage.LoadTexture("game_cheat_list", R.drawable.game_cheat_list);
    }

    @Override
    public void onCommand(int nCmd, Object pData) {
        if (nCmd == CoreCommands.ShowCheatList) { ShowCheatList(); }
        if (nCmd == CoreCommands.HideAll) { Hide(); }
    }

    public void ShowCheatList() {
        // Pause is held while sprites and touch ownership change, and it is released on every exit
        // path below.
        BT2DEngine.bPause = true;

        pOldTouchStage = pCore.GetTouchStage();
        pCore.SetTouchStage(this);

        // The help sprite is the origin of the animation. Without it, the list is not shown and
        // input goes back to the previous touch stage.
        BT2DSprite helpSpr = (BT2DSprite) BT2DEngine.GetSprite("game_help");
        if (helpSpr == null) {
            BT2DEngine.bPause = false;
            pCore.SetTouchStage(pOldTouchStage);
            Hide();
            return;
        }

        BT2DSprite sprite = (BT2DSprite) BT2DEngine.GetSprite("game_cheat_list");
        // The sprite is created and added to the renderer only once; later shows reuse it.
        if (sprite == null) {
            sprite = BT2DSprite.CreateFromTexture("game_cheat_list", "game_cheat_list");
            if (sprite == null) {
                BT2DEngine.bPause = false;
                pCore.SetTouchStage(pOldTouchStage);
                Hide();
                return;
            }

            BT2DEngine.pRenderer.AddSprite(sprite);
        }

        // The sprite starts at zero size on the help sprite. Both animations then run together
        // over the same span, moving it to the centre and growing it to the global scale.
        sprite.SetScale(0.0f, 0.0f);
        sprite.SetPosition(helpSpr.GetPosX(), helpSpr.GetPosY());

        float sc = pCore.GetGlobalScale();
        sprite.AddAnim(new BT2DAnimMove(sprite, 0, 150, null, new float[] {0.0f, 0.0f}));
        sprite.AddAnim(new BT2DAnimScale(sprite, 0, 150, 0.0f, sc));

        Resize();
        SetActive(true);

        BT2DEngine.bPause = false;
    }

    public void Hide() {
        SetActive(false);
    }

    @Override
    public void onClick(float x, float y) {
        BT2DEngine.pSfx.Play("click");
        HideCheatList();
    }

    private void HideCheatList() {
        BT2DSprite helpSpr = (BT2DSprite) BT2DEngine.GetSprite("game_help");

        BT2DSprite sprite = (BT2DSprite) BT2DEngine.GetSprite("game_cheat_list");
        // Closing reverses the open animation, moving toward the help sprite, or toward the centre
        // if the help sprite is gone. The sprite stays in the renderer at scale 0 instead of being
        // removed.
        if (sprite != null) {
            float [] newPos = new float[] {
                helpSpr != null ? helpSpr.GetPosX() : 0.0f,
                helpSpr != null ? helpSpr.GetPosY() : 0.0f
            };

            sprite.AddAnim(new BT2DAnimMove(sprite, 0, 150, null, newPos));
            sprite.AddAnim(new BT2DAnimScale(sprite, 0, 150, pCore.GetGlobalScale(), 0.0f));
        }

        // Input returns to the saved owner at once, while the shrink animation is still playing.
        // The active flag is left unchanged; only HideAll clears it.
        pCore.SetTouchStage(pOldTouchStage);
        pOldTouchStage = null;
    }

    @Override
    public boolean onBackClick() {
        BT2DEngine.pSfx.Play("click");
        HideCheatList();
        return true;
    }
}
