/*
 * Draws one textured quad, optionally showing a single frame of a sprite sheet, as a node in the
 * engine's sprite tree. CreateFromTexture builds a sprite from a named texture and sizes it from
 * the texture's pixel size and the engine's design resolution. SetSize rewrites the quad corners
 * in direct buffers that GL reads from client memory, and InitSpriteSheet narrows the texture
 * coordinates to one frame and switches to the sheet shader program. Draw rebuilds the local
 * matrix when bChanged is set, multiplies it with the parent matrix, draws the quad through
 * SimpleDraw and then draws the children with the combined matrix. The static overloads look a
 * sprite up by id in BT2DEngine and do nothing when no sprite is found.
 */
package com.ixvidex.engine2d;

import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.ixvidex.libs.BTLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class BT2DSprite extends BT2DSpriteCollection
{
    public static final int COORDS_PER_VERTEX = 3;
    public static final int COORDS_PER_TEXTURE = 2;
    
    private FloatBuffer vertexBuffer=null;
    private FloatBuffer textureBuffer=null;
    private ShortBuffer indexBuffer=null;

    private int mProgram=-1;
    private int nTextures=-1;
    
    protected float width=0.0f;
    protected float height=0.0f;
    
    private int nSheetWidth=1;
    private int nSheetHeight=1;
    private int nCurrentSprite=0;
    private float fTexWidth=1.0f;
    private float fTexHeight=1.0f;
    
    /**
     * The corners are in local units centred on the origin, counterclockwise from bottom left.
     * SetSize scales them, so vertices[0] and [1] stay the minimum x and y and vertices[6] and [7]
     * the maximum, which is what isHit relies on.
     */
    private float vertices[] = { 
    	-0.5f,  -0.5f, 0.0f, // bottom left	
		 0.5f,  -0.5f, 0.0f, // bottom right
		0.5f, 0.5f, 0.0f, // top right
		 -0.5f, 0.5f, 0.0f // top left
	};

    // The texture coordinates (u,v)
	private float texture[] = { 
		0.0f, 0.0f, // bottom left texture
		1.0f, 0.0f, // bottom right texture
		1.0f, 1.0f,	// top right texture
		0.0f, 1.0f	// top left texture
	};

	/**
	 * Two triangles, 0-1-2 and 0-2-3, cover the quad.
	 */
	private short indices[] = { 0, 1, 2, 0, 2, 3 };

	
	public BT2DSprite(String sId)
	{
		// A null or empty id is replaced by one generated from the engine's incremented lastId
		// counter.
		if(sId!=null && sId.length()>0)
			this.id=sId;
		else
	        this.id=String.valueOf(++BT2DEngine.lastId);
		
        // GLES20 reads client-side arrays from direct buffers in native byte order. Sizes are 4
        // bytes per float and 2 per short.
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
        updateVertexes();

        vbb = ByteBuffer.allocateDirect(texture.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        textureBuffer = vbb.asFloatBuffer();
        updateTexCoords();
        
        vbb = ByteBuffer.allocateDirect(indices.length * 2);
        vbb.order(ByteOrder.nativeOrder());
        indexBuffer = vbb.asShortBuffer();
        indexBuffer.put(indices);
        // The buffer is rewound because glDrawElements reads from its current position.
        indexBuffer.position(0);
        Init();
	}
	
	private void Init()
	{
		// The sprite starts with the plain textured program; InitSpriteSheet switches to the sheet
		// program when it has more than one frame.
		mProgram=BT2DShaderStorage.GetProgram(BT2DShaderStorage.TYPE_STANDART_WITH_TEXTURE);
        Matrix.setIdentityM(pMatrix, 0);
	}
	
	public static BT2DSprite CreateFromTexture(String id,String sTextureName,int wCount,int hCount,int nSelSprite)
	{
        BT2DSprite pSprite=CreateFromTexture(id,sTextureName);
        if(pSprite!=null)
        {
	        // The sheet is set up before SelectSprite because SelectSprite checks the frame number
	        // against the current column and row counts and ignores it when it is out of range.
	        pSprite.InitSpriteSheet(wCount,hCount,true);
	        pSprite.SelectSprite(nSelSprite);
        }
        return pSprite;
	}
	
	public static BT2DSprite CreateFromTexture(String id,String sTextureName)
	{
		BT2DSprite pSprite;
        // The design size is the divisor in the size calculation below, so a missing size would
        // give unusable dimensions.
        if(BT2DEngine.designWidth<=0.0f || BT2DEngine.designHeight<=0)
        {
        	BTLog.e("BT2DSprite", "The design size not defined");
        	return null;
        }
        // For example, a 128-pixel-wide texture with a design width of 1024 becomes 128/1024*2 =
        // 0.25 units wide, because the device range spans 2 units.
        int nTexture=BT2DEngine.pTextureStorage.GetTexture(sTextureName);
        Point pTexturePoint=BT2DEngine.pTextureStorage.GetTextureSize(sTextureName);
        pSprite=new BT2DSprite(id);
        pSprite.SetTexture(nTexture);
        // Size in normalized device units relative to the design resolution
        pSprite.SetSize(pTexturePoint.x/BT2DEngine.designWidth*2.0f,
        		pTexturePoint.y/BT2DEngine.designHeight*2.0f);
        return pSprite;
	}
	
	public void SetTexture(int nTextureId)
	{
		this.nTextures=nTextureId;
	}
	
	public static void SetAnchor(String id,float fX,float fY)
	{
        BT2DSprite pSprite=(BT2DSprite) BT2DEngine.GetSprite(id);
        if(pSprite!=null)
        	pSprite.SetAnchor(fX,fY);
	}

	public static void SetScale(String id,float fScale)
	{
		SetScale(id,fScale,fScale);
	}
	
	public static void SetScale(String id,float fScaleX,float fScaleY)
	{
        BT2DSprite pSprite=(BT2DSprite) BT2DEngine.GetSprite(id);
        if(pSprite!=null)
        	pSprite.SetScale(fScaleX,fScaleY);
	}
	
	public void SetSize(float w,float h)
	{
		this.width=w;
		this.height=h;
		// Keeps the quad centred on the origin, so a width of 0.5 puts the x corners at -0.25 and
		// 0.25. Anchor placement is handled in the matrix, not here.
		vertices[0]=-0.5f*width;
		vertices[1]=-0.5f*height;

		vertices[3]=0.5f*width;
		vertices[4]=-0.5f*height;
		
		vertices[6]=0.5f*width;
		vertices[7]=0.5f*height;
		
		vertices[9]=-0.5f*width;
		vertices[10]=0.5f*height;
		updateVertexes();
		// The anchor shift in the matrix depends on the size.
		this.bChanged=true;
	}
	
	public float GetWidth(){return this.width;}
	public float GetHeight(){return this.height;}


	public static void SetPosAndSize(String id,float fX,float fY,float fW,float fH)
	{
        BT2DSprite pSprite=(BT2DSprite) BT2DEngine.GetSprite(id);
        if(pSprite!=null)
        	pSprite.SetPosAndSize(fX, fY, fW, fH);
	}
	
	public IBT2DDrawable SetPosAndSize(float fX,float fY,float fW,float fH)
	{
		SetPosition(fX,fY);
		SetSize(fW,fH);
		return this;
	}

	
	
	public static void SetPosAndScale(String id,float fX,float fY,float fScaleX,float fScaleY)
	{
        BT2DSprite pSprite=(BT2DSprite) BT2DEngine.GetSprite(id);
        if(pSprite!=null)
        	pSprite.SetPosAndScale(fX, fY, fScaleX, fScaleY);
	}
	
	public IBT2DDrawable SetPosAndScale(float fX,float fY,float fScaleX,float fScaleY)
	{
		SetPosition(fX,fY);
		SetScale(fScaleX,fScaleY);
		return this;
	}
	
	public void InitSpriteSheet(int wCnt,int hCnt,boolean bRebuildSize)
	{
		if(bRebuildSize)
		{
			// Multiplying by the old counts first restores the full texture size. For example, a
			// sprite 1.0 wide on a 1x1 sheet that is set to 4 columns becomes 1.0/4 = 0.25 per
			// frame. Switching it later to 2 columns gives 0.25*4 = 1.0 and then 0.5.
			this.width *= this.nSheetWidth;
			this.height *= this.nSheetHeight;
		}
		this.nSheetWidth=wCnt;
		this.nSheetHeight=hCnt;
		if(this.nSheetWidth==1 && this.nSheetHeight==1)
			mProgram=BT2DShaderStorage.GetProgram(BT2DShaderStorage.TYPE_STANDART_WITH_TEXTURE);
		else
			mProgram=BT2DShaderStorage.GetProgram(BT2DShaderStorage.TYPE_SPRITE_SHEET);
        // Each frame spans 1/count of the texture. Only the upper u and v of the quad change, so
        // coordinates always start at 0 and SimpleDraw's posX and posY move them onto the chosen
        // frame.
        this.fTexWidth=1.0f/this.nSheetWidth;
        this.fTexHeight=1.0f/this.nSheetHeight;
        texture[2]=texture[4]=fTexWidth;
        texture[5]=texture[7]=fTexHeight;
        if(bRebuildSize)
        	SetSize(width/wCnt,height/hCnt);
		updateTexCoords();
	}
	
	public static void SelectSprite(String id,int nNum)
	{
        BT2DSprite pSprite=(BT2DSprite) BT2DEngine.GetSprite(id);
        if(pSprite!=null)
        	pSprite.SelectSprite(nNum);
	}
	
	public IBT2DDrawable SelectSprite(int nNum)
	{
		// Frames are numbered row by row from 0 to columns*rows-1. Out-of-range numbers leave the
		// current frame unchanged.
		if(nNum>=0 && nNum<(nSheetWidth*nSheetHeight))
			this.nCurrentSprite=nNum;
		return this;
	}
	
	public int GetSelectSprite(){return this.nCurrentSprite;}
	
	public static void SetVisible(String id,boolean bVal)
	{
        BT2DSprite pSprite=(BT2DSprite) BT2DEngine.GetSprite(id);
        if(pSprite!=null)
        	pSprite.SetVisible(bVal);
	}

	
	private void updateVertexes()
	{
		// The buffer is rewound before and after, so the whole array is written from the start and
		// GL later reads from index 0.
		vertexBuffer.position(0);
		vertexBuffer.put(this.vertices);
		vertexBuffer.position(0);
	}
	
	private void updateTexCoords()
	{
		textureBuffer.position(0);
		textureBuffer.put(this.texture);
		textureBuffer.position(0);
	}
	
	/**
	 * The matrix is built as translate(position+offset) * scale * translate(anchor shift) *
	 * rotate. A vertex is therefore rotated about the quad centre first, then shifted by the
	 * anchor, then scaled, and finally moved to its position. The shift (0.5-anchor)*size puts the
	 * anchor point at the position: anchorX 0 moves the quad right by half its width so its left
	 * edge sits on posX, while 0.5 leaves it centred.
	 */
	private void rebuildMatrix()
	{
	    Matrix.setIdentityM(this.pMatrix, 0);
	    Matrix.translateM(this.pMatrix, 0, 
	    		this.posX+this.offsetX,this.posY+this.offsetY,0);
	    Matrix.scaleM(this.pMatrix, 0, scaleX, scaleY, 1.0f);
	    Matrix.translateM(this.pMatrix, 0, 
	    		(0.5f-this.anchorX)*this.width,(0.5f-this.anchorY)*this.height,0);
	    if(this.rotate!=0.0f)
	    	Matrix.rotateM(this.pMatrix, 0, this.rotate, 0.0f, 0f, 1.0f);
	    this.bChanged=false;
	}
	
	@Override
	public boolean isHit(float x, float y) 
	{
		// The point must already be in the sprite's local coordinates, as GetSpriteByPos supplies
		// it. It is compared against the unscaled quad corners.
		if(this.bTouchable==false || this.bVisible==false)
			return false;
		return x>=vertices[0] && x<=vertices[6]
				&& y>= vertices[1] && y<=vertices[7];
	}


	@Override
	public void Draw(float pParentMatrix[]) 
	{
		// A sprite with no parent matrix is drawn with the identity matrix.
		if(pParentMatrix==null)
		{
			pParentMatrix=new float[16];
    		Matrix.setIdentityM(pParentMatrix, 0);
		}
		// ApplyAnims runs before the visibility and scale checks, so it is called even for sprites
		// that end up not drawn. A hidden or zero-scaled sprite also skips all its children.
		ApplyAnims();
		if(this.id==null || this.scaleX==0.0f || this.scaleY==0.0f || this.bVisible==false)
			return;
		if(this.bChanged)
			rebuildMatrix();
		float []pTmp=new float[16];
		// Children receive this combined matrix, so they inherit the sprite's position, scale and
		// rotation.
		Matrix.multiplyMM(pTmp, 0, pParentMatrix, 0, this.pMatrix, 0);
		SimpleDraw(pTmp);
		DrawChildSprites(pTmp);
	}
	
	private void SimpleDraw(float pMatrix[]) 
	{
		if(mProgram>=0)
		{
    	    GLES20.glUseProgram(mProgram);
            BT2DRenderer.checkGlError("GLES20.glUseProgram");
		}

    	// The attribute names must match the shader sources in BT2DShaderStorage; both program
    	// types declare vPosition and TexCoordIn.
    	int mPositionHandle = GLES20. glGetAttribLocation(mProgram, "vPosition");
        BT2DRenderer.checkGlError("GLES20.glGetAttribLocation");
    	int vsTextureCoord = GLES20.glGetAttribLocation(mProgram, "TexCoordIn");
        BT2DRenderer.checkGlError("GLES20.glGetAttribLocation");

    	// Prepare the triangle coordinate data
    	GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 
    								12, vertexBuffer);
        BT2DRenderer.checkGlError("GLES20.glVertexAttribPointer");
    	// The strides 12 and 8 are the byte size of one vertex entry: 3 and 2 floats of 4 bytes
    	// each.
    	GLES20.glVertexAttribPointer(vsTextureCoord, COORDS_PER_TEXTURE, GLES20.GL_FLOAT, false,
    								8, textureBuffer);
        BT2DRenderer.checkGlError("GLES20.glVertexAttribPointer");


        GLES20.glEnableVertexAttribArray(mPositionHandle);
        BT2DRenderer.checkGlError("GLES20.glEnableVertexAttribArray");
    	GLES20.glEnableVertexAttribArray(vsTextureCoord);
        BT2DRenderer.checkGlError("GLES20.glEnableVertexAttribArray");
        
        // Only for spriteSheet
        if(nSheetWidth!=1 || nSheetHeight!=1)
        {
        	// Worked example for 4 columns and 2 rows (fTexWidth 0.25, fTexHeight 0.5). Frame 5 is
        	// column 1, row 1, giving offX 0.25 and offY (2-1-1)*0.5 = 0. Frame 0 gives offY 0.5,
        	// so row 0 samples the upper half of the v range.
        	float offX=(this.nCurrentSprite%nSheetWidth)*fTexWidth;
        	float offY=(nSheetHeight-this.nCurrentSprite/nSheetWidth-1)*fTexHeight;
	        // These uniforms exist only in the sheet program, which is why this block is limited
	        // to sheets.
	        int fsPosX=GLES20.glGetUniformLocation(mProgram, "posX");
	        BT2DRenderer.checkGlError("GLES20.glGetUniformLocation");
	        int fsPosY=GLES20.glGetUniformLocation(mProgram, "posY");
	        BT2DRenderer.checkGlError("GLES20.glGetUniformLocation");
	        GLES20.glUniform1f(fsPosX, offX);
	        BT2DRenderer.checkGlError("GLES20.glUniform1f");
	        GLES20.glUniform1f(fsPosY, offY);
	        BT2DRenderer.checkGlError("GLES20.glUniform1f");
        }

    	// The sampler is set to unit 0 below, so the texture has to be bound on that unit.
    	GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    	
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, nTextures);
        
        // set the fragment shader's texture sampler to use texture unit 0
        int maTextureUniform = GLES20.glGetUniformLocation(mProgram, "Texture");
        GLES20.glUniform1i(maTextureUniform, 0);
        
        int mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, pMatrix, 0);        		
        
    	// The six indices draw both triangles. The two attribute arrays are disabled again once
    	// the draw is done.
    	GLES20.glDrawElements(GLES20.GL_TRIANGLES,indices.length
    			, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
      
        GLES20.glDisableVertexAttribArray(vsTextureCoord);
        GLES20.glDisableVertexAttribArray(mPositionHandle);        		
	}


	@Override
	public void Destroy() 
	{
		// Passing false removes the children from the engine and destroys them before this
		// sprite's own buffers are released.
		ClearAllChildSprites(false);
		if(vertexBuffer!=null)
		{
			vertexBuffer.clear();
			vertexBuffer=null;
		}
		if(textureBuffer!=null)
		{
			textureBuffer.clear();
			textureBuffer=null;
		}
		if(indexBuffer!=null)
		{
			indexBuffer.clear();
			indexBuffer=null;
		}
        // Both handles are reset to -1. The program is shared through BT2DShaderStorage and is not
        // deleted here.
        mProgram=-1;
        nTextures=-1;
        vertices=null;
        texture=null;
        indices=null;
        super.Destroy();
	}
}
