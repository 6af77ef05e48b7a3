/*
 * Runs one round of a color-merging puzzle on a square grid of ball sprites named cell_x_y, where
 * a ball's sprite-sheet frame index is its color minus one. Taps and drags arrive through onTouch
 * and onClick; a legal move ORs the colors of two orthogonal neighbours into the target and
 * refills the source from a shuffled bag of base colors. Each move sets checkCombinationsTime, and
 * onAfterDraw later runs checkCombinations, which clears runs of three or more full-color balls,
 * scores them and reschedules itself, or else tests for game over and saves the grid to shared
 * preferences. RestoreState rebuilds a saved grid by calling Show and then overwriting each cell's
 * frame.
 */
package com.ixvidex.gameofcolors.screens;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.ixvidex.engine2d.BT2DEngine;
import com.ixvidex.engine2d.BT2DSprite;
import com.ixvidex.engine2d.BT2DText;
import com.ixvidex.engine2d.IBT2DDrawable;
import com.ixvidex.engine2d.anim.BT2DAnimBit;
import com.ixvidex.engine2d.anim.BT2DAnimDestroy;
import com.ixvidex.engine2d.anim.BT2DAnimMove;
import com.ixvidex.engine2d.anim.BT2DAnimScale;
import com.ixvidex.engine2d.anim.BT2DAnimSprite;
import com.ixvidex.gameofcolors.R;
import com.ixvidex.libs.google.GooglePlay;

import java.util.Random;

public class Game extends IStage {
	protected BT2DSprite			pField = null;
	private boolean					bGameIsOver = false;
	protected boolean				bTouchStarted = false;
	/**
	 * Side length of the grid in cells; fCellSize is derived from it as 2 / nFieldSize in
	 * normalized field units.
	 */
	protected int					nFieldSize = GameData.FIELD_SIZE_MEDIUM;
	protected int					nScore;
	protected int[]					pRandomData = null;
	/**
	 * Any value at or above the bag length forces getNextRandomNumber to refill and reshuffle
	 * before its next draw, which is why Show and RestoreState reset it to 100.
	 */
	protected int					nRandomPos = 100;
	protected float					fCellSize;
	protected BT2DAnimBit			pSelectionAnim = null;
	protected BallData				pSelectedItem = null;
	protected BallData				pDraggedItem = null;
	/**
	 * Engine time at which onAfterDraw should run checkCombinations; 0 means no check is pending.
	 */
	protected long					checkCombinationsTime = 0;
	protected float					lastTouchX;
	protected float					lastTouchY;
	protected float					startTouchX;
	protected float					startTouchY;
	/**
	 * Path length in screen pixels covered by the current touch, summed over every move event,
	 * used to tell a drag from a tap.
	 */
	protected float					lastLength;
	protected long					startTouchTime;
	/**
	 * Engine time of the next help-button wiggle; it starts at 0, so the first frame after showing
	 * triggers one.
	 */
	protected long					helpAnimTime;
	public static final String		prefName = "game_of_colors_game";
	protected static final Random	rand = new Random();
	protected static final int		MAX_BALL_NUMBER = 7;
	protected static final int		BALL_BIT_TIME = 750;
	protected static final long		LONG_SELECTION_TOUCH = 250;
	protected static final long		HELP_BUTTON_ANIM_INTERVAL = 15000;
	protected static final long		HELP_BUTTON_ANIM_SPEED = 400;

	/**
	 * Grid coordinates of one cell; nPosX is the column and nPosY the row, with row 0 at the top
	 * of the field.
	 */
	protected class BallData {
		public int	nType = 0;
		public int	nPosX;
		public int	nPosY;
		
		public BallData(int nType, int nPosX, int nPosY) {
			this.nType = nType;
			this.nPosX = nPosX;
			this.nPosY = nPosY;
		}
		
		public BallData Clone() {
			return new BallData(nType, nPosX, nPosY);
		}

		/**
		 * Builds the sprite id of the ball at this cell, for example column 2, row 3 gives
		 * cell_2_3, matching the names GenerateField assigns.
		 */
		public String GetItemId() {
			return "cell_"+String.valueOf(nPosX)+"_"+String.valueOf(nPosY);
		}
		
		/**
		 * Clamps both coordinates into 0..size-1; with size 5, a column of -1 becomes 0 and a row
		 * of 5 becomes 4, so a drag off the edge resolves to the dragged ball's own cell.
		 */
		public void validate(int size) {
			nPosX = nPosX < 0? 0: nPosX >= size? size-1: nPosX;
			nPosY = nPosY >= 0? (nPosY >= size? size-1: nPosY): 0;
		}
	}
	
	/**
	 * Loads the textures Show later looks up by the same names; Init must run before Show.
	 */
	@Override
	public void	Init(Core core) {
		pCore = core;
		
		BT2DEngine.pTextureStorage.LoadTexture("game_field", R.drawable.game_field_back);
		BT2DEngine.pTextureStorage.LoadTexture("game_balls", R.drawable.game_balls);
		BT2DEngine.pTextureStorage.LoadTexture("game_best", R.drawable.game_best);
		BT2DEngine.pTextureStorage.LoadTexture("game_score", R.drawable.game_score);
		BT2DEngine.pTextureStorage.LoadTexture("game_help", R.drawable.game_help);
	}

