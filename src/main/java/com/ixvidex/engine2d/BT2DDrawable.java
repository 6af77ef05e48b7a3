/*
 * Base for drawable objects: stores id, position, scale, offset, anchor, rotation, visibility,
 * touch flag, user data, parent and a per-object animation list. Every transform setter sets
 * bChanged and returns this, so calls can be chained and a subclass can rebuild pMatrix in Draw
 * when the flag is set. The default Draw, isHit and GetSpriteByPos do nothing, report no hit and
 * find nothing.
 */
package com.ixvidex.engine2d;

import com.ixvidex.engine2d.anim.IBT2DAnim;

import java.util.ArrayList;

public abstract class BT2DDrawable implements IBT2DDrawable {

    public static final float DEF_ANCHOR_X =  0.5f;
    public static final float DEF_ANCHOR_Y =  0.5f;

    protected String id = null;
    protected ArrayList<IBT2DAnim> pAnims = null;
    protected IBT2DDrawable pParent = null;
    protected Object pData = null;
    protected float posX = 0, posY = 0;
    protected float anchorX = DEF_ANCHOR_X, anchorY = DEF_ANCHOR_Y;
    protected float scaleX = 1, scaleY = 1;
    protected float offsetX = 0, offsetY = 0;
    protected float rotate = 0;
    /**
     * Transform matrix in the 16-float column-major layout used by android.opengl.Matrix. Destroy
     * sets it to null, so GetMatrix returns null afterwards.
     */
    protected float[] pMatrix = new float[16];
    protected boolean bVisible = true;
    protected boolean bTouchable = true;
    /**
     * Set by the transform setters and left for a subclass to clear after rebuilding pMatrix.
     * SetVisible and SetTouchable do not set it.
     */
    protected boolean bChanged = false;

    @Override
    public String GetId(){
        return id;
    }

    @Override
    public void Destroy(){
        ClearAllAnim();//очищаем все связки намеченных анимаций
        id = null;
        pMatrix = null;
        scaleX = scaleY = posX = posY = 0;
        bVisible = bTouchable = bChanged = false;
    }

    public void SetData( Object pData ){
        this.pData = pData;
    }

    public Object GetData(){
        return pData;
    }

    @Override
    public IBT2DDrawable SetPosition(float xVal, float yVal) {
        posX = xVal;
        posY = yVal;
        bChanged = true;
        return this;
    }

    @Override
    public float GetPosX() {
        return posX;
    }

    @Override
    public float GetPosY() {
        return posY;
    }

    @Override
    public IBT2DDrawable SetScale(float xVal, float yVal) {
        scaleX = xVal;
        scaleY = yVal;
        bChanged = true;
        return this;
    }

    @Override
    public float GetScaleX() {
        return scaleX;
    }

    @Override
    public float GetScaleY() {
        return scaleY;
    }

    @Override
    public IBT2DDrawable SetOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
        bChanged = true;
        return this;
    }

    @Override
    public float GetOffsetX() {
        return offsetX;
    }

    @Override
    public float GetOffsetY() {
        return offsetY;
    }

    @Override
    public IBT2DDrawable SetAnchor(float xVal, float yVal) {
        anchorX = xVal;
        anchorY = yVal;
        bChanged = true;
        return this;
    }

    @Override
    public IBT2DDrawable SetRotate(float angle) {
        rotate = angle;
        bChanged = true;
        return this;
    }

    @Override
    public float GetRotate() {
        return rotate;
    }

    @Override
    public float[] GetMatrix() {
        return pMatrix;
    }

    @Override
    public IBT2DDrawable SetVisible(boolean val) {
        bVisible = val;
        return this;
    }

    @Override
    public boolean GetVisible() {
        return bVisible;
    }

    @Override
    public IBT2DDrawable SetTouchable(boolean val) {
        bTouchable = val;
        return this;
    }

    @Override
    public boolean GetTouchable() {
        return bTouchable;
    }

    @Override
    public boolean isHit(float x, float y) {
        return false;
    }

    @Override
    public void Draw(float[] pParentMatrix) {
    }

    @Override
    public IBT2DDrawable GetSpriteByPos(float[] _pMatrix, float x, float y) {
        return null;
    }

    /**
     * The list is created on first add. The same animation may be added twice, and it then runs
     * twice per ApplyAnims.
     */
    public void AddAnim(IBT2DAnim pAnim) {
        if( pAnims==null ){
            pAnims = new ArrayList<IBT2DAnim>();
        }
        pAnims.add( pAnim );
    }

    public int AnimCount(){
        return pAnims==null ? 0 : pAnims.size();
    }

    public IBT2DAnim GetAnim(int n){
        return pAnims==null ? null : pAnims.get(n);
    }

    /**
     * Removes only the first equal entry, and unlike ClearAllAnim it does not call Clear on it.
     */
    public void RemoveAnim(IBT2DAnim pAnim) {
        if( pAnims!=null && pAnims.indexOf( pAnim )>=0 ){
            pAnims.remove( pAnim );
        }
    }

    /**
     * Calls Clear on every non-null animation before dropping the whole list, so AnimCount reports
     * 0 afterwards.
     */
    public void ClearAllAnim(){
        if( pAnims!=null ){
            for( int qq=0; qq<pAnims.size(); qq++ ){
                IBT2DAnim pAnim = pAnims.get(qq);
                if( pAnim!=null ){
                    pAnim.Clear();
                }
                pAnims.set( qq, null );
            }
            pAnims = null;
        }
    }

    /**
     * Runs animations from last to first and removes finished or null entries in place; the
     * backward order keeps removals from skipping entries. Process may call ClearAllAnim on this
     * object, which nulls pAnims, so the loop returns at once in that case. A list left empty is
     * reset to null.
     */
    public void ApplyAnims(){
        if( pAnims!=null ){
            //даем команду на выполнение анимаций
            for( int qq=pAnims.size()-1; qq>=0; qq-- ){
                IBT2DAnim pAnim = pAnims.get(qq);
                if( pAnim!=null ){
                    pAnim.Process();
                    if( pAnims==null ) return;
                    if( pAnim.isFinished() ){
                        //удаляем отработанную анимацию
                        pAnims.set( qq, null );
                        pAnims.remove( qq );
                    }
                }else {
                    pAnims.remove( qq );
                }
            }
            if( pAnims.size()<=0 ){
                pAnims=null;
            }
        }
    }

    // установка родительского спрайта
    @Override
    public IBT2DDrawable SetParent(IBT2DDrawable pParent) {
        // Returns the previous parent, or null when there was none.
        IBT2DDrawable oldParent = this.pParent;
        this.pParent = pParent;
        return oldParent;
    }

    //получение родительского спрайта
    @Override
    public IBT2DDrawable GetParent() {
        return pParent;
    }
}
