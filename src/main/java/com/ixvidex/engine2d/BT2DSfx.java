/*
 * Wraps a SoundPool of up to ten simultaneous streams on the music stream, storing each loaded
 * sound with its volume under a string id. With a null activity the constructor creates nothing,
 * so LoadSfx and Play do nothing.
 */
package com.ixvidex.engine2d;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class BT2DSfx {
    private Activity activity = null;
    private SoundPool pPool = null;

    public class SFXInfo{
        int nSoundId;
        float fVolume;

        public SFXInfo( int nId ){
            nSoundId = nId;
            fVolume = 1.0f;
        }
        public SFXInfo( int nId, float fVol ){
            nSoundId = nId;
            fVolume = fVol;
        }
    }
    private HashMap<String, SFXInfo> pSfxColl = null;

    public BT2DSfx( Activity activity ){
        if( activity!=null ){
            this.activity = activity;
            pPool = new SoundPool( 10, AudioManager.STREAM_MUSIC, 0 );
            this.activity.setVolumeControlStream( AudioManager.STREAM_MUSIC );
            pSfxColl = new HashMap<String, SFXInfo>();
        }
    }

    public void LoadSfx( String sfxId, int nResId ){
        LoadSfx(sfxId,nResId,1);
    }

    /**
     * Loading under an id already in use replaces the earlier entry. SoundPool loads
     * asynchronously, so a Play issued at once may produce no sound.
     */
    public void LoadSfx( String sfxId, int nResId, float fVolume ){
        if( pPool!=null ){
            int soundId = pPool.load( activity, nResId, 1 );
            SFXInfo si = new SFXInfo( soundId, fVolume );
            pSfxColl.put( sfxId, si );
        }
    }

    public void Play( String sfxId ){
        if( pPool!=null && BT2DEngine.bSound ){
            if( pSfxColl.containsKey(sfxId) ){
                SFXInfo si = pSfxColl.get(sfxId);
                // Plays at the same volume on both channels, with priority 1, no loop and normal
                // rate. Unknown ids are ignored, and so is every call while BT2DEngine.bSound is
                // false.
                pPool.play( si.nSoundId, si.fVolume, si.fVolume, 1, 0, 1.0f );
            }
        }
    }

    public void Destroy(){
        if( pSfxColl!=null ){
            pSfxColl.clear();
            pSfxColl=null;
        }
        if( pPool!=null ) {
            pPool.release();
        }
    }

}
