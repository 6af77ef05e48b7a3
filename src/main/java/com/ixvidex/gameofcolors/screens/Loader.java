/*
 * Shows a splash screen made of the background and the title when ShowLoader arrives, and hides
 * itself on HideAll. Show pauses the engine, posts HideAll and clears the renderer. It then
 * rebuilds its two sprites, lays them out through Resize, takes touch input and unpauses.
 */
package com.ixvidex.gameofcolors.screens;

import com.ixvidex.engine2d.BT2DEngine;
import com.ixvidex.engine2d.BT2DSprite;
import com.ixvidex.gameofcolors.R;

public class Loader extends IStage
{
    @Override
    public void Init(Core core)
    {
        pCore = core;

        BT2DEngine.pTextureStorage.LoadTexture("title_title", R.drawable.title_title);
    }

    @Override
    public void onCommand(int nCmd, Object pData)
    {
        if (nCmd == CoreCommands.ShowLoader)
        {
            Show();
        }
        if (nCmd == CoreCommands.HideAll)
        {
            Hide();
        }
    }

    public void Show()
    {
        BT2DEngine.bPause = true;

        pCore.Post(CoreCommands.HideAll, null);

        BT2DEngine.pRenderer.ClearAllSprites();

        BT2DSprite pBack = new BT2DSprite("back");
        pBack.SetTexture(BT2DEngine.pTextureStorage.GetTexture("back"));
        pBack.SetPosAndSize(0.0f, -1.0f, 2.0f, 2.0f);
        pBack.SetAnchor(0.5f, 0);
        // The x scale is view height over width, so a 1080 by 1920 view widens the 2 by 2
        // background by about 1.78.
        pBack.SetScale((float)BT2DEngine.viewHeight/BT2DEngine.viewWidth, 1.0f);
        BT2DEngine.pRenderer.AddSprite(pBack);

        BT2DSprite pTitle = BT2DSprite.CreateFromTexture("title_title", "title_title");
        BT2DEngine.pRenderer.AddSprite(pTitle);

        Resize();

        pCore.SetTouchStage(this);
        BT2DEngine.bPause = false;
        SetActive(true);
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

        float sc = pCore.GetGlobalScale();
        float sy = pCore.GetGlobalScaleOffset();
        float dy = pCore.GetGlobalOffset();
        // The title uses the same x and vertical formula as on the title screen, so it does not
        // move when that screen replaces this one.
        BT2DSprite.SetPosAndScale("title_title", 0.035f, sy*0.6203125f + dy, sc, sc);
    }

    @Override
    public boolean onBackClick()
    {
        // Back reports true but takes no action, so this screen offers no way out by the back key.
        return true;
    }
}
