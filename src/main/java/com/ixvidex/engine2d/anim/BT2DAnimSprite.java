/*
 * Switches a sprite to the image at index nSelSprite once the start time is reached. It is a
 * one-shot step: Process finishes at once when due, and Finish selects the index even if called
 * early.
 */
package com.ixvidex.engine2d.anim;

import com.ixvidex.engine2d.BT2DEngine;
import com.ixvidex.engine2d.BT2DSprite;

public class BT2DAnimSprite implements IBT2DAnim {

	protected BT2DSprite pSprite = null;

	protected long nStartTime = 0L;

	protected int nSelSprite = 0;

	protected boolean bEnded = false;
		

	public BT2DAnimSprite(BT2DSprite pSprite, long nStartOffset, int nSelSprite) {
		// A null sprite marks the animation ended, and since pSprite stays null, Restart cannot
		// revive it.
		if( pSprite == null ) {
			bEnded = true;
			return;
		}

		this.pSprite	= pSprite;
		this.nStartTime	= BT2DEngine.time + nStartOffset;
		this.nSelSprite	= nSelSprite;
	}

	// IBT2DAnim
	@Override
	public void Restart(long nStartOffset){
		nStartTime = BT2DEngine.time + nStartOffset;
		bEnded = false;
	}

	@Override
	public void Process(){
		if( pSprite == null || bEnded )
			return;

		long curTime = System.currentTimeMillis();

		if( curTime >= nStartTime )
			Finish();
	}

	@Override
	public void Finish(){
		bEnded = true;
		if( pSprite != null )
			pSprite.SelectSprite(nSelSprite);
	}

	@Override
	public boolean isFinished(){
		return pSprite == null || bEnded;
	}

	@Override
	public void Clear(){
		pSprite = null;
		bEnded = true;
	}
	
}
