/*
 * Builds and runs the main menu. Init loads the textures, Show rebuilds the background, title,
 * five menu entries and five icons, and Resize positions them and sets their frames and visibility
 * from Core.pData and the sound flag. Taps are mapped from pixels to view space and matched by
 * sprite id, and each id posts a command to Core. Game flow goes through Post, while Google Play
 * and purchase actions go through PostUI. While the screen is active, GooglePlayStateChanged
 * re-runs Resize so the icons follow sign-in changes.
 */
package com.ixvidex.gameofcolors.screens;

import android.graphics.Rect;

import com.ixvidex.engine2d.BT2DEngine;
import com.ixvidex.engine2d.BT2DSprite;
import com.ixvidex.engine2d.IBT2DDrawable;
import com.ixvidex.gameofcolors.R;

public class Title extends IStage
{
    @Override
    public void Init(Core core)
    {
        pCore = core;

        // Textures are registered under string keys, and the sprites created in Show take the same
        // strings as ids, which Resize and onClick then look up.
        BT2DEngine.pTextureStorage.LoadTexture("title_title", R.drawable.title_title);
        BT2DEngine.pTextureStorage.LoadTexture("title_menu_continue", R.drawable.title_continue);
        BT2DEngine.pTextureStorage.LoadTexture("title_menu_easy" , R.drawable.title_easy);
        BT2DEngine.pTextureStorage.LoadTexture("title_menu_medium" , R.drawable.title_medium);
        BT2DEngine.pTextureStorage.LoadTexture("title_menu_hard" , R.drawable.title_hard);
        BT2DEngine.pTextureStorage.LoadTexture("title_menu_exit" , R.drawable.title_exit);

        BT2DEngine.pTextureStorage.LoadTexture("title_icon_google_play" , R.drawable.title_icon_google_play);
        BT2DEngine.pTextureStorage.LoadTexture("title_icon_leadersboard" , R.drawable.title_icon_leadersboard);
        BT2DEngine.pTextureStorage.LoadTexture("title_icon_achievements" , R.drawable.title_icon_achievements);
        BT2DEngine.pTextureStorage.LoadTexture("title_icon_sound" , R.drawable.title_icon_sound);
        BT2DEngine.pTextureStorage.LoadTexture("title_icon_no_ads", R.drawable.title_icon_no_ads);
    }

    @Override
    public void onCommand(int nCmd, Object pData)
    {
        if (nCmd == CoreCommands.ShowTitle)
        {
            Show();
        }
        if (nCmd == CoreCommands.HideAll)
        {
            Hide();
        }
        // A Google Play change re-runs Resize only while this screen is active; otherwise the next
        // Show lays the icons out again anyway.
        if (nCmd == CoreCommands.GooglePlayStateChanged && isActive())
        {
            Resize();
        }
    }

    public void Show()
    {
        // The engine stays paused while sprites are torn down and rebuilt, and is unpaused only at
        // the end of Show, after layout and touch routing are set.
        BT2DEngine.bPause = true;

        // Every stage shown here answers HideAll with Hide, which is how the previous screen is
        // retired.
        pCore.Post(CoreCommands.HideAll, null);

        // Clearing every sprite drops whatever the previous stage drew, so each sprite this screen
        // needs is re-added below.
        BT2DEngine.pRenderer.ClearAllSprites();

        BT2DSprite pBack = new BT2DSprite("back");
        pBack.SetTexture(BT2DEngine.pTextureStorage.GetTexture("back"));
        pBack.SetPosAndSize(0.0f, -1.0f, 2.0f, 2.0f);
        pBack.SetAnchor(0.5f, 0);
        // The background is scaled here and again in Resize, so a change of view size keeps its x
        // scale at height over width.
        pBack.SetScale((float)BT2DEngine.viewHeight/BT2DEngine.viewWidth, 1.0f);
        BT2DEngine.pRenderer.AddSprite(pBack);

        BT2DSprite pTitle = BT2DSprite.CreateFromTexture("title_title", "title_title");
        BT2DEngine.pRenderer.AddSprite(pTitle);

        BT2DSprite pMenuContinue = BT2DSprite.CreateFromTexture("title_menu_continue", "title_menu_continue");
        BT2DEngine.pRenderer.AddSprite(pMenuContinue);

        BT2DSprite pMenuEasy = BT2DSprite.CreateFromTexture("title_menu_easy", "title_menu_easy");
        BT2DEngine.pRenderer.AddSprite(pMenuEasy);

        BT2DSprite pMenuMedium = BT2DSprite.CreateFromTexture("title_menu_medium", "title_menu_medium");
        BT2DEngine.pRenderer.AddSprite(pMenuMedium);

        BT2DSprite pMenuHard = BT2DSprite.CreateFromTexture("title_menu_hard", "title_menu_hard");
        BT2DEngine.pRenderer.AddSprite(pMenuHard);

        BT2DSprite pMenuExit = BT2DSprite.CreateFromTexture("title_menu_exit", "title_menu_exit");
        BT2DEngine.pRenderer.AddSprite(pMenuExit);

        // Only this icon and the sound icon get the extra 2, 1, 0 arguments, and they are the only
        // sprites Resize switches between frames 0 and 1.
        BT2DSprite pIconGooglePlay = BT2DSprite.CreateFromTexture("title_icon_google_play", "title_icon_google_play", 2, 1, 0);
        BT2DEngine.pRenderer.AddSprite(pIconGooglePlay);

        BT2DSprite pIconLeadersboard = BT2DSprite.CreateFromTexture("title_icon_leadersboard", "title_icon_leadersboard");
        BT2DEngine.pRenderer.AddSprite(pIconLeadersboard);

        BT2DSprite pIconAchievements = BT2DSprite.CreateFromTexture("title_icon_achievements", "title_icon_achievements");
        BT2DEngine.pRenderer.AddSprite(pIconAchievements);

        BT2DSprite pIconSound = BT2DSprite.CreateFromTexture("title_icon_sound", "title_icon_sound", 2, 1, 0);
        BT2DEngine.pRenderer.AddSprite(pIconSound);

        BT2DSprite pIconNoAds = BT2DSprite.CreateFromTexture("title_icon_no_ads", "title_icon_no_ads");
        BT2DEngine.pRenderer.AddSprite(pIconNoAds);

        // Layout runs before SetTouchStage, so the first tap is matched against the final
        // positions.
        Resize();

        pCore.SetTouchStage(this);
        SetActive(true);
        BT2DEngine.bPause = false;
    }

