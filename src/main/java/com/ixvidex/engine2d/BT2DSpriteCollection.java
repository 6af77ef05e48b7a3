/*
 * Keeps an ordered list of child drawables under a parent and keeps it in step with the engine's
 * sprite registry. Adding a child registers it with BT2DEngine and sets its parent. Removing one
 * unregisters and destroys it unless the caller asks to keep it. DrawChildSprites draws the
 * children in list order with the parent's combined matrix, and GetSpriteByPos maps a point
 * through the inverse of each level's matrix to find the sprite under it.
 */
package com.ixvidex.engine2d;

import android.opengl.Matrix;

import java.util.ArrayList;

public class BT2DSpriteCollection extends BT2DDrawable {

	protected ArrayList<IBT2DDrawable> pSprites=null;

	public void AddSprite(IBT2DDrawable pSprite)
	{
		AddSprite(pSprite,-1);
	}

	public void AddSprite(IBT2DDrawable pSprite,int nPos)
	{
		if(pSprites==null)
			pSprites=new ArrayList<IBT2DDrawable>();
		// An index outside 0..size-1, such as the default -1, appends the child at the end.
		if(nPos>=0 && nPos<pSprites.size())
			pSprites.add(nPos, pSprite);
		else
			pSprites.add(pSprite);
    	pSprite.SetParent(this);
    	BT2DEngine.AddSprite(pSprite);
	}

	public void ChangeSpriteOrder(IBT2DDrawable pSprite,int nPos)
	{
		// The index is checked against the list after the removal, so moving the first of three
		// sprites to position 2 appends it at the end.
		pSprites.remove(pSprite);
		if(nPos>=0 && nPos<pSprites.size())
			pSprites.add(nPos, pSprite);
		else
			pSprites.add(pSprite);
	}
	
	public int SpriteCount(){return pSprites==null?0:pSprites.size();}
	public IBT2DDrawable GetSprite(int qq)
	{
		return pSprites==null?null:pSprites.get(qq);
	}

	public void RemoveSprite(String id){RemoveSprite(id,false);}

	public void RemoveSprite(String id,boolean bKeepInStorage)
	{
		IBT2DDrawable	pSprite=BT2DEngine.GetSprite(id);
		RemoveSprite(pSprite,bKeepInStorage);
	}

	public void RemoveSprite(IBT2DDrawable pSprite){RemoveSprite(pSprite,false);}

	public void RemoveSprite(IBT2DDrawable pSprite,boolean bKeepInStorage)
	{
		if(pSprite!=null)
		{
			if(pSprites!=null)
				pSprites.remove(pSprite);
	    	pSprite.SetParent(null);
	    	// With bKeepInStorage the sprite is only detached from this parent and stays
	    	// registered in the engine, not destroyed.
	    	if(!bKeepInStorage)
	    	{
	        	BT2DEngine.RemoveSprite(pSprite.GetId());
	        	pSprite.Destroy();
	    	}
		}
	}

	public void ClearAllChildSprites(boolean bKeepInStorage)
	{
		if(pSprites!=null)
		{
			IBT2DDrawable pSprite;
			for(int qq=0;qq<pSprites.size();qq++)
			{
				pSprite=pSprites.get(qq);
				if(pSprite!=null)
				{
	    			if(!bKeepInStorage)
	    			{
		            	BT2DEngine.RemoveSprite(pSprite.GetId());
		            	pSprite.Destroy();
	    			}
					pSprites.set(qq, null);
				}
			}
			// The list itself is discarded afterwards, so SpriteCount then returns 0 and GetSprite
			// returns null.
			pSprites=null;
		}
	}

    protected void DrawChildSprites(float pMatrix[])
    {
    	if(pSprites!=null)
		{
    		IBT2DDrawable pSprite;
			for(int qq=0;qq<pSprites.size();qq++)
			{
				pSprite=pSprites.get(qq);
				if(pSprite!=null)
					pSprite.Draw(pMatrix);
				else
				{
					// drop empty slots left behind by removed sprites
					pSprites.remove(qq);
					// Stepping back makes the loop revisit the index that now holds the next
					// sprite.
					qq--;
				}
			}
		}
    }

    @Override
    public IBT2DDrawable GetSpriteByPos(float pParentMatrix[],float fX,float fY)
    {
    	if(pParentMatrix==null)
    	{
        	pParentMatrix=new float[16];
        	Matrix.setIdentityM(pParentMatrix, 0);
    	}
    	// transform the point into this sprite's local coordinates
    	float []pResPos=new float[4];
    	float []pPos=new float[]{fX,fY,0.0f,1.0f};
    	float []pMatrix=new float[16];
    	float pInv[]=new float[16];
    	Matrix.multiplyMM(pMatrix, 0, pParentMatrix, 0, this.pMatrix, 0);
    	// The point is mapped through the inverse of parent times own matrix. Each child then gets
    	// that combined matrix with the original point and repeats the mapping at its own level.
    	Matrix.invertM(pInv, 0, pMatrix, 0);
    	Matrix.multiplyMV(pResPos, 0, pInv, 0, pPos, 0);
    	if(!isHit(pResPos[0],pResPos[1]))
    		return null;
	    if(pSprites!=null)
		{
			IBT2DDrawable pSprite;
			// The first child in list order that reports a hit wins. If no child does, this sprite
			// itself is returned.
			for(int qq=0;qq<pSprites.size();qq++)
			{
				pSprite=pSprites.get(qq);
				if(pSprite!=null)
				{
					pSprite=pSprite.GetSpriteByPos(pMatrix, fX, fY);
					if(pSprite!=null)
						return pSprite;
				}
			}
		}
		return this;
    }
}
