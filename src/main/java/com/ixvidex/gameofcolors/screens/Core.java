/*
 * Stage manager for the game screens. It keeps an ordered list of IStage objects, initialises them
 * once the GL surface exists, broadcasts integer commands to all of them and forwards input to the
 * one stage that currently owns touch. Commands are delivered synchronously on the calling thread
 * (Post), queued onto the GL thread (PostGL) or queued onto the Handler's thread (PostUI). Touch,
 * click and back events are queued onto the GL thread as GLSyncTread runnables. The layout helpers
 * derive scale and vertical offset from the view size and the banner height in the shared
 * GameData.
 */
package com.ixvidex.gameofcolors.screens;

import android.os.Handler;
import android.view.MotionEvent;

import com.ixvidex.engine2d.BT2DEngine;
import com.ixvidex.libs.BTLog;

import java.util.ArrayList;

public class Core {
    /**
     * Longest press, in milliseconds between down and up, that still counts as a click.
     */
    public static final long SINGLE_TOUCH_TIMEOUT = 250;

    private boolean bInited = false;

    /**
     * Created in the constructor with the no-argument Handler, so it posts to the Looper of the
     * thread that constructed Core.
     */
    private Handler pUIHandler = null;
    private ArrayList<IStage> pStages = null;
    private IStage pTouchStage = null;

    /**
     * Shared game state, replaced by a new GameData each time a Core is constructed.
     */
    public static GameData pData = null;

    private long lastTouchTime;
    private float lastTouchX, lastTouchY;

    public Core() {
        pUIHandler = new Handler();
        pStages = new ArrayList<>();
        pData = new GameData();
    }

    /**
     * Stages added before onGLInit are initialised there; stages added afterwards are initialised
     * on the GL thread through queueEvent.
     */
    public void AddStage(final IStage stage) {
        BTLog.d("AddStage");

        pStages.add(stage);
        if (bInited) {
            BT2DEngine.pView.queueEvent(new Runnable() {
                public void run() {
                    stage.Init(Core.this);
                }
            });
        }
    }
    public void RemoveStage(IStage stage) {
        pStages.remove(stage);
    }

    public void onGLInit() {
        BTLog.d("onGLInit");

        int qq;
        for (qq=0 ; qq<pStages.size() ; qq++) {
            pStages.get(qq).Init(this);
        }

        bInited = true;
        // Broadcast only after every stage has been initialised, so handlers of start can rely on
        // loaded resources.
        Post(CoreCommands.start, null);
    }
    /**
     * Runs each stage's onCommand synchronously on the caller's thread, in insertion order. A
     * handler that posts another command triggers a nested broadcast before this loop continues.
     */
    public void Post(int nCmd, Object pData) {
        BTLog.d("Post: " + String.valueOf(nCmd));

        int qq;
        for (qq=0 ; qq<pStages.size() ; qq++) {
            pStages.get(qq).onCommand(nCmd, pData);
        }
    }
    public void PostGL(final int nCmd, final Object pData) {
        BTLog.d("PostGL: " + String.valueOf(nCmd));

        BT2DEngine.pView.queueEvent(new Runnable() {
            public void run() {
                int qq;
                for (qq=0 ; qq<pStages.size() ; qq++) {
                    pStages.get(qq).onCommand(nCmd, pData);
                }
            }
        });
    }
    public void PostUI(final int nCmd, final Object pData) {
        BTLog.d("PostUI: " + String.valueOf(nCmd));

        pUIHandler.post(new Runnable() {
            @Override
            public void run() {
                int qq;
                for (qq=0 ; qq<pStages.size() ; qq++) {
                    pStages.get(qq).onCommand(nCmd, pData);
                }
            }
        });
    }

    public void SetTouchStage(IStage stage) { pTouchStage = stage; }
    public IStage GetTouchStage() { return pTouchStage; }

    public void onGLResize() {
        int qq;
        for (qq=0 ; qq<pStages.size() ; qq++) {
            IStage dt = pStages.get(qq);
            if (dt != null && dt.isActive()) { dt.Resize(); }
        }
    }