	/**
	 * StartGame carries the field size as an Integer payload; commands with other payload types
	 * are ignored.
	 */
	@Override
	public void	onCommand(int nCmd, Object pData) {
		if (nCmd == CoreCommands.StartGame && pData instanceof Integer) {
			Show((int)pData);
		}
		if (nCmd == CoreCommands.ContinueGame) {
			RestoreState();
		}
		if (nCmd == CoreCommands.HideAll) {
			Hide();
		}
		if (nCmd == CoreCommands.CheckGameSavedState) {
			checkIsGameCanBeRestored();
		}
	}
	
	/**
	 * Pauses the engine while the whole scene is rebuilt, then resets score and game-over state,
	 * creates the background, field, help button and score labels, fills the grid, lays everything
	 * out and takes touch input before unpausing.
	 */
	public void	Show(int nSize) {
		BT2DEngine.bPause = true;
		pCore.Post(CoreCommands.HideAll, null);

		BT2DEngine.pRenderer.ClearAllSprites();

		nFieldSize = nSize;
		nScore = 0;
		bGameIsOver = false;
		
		BT2DSprite back = new BT2DSprite("back");
    	back.SetTexture(BT2DEngine.pTextureStorage.GetTexture("back"));
    	back.SetPosAndSize(0, -1, 2, 2);
    	back.SetAnchor(0.5f, 0);
    	BT2DEngine.pRenderer.AddSprite(back);

		pField = new BT2DSprite("game_field");
		pField.SetPosAndSize(0, -0.100625f, 2, 2);
		pField.SetTexture(BT2DEngine.pTextureStorage.GetTexture("game_field"));

		BT2DEngine.pRenderer.AddSprite(pField);

		BT2DEngine.pRenderer.AddSprite(BT2DSprite.CreateFromTexture("game_help", "game_help"));

    	BT2DEngine.pRenderer.AddSprite(BT2DSprite.CreateFromTexture("txt_best", "game_best"));
    	BT2DText txt = new BT2DText("txt_best_value", 20);
    	txt.SetFont(Core.pData.pScoreFont).SetText(String.valueOf(Core.pData.nBestScore));
    	txt.SetAnchor(0, 1);
    	BT2DEngine.pRenderer.AddSprite(txt);
    	BT2DEngine.pRenderer.AddSprite(BT2DSprite.CreateFromTexture("txt_score", "game_score"));
    	txt = new BT2DText("txt_score_value", 20);
    	txt.SetFont(Core.pData.pScoreFont).SetText(String.valueOf(nScore));
    	txt.SetAnchor(1, 1);
    	BT2DEngine.pRenderer.AddSprite(txt);
		
		// Forces a fresh shuffled bag so the new grid does not continue the previous game's
		// sequence.
		nRandomPos = 100;
		GenerateField();
		Resize();
		pCore.SetTouchStage(this);
		SetActive(true);
		BT2DEngine.bPause = false;
	}
	
	/**
	 * Stops the selection pulse and drops the selection and field references, so no stale sprite
	 * is animated after the scene is cleared.
	 */
	public void	Hide() {
		SetActive(false);
		
		if (pSelectionAnim != null) {
			pSelectionAnim.Clear();
			pSelectionAnim = null;
		}
		pSelectedItem = null;
		pField = null;
	}
	
	/**
	 * Keeps the field square on a non-square view: on a 1080 by 1920 view the field's vertical
	 * scale is 1080/1920 = 0.5625 while its width spans the full view. The best-score label is
	 * shown only once a best score above 0 exists.
	 */
	@Override
	public void Resize() {
		BT2DSprite.SetScale("back", (float)BT2DEngine.viewHeight/BT2DEngine.viewWidth, 1);
		BT2DSprite.SetScale("game_field", 1, (float)BT2DEngine.viewWidth/BT2DEngine.viewHeight);

		float sc = pCore.GetGlobalScale();
		BT2DSprite.SetPosAndScale("game_help", 0.2025f, 0.9140625f, sc, sc);

    	BT2DSprite.SetAnchor("txt_best", 0, 1);
    	BT2DSprite.SetPosAndScale("txt_best", -0.98f, 0.9875f, sc, sc);
    	BT2DText.SetPosAndSize("txt_best_value", -0.98f, 0.984375f-0.140625f, 1, 0.1359375f*sc);
    	BT2DSprite.SetAnchor("txt_score", 1, 1);
    	BT2DSprite.SetPosAndScale("txt_score", 0.98f, 0.9875f, sc, sc);
    	BT2DText.SetPosAndSize("txt_score_value", 0.98f, 0.984375f-0.140625f, 1, 0.1359375f*sc);
    	BT2DSprite.SetVisible("txt_best", Core.pData.nBestScore > 0);
		BT2DText.SetVisible("txt_best_value", Core.pData.nBestScore > 0);
		BT2DText.SetText("txt_best_value", String.valueOf(Core.pData.nBestScore));
	}

