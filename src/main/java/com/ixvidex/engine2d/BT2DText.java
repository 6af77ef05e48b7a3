/*
 * Renders a string as one textured quad per glyph with OpenGL ES 2.0, taking each letter's image
 * from a font atlas. SetFont, which also picks up the font's texture, has to come before SetText
 * or SetSize, because buildData (called by those two) does nothing without a font. buildData fills
 * direct vertex, texture-coordinate and index buffers and sets width to the laid-out length.
 * Position, offset, scale, anchor and rotation feed a model matrix that Draw rebuilds only when
 * bChanged is set, and GetSpriteByPos inverts that same matrix to hit-test a touch point.
 */
package com.ixvidex.engine2d;

import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class BT2DText extends BT2DDrawable {
    private FloatBuffer vertexBuffer = null;
    private FloatBuffer textureBuffer = null;
    private ShortBuffer indexBuffer = null;

    private int mProgram = -1;
    private int nTextures = -1;
    /**
     * height is the glyph height passed to SetSize; width is overwritten by buildData with the
     * laid-out text length, so anchors and hit tests use the real extent of the text.
     */
    protected float width = 0;
    protected float height = 0;

    public static final int COORDS_PER_VERTEX = 3;
    public static final int COORDS_PER_TEXTURE = 2;
    public static final int FLOAT_SIZE = 4;
    public static final int SHORT_SIZE = 2;
    public static final int VERT_PER_LETTER = 4;
    public static final int INDEX_PER_LETTER = 6;

    private int nTextureWidth = 0;
    private int nTextureHeight = 0;
    private BT2DFontData pFont = null;

    /**
     * Scratch corners of one quad, reused for every glyph; buildData writes only x and y, so each
     * z stays 0 from this initializer.
     */
    private float vertices[] = { 0.0f,0.0f,0.0f,  1.0f,0.0f, 0.0f,  1.0f,1.0f, 0.0f,  0.0f,1.0f,0.0f };
    /**
     * Scratch u,v pairs for the same four corners, in the same order as vertices.
     */
    private float texture[] = { 0.0f, 0.0f,  1.0f, 0.0f,  1.0f, 1.0f,  0.0f, 1.0f };

    /**
     * Two triangles per quad, corners 0-1-2 and 0-2-3, rebased to each glyph's first vertex in
     * buildData.
     */
    private short[] indices = { 0, 1, 2, 0, 2, 3 };

    private String pString;
    /**
     * Glyphs actually written to the buffers; this can be smaller than the string length, because
     * characters the font has no data for are skipped.
     */
    private int nStrLen;

    public BT2DText(String spriteId, int nMaxLength) {
        super();
        // A null or empty id is replaced by the next value of the engine-wide counter, turned into
        // text.
        if(spriteId!=null && spriteId.length()>0){
            id = spriteId;
        }
        else{
            BT2DEngine.lastId++;
            id = String.valueOf(BT2DEngine.lastId);
        }

        pString = "";
        nStrLen = 0;

        // Buffers hold nMaxLength glyphs: for 20 letters, 20*4*3*4 = 960 bytes of positions, 640
        // of texture coordinates and 240 of indices. Writing more glyphs than that makes put throw
        // BufferOverflowException.
        ByteBuffer vbb = ByteBuffer.allocateDirect(nMaxLength * VERT_PER_LETTER * COORDS_PER_VERTEX * FLOAT_SIZE);
        // Native byte order is needed because GL reads these buffers straight from memory.
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();

        ByteBuffer tbb = ByteBuffer.allocateDirect(nMaxLength * VERT_PER_LETTER * COORDS_PER_TEXTURE * FLOAT_SIZE);
        tbb.order(ByteOrder.nativeOrder());
        textureBuffer = tbb.asFloatBuffer();

        ByteBuffer tibb = ByteBuffer.allocateDirect(nMaxLength * INDEX_PER_LETTER * SHORT_SIZE);
        tibb.order(ByteOrder.nativeOrder());
        indexBuffer = tibb.asShortBuffer();

        // text shader program
        mProgram = BT2DShaderStorage.GetProgram(BT2DShaderStorage.TYPE_STANDART_WITH_TEXTURE);

        // The local matrix stays identity until the first rebuild in Draw.
        Matrix.setIdentityM(pMatrix, 0);
    }

    /*
     * Set texture
     */
    public BT2DText SetTexture(String pTextureName) {
        // The name has to be loaded in the storage already: for an unknown name the size comes
        // back null, and the overload below reads its fields.
        int nTexture = BT2DEngine.pTextureStorage.GetTexture(pTextureName);
        Point pt = BT2DEngine.pTextureStorage.GetTextureSize(pTextureName);

        return SetTexture(nTexture, pt);
    }

    public BT2DText SetTexture(int nTexture, Point size) {
        // Only the handle and pixel size are stored; quads that are already built keep their old
        // texture coordinates until the next SetText or SetSize.
        nTextures = nTexture;
        nTextureWidth = size.x;
        nTextureHeight = size.y;

        return this;
    }

    public BT2DText SetFont(BT2DFontData pData) {
        pFont = pData;
        // With no texture name, whatever texture was set before stays in use; the glyph data is
        // not rebuilt here either.
        if(pFont!=null && pFont.GetTextureName()!=null){
            SetTexture(pFont.GetTextureName());
        }
        return this;
    }

    public IBT2DDrawable SetPosition(float xx, float yy) {
        posX = xx;
        posY = yy;
        // Moving only changes the matrix, so the glyph buffers are left as they are.
        bChanged = true;
        return this;
    }
    public BT2DText SetSize(float width, float height ){
        // If a font is set, buildData replaces this width with the laid-out length; only height
        // shapes the glyphs.
        this.width = width;
        this.height = height;
        buildData();
        return this;
    }
    public static void SetPosAndSize(String spriteId, float x, float y, float w, float h ){
        // The id has to belong to a BT2DText, otherwise the cast throws ClassCastException;
        // unknown ids are ignored.
        BT2DText sprite = (BT2DText)BT2DEngine.GetSprite(spriteId);
        if(sprite!=null)
            sprite.SetPosAndSize(x, y, w, h);
    }

    public BT2DText SetPosAndSize(float x, float y, float w, float h) {
        SetPosition(x, y);
        SetSize(w,h);
        return this;
    }
    public static void SetPosAndScale(String spriteId,  float x, float y, float sw, float sh ){
        BT2DText sprite = (BT2DText)BT2DEngine.GetSprite(spriteId);
        if(sprite!=null)
            sprite.SetPosAndScale(x, y, sw, sh);
    }

    public IBT2DDrawable SetPosAndScale(float x, float y, float w, float h) {
        SetPosition(x, y);
        SetScale(w,h);
        return this;
    }
    public static void SetText(String spriteId, String str ){
        BT2DText sprite = (BT2DText)BT2DEngine.GetSprite(spriteId);
        if(sprite!=null)
            sprite.SetText(str);
    }
    public BT2DText SetText(String str) {
        pString = str;
        buildData();

        return this;
    }
    public static void SetVisible(String spriteId, boolean bVal){
        BT2DText sprite = (BT2DText)BT2DEngine.GetSprite(spriteId);
        if(sprite!=null)
            sprite.SetVisible(bVal);
    }

    private void buildData() {
        float px = 0.0f, py = 0.0f;
        // sw is the base glyph width, corrected by the view's aspect ratio: height 0.1 on a view
        // 1080 wide and 1920 high gives sw = 0.1*1920/1080 ≈ 0.178, and each glyph's width is sw
        // times its ratio.
        float sw = height * BT2DEngine.viewHeight/BT2DEngine.viewWidth, sh = height;

        nStrLen = 0;
        // Without a font nStrLen stays 0, and Draw then returns before drawing anything.
        if(pFont!=null) {
            // Rewinding makes each rebuild overwrite the buffers from the first glyph.
            vertexBuffer.position(0);
            textureBuffer.position(0);
            indexBuffer.position(0);
            for (int qq = 0; qq < pString.length(); qq++) {
                int code = pString.codePointAt(qq);
                BT2DFontData.CharData chData = pFont.GetDataByCode(code);
                // Characters missing from the font use no buffer slot and add no spacing.
                if(chData!=null) {
                    // Spacing goes before every glyph except while px is still 0, so the first
                    // visible glyph starts right at x = 0.
                    px += (px <= 0) ? (0) : (pFont.GetSpacing(BT2DEngine.viewWidth/2) );
                    // Corners go (px,py), (px+w,py), (px+w,py+sh), (px,py+sh), matching the
                    // texture corner order below.
                    vertices[0] = px;
                    vertices[1] = py;
                    vertices[3] = px + sw * chData.GetRatio();
                    vertices[4] = py;
                    vertices[6] = px + sw * chData.GetRatio();
                    vertices[7] = py + sh;
                    vertices[9] = px;
                    vertices[10] = py + sh;
                    vertexBuffer.put(vertices, 0, COORDS_PER_VERTEX * VERT_PER_LETTER);
                    px += sw * chData.GetRatio();

                    // u takes coordinate 0 or 2 of the glyph, scaled by the atlas width, and v
                    // takes 1 or 3, scaled by the atlas height, so the atlas size has to be set
                    // before the text is built.
                    texture[0] = chData.GetCoord(0, nTextureWidth);
                    texture[1] = chData.GetCoord(1, nTextureHeight);

                    texture[2] = chData.GetCoord(2, nTextureWidth);
                    texture[3] = chData.GetCoord(1, nTextureHeight);

                    texture[4] = chData.GetCoord(2, nTextureWidth);
                    texture[5] = chData.GetCoord(3, nTextureHeight);

                    texture[6] = chData.GetCoord(0, nTextureWidth);
                    texture[7] = chData.GetCoord(3, nTextureHeight);

                    textureBuffer.put(texture, 0, COORDS_PER_TEXTURE * VERT_PER_LETTER);

                    // Indices are offset by four vertices per glyph already written: for the third
                    // glyph (nStrLen 2) they are 8,9,10,8,10,11.
                    indices[0] = (short) (nStrLen * VERT_PER_LETTER);
                    indices[1] = (short) (nStrLen * VERT_PER_LETTER + 1);
                    indices[2] = (short) (nStrLen * VERT_PER_LETTER + 2);
                    indices[3] = (short) (nStrLen * VERT_PER_LETTER);
                    indices[4] = (short) (nStrLen * VERT_PER_LETTER + 2);
                    indices[5] = (short) (nStrLen * VERT_PER_LETTER + 3);


                    indexBuffer.put(indices, 0, INDEX_PER_LETTER);
                    ++nStrLen;
                }
            }
            // GL reads client-side arrays from the current position, so all three buffers must
            // point back at their start.
            vertexBuffer.position(0);
            textureBuffer.position(0);
            indexBuffer.position(0);

            // The final width includes the inter-glyph spacing, and bChanged makes the next Draw
            // rebuild the matrix with the new anchor offset.
            width = px;

            bChanged = true;
        }
    }

    private void rebuildMatrix(){
        Matrix.setIdentityM(pMatrix, 0);
        // Each call multiplies on the right, so a vertex is rotated first, then shifted by the
        // anchor fraction of the size, scaled, and moved to position plus offset. For example,
        // anchor 0.5,0.5 on text 0.6 by 0.1 shifts it by -0.3,-0.05, centring it on the position.
        Matrix.translateM(pMatrix, 0, posX+offsetX, posY+offsetY, 0);
        Matrix.scaleM(pMatrix, 0, scaleX, scaleY, 1.0f);
        Matrix.translateM(pMatrix, 0, -anchorX * width, -anchorY * height, 0);
        // Because rotation comes before the anchor shift, the text turns about its local origin
        // (0,0), not about the anchor.
        if(rotate!=0)
            Matrix.rotateM(pMatrix, 0, rotate, 0, 0, 1.0f);

        bChanged = false;
    }

    public boolean isHit(float x, float y) {
        // The laid-out text spans 0..width by 0..height in local space.
        return (bTouchable && bVisible && (x >= 0 && x <= width) && (y >= 0 && y <= height));
    }

    /*
     * Draw object (parent render)
     */
    public void Draw(float[] pParent){
        // A null parent is treated as identity, so top-level text is drawn with its own matrix
        // alone.
        if(pParent==null){
            pParent = new float[16];
            Matrix.setIdentityM(pParent, 0);
        }

        // Animations advance only for visible text that has at least one glyph and a non-zero
        // size.
        if(nStrLen<=0 || width==0 || height==0 || !bVisible) return;

        ApplyAnims();

        // Scale is tested only after ApplyAnims has run.
        if(id==null || scaleX==0 || scaleY==0) return;

        if(bChanged) rebuildMatrix();

        float[] tmp = new float[16];
        // Parent times local, so the text's own transform is applied before the parent's.
        Matrix.multiplyMM(tmp, 0, pParent, 0, pMatrix, 0);

        SimpleDraw(tmp);
    }

    private void SimpleDraw(float[] mvpMatrix) {
        if(mProgram>=0) {
            GLES20.glUseProgram(mProgram);
            BT2DRenderer.checkGlError("GLES20.glUseProgram");
        }

        // These attribute and uniform names have to match the program taken from the shader
        // storage.
        int mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
        BT2DRenderer.checkGlError("GLES20.glGetAttribLocation");
        int vsTextureCoord = GLES20.glGetAttribLocation(mProgram, "TexCoordIn");
        BT2DRenderer.checkGlError("GLES20.glGetAttribLocation");

        // Strides are one corner each, 12 bytes for positions and 8 for texture coordinates; the
        // data is read straight from the client-side buffers.
        GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, COORDS_PER_VERTEX * FLOAT_SIZE, vertexBuffer);
        BT2DRenderer.checkGlError("GLES20.glVertexAttribPointer");
        GLES20.glVertexAttribPointer(vsTextureCoord, COORDS_PER_TEXTURE, GLES20.GL_FLOAT, false, COORDS_PER_TEXTURE * FLOAT_SIZE, textureBuffer);
        BT2DRenderer.checkGlError("GLES20.glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        BT2DRenderer.checkGlError("GLES20.glEnableVertexAttribArray");
        GLES20.glEnableVertexAttribArray(vsTextureCoord);
        BT2DRenderer.checkGlError("GLES20.glEnableVertexAttribArray");

        // make my texture the active texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, nTextures);

        // set sample sampler to texture unit zero
        int fsTexture = GLES20.glGetUniformLocation(mProgram, "Texture");
        // The sampler reads from texture unit 0, where the texture was just bound.
        GLES20.glUniform1i(fsTexture, 0);


        int muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mvpMatrix, 0);
        // Six indices per glyph, as unsigned shorts, so vertex indices up to 65535 work; that
        // covers 16384 glyphs.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, INDEX_PER_LETTER * nStrLen, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        // Disable vertex array
        GLES20.glDisableVertexAttribArray(vsTextureCoord);
        GLES20.glDisableVertexAttribArray(mPositionHandle);
    }

    /**
     * Releases buffers and scratch arrays, so the object cannot be built or drawn again
     * afterwards; the GL texture is left for the texture storage to delete.
     */
    public void Destroy() {
        if(vertexBuffer!=null) {
            vertexBuffer.clear();
            vertexBuffer = null;
        }
        if(textureBuffer!=null) {
            textureBuffer.clear();
            textureBuffer = null;
        }
        if(indexBuffer!=null) {
            indexBuffer.clear();
            indexBuffer = null;
        }
        pFont = null;

        pString = null;

        mProgram = -1;
        nTextures = -1;
        nTextureWidth = 0;
        nTextureHeight = 0;
        width = 0;
        height = 0;

        vertices = null;
        texture = null;
        indices = null;

        // The parent's cleanup runs last, after this class has dropped its own data.
        super.Destroy();
    }

    /**
     * Maps a touch point into the text's local space, using the inverse of parent times local
     * matrix, and hit-tests it there. It uses pMatrix as last built by Draw.
     */
    public IBT2DDrawable GetSpriteByPos(float[] pParent, float x, float y) {
        if(pParent==null){
            pParent = new float[16];
            Matrix.setIdentityM(pParent, 0);
        }

        float[] resPos = new float[4];
        float[] srcPos = new float[4];

        srcPos[0] = x;
        srcPos[1] = y;
        srcPos[2] = 0;
        // w = 1 makes the inverse transform's translation apply to the point.
        srcPos[3] = 1;

        float[] tmp = new float[16];
        float[] mm = new float[16];

        Matrix.multiplyMM(tmp, 0, pParent, 0, pMatrix, 0);
        Matrix.invertM(mm, 0, tmp, 0);
        Matrix.multiplyMV(resPos, 0, mm, 0, srcPos, 0);

        return (isHit(resPos[0],resPos[1])) ? this : null;
    }
}
