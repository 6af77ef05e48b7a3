/*
 * Keeps a name-to-texture table for the engine: each load decodes a bitmap from an asset, a raw
 * resource or a stream, flips it vertically, uploads it as a GL texture and records its handle and
 * pixel size under the name. Lookups by name give the handle, the size or the whole record, and
 * RemoveTexture deletes the GL texture too. The GL calls need a current context, so loading and
 * removal run on the thread that owns it.
 */
package com.ixvidex.engine2d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class BT2DTextureStorage {
    /**
     * One entry per loaded name; each holds one GL texture handle.
     */
    private HashMap<String, BT2DTexture> pTexturesInfo = null;
    private Context pContext = null;

    /**
     * Record for one texture; nNum is not set here, so it stays 0 and upload binds the single
     * generated name.
     */
    public class BT2DTexture{
        public int nWidth;
        public int nHeight;
        public int nNum;
        String sName;
        private int[] pTextures;
    }

    public BT2DTextureStorage(Context context) {
        pContext = context;
        pTexturesInfo = new HashMap<String, BT2DTexture>();
    }
    /**
     * Drops the table without deleting any GL texture; the storage cannot be used after this,
     * because the map is null.
     */
    public void Destroy(){
        if(pTexturesInfo!=null) {
            pTexturesInfo.clear();
            pTexturesInfo = null;
        }
    }

    /**
     * Forgets every texture without deleting it. A new GL context has none of the old ones, so the
     * names can be loaded again.
     */
    public void Clear(){
        pTexturesInfo.clear();
    }

    public boolean LoadTextureFromAssets(String sName, String sFileName) {
        boolean bRes = false;

        // A name that is already loaded returns false without reading the file, so false does not
        // mean the texture is absent.
        if (!isHas(sName)) {
            InputStream imagestream = null;

            try {
                // A missing or unreadable asset throws IOException, which is swallowed and gives
                // false.
                imagestream = pContext.getResources().getAssets().open(sFileName);
                if (imagestream != null) {
                    bRes = LoadTexture(sName, imagestream, false);
                }
            } catch (IOException e) {
            } finally {
                if (imagestream != null) {
                    try {
                        imagestream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return bRes;
    }

    public boolean LoadTexture(String sName, int resourceId) {
        boolean bRes = false;

        if (!isHas(sName)) {
            InputStream imagestream = null;

            try {
                // An unknown resource id throws, and this is caught by the generic handler, which
                // also gives false.
                imagestream = pContext.getResources().openRawResource(resourceId);
                if (imagestream != null) {
                    bRes = LoadTexture(sName, imagestream, false);
                }
            } catch (Exception e) {
            } finally {
                if (imagestream != null) {
                    try {
                        imagestream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return bRes;
    }

    public boolean LoadTexture(String sName, InputStream imagestream, boolean bRepeatable) {
        boolean bRes = false;

        if (!isHas(sName)) {
            bRes = true;

            Bitmap bitmap = null;
            Bitmap temp = null;
            BT2DTexture texInfo = new BT2DTexture();
            texInfo.sName = sName;
            texInfo.pTextures = new int[1];
            // The GL name is generated before decoding and deleted again if decoding fails.
            GLES20.glGenTextures(1, texInfo.pTextures, 0);

            //flip the bitmap for proper texture rendering
            android.graphics.Matrix flip = new android.graphics.Matrix();
            // Android bitmaps store the top row first while GL treats the first uploaded row as t
            // = 0, so flipping puts the image's bottom row at t = 0.
            flip.postScale(1f, -1f);

            try {
                // decodeStream returns null for data it cannot decode; the getWidth call then
                // throws and is handled as a failed load.
                temp = BitmapFactory.decodeStream(imagestream);

                texInfo.nWidth = temp.getWidth();
                texInfo.nHeight = temp.getHeight();

                bitmap = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), flip, true);
            } catch (Exception e) {
                bRes = false;
            }

            if (bRes) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texInfo.pTextures[texInfo.nNum]);
                // Nearest filtering when shrinking, linear when enlarging; edges clamp unless the
                // texture is asked to repeat.
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_WRAP_S, bRepeatable ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_WRAP_T, bRepeatable ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE);

                // The pixels are copied into GL here, so both bitmaps can be recycled straight
                // after.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

                temp.recycle();
                bitmap.recycle();

                // Only textures that loaded successfully are registered.
                pTexturesInfo.put(sName, texInfo);
            } else {
                GLES20.glDeleteTextures(1, texInfo.pTextures, 0);
                if (temp != null) {
                    temp.recycle();
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }

        }

        return bRes;
    }

    public boolean isHas(String sName) {
        return pTexturesInfo.containsKey(sName);
    }

    /**
     * Unknown names give 0, which GL treats as its default texture rather than an error.
     */
    public int GetTexture(String sName) {
        int nRes = 0;
        if (pTexturesInfo.containsKey(sName)) {
            BT2DTexture texInfo = pTexturesInfo.get(sName);
            nRes = (texInfo!=null)?texInfo.pTextures[0] : -1;
        }

        return nRes;
    }
    public BT2DTexture GetTextureInfo(String sName) {
        return !pTexturesInfo.containsKey(sName)?null:pTexturesInfo.get(sName);
    }

    /**
     * Returns null for an unknown name, so callers must check before reading x and y.
     */
    public Point GetTextureSize(String sName) {
        if (!pTexturesInfo.containsKey(sName))
            return null;

        BT2DTexture texInfo = pTexturesInfo.get(sName);
        return new Point(texInfo.nWidth, texInfo.nHeight);
    }

    public void RemoveTexture(String sName) {
        if (!pTexturesInfo.containsKey(sName)) return;

        BT2DTexture texInfo = pTexturesInfo.get(sName);
        // The entry is removed before the GL texture is deleted, so the name can be loaded again
        // afterwards.
        pTexturesInfo.remove(sName);
        texInfo.sName = null;

        GLES20.glDeleteTextures(1, texInfo.pTextures, 0);
        texInfo.pTextures = null;
    }

}
