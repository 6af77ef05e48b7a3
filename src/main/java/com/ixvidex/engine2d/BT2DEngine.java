/*
 * Holds engine-wide static state: the activity and view, surface size, design size, pause and
 * sound flags, frame time, the texture storage, the sound player, and name lookups for sprites and
 * animations. Init must run before AddSprite, GetSprite, AddAnim and the other lookups, because
 * the two hash maps are created there. Destroy turns bInited off, releases the sound player and
 * texture storage, and drops both maps.
 */
package com.ixvidex.engine2d;

import android.app.Activity;

import com.ixvidex.engine2d.anim.IBT2DAnim;

import java.util.HashMap;

public class BT2DEngine {

    public static final int THREAD_FPS_SLEEP = 33;// пауза после каждого кадра отрисовки (30 кадров в сек)
    public static long time = 0;
    public static boolean bInited = false;
    /**
     * Counter for generated ids. A container built without an id takes ++lastId, so the first
     * generated id is "1".
     */
    public static int lastId = 0;
    public static int viewWidth = 0;
    public static int viewHeight = 0;
    public static float designWidth = 0.0f;
    public static float designHeight = 0.0f;
    public static boolean bPause = false;
    public static boolean bDrawByCall = false;
    public static boolean bSound = true;

    public static Activity pActivity = null;
    public static BT2DView pView = null;
    public static BT2DRenderer pRenderer = null;
    public static BT2DTextureStorage pTextureStorage = null; //!< хранилище текстур
    public static BT2DSfx pSfx = null; //!< Проигрыватель звуков

    //хеш-таблица спрайтов, для быстрого доступа
    private static HashMap<String, IBT2DDrawable> pSpriteHash = null;
    private static HashMap<String, IBT2DAnim> pAnimHash = null;

    /**
     * Creates each service only while it is still null. A second Init therefore keeps the existing
     * textures, sounds and registrations and only replaces the activity and view.
     */
    public static void Init( Activity pActivity, BT2DView pView ){
        BT2DEngine.pActivity = pActivity;
        BT2DEngine.pView = pView;

        if( pTextureStorage == null ) {
            pTextureStorage = new BT2DTextureStorage(pActivity);//запуск хранилища текстур
        }
        if( pSpriteHash==null ){
            pSpriteHash = new HashMap<String, IBT2DDrawable>();
        }
        if( pAnimHash==null ){
            pAnimHash = new HashMap<String, IBT2DAnim>();
        }
        if( pSfx == null ){
            pSfx = new BT2DSfx(pActivity);//проигрыватель звуков
        }
        // всё проинициализировано, можно работать
        bInited = true;
    }

    public static void Destroy(){
        bInited = false; // запрет на дальнейшую работу
        if( pSfx!=null ){
            pSfx.Destroy();
            pSfx = null;
        }
        if( pAnimHash!=null ){
            pAnimHash.clear();
            pAnimHash = null;
        }
        if( pSpriteHash!=null ){
            pSpriteHash.clear();
            pSpriteHash = null;
        }
        if( pTextureStorage!=null ){
            pTextureStorage.Destroy();
            pTextureStorage = null;
        }
    }

    // установка размера рабочей зоны
    public static void SetDesignSize( float w, float h ){
        designWidth = w;
        designHeight = h;
    }

    /**
     * Registers a sprite under its GetId. A second sprite whose id is already present throws, and
     * a null sprite is ignored.
     */
    public static void AddSprite( IBT2DDrawable pSprite ){
        if( pSprite!=null ){
            if( pSpriteHash.containsKey(pSprite.GetId()) ){
                throw new RuntimeException("Sprite duplicate, ID:" + pSprite.GetId());
            }
            pSpriteHash.put( pSprite.GetId(), pSprite );
        }
    }

    // получение спрайта по ID из хеш-таблицы, если спрайт
    // не найден то вернется null
    public static IBT2DDrawable GetSprite( String id ){
        return !pSpriteHash.containsKey(id) ? null : pSpriteHash.get(id);
    }

    /**
     * Looks the sprite up first. An unknown id gives null, which the other overload ignores.
     */
    public static void RemoveSprite( String id ){
        RemoveSprite( GetSprite( id ) );
    }

    public static void RemoveSprite( IBT2DDrawable pSprite ){
        if( pSprite!=null ){
            pSpriteHash.remove( pSprite.GetId() );
        }
    }

    public static void AddAnim( String sName, IBT2DAnim pAnim ){
        if( pAnim!=null ){
            if( pAnimHash.containsKey(sName) ){
                throw new RuntimeException("Sprite duplicate, ID:" + sName);
            }
            pAnimHash.put( sName, pAnim );
        }
    }

    public static boolean HasAnim( String sName ){
        return pAnimHash.containsKey(sName);
    }

    public static IBT2DAnim GetAnim( String sName ){
        return !pAnimHash.containsKey(sName) ? null : pAnimHash.get(sName);
    }

    /**
     * Calls Clear on the stored animation before removing its name. An unknown name does nothing.
     */
    public static void RemoveAnim( String sName ){
        if( pAnimHash.containsKey(sName)){
            IBT2DAnim tmp = pAnimHash.get(sName);
            if( tmp!=null ) tmp.Clear();
            pAnimHash.remove( sName );
        }
    }

    public static void RemoveAllAnim(){
        // Copies the key set to an array first, because RemoveAnim removes entries from the map,
        // and doing that while iterating the live key set would throw
        // ConcurrentModificationException.
        Object[] keys = pAnimHash.keySet().toArray();
        for( int qq=0; qq<keys.length; qq++ ){
            RemoveAnim((String) keys[qq] );
        }
    }
}