    public void Hide()
    {
        SetActive(false);
    }

    @Override
    public void Resize()
    {
        BT2DSprite.SetScale("back",
                (float)BT2DEngine.viewHeight/BT2DEngine.viewWidth,
                1.0f);

        // sc scales every sprite alike, sy scales the fixed vertical offsets and dy shifts the
        // whole column. For example, the hard entry lands at sy*-0.6203125+dy, the mirror of the
        // title at sy*0.6203125+dy.
        float sc = pCore.GetGlobalScale();
        float sy = pCore.GetGlobalScaleOffset();
        float dy = pCore.GetGlobalOffset();

        BT2DSprite.SetPosAndScale("title_title", 0.035f, sy*0.6203125f + dy, sc, sc);
        // The four top icons share one row centred on x=0 and spaced 0.375 apart: -0.5625,
        // -0.1875, 0.1875 and 0.5625.
        BT2DSprite.SetPosAndScale("title_icon_google_play", -0.5625f, sy*0.1859375f + dy, sc, sc);
        BT2DSprite.SetPosAndScale("title_icon_leadersboard", -.1875f, sy*0.1859375f + dy, sc, sc);
        BT2DSprite.SetPosAndScale("title_icon_achievements", 0.1875f, sy*0.1859375f + dy, sc, sc);
        BT2DSprite.SetPosAndScale("title_icon_sound", 0.5625f, sy*0.1859375f + dy, sc, sc);
        BT2DSprite.SetPosAndScale("title_menu_continue", 0.0f, sy*(-0.0515625f) + dy, sc, sc);
        BT2DSprite.SetPosAndScale("title_menu_easy", 0.0f, sy*(-0.25625f) + dy, sc, sc);
        BT2DSprite.SetPosAndScale("title_menu_medium", 0.0f, sy*(-0.434375f) + dy, sc, sc);
        BT2DSprite.SetPosAndScale("title_menu_hard", 0.0f, sy*(-0.6203125f) + dy, sc, sc);
        BT2DSprite.SetPosAndScale("title_menu_exit", 0.0f, sy*(-0.8046875f) + dy, sc, sc);
        // The no-ads icon sits on the exit entry's row, pushed right to x=0.8475.
        BT2DSprite.SetPosAndScale("title_icon_no_ads", 0.8475f, sy*(-0.8046875f) + dy, sc, sc);

        // Frame 0 is chosen when a flag is set and frame 1 when it is not, for both sign-in and
        // sound.
        int nFrameOn = 0;
        int nFrameOff = 1;

        BT2DSprite.SelectSprite("title_icon_google_play", Core.pData.bGooglePlaySigned ? nFrameOn : nFrameOff);
        BT2DSprite.SelectSprite("title_icon_sound", BT2DEngine.bSound ? nFrameOn : nFrameOff);

        // Visibility is recomputed on every Resize, so GooglePlayStateChanged also refreshes the
        // no-ads and continue entries after their flags change.
        BT2DSprite.SetVisible("title_icon_no_ads", Core.pData.bShowAds);

        // Continue is shown only when a saved state exists.
        BT2DSprite.SetVisible("title_menu_continue", Core.pData.bHasSavingState);
    }

