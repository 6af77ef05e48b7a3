/*
 * Moves a drawable in a straight line from one position to another over a duration, one step per
 * Process call. Finish, on timeout or when called directly, snaps it to the end point. Restart
 * replays the same path from a new start time.
 */
package com.ixvidex.engine2d.anim;

import com.ixvidex.engine2d.BT2DEngine;
import com.ixvidex.engine2d.IBT2DDrawable;

public class BT2DAnimMove implements IBT2DAnim {

	protected IBT2DDrawable pSprite = null;

	protected long nStartTime = 0L;

	protected long nDuration = 0L;

	protected boolean bEnded = false; // is animation finished...

	protected float fStart[];

	protected float fEnd[];


	public BT2DAnimMove(IBT2DDrawable sprite, long nStartOffset, long nDuration, float[] fFrom, float[] fTo) {
		// A null sprite leaves the animation ended with no arrays set, and Process and Finish both
		// check pSprite first.
		if( sprite == null ) {
			bEnded = true;
			return;
		}
		pSprite = sprite;

		// A missing array, or one shorter than two, falls back to the sprite's position at
		// construction, so omitting both gives a move that stays in place.
		float fs[] = ( fFrom == null || fFrom.length < 2 ) ? new float[] { pSprite.GetPosX(), pSprite.GetPosY()} : fFrom;
		float fe[] = ( fTo == null || fTo.length < 2 ) ?	 new float[] { pSprite.GetPosX(), pSprite.GetPosY()} : fTo;

		this.nStartTime	= BT2DEngine.time + nStartOffset;
		this.nDuration	= nDuration;
		this.fStart		= fs;
		this.fEnd		= fe;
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

		// For example, from (0, 0) to (100, 50) over 500 ms, at 200 ms in the ratio is 0.4, which
		// gives (40, 20).
		float xx = fStart[0] + ( fEnd[0] - fStart[0])*( (float) curTime / nDuration );
		float yy = fStart[1] + ( fEnd[1] - fStart[1])*( (float) curTime / nDuration );

		pSprite.SetPosition(xx, yy);
	}

	@Override
	public void Finish(){
		bEnded = true;
		if( pSprite != null )
			pSprite.SetPosition( fEnd[0], fEnd[1] );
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
