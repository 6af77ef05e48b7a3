/*
 * Contract shared by everything the engine draws: a matrix-based Draw and hit test, plus chainable
 * setters for visibility, touchability, position, offset, rotation, scale, anchor and parent.
 */
package com.ixvidex.engine2d;

public interface IBT2DDrawable {
    void Draw(float[] pMatrix);
    /**
     * Returns the drawable under the point, or null; the point is tested in the drawable's local
     * space.
     */
    IBT2DDrawable GetSpriteByPos(float[] pMatrix, float x, float y);

    String GetId();
    IBT2DDrawable SetVisible(boolean bVal);
    boolean GetVisible();
    IBT2DDrawable SetTouchable(boolean bVal);
    boolean GetTouchable();
    IBT2DDrawable SetPosition(float x, float y);
    float GetPosX();
    float GetPosY();
    IBT2DDrawable SetOffset(float x, float y);
    float GetOffsetX();
    float GetOffsetY();
    IBT2DDrawable SetRotate(float val);
    float GetRotate();
    IBT2DDrawable SetScale(float x, float y);
    float GetScaleX();
    float GetScaleY();
    IBT2DDrawable SetAnchor(float x, float y);
    public IBT2DDrawable SetParent(IBT2DDrawable pParent);
    public IBT2DDrawable GetParent();

    float[] GetMatrix();
    void Destroy();

    boolean isHit(float x, float y);
}