	// Returns the next color from a shuffled bag of the three base colors (1, 2, 4)
	private int	getNextRandomNumber() {
		if (pRandomData == null) {
			pRandomData = new int[100];
		}
		// Bag length is the cell count rounded down to a multiple of 3, so each base color appears
		// equally often; a 5 by 5 grid gives 24 entries, eight each of 1, 2 and 4.
		int ss = nFieldSize * nFieldSize / 3 * 3;
		if (nRandomPos >= ss) {
			for (int qq = 0; qq < ss; qq++) {
				pRandomData[qq] = qq % 3 + 1;
				pRandomData[qq] = pRandomData[qq] == 3? 4: pRandomData[qq];
			}
			for (int qq = 0; qq < ss; qq++) {
				int ww = rand.nextInt(ss);
				int ee = pRandomData[qq];
				pRandomData[qq] = pRandomData[ww];
				pRandomData[ww] = ee;
			}
			nRandomPos = 0;
		}
		return pRandomData[nRandomPos++];
	}
	
	/**
	 * Maps a cell to the centre of its square in field units; with 4 cells per side fCellSize is
	 * 0.5, so cell (0, 0) sits at (-0.75, 0.75), the top-left corner.
	 */
	private float[] GetBallPosition(int x , int y) {
		return new float[] { x * fCellSize - 1.0f + fCellSize / 2, 1.0f - y * fCellSize - fCellSize / 2 };
	}

	/**
	 * Creates one ball sprite per cell as a child of the field, each with a random base color from
	 * the bag; the 4 by 2 sheet gives frames 0..7, of which colors 1..7 use frames 0..6.
	 */
	private void	GenerateField() {
		pSelectedItem = null;
		BT2DSprite field = (BT2DSprite) BT2DEngine.GetSprite("game_field"); 
		if (field != null) {
			fCellSize = 2.0f / nFieldSize;
			
			for (int ww = 0; ww < nFieldSize; ww++) {
				for (int qq = 0; qq < nFieldSize; qq++) {
					float[] fPos = GetBallPosition(qq, ww);
					BT2DSprite ball = new BT2DSprite("cell_"+String.valueOf(qq)+"_"+String.valueOf(ww));
					ball.SetTexture(BT2DEngine.pTextureStorage.GetTexture("game_balls"));
					ball.SetPosAndSize(fPos[0], fPos[1], fCellSize, fCellSize);
					ball.InitSpriteSheet(4, 2, false);
					ball.SelectSprite(getNextRandomNumber()-1);
					ball.SetData(new BallData(1, qq, ww));
					field.AddSprite(ball);
				}
			}
		}
	}
	
	/**
	 * Passing null clears the selection; otherwise the ball is selected only if its sprite exists,
	 * carries BallData and is not already full color 7, and false is returned without touching the
	 * current selection when any check fails.
	 */
	private boolean selectBall(BallData item) {
		if (item == null) {
			pSelectedItem = null;
			checkSelectionAnimation();
		} else {
			BT2DSprite ball = (BT2DSprite)BT2DEngine.GetSprite(item.GetItemId());
			if (ball == null) {
				return false;
			}
			Object data = ball.GetData();
			if (!(data instanceof BallData)) {
				return false;
			}
			if (ball.GetSelectSprite()+1 >= MAX_BALL_NUMBER) {
				return false;
			}
			pSelectedItem = new BallData(0, item.nPosX, item.nPosY);
			checkSelectionAnimation();
		}
		return true;
	}

	/**
	 * Ignores all touches once the game is over; ACTION_CANCEL is handled like a release so a drag
	 * never stays half finished.
	 */
	@Override
	public void	onTouch(int nAction, float x, float y) {
		if (bGameIsOver) {
			return;
		}
		if (nAction == MotionEvent.ACTION_DOWN) {
			onTouchStart(x, y);
		} else if (nAction == MotionEvent.ACTION_MOVE) {
			onTouchMove(x, y);
		} else if (nAction == MotionEvent.ACTION_UP || nAction == MotionEvent.ACTION_CANCEL) {
			onTouchEnd();
		}
	}
	
	/**
	 * Converts screen pixels to normalized coordinates with y pointing up; on a view 1000 pixels
	 * wide starting at 0, x = 750 becomes 0.5. Only the help button reacts.
	 */
	@Override
	public void	onClick(float x, float y) {
		Rect view = BT2DEngine.pView.GetVisibleRect();
		x = (x-view.left)/view.width()*2-1;
		y = 1-(y-view.top)/view.height()*2;
		
		IBT2DDrawable sprite = BT2DEngine.pRenderer.GetSpriteByPos(x, y);
		if (sprite != null && sprite.GetId().equals("game_help")) {
			BT2DEngine.pSfx.Play("click");
			pCore.Post(CoreCommands.ShowCheatList, null);
		}
	}

	/**
	 * Records where and when the touch began; bTouchStarted stays set until a drag is tried or the
	 * touch ends.
	 */
	private void onTouchStart(float x, float y) {
		startTouchTime = System.currentTimeMillis();
		lastTouchX = x;
		startTouchX = x;
		lastTouchY = y;
		startTouchY = y;
		lastLength = 0;
		pDraggedItem = null;
		bTouchStarted = true;
	}
	
