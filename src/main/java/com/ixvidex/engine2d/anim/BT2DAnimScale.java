/*
 * Scales a drawable linearly from a start scale to an end scale over a duration, through repeated
 * Process calls, with each axis interpolated on its own. Finish, on timeout or when called
 * directly, sets exactly the end scale. The five-argument constructor uses one value for both
 * axes.
 */
package com.ixvidex.engine2d.anim;

import com.ixvidex.engine2d.BT2DEngine;
import com.ixvidex.engine2d.IBT2DDrawable;

public class BT2DAnimScale implements IBT2DAnim {

	protected IBT2DDrawable pSprite = null;

	protected boolean bEnded = false; // is animation finished...

	protected long nStartTime;

	protected long nDuration;

	protected float fStartY;
	protected float fStartX;

	protected float fEndY;
	protected float fEndX;


	public BT2DAnimScale(IBT2DDrawable pSprite, long nStartOffset, long nDuration, float fFrom, float fTo) {
		this.pSprite = pSprite;
		this.nStartTime = BT2DEngine.time + nStartOffset;
		this.nDuration = nDuration;
		fStartY = fFrom; fStartX = fFrom;
		fEndY = fTo; fEndX = fTo;
	}

	/**
	 * Arguments run X before Y here, although the fields are declared Y first.
	 */
	public BT2DAnimScale(IBT2DDrawable pSprite, long nStartOffset, long nDuration, float fFromX, float fFromY, float fToX, float fToY) {
		this.pSprite = pSprite;
		this.nStartTime = BT2DEngine.time + nStartOffset;
		this.nDuration = nDuration;
		fStartX = fFromX; fStartY = fFromY;
		fEndX = fToX; fEndY = fToY;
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

		// Before the start time the sprite's current scale is left untouched.
		if( curTime < nStartTime )
			return;

		curTime -= nStartTime;

		if( curTime > nDuration ) {
			Finish(); return;
		}

		// For example, X from 1 to 2 and Y from 1 to 0.5 over 200 ms, at 50 ms in the ratio is
		// 0.25, which gives X 1.25 and Y 0.875.
		float csX = fStartX + ( fEndX - fStartX )*( (float) curTime / nDuration );
		float csY = fStartY + ( fEndY - fStartY )*( (float) curTime / nDuration );
		pSprite.SetScale(csX, csY);
	}

	@Override
	public void Finish(){
		bEnded = true;
		if( pSprite != null )
			pSprite.SetScale(fEndX,fEndY);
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
