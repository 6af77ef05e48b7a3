/*
 * Turns a drawable's rotation linearly from fStart to fEnd over a duration through repeated
 * Process calls. It sets exactly fEnd when Finish runs, either on timeout or when called directly.
 * Restart sets a new start time and clears the ended flag for a replay.
 */
package com.ixvidex.engine2d.anim;

import com.ixvidex.engine2d.BT2DEngine;
import com.ixvidex.engine2d.IBT2DDrawable;

public class BT2DAnimRotate implements IBT2DAnim {

	protected IBT2DDrawable pSprite = null;

	protected boolean bEnded = false; // is animation finished...

	protected long nStartTime;

	protected long nDuration;

	protected float fStart;

	protected float fEnd;


	public BT2DAnimRotate(IBT2DDrawable pSprite, long nStartOffset, long nDuration, float fFrom, float fTo) {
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

		// Before the start time the sprite keeps whatever rotation it had.
		if( curTime < nStartTime )
			return;

		curTime -= nStartTime;

		if( curTime > nDuration ) {
			Finish(); return;
		}

		// For example, from 0 to 90 over 300 ms, at 100 ms in: 90 * 100/300 gives 30.
		float ang  = fStart + ( fEnd - fStart )*( (float) curTime/nDuration );
		pSprite.SetRotate( ang );
	}

	@Override
	public void Finish(){
		bEnded = true;
		if( pSprite != null )
			pSprite.SetRotate( fEnd );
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