	private void onTouchMove(float x, float y) {
		lastLength += Math.sqrt((x-lastTouchX)*(x-lastTouchX)+
				(y-lastTouchY)*(y-lastTouchY));

		Rect view = BT2DEngine.pView.GetVisibleRect();
		float ss = Math.min(view.width(), view.height());

		float sxx = (startTouchX-view.left)/view.width()*2-1;
		float syy = 1-(startTouchY-view.top)/view.height()*2;
		float xx = (x-view.left)/view.width()*2-1;
		float yy = 1-(y-view.top)/view.height()*2;
		long touchDuration =  System.currentTimeMillis() -startTouchTime;
		// A drag starts once the touch is held longer than 250 ms or travels more than 1/50 of the
		// view's shorter side (21.6 pixels on a 1080-pixel side). The ball is picked at the start
		// point, and bTouchStarted is cleared so the pick is tried only once per touch.
		if (bTouchStarted && pDraggedItem == null && (touchDuration > LONG_SELECTION_TOUCH || lastLength > ss/50)) {
			IBT2DDrawable drawItem = BT2DEngine.pRenderer.GetSpriteByPos(sxx, syy);
			if (drawItem instanceof BT2DSprite) {
				BT2DSprite sprite = (BT2DSprite)drawItem;
				Object obj = sprite.GetData();
				if (obj instanceof BallData) {
					if (selectBall((BallData)obj)) {
						pDraggedItem = new BallData(0, ((BallData)obj).nPosX, ((BallData)obj).nPosY);
						
						// Changes the dragged ball's place in the field's child order.
						pField.ChangeSpriteOrder(sprite, -1);
					}
				}
			}
			bTouchStarted = false;
		}
		if (pDraggedItem != null) {
			BT2DSprite sprite = (BT2DSprite)BT2DEngine.GetSprite(pDraggedItem.GetItemId());
			if (sprite != null){
				// Dividing by the field scale turns the normalized screen offset into field units,
				// so it compares directly with fCellSize.
				float dx = (xx-sxx)/pField.GetScaleX();
				float dy = (yy-syy)/pField.GetScaleY();
				if (Math.abs(dx) > Math.abs(dy)) {
					// The ball follows only the dominant axis, only toward an existing neighbour,
					// and at most one cell; a drag left from column 0 leaves the ball still.
					if ((dx < 0 && pDraggedItem.nPosX > 0) || (dx > 0 && pDraggedItem.nPosX < nFieldSize -1)) {
						if (dx > fCellSize) {
							dx = fCellSize;
						} else if (dx < -fCellSize) {
							dx = -fCellSize;
						}
						sprite.SetOffset(dx, 0);
					}
				} else if (Math.abs(dx) < Math.abs(dy)) {
					// Positive dy means upward because y is flipped, so moving up needs a row
					// above (nPosY > 0).
					if ((dy > 0 && pDraggedItem.nPosY > 0) || (dy < 0 && pDraggedItem.nPosY < nFieldSize -1)) {
						if (dy > fCellSize) {
							dy = fCellSize;
						} else if (dy < -fCellSize) {
							dy = -fCellSize;
						}
						sprite.SetOffset(0, dy);
					}
				}
			}
		}
		lastTouchX = x;
		lastTouchY = y;
	}
	
	/**
	 * Compares the touch's start and last positions; with no drag in progress the release counts
	 * as a tap on the ball under the last position.
	 */
	private void onTouchEnd() {
		Rect view = BT2DEngine.pView.GetVisibleRect();
		
		float sxx = (startTouchX-view.left)/view.width()*2-1;
		float syy = 1-(startTouchY-view.top)/view.height()*2;
		float exx = (lastTouchX-view.left)/view.width()*2-1;
		float eyy = 1-(lastTouchY-view.top)/view.height()*2;

		bTouchStarted = false;
		if (pDraggedItem == null) {
			IBT2DDrawable drawItem = BT2DEngine.pRenderer.GetSpriteByPos(exx, eyy);
			if (drawItem instanceof BT2DSprite) {
				BT2DSprite sprite = (BT2DSprite)drawItem;
				Object obj = sprite.GetData(); 
				if (obj instanceof BallData) {
					onBallClick((BallData)obj);
				}
			}
		} else {
			BT2DSprite sprite = (BT2DSprite)BT2DEngine.GetSprite(pDraggedItem.GetItemId());
			if (sprite != null){
				BallData nextTo = pDraggedItem.Clone();
				float dx = (exx-sxx)/pField.GetScaleX();
				float dy = (eyy-syy)/pField.GetScaleY();
				// More than half a cell along the dominant axis picks that neighbour; with
				// fCellSize 0.5 a dx of 0.3 exceeds 0.25 and targets the next column, while 0.2
				// leaves the ball in place.
				if (Math.abs(dx) > Math.abs(dy)) {
					if (dx > fCellSize/2) {
						nextTo.nPosX++;
					}
					if (dx < -fCellSize/2) {
						nextTo.nPosX--;
					}
				} else if (Math.abs(dx) < Math.abs(dy)) {
					if (dy > fCellSize/2) {
						nextTo.nPosY--;
					}
					if (dy < -fCellSize/2) {
						nextTo.nPosY++;
					}
				}
				nextTo.validate(nFieldSize);
				if (!(pDraggedItem.nPosX == nextTo.nPosX && pDraggedItem.nPosY == nextTo.nPosY) &&
					isBallCanBeMoved(pDraggedItem, nextTo)) {
					moveBall(pDraggedItem, nextTo);
				} else {
					// Snap the dragged ball back to its cell
					float[] posTo = GetBallPosition(pDraggedItem.nPosX, pDraggedItem.nPosY);
					// The drag offset is folded into the position first so the snap-back animation
					// starts from where the ball is drawn, not from its cell.
					sprite.SetPosition(sprite.GetPosX()+sprite.GetOffsetX(), sprite.GetPosY()+sprite.GetOffsetY());
					sprite.SetOffset(0, 0);
					sprite.AddAnim(new BT2DAnimMove(sprite, 0, 100, null, posTo));
				}
			}
			pDraggedItem = null;
		}
	}
	