    public void onTouch(int nAction, float x, float y) {
        boolean bDoClick = false;

        if (nAction == MotionEvent.ACTION_DOWN) {
            lastTouchX = x;
            lastTouchY = y;
            lastTouchTime = System.currentTimeMillis();

        } else if (nAction == MotionEvent.ACTION_UP) {
            // A click needs the release within 250 ms and movement under 1% of the larger view
            // side on both axes; on a 1080x1920 view that limit is 19.2 px.
            if (System.currentTimeMillis() - lastTouchTime <= SINGLE_TOUCH_TIMEOUT) {
                float md = Math.max(BT2DEngine.viewWidth, BT2DEngine.viewHeight) / 100.0f;
                if (Math.abs(x - lastTouchX) < md && Math.abs(y - lastTouchY) < md) {
                    bDoClick = true;
                }
            }
        }

        // Events are dropped when there is no touch stage. The raw touch is queued first, then the
        // click, which uses the down position as its point.
        if (pTouchStage != null) {
            BT2DEngine.pView.queueEvent(new GLSyncTread(GLSyncTread.TYPE_TOUCH, nAction, x, y));

            if (bDoClick) {
                BT2DEngine.pView.queueEvent(new GLSyncTread(GLSyncTread.TYPE_CLICK, 0, lastTouchX, lastTouchY));
            }
        }
    }

    public boolean onBackClick() {
        boolean bIntercept = false;

        // Reports the back press as handled whenever a touch stage exists. The stage's own
        // onBackClick result is discarded because it runs later on the GL thread.
        if (pTouchStage != null) {
            BT2DEngine.pView.queueEvent(new GLSyncTread(GLSyncTread.TYPE_BACK_PRESSED));
            bIntercept = true;
        }

        return bIntercept;
    }

    public void onGLBeforeDraw(long lTime, long lTimeDelta) {
        int qq;
        for (qq=0 ; qq<pStages.size() ; qq++) {
            IStage dt = pStages.get(qq);
            if (dt != null && dt.isActive()) { dt.onBeforeDraw(lTime, lTimeDelta); }
        }
    }
    public void onGLAfterDraw(long lTime, long lTimeDelta) {
        int qq;
        for (qq=0 ; qq<pStages.size() ; qq++) {
            IStage dt = pStages.get(qq);
            if (dt != null && dt.isActive()) { dt.onAfterDraw(lTime, lTimeDelta); }
        }
    }

    public float GetGlobalScale() {
        float fViewWidth = BT2DEngine.viewWidth;
        float fViewHeight = pData.bShowAds ? (BT2DEngine.viewHeight - pData.AdsSize) : BT2DEngine.viewHeight;
        // Scale relative to a 0.625 width/height design aspect, folded so it never exceeds 1. A
        // 1080x1920 view without ads has aspect 0.5625, which gives min(0.9, 1.111) = 0.9.
        return Math.min(fViewWidth/fViewHeight/0.625f, 0.625f/(fViewWidth/fViewHeight));
    }
    public float GetGlobalScaleOffset() {
        // Fraction of the view height left above the banner; for example, AdsSize 100 on a 2000 px
        // view gives 0.95.
        return pData.bShowAds ? 1.0f - pData.AdsSize / BT2DEngine.viewHeight : 1.0f;
    }
    public float GetGlobalOffset() {
        // Half the banner fraction, for example 100/2000/2 = 0.025, used to recentre content in
        // the remaining area.
        return pData.bShowAds ? pData.AdsSize / BT2DEngine.viewHeight / 2.0f : 0.0f;
    }

    public void Quit() {
        BT2DEngine.Destroy();

        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

    /**
     * Runnable for queueEvent. pTouchStage is read again when it runs, so an event queued before
     * the owner changed goes to the new owner, or nowhere if the owner became null.
     */
    public class GLSyncTread implements Runnable {
        static final int TYPE_TOUCH = 1;
        static final int TYPE_BACK_PRESSED = 2;
        static final int TYPE_CLICK = 3;

        private int nType;
        private int nAction;
        private float x, y;

        public GLSyncTread(int type, int action, float x, float y) {
            nType = type;
            nAction = action;
            this.x = x;
            this.y = y;
        }
        public GLSyncTread(int type) {
            nType = type;
            nAction = 0;
            x = 0.0f;
            y = 0.0f;
        }

        public void run() {
            if (nType == TYPE_TOUCH && pTouchStage != null) {
                pTouchStage.onTouch(nAction, x, y);
            }

            if (nType == TYPE_BACK_PRESSED && pTouchStage != null) {
                pTouchStage.onBackClick();
            }

            if (nType == TYPE_CLICK && pTouchStage != null) {
                pTouchStage.onClick(x, y);
            }
        }
    }
}
