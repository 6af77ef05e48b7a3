package com.ixvidex.gameofcolors.screens;

import com.ixvidex.engine2d.BT2DEngine;
import com.ixvidex.engine2d.BT2DSprite;
import com.ixvidex.gameofcolors.R;

public class Rules extends IStage
{
    private int nFieldSize;

    @Override
    public void Init(Core core)
    {
        pCore = core;

        BT2DEngine.pTextureStorage.LoadTexture("rules", R.drawable.intro);
    }

    @Override
    public void onCommand(int nCmd, Object pData)
    {
        // ShowRules is acted on only when the payload is an Integer, the field size. Any other
        // payload is ignored.
        if (nCmd == CoreCommands.ShowRules && pData instanceof Integer)
        {
            Show((Integer)pData);
        }
        if (nCmd == CoreCommands.HideAll)
        {
            Hide();
        }
    }

    public void Show(int nSize)
    {
        BT2DEngine.bPause = true;

        nFieldSize = nSize;

        pCore.Post(CoreCommands.HideAll, null);

        BT2DEngine.pRenderer.ClearAllSprites();

        BT2DSprite pBack = new BT2DSprite("back");
        pBack.SetTexture(BT2DEngine.pTextureStorage.GetTexture("back"));
        pBack.SetPosAndSize(0.0f, -1.0f, 2.0f, 2.0f);
        pBack.SetAnchor(0.5f, 0);
        BT2DEngine.pRenderer.AddSprite(pBack);

        BT2DSprite pRules = BT2DSprite.CreateFromTexture("rules", "rules");
        BT2DEngine.pRenderer.AddSprite(pRules);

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
        // Show does not scale the background, so this call alone sets its aspect correction.
        BT2DSprite.SetScale("back",
                (float)BT2DEngine.viewHeight/BT2DEngine.viewWidth,
                1.0f);

        float sc = pCore.GetGlobalScale();
        float dy = pCore.GetGlobalOffset();
        BT2DSprite.SetPosAndScale("rules", 0.0f, dy, sc, sc);
    }

    @Override
    public void onClick(float x, float y)
    {
        BT2DEngine.pSfx.Play("click");
        // The field size stored by Show goes out again with StartGame, so the size chosen on the title
        // survives the stop on this screen.
        pCore.Post(CoreCommands.StartGame, nFieldSize);
    }

    @Override
    public boolean onBackClick()
    {
        BT2DEngine.pSfx.Play("click");
        // Back returns to the title through ShowTitle instead of starting the game.
        pCore.Post(CoreCommands.ShowTitle, null);
        return true;
    }
}