	/**
	 * Consumes the back press and returns to the title screen.
	 */
	@Override
	public boolean onBackClick() {
		BT2DEngine.pSfx.Play("click");
		pCore.Post(CoreCommands.ShowTitle, null);
		return true;
	}

	/**
	 * Tapping the selected ball deselects it; with nothing selected the tap selects; a mergeable
	 * neighbour of the selection receives the move; any other tap tries to select the tapped ball
	 * instead.
	 */
	private void onBallClick(BallData item) {
		if (pSelectedItem != null && pSelectedItem.nPosX == item.nPosX && pSelectedItem.nPosY == item.nPosY) {
			selectBall(null);
		} else if (pSelectedItem == null) {
			selectBall(item);
		} else if (isBallCanBeMoved(pSelectedItem, item)) {
			moveBall(pSelectedItem, item);
		} else {
			selectBall(item);
		}
	}

	/**
	 * Ends any running pulse before starting a new one on the current selection; onBeforeDraw
	 * restarts the pulse each time it finishes, so it loops while a ball stays selected.
	 */
	private void checkSelectionAnimation() {
		if (pSelectionAnim != null) {
			pSelectionAnim.Finish();
			pSelectionAnim.Clear();
			pSelectionAnim = null;
		}
		if (pSelectedItem != null) {
			pSelectionAnim = new BT2DAnimBit(BT2DEngine.GetSprite(pSelectedItem.GetItemId()), 0, BALL_BIT_TIME, 1, 0.8f);
		}
	}
	
	// Colors are bit masks: neighbouring balls can be merged only if they share no color bits
	private boolean isBallCanBeMoved(BallData from, BallData to) {
		boolean res = false;
		if (from.nPosX < 0 || from.nPosX >= nFieldSize ||
			from.nPosY < 0 || from.nPosY >= nFieldSize) {
			return false;
		}
		// Only orthogonal neighbours qualify: 1 & 2 = 0 allows a merge, while 3 & 2 = 2 refuses it
		// because both share color bit 2.
		if ((Math.abs(from.nPosX-to.nPosX) == 1 && from.nPosY == to.nPosY) ||
			(Math.abs(from.nPosY-to.nPosY) == 1 && from.nPosX == to.nPosX)) {
			BT2DSprite fromSprite = (BT2DSprite) BT2DEngine.GetSprite(from.GetItemId()); 
			BT2DSprite toSprite = (BT2DSprite) BT2DEngine.GetSprite(to.GetItemId());
			if (fromSprite == null || toSprite == null) {
				return false;
			}
			int num1 = fromSprite.GetSelectSprite()+1;
			int num2 = toSprite.GetSelectSprite()+1;
			res = (num1 & num2) == 0;
		}
		return res;
	}
	
	/**
	 * The target ball takes the OR of both colors and the source cell is refilled with the next
	 * bag color; the combination check is then scheduled and the selection cleared.
	 */
	private void moveBall(BallData from, BallData to) {
		BT2DSprite fromSprite = (BT2DSprite) BT2DEngine.GetSprite(from.GetItemId()); 
		BT2DSprite toSprite = (BT2DSprite) BT2DEngine.GetSprite(to.GetItemId());
		if (fromSprite == null || toSprite == null) {
			return;
		}
		int num1 = fromSprite.GetSelectSprite();
		int num2 = toSprite.GetSelectSprite();
		// Frames are colors minus one, so the OR is done on colors and converted back; frames 0
		// and 1 (colors 1 and 2) give (1 | 2) - 1 = 2, which is color 3.
		int newColor = (num1+1 | num2+1)-1;
		toSprite.AddAnim(new BT2DAnimSprite(toSprite, 100, newColor));

		float[] posFrom = GetBallPosition(from.nPosX, from.nPosY);
		float[] posTo = GetBallPosition(to.nPosX, to.nPosY);
		int nextColor = getNextRandomNumber()-1;

		// Reading the animations as start then duration, the source ball slides onto the target in
		// the first 100 ms, then at 100 ms jumps back to its own cell at zero scale with the new
		// color and grows back over 250 ms.
		fromSprite.SetPosition(fromSprite.GetPosX()+fromSprite.GetOffsetX(), fromSprite.GetPosY()+fromSprite.GetOffsetY());
		fromSprite.SetOffset(0, 0);
		fromSprite.AddAnim(new BT2DAnimScale(fromSprite, 100, 250, 0, 1));
		fromSprite.AddAnim(new BT2DAnimSprite(fromSprite, 100, nextColor));
		fromSprite.AddAnim(new BT2DAnimMove(fromSprite, 100, 0, null, posFrom));
		fromSprite.AddAnim(new BT2DAnimScale(fromSprite, 100, 0, 0, 0));
		fromSprite.AddAnim(new BT2DAnimMove(fromSprite, 0, 100, null, posTo));
		
		// Runs the combination check just after the 100 ms slide and color change complete.
		checkCombinationsTime = BT2DEngine.time+100+10;
		
		selectBall(null);

		BT2DEngine.pSfx.Play("move");
	}

