package com.ixvidex.engine2d;

import android.opengl.Matrix;

/**
 * A group whose own matrix is applied to all its children. It never reports itself as the touched
 * sprite.
 */
public class BT2DContainer extends BT2DSpriteCollection implements IBT2DDrawable {

    public BT2DContainer( String sId ){
        if( sId!=null && sId.length()>0 ){
            this.id = sId;
        }else{
            // Pre-increment, so the first generated id is "1". A null or empty sId both take this
            // path.
            this.id = String.valueOf( ++BT2DEngine.lastId );
        }
        Matrix.setIdentityM(pMatrix, 0);
    }

    // рассчет и запись матрицы трансформации спрайта
    private void rebuildMatrix(){
        // Each call multiplies on the right, so points are rotated first, then scaled, then
        // translated.
        Matrix.setIdentityM(pMatrix, 0);
        //трансформацию лучше всегда делать в одном порядке
        Matrix.translateM(pMatrix, 0, posX+offsetX, posY+offsetY, 0);//смещение прорисовки
        Matrix.scaleM(pMatrix,0, scaleX, scaleY, 1);//масштабирование
        if( rotate!=0 ){
            Matrix.rotateM(pMatrix, 0, rotate, 0, 0, 1);//вращение спрайта
        }
        bChanged = false;
    }

    @Override
    public void Draw(float[] pParentMatrix) {
        // On a top-level call, an identity matrix stands in for the missing parent.
        if( pParentMatrix==null ){
            pParentMatrix = new float[16];
            Matrix.setIdentityM(pParentMatrix, 0);
        }
        // Animations advance even when the container is hidden or scaled to zero.
        ApplyAnims();//даем команду на выполнение анимаций
        if( id!=null && scaleX!=0 && scaleY!=0 && bVisible ){
            if( bChanged ){
                rebuildMatrix();//обновляем матрицу трансформации
            }
            // складываем родительскую и свою матрицы трансформации
            float[] tempMatrix = new float[16];
            Matrix.multiplyMM( tempMatrix, 0, pParentMatrix, 0, pMatrix, 0 );
            // выводим всех потомков (если есть) данного спрайта
            DrawChildSprites( tempMatrix );
        }
    }

    @Override
    public void Destroy() {
        ClearAllChildSprites( false );
        pSprites = null;
        super.Destroy();
    }

    @Override
    public boolean isHit(float x, float y) {
        return bTouchable && bVisible; //проверка попадания касания в спрайт
    }

    @Override
    public IBT2DDrawable GetSpriteByPos(float[] _pMatrix, float x, float y) {
        IBT2DDrawable pSpr = super.GetSpriteByPos(_pMatrix, x, y);
        // A hit on the container alone yields null, so the search moves on to the sprites below
        // it.
        if( pSpr==this ){
            pSpr = null;
        }
        return pSpr;
    }
}
