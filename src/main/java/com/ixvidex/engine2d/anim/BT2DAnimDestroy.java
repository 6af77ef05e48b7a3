/*
 * Removes a drawable from its parent collection once the start time is reached, as a one-shot
 * timed step. Clearing pSprite marks it finished and keeps the removal from running twice.
 */
package com.ixvidex.engine2d.anim;

import com.ixvidex.engine2d.BT2DEngine;
import com.ixvidex.engine2d.BT2DSpriteCollection;
import com.ixvidex.engine2d.IBT2DDrawable;

public class BT2DAnimDestroy implements IBT2DAnim {

	protected IBT2DDrawable pSprite = null;

	protected long nStartTime = 0L;


	public BT2DAnimDestroy(IBT2DDrawable pSprite, long nStartOffset) {
		// With a null sprite nothing is stored, so isFinished is true from the start.
		if( pSprite != null ) {
			this.pSprite	= pSprite;
			nStartTime		= BT2DEngine.time + nStartOffset;
		}
	}


	// IBT2DAnim
	@Override
	public void Restart(long nStartOffset){  }

	@Override
	public void Process(){
		if( pSprite == null )
			return;

		long curTime = System.currentTimeMillis();

		if( curTime >= nStartTime )
			Finish();
	}

	@Override
	public void Finish(){
		if( pSprite != null ) {
			// The parent is cast to BT2DSpriteCollection, so the sprite's parent must be of that
			// type.
			BT2DSpriteCollection pParent = (BT2DSpriteCollection) pSprite.GetParent();
			if( pParent != null )
				pParent.RemoveSprite(pSprite);
			pSprite = null;
		}
	}

	@Override
	public boolean isFinished(){
		return pSprite == null;
	}

	@Override
	public void Clear(){
		pSprite = null;
	}

}