	/**
	 * Reads the grid into tmp, row-major as index nFieldSize * row + column. Only balls of full
	 * color 7 can be cleared, in horizontal or vertical runs of three or more.
	 */
	private void checkCombinations() {
		int[] tmp = new int[nFieldSize*nFieldSize];
		int[] rem = new int[nFieldSize*nFieldSize];
		int ww, qq, ee;
		
		for (ww = 0; ww < nFieldSize; ww++) {
			for (qq = 0; qq < nFieldSize; qq++) {
				BT2DSprite spr = (BT2DSprite) BT2DEngine.GetSprite("cell_"+String.valueOf(qq)+"_"+String.valueOf(ww));
				if (spr != null) {
					tmp[nFieldSize*ww+qq] = spr.GetSelectSprite()+1;
				}
			}
		}
		for (qq = 0; qq < nFieldSize*nFieldSize; qq++) {
			rem[qq] = 0;
		}
		boolean isHasComb = false;
		for (ww = 0; ww < nFieldSize; ww++) {
			for (qq = 0; qq < nFieldSize; qq++) {
				if (tmp[nFieldSize*ww+qq] == MAX_BALL_NUMBER) {
					if (qq < (nFieldSize-2) && tmp[nFieldSize*ww+qq] == tmp[nFieldSize*ww+qq+1] &&
												tmp[nFieldSize*ww+qq+1] == tmp[nFieldSize*ww+qq+2]) {
						isHasComb = true;
						
						// Marks the whole run from this cell until the first non-7 ball, so a run
						// of four starting here marks four cells; cells already marked from
						// another run stay marked once.
						for (ee = 0; ee < (nFieldSize-qq) && tmp[nFieldSize*ww+qq+ee] == MAX_BALL_NUMBER; ee++) {
							rem[nFieldSize*ww+qq+ee] = 1;
						}
						
						if (nFieldSize == GameData.FIELD_SIZE_HARD && qq == 0 && ee >= 5) {
							GooglePlay.UnlockAchievements(BT2DEngine.pActivity.getString(R.string.achievement_full_line));
						}
					}
					if (ww < (nFieldSize-2) && tmp[nFieldSize*ww+qq] == tmp[(ww+1)*nFieldSize+qq] &&
												tmp[(ww+1)*nFieldSize+qq] == tmp[(ww+2)*nFieldSize+qq]) {
						isHasComb = true;
						for (ee = 0; ee < (nFieldSize-ww) && tmp[(ww+ee)*nFieldSize+qq] == MAX_BALL_NUMBER; ee++) {
							rem[(ww+ee)*nFieldSize+qq] = 1;
						}
						
						if (nFieldSize == GameData.FIELD_SIZE_HARD && ww == 0 && ee >= 5) {
							GooglePlay.UnlockAchievements(BT2DEngine.pActivity.getString(R.string.achievement_full_line));
						}
					}
				}
			}
		}

		if (!isHasComb) {
			// The game is over when no neighbouring pair can be merged
			boolean isEnd = true;
			for (ww = 0; ww < nFieldSize; ww++) {
				for (qq = 0; qq < nFieldSize; qq++) {
					// The game goes on while any horizontal or vertical neighbour pair shares no
					// color bits, the same rule isBallCanBeMoved applies.
					if (qq < (nFieldSize-1) && ((tmp[nFieldSize*ww+qq] & tmp[nFieldSize*ww+qq+1]) == 0)) {
						isEnd = false;
						break;
					}
					if (ww < (nFieldSize-1) && ((tmp[nFieldSize*ww+qq] & tmp[(ww+1)*nFieldSize+qq]) == 0)) {
						isEnd = false;
						break;
					}
				}
				if (!isEnd) {
					break;
				}
			}
			if (isEnd) {
				int[] psData = new int[2];
				psData[0] = nScore;
				psData[1] = nFieldSize;
				pCore.Post(CoreCommands.SaveScore, psData);
				pCore.Post(CoreCommands.ShowGameOver, psData);
				DropState();
				return;
			}
			SaveState();
			return;
		}
		// The counter runs across the whole pass, so clearing three balls scores 1 + 2 + 3 = 6 and
		// each floating label shows its running count.
		int cnt = 0;
		int oldScore = nScore;
		for (ww = 0; ww < nFieldSize; ww++) {
			for (qq = 0; qq < nFieldSize; qq++) {
				if (rem[nFieldSize*ww+qq] == 1) {
					int nextColor = getNextRandomNumber();
					 
					BT2DSprite spr = (BT2DSprite) BT2DEngine.GetSprite("cell_"+String.valueOf(qq)+"_"+String.valueOf(ww));
					if (spr != null) {
						spr.ClearAllAnim();
						spr.AddAnim(new BT2DAnimScale(spr, 200, 200, 0, 1));
						spr.AddAnim(new BT2DAnimSprite(spr, 200, nextColor-1));
						spr.AddAnim(new BT2DAnimScale(spr, 0, 200, 1, 0));
						
						nScore += ++cnt;
						ShowFlowScore(spr.GetId(), 100, cnt);
					}
				}
			}
		}

		if (nFieldSize == GameData.FIELD_SIZE_HARD && cnt == MAX_BALL_NUMBER) {
			GooglePlay.UnlockAchievements(BT2DEngine.pActivity.getString(R.string.achievement_high_score));
		}
		
		BT2DText.SetText("txt_score_value", String.valueOf(nScore));
		// Rechecks 250 ms later so refilled balls that form new full-color runs are cleared in a
		// cascade; only a pass with no run saves the grid or ends the game.
		checkCombinationsTime = BT2DEngine.time+100+150;
		BT2DEngine.pSfx.Play("combine");
		checkAchievements(oldScore, nScore);
	}
	
