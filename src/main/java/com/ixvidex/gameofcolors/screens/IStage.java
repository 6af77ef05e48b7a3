/*
 * Base class for screens managed by Core, with no-op defaults for every hook. Commands reach every
 * stage whether it is active or not, but Resize and the draw hooks are called only on active
 * stages. Touch hooks reach only the stage Core holds as touch owner.
 */
package com.ixvidex.gameofcolors.screens;

public abstract class IStage {
    protected Core pCore = null;
    private boolean bActive = false;

    /**
     * Subclasses that override Init must set pCore themselves, as every stage shown here does.
     */
    public void Init(Core mgr) { pCore = mgr; }
    public void onCommand(int nCmd, Object pData) { }
    public void Resize() { }
    public void onTouch(int nAction, float x, float y) { }
    public boolean onBackClick() { return false; }
    public void onClick(float x, float y) { }

    public void onBeforeDraw(long lTime, long lTimeDelta) { }
    public void onAfterDraw(long lTime, long lTimeDelta) { }

    public void SetActive(boolean isSet) { bActive = isSet; }
    public boolean isActive() { return bActive; }
}