    @Override
    public void onClick(float x, float y)
    {
        Rect view = BT2DEngine.pView.GetVisibleRect();
        // Pixels map to view space with x running from -1 to 1 left to right and y from 1 to -1
        // top to bottom. On a 1000-pixel-wide rect at left 0, x=750 gives 0.75*2-1 = 0.5.
        float xx = ((x - view.left)/view.width())*2.0f - 1.0f;
        float yy = 1.0f - ((y - view.top)/view.height())*2.0f;
        // A tap that hits no sprite gives null and is ignored.
        IBT2DDrawable pTap = BT2DEngine.pRenderer.GetSpriteByPos(xx, yy);
        if (pTap == null)
            return;

        // on the first start the rules screen is shown before the game
        if (pTap.GetId().equals("title_menu_continue"))
        {
            BT2DEngine.pSfx.Play("click");
            // Continuing also clears the first-start flag, so a later new game skips the rules.
            Core.pData.bFirstStart = false;
            pCore.Post(CoreCommands.ContinueGame, null);
        }
        else if (pTap.GetId().equals("title_menu_easy"))
        {
            BT2DEngine.pSfx.Play("click");
            // The condition is read before bFirstStart is cleared on the next line, so only the
            // first choice goes through the rules. The payload is the field size.
            pCore.Post(Core.pData.bFirstStart ? CoreCommands.ShowRules : CoreCommands.StartGame, GameData.FIELD_SIZE_EASY);
            Core.pData.bFirstStart = false;
        }
        else if (pTap.GetId().equals("title_menu_medium"))
        {
            BT2DEngine.pSfx.Play("click");
            // Medium and hard follow the same pattern as easy and differ only in the field size
            // sent.
            pCore.Post(Core.pData.bFirstStart ? CoreCommands.ShowRules : CoreCommands.StartGame, GameData.FIELD_SIZE_MEDIUM);
            Core.pData.bFirstStart = false;
        }
        else if (pTap.GetId().equals("title_menu_hard"))
        {
            BT2DEngine.pSfx.Play("click");
            pCore.Post(Core.pData.bFirstStart ? CoreCommands.ShowRules : CoreCommands.StartGame, GameData.FIELD_SIZE_HARD);
            Core.pData.bFirstStart = false;
        }
        else if (pTap.GetId().equals("title_icon_google_play"))
        {
            // When signed in, the same icon signs out instead, so it works as a toggle. Its frame
            // changes only when GooglePlayStateChanged triggers Resize.
            BT2DEngine.pSfx.Play("click");
            // Without a Google Play sign-in, all three Play icons post SignInToGooglePlay instead of
            // their own command.
            if (Core.pData.bGooglePlaySigned)
                pCore.PostUI(CoreCommands.SignOutFromGooglePlay, null);
            else
                pCore.PostUI(CoreCommands.SignInToGooglePlay, null);
        }
        else if (pTap.GetId().equals("title_icon_leadersboard"))
        {
            BT2DEngine.pSfx.Play("click");
            if (Core.pData.bGooglePlaySigned)
                pCore.PostUI(CoreCommands.ShowLeadersboard, null);
            else
                pCore.PostUI(CoreCommands.SignInToGooglePlay, null);
        }
        else if (pTap.GetId().equals("title_icon_achievements"))
        {
            BT2DEngine.pSfx.Play("click");
            if (Core.pData.bGooglePlaySigned)
                pCore.PostUI(CoreCommands.ShowAchievements, null);
            else
                pCore.PostUI(CoreCommands.SignInToGooglePlay, null);
        }
        else if (pTap.GetId().equals("title_icon_sound"))
        {
            // Here SwitchSound is posted before the click sound plays, the reverse of the other
            // entries.
            pCore.Post(CoreCommands.SwitchSound, null);
            BT2DEngine.pSfx.Play("click");
        }
        else if (pTap.GetId().equals("title_icon_no_ads"))
        {
            BT2DEngine.pSfx.Play("click");
            // Buying goes through PostUI like the Google Play actions, while game-flow commands
            // use Post.
            pCore.PostUI(CoreCommands.BuyNoAds, null);
        }
        else if (pTap.GetId().equals("title_menu_exit"))
        {
            BT2DEngine.pSfx.Play("click");
            pCore.Quit();
        }
    }

    @Override
    public boolean onBackClick()
    {
        // Back on the title quits, the same as the exit entry, and is reported as handled.
        pCore.Quit();
        return true;
    }

}