	/**
	 * Fires each achievement only when a score threshold of 100 or 1000 is crossed by this pass,
	 * on the UI thread.
	 */
	private void checkAchievements(int nOldScore, int nNewScore) {
		if (nOldScore < 100 && nNewScore >= 100) {
			BT2DEngine.pActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (nFieldSize >= GameData.FIELD_SIZE_EASY) {
						GooglePlay.UnlockAchievements(BT2DEngine.pActivity.getString(R.string.achievement_100_easy_points));
					} else if (nFieldSize == GameData.FIELD_SIZE_MEDIUM) {
						GooglePlay.UnlockAchievements(BT2DEngine.pActivity.getString(R.string.achievement_100_medium_points));
					} else if (nFieldSize <= GameData.FIELD_SIZE_HARD) {
						GooglePlay.UnlockAchievements(BT2DEngine.pActivity.getString(R.string.achievement_100_hard_points));
					}
				}
			});
		}
		if (nOldScore < 1000 && nNewScore >= 1000 && nFieldSize <= GameData.FIELD_SIZE_HARD) {
			BT2DEngine.pActivity.runOnUiThread(new Runnable() {
				public void run() {
					GooglePlay.UnlockAchievements(BT2DEngine.pActivity.getString(R.string.achievement_1000_hard_points));
				}
			});
		}
	}

	/**
	 * Advances the selection pulse by hand each frame and restarts it on the same ball when it
	 * finishes.
	 */
	@Override
	public void onBeforeDraw(long lTime, long lTimeDelta) {
		if (pSelectionAnim != null) {
			pSelectionAnim.Process();
			if (pSelectionAnim.isFinished()) {
				pSelectionAnim = null;
				if (pSelectedItem != null) {
					pSelectionAnim = new BT2DAnimBit(BT2DEngine.GetSprite(pSelectedItem.GetItemId()), 0, BALL_BIT_TIME, 1, 0.8f);
				}
			}
		}
	}

	/**
	 * Runs the frame-driven steps in order: a held touch that has not moved still gets onTouchMove
	 * after 250 ms so a long press starts a drag, then any due combination check, then the
	 * help-button wiggle.
	 */
	@Override
	public void onAfterDraw(long lTime, long lTimeDelta) {
		if (bTouchStarted && BT2DEngine.time-startTouchTime > LONG_SELECTION_TOUCH) {
			onTouchMove(lastTouchX, lastTouchY);
		}
		if (checkCombinationsTime > 0 && BT2DEngine.time >= checkCombinationsTime) {
			checkCombinationsTime = 0;
			checkCombinations();
		}
		// Every 15 seconds the help button flips once around a random axis, scaling one axis from
		// 1 to -1 in 200 ms and back in the next 200 ms.
		if (BT2DEngine.time > helpAnimTime) {
			helpAnimTime = BT2DEngine.time+HELP_BUTTON_ANIM_INTERVAL;
			int rr = rand.nextInt(2);
			BT2DSprite sprite = (BT2DSprite)BT2DEngine.GetSprite("game_help");
			if (sprite != null) {
				if (rr == 0) {
					sprite.AddAnim(new BT2DAnimScale(sprite, 0, HELP_BUTTON_ANIM_SPEED/2, 1, 1, 1, -1));
					sprite.AddAnim(new BT2DAnimScale(sprite, HELP_BUTTON_ANIM_SPEED/2, HELP_BUTTON_ANIM_SPEED/2, 1, -1, 1, 1));
				} else if (rr == 1) {
					sprite.AddAnim(new BT2DAnimScale(sprite, 0, HELP_BUTTON_ANIM_SPEED/2, 1, 1, -1, 1));
					sprite.AddAnim(new BT2DAnimScale(sprite, HELP_BUTTON_ANIM_SPEED/2, HELP_BUTTON_ANIM_SPEED/2, -1, 1, 1, 1));
				}
			}
		}
	}
	
	/**
	 * Stores the size, the score and one color value 1..7 per cell under its sprite id; if any
	 * cell sprite is absent the preferences are cleared instead and no saved state is reported.
	 */
	public void	SaveState() {
		SharedPreferences sharedPref = BT2DEngine.pView.getContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("field_size", nFieldSize);
		editor.putInt("scores", nScore);
		for (int ww = 0; ww < nFieldSize; ww++) {
			for (int qq = 0; qq < nFieldSize; qq++) {
				BT2DSprite spr = (BT2DSprite) BT2DEngine.GetSprite("cell_"+String.valueOf(qq)+"_"+String.valueOf(ww));
				if (spr == null) {
					editor = sharedPref.edit().clear();
					editor.apply();
					Core.pData.bHasSavingState = false;
					return;
				}
				editor.putInt(spr.GetId(), spr.GetSelectSprite()+1);
			}
		}
		editor.commit();
		Core.pData.bHasSavingState = true;
	}
	
	/**
	 * A saved game counts as restorable only when the size, the score and every cell key for the
	 * stored size are present.
	 */
	private void checkIsGameCanBeRestored() {
		SharedPreferences sharedPref = BT2DEngine.pActivity.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		if (!sharedPref.contains("field_size") || !sharedPref.contains("scores")) {
			Core.pData.bHasSavingState = false;
			return;
		}
		int nFieldSize = sharedPref.getInt("field_size", GameData.FIELD_SIZE_MEDIUM);
		boolean bRes = true;
		for (int ww = 0; ww < nFieldSize; ww++) {
			for (int qq = 0; qq < nFieldSize; qq++) {
				String key = "cell_"+String.valueOf(qq)+"_"+String.valueOf(ww);
				if (!sharedPref.contains(key)) {
					bRes = false;
					break;
				}
			}
		}
		Core.pData.bHasSavingState = bRes;
	}
	
	/**
	 * Show builds a fresh random grid, and each cell's frame is then replaced by the saved color
	 * minus one.
	 */
	private void RestoreState() {
		checkIsGameCanBeRestored();
		if (!Core.pData.bHasSavingState) {
			pCore.Post(CoreCommands.ShowTitle, null);
			return;
		}

		SharedPreferences sharedPref = BT2DEngine.pActivity.getSharedPreferences(prefName, Context.MODE_PRIVATE);

		nFieldSize = sharedPref.getInt("field_size", GameData.FIELD_SIZE_MEDIUM);
		Show(nFieldSize);
		for (int ww = 0; ww < nFieldSize; ww++) {
			for (int qq = 0; qq < nFieldSize; qq++) {
				String key = "cell_"+String.valueOf(qq)+"_"+String.valueOf(ww);
				BT2DSprite spr = (BT2DSprite) BT2DEngine.GetSprite(key);
				if (spr != null) {
					spr.SelectSprite(sharedPref.getInt(key, 0)-1);
				}
			}
		}
		nScore = sharedPref.getInt("scores", 0);
		BT2DText.SetText("txt_score_value", String.valueOf(nScore));
		// Drops what remains of the bag GenerateField drew from, so the next refill starts a new
		// shuffle.
		nRandomPos = 100;
	}

	/**
	 * Clears every stored key and marks that no saved game exists; called when a game ends.
	 */
	private void DropState() {
		SharedPreferences sharedPref = BT2DEngine.pActivity.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.clear();
		editor.commit();
		Core.pData.bHasSavingState = false;
	}
	
	/**
	 * Adds a floating +N label as a child of the field at the cleared ball and lets it drift half
	 * a cell upward.
	 */
	private void ShowFlowScore(String itemId, long StartTimeOffset, int nNum) {
		BT2DSprite sprite = (BT2DSprite)BT2DEngine.GetSprite(itemId);
		if (sprite == null) {
			return;
		}
		float x = sprite.GetPosX();
		float y = sprite.GetPosY();
		float[] flowTo = { x, y+fCellSize/2 };

		BT2DSprite field = (BT2DSprite)BT2DEngine.GetSprite("game_field");
		if (field == null) {
			return;
		}
		BT2DText text = new BT2DText(null, 3);
		text.SetFont(Core.pData.pFlowFont).SetText("+"+String.valueOf(nNum));
		text.SetPosAndSize(x, y, 1, pCore.GetGlobalScale()*fCellSize*0.4f);
		// The inverse field scale cancels the field's aspect stretch so the label keeps its shape.
		float sx = 1/field.GetScaleX(), sy = 1/field.GetScaleY();
		text.SetScale(sx, sy);
		field.AddSprite(text);
		// The text scale is set to 0 after the text is attached, so it pops in from nothing and
		// grows to the inverse field scale. The text is destroyed at 800 ms, right after it
		// shrinks away during 750..800 ms.
		text.SetScale(0, 0);
		text.SetTouchable(false);
		text.AddAnim(new BT2DAnimScale(text, StartTimeOffset, 250, 0, 0, sx, sy));
		text.AddAnim(new BT2DAnimMove(text, StartTimeOffset, 750, null, flowTo));
		text.AddAnim(new BT2DAnimScale(text, 750+StartTimeOffset, 50, sx, sy, 0, 0));
		text.AddAnim(new BT2DAnimDestroy(text, 800+StartTimeOffset));
	}
}
