package com.ixvidex.engine2d.anim;

/**
 * Contract shared by all animations: Process advances the animation, and Finish jumps to its final
 * state.
 */
public interface IBT2DAnim {

	public void Restart(long nStartOffset); // for completed animation. when start == BT2DEngine.time + nStartOffset

	public void Process();					// update animation

	public void Finish();					// finish animation

	public boolean isFinished();			// returns true if animation ended

	public void Clear();					// clear any collectible data

}
