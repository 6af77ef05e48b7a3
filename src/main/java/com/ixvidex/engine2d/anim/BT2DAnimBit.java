/*
 * Animates a drawable's uniform scale as a pulse, going out from fStart to fEnd at the halfway
 * point and then back. Repeated Process calls drive it until the duration passes. Finish, whether
 * called directly or on timeout, leaves the scale at fStart.
 */
package com.ixvidex.engine2d.anim;

import com.ixvidex.engine2d.BT2DEngine;
import com.ixvidex.engine2d.IBT2DDrawable;

public class BT2DAnimBit implements IBT2DAnim {

	protected IBT2DDrawable pSprite = null;

	protected boolean bEnded = false; // is animation finished...

	protected long nStartTime;

	protected long nDuration;

	protected float fStart;

	protected float fEnd;


	public BT2DAnimBit(IBT2DDrawable pSprite, long nStartOffset, long nDuration, float fFrom, float fTo) {
		this.pSprite = pSprite;
		this.nStartTime = BT2DEngine.time + nStartOffset;
		this.nDuration = nDuration;
		this.fStart = fFrom;
		this.fEnd = fTo;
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

		if( curTime < nStartTime )
			return;

		curTime -= nStartTime;

		if( curTime > nDuration ) {
			Finish(); return;
		}

		// scale goes from fStart to fEnd and back to fStart over the duration
		float cs  = fEnd + ( fStart - fEnd )*Math.abs( curTime*2f/nDuration - 1f );
		pSprite.SetScale(cs,cs);
	}

	@Override
	public void Finish(){
		bEnded = true;
		if( pSprite != null )
			pSprite.SetScale(fStart,fStart);
	}

	@Override
	public boolean isFinished(){
		return pSprite == null || bEnded ;
	}

	@Override
	public void Clear(){
		pSprite = null;
		bEnded = true;
	}

}
