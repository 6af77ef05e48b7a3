/*
 * A GLSurfaceView that starts the engine. It records the full display size as the engine's view
 * size, requests an OpenGL ES 2.0 context that is kept across pauses where possible, and installs
 * the engine renderer, drawing only on request when the engine asks for that. It also refreshes
 * its on-screen visible rectangle whenever it is attached or resized.
 */
package com.ixvidex.engine2d;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.Display;
import android.view.WindowManager;

import com.ixvidex.libs.BTLog;

public class BT2DView extends GLSurfaceView {

    private Rect visibleRect = null;

    public BT2DView(Activity activity, BT2DRenderer.BT2DListener pListener) {
        super(activity);

        BT2DEngine.Init(activity, this);

        // size
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point pt = new Point();
        display.getSize(pt);
        // These are the whole display's pixel size, not the view's own size.
        BT2DEngine.viewWidth = pt.x;
        BT2DEngine.viewHeight = pt.y;

        // Create an OpenGL ES 2.0 context.
        setEGLContextClientVersion(2);

        setPreserveEGLContextOnPause(true);

        // Set the BT2D renderer.
        BT2DEngine.pRenderer = new BT2DRenderer(pListener);
        setRenderer(BT2DEngine.pRenderer);

        // setRenderMode is only valid once a renderer is set, so it comes last.
        if (BT2DEngine.bDrawByCall)
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        UpdatePosition();
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        UpdatePosition();
    }

    public void UpdatePosition() {
        // A new Rect each time, so a rectangle returned earlier keeps its old values.
        visibleRect = new Rect();
        getGlobalVisibleRect(visibleRect);

        BTLog.d("BT2DView", "Rect: " + visibleRect.left + "x" + visibleRect.top + "," + visibleRect.width() + "x" + visibleRect.height());
    }

    public Rect GetVisibleRect() {
        return visibleRect;
    }

}
