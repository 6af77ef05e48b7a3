package com.ixvidex.engine2d;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BT2DRenderer implements GLSurfaceView.Renderer {
    public static final String TAG = "BT2DRenderer";

    protected BT2DListener pListener = null;
    protected BT2DSpriteCollection pSprites = null;

    // approx. 30 fps
    private long loopStart = 0, loopEnd = 0, loopRunTime = 0;

    // конструктор объекта класса рендера
    public BT2DRenderer(BT2DListener pListener) {
        SetListener( pListener );
        pSprites = new BT2DSpriteCollection();
    }

    public void SetListener( BT2DListener pListener ){
        this.pListener = pListener;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // задаем цвет фона
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        //разрешение прозрачности и настройка режима смешивания цветов
        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard alpha blending. It is set here because the GL context and its state are
        // recreated with each new surface.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Programs and textures of an earlier context are gone too; the listener loads them anew.
        BT2DShaderStorage.Clear();
        BT2DEngine.pTextureStorage.Clear();

        if( pListener!=null ){
            pListener.onRendererInited();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Stored globally before the listener runs, so the listener can read the new size.
        BT2DEngine.viewWidth = width;
        BT2DEngine.viewHeight = height;
        GLES20.glViewport( 0, 0, BT2DEngine.viewWidth, BT2DEngine.viewHeight );

        if( pListener!=null ){
            pListener.onViewChanged();
        }
    }

    //добавление в рисуемый список спрайта
    public void AddSprite( IBT2DDrawable pSprite ){
        AddSprite( pSprite, -1 );
    }

    public void AddSprite( IBT2DDrawable pSprite, int nPos ){
        pSprites.AddSprite( pSprite, nPos );
    }

    //получение дочернего спрайта по номеру
    public IBT2DDrawable GetChildSprite( int qq ){
        return pSprites.GetSprite(qq);
    }

    //удаление из рисуемого списка спрайта
    public void RemoveSprite( String id, boolean bKeepInStorage ){
        pSprites.RemoveSprite( id, bKeepInStorage );
    }

    //очистка списка спрайтов
    public void ClearAllSprites(){
        pSprites.ClearAllChildSprites( false );
    }

    public void ClearAllSprites(boolean bKeepInStorage) {
        pSprites.ClearAllChildSprites( bKeepInStorage );
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        try {
            // Sleeps for the rest of the 33 ms budget. loopRunTime is the previous frame's work,
            // after its sleep: 20 ms gives a 13 ms sleep.
            if( loopRunTime < BT2DEngine.THREAD_FPS_SLEEP ) {
                Thread.sleep(BT2DEngine.THREAD_FPS_SLEEP - loopRunTime);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        loopStart = System.currentTimeMillis();
        BT2DEngine.time = loopStart;

        // Time since the previous frame ended, or 0 on the first frame.
        long deltaTime = loopEnd > 0 ? BT2DEngine.time - loopEnd : 0;

        // While paused nothing is cleared or drawn, but the frame timing still updates.
        if( !BT2DEngine.bPause ) { //рисуем кадр, только если нет паузы

            if( pListener!=null ){
                // Called before the clear so the listener can change the scene for this frame.
                pListener.onBeforeDraw( BT2DEngine.time, deltaTime );
            }
            // очистка экрана
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            // отрисовываем объекты
            pSprites.DrawChildSprites( null );

            if( pListener!=null ){
                pListener.onAfterDraw( BT2DEngine.time, deltaTime );
            }
        }
        loopEnd = System.currentTimeMillis();
        loopRunTime = loopEnd - loopStart;
    }

    // получение спрайта по касанию
    public IBT2DDrawable GetSpriteByPos( float x, float y ){
        // The last added sprite is drawn last and so lies on top. Checking from the end returns
        // the topmost hit.
        for( int qq=pSprites.SpriteCount()-1; qq>=0; qq-- ){
            IBT2DDrawable pSprite = pSprites.GetSprite(qq);
            IBT2DDrawable pFind = pSprite.GetSpriteByPos(null, x, y);
            if( pFind!=null ){
                return pFind;
            }
        }
        return null;
    }

    public static void checkGlError( String glOperation ){
        int error;
        // Throws on the first pending error, so the loop body never repeats.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(glOperation + ": glError " + error);
        }
    };

    // интерфейс для передачи стадий работы рендера другим объектам
    public interface BT2DListener{
        void onRendererInited();// начало работы рендера
        void onViewChanged();// изменились размеры вьюхи
        void onBeforeDraw( long time, long deltaTime );// вызов перед отрисовкой кадра сцены
        void onAfterDraw( long time, long deltaTime );// вызов после отрисовки кадра сцены
    }
}
