// Stand-in for the phone that runs MainActivity under Robolectric, which has no GL surface and no
// touchscreen. It plays the surface on the view's own GL thread (created, changed, then frames),
// lets the main looper run between frames, delivers touches and back as the screen would, and
// shows what the screen holds. It makes no stage or class of the app by hand.
package com.ixvidex.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Rect;
import android.opengl.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvidex.engine2d.BT2DEngine;
import com.ixvidex.engine2d.BT2DSprite;
import com.ixvidex.engine2d.BT2DSpriteCollection;
import com.ixvidex.engine2d.BT2DText;
import com.ixvidex.engine2d.BT2DView;
import com.ixvidex.engine2d.IBT2DDrawable;
import com.ixvidex.gameofcolors.MainActivity;
import com.ixvidex.gameofcolors.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public class Device {
    public final MainActivity activity;
    public final BT2DView view;
    private final ActivityController<MainActivity> controller;

    private Device(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.view = (BT2DView) ((android.view.ViewGroup) activity.findViewById(R.id.mainContent)).getChildAt(0);
    }

    /** Starts the app as a phone does and plays the new surface. */
    public static Device launch() {
        // The engine keeps its registries in statics, which outlive a run in this class loader.
        BT2DEngine.Destroy();
        ShadowProcess.reset();
        Device device = new Device(Robolectric.buildActivity(MainActivity.class).setup());
        device.newSurface();
        return device;
    }

    /** The activity made anew in this process, as after a configuration change, with its surface. */
    public Device recreate() {
        controller.recreate();
        Device device = new Device(controller);
        device.newSurface();
        return device;
    }

    /** A new GL surface with a new context, as at the start or after the context is lost. */
    public void newSurface() {
        final int w = view.getWidth();
        final int h = view.getHeight();
        onGL(() -> {
            BT2DEngine.pRenderer.onSurfaceCreated(null, null);
            BT2DEngine.pRenderer.onSurfaceChanged(null, w, h);
        });
    }

    /** Launches the app and runs frames until the title shows. */
    public static Device start() {
        Device device = launch();
        device.until(() -> visible("title_menu_easy"), 200);
        return device;
    }

    /** Runs r on the GL thread and waits for it; then the main looper runs what was posted to it. */
    public void onGL(Runnable r) {
        final Throwable[] error = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                error[0] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(20, TimeUnit.SECONDS)) throw new IllegalStateException("GL thread hangs");
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (error[0] != null) throw new RuntimeException(error[0]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public boolean ended() {
        return ShadowProcess.wasKilled(android.os.Process.myPid());
    }

    public void frame() {
        if (!ended()) onGL(() -> BT2DEngine.pRenderer.onDrawFrame(null));
    }

    public void frames(int n) {
        for (int qq = 0; qq < n; qq++) frame();
    }

    public void waitMs(long ms) {
        long end = System.currentTimeMillis() + ms;
        do { frame(); } while (System.currentTimeMillis() < end && !ended());
    }

    /** Runs frames until the condition holds, then one more so that the screen is drawn. */
    public void until(BooleanSupplier condition, int maxFrames) {
        for (int qq = 0; qq < maxFrames && !condition.getAsBoolean() && !ended(); qq++) {
            frame();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("not reached in " + maxFrames + " frames:\n" + screen());
        frame();
    }

    public static boolean visible(String id) {
        IBT2DDrawable d = BT2DEngine.GetSprite(id);
        return d != null && d.GetVisible();
    }

    /** Centre of a sprite in screen pixels, through its parents' transforms. */
    public float[] centre(String id) {
        IBT2DDrawable d = BT2DEngine.GetSprite(id);
        if (d == null) throw new IllegalArgumentException("no sprite " + id + " on screen");
        float[] pos = {0, 0, 0, 1};
        // The renderer's own list, the last parent, is no drawable on the screen.
        for (; d.GetParent() != null; d = d.GetParent()) {
            float[] res = new float[4];
            Matrix.multiplyMV(res, 0, d.GetMatrix(), 0, pos, 0);
            pos = res;
        }
        Rect r = view.GetVisibleRect();
        return new float[] {r.left + (pos[0] + 1) / 2 * r.width(), r.top + (1 - pos[1]) / 2 * r.height()};
    }

    public void touch(int action, long downTime, float x, float y) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(e);
        e.recycle();
    }

    public void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        touch(MotionEvent.ACTION_UP, down, x, y);
        frames(3);
    }

    public void tap(String id) {
        float[] p = centre(id);
        tap(p[0], p[1]);
    }

    /** Presses on one sprite, moves over a few frames onto the other and lets go there. */
    public void drag(String from, String to) {
        drag(centre(from), centre(to));
    }

    public void drag(float[] a, float[] b) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, a[0], a[1]);
        frame();
        for (int qq = 1; qq <= 8; qq++) {
            touch(MotionEvent.ACTION_MOVE, down, a[0] + (b[0] - a[0]) * qq / 8, a[1] + (b[1] - a[1]) * qq / 8);
            frame();
        }
        touch(MotionEvent.ACTION_UP, down, b[0], b[1]);
        frames(3);
    }

    /** Back closes a dialog that is up, as on a phone; otherwise the activity gets it. */
    public void back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.dismiss();
        } else {
            activity.onBackPressed();
        }
        frames(3);
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public View banner() {
        RelativeLayout layout = activity.findViewById(R.id.mainLayout);
        for (int qq = 0; qq < layout.getChildCount(); qq++) {
            View v = layout.getChildAt(qq);
            if (v.getId() != R.id.mainContent) return v;
        }
        return null;
    }

    /** The colour masks of the board, a row a line, or null off the game screen. */
    public static String board() {
        StringBuilder sb = new StringBuilder();
        for (int y = 0; BT2DEngine.GetSprite("cell_0_" + y) != null; y++) {
            for (int x = 0; BT2DEngine.GetSprite("cell_" + x + "_" + y) != null; x++) {
                // A pulsing (selected) or moving ball is marked with *.
                IBT2DDrawable d = BT2DEngine.GetSprite("cell_" + x + "_" + y);
                sb.append(x > 0 ? " " : "").append(mask(x, y)).append(d.GetScaleX() != 1 || d.GetOffsetX() != 0 || d.GetOffsetY() != 0 ? "*" : "");
            }
            sb.append('\n');
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    public static int mask(int x, int y) {
        return ((BT2DSprite) BT2DEngine.GetSprite("cell_" + x + "_" + y)).GetSelectSprite() + 1;
    }

    public static String text(String id) {
        return (String) field(BT2DEngine.GetSprite(id), BT2DText.class, "pString");
    }

    public static Object field(Object o, Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the screen holds: visible sprites in draw order, the board, the banner and any dialog. */
    public String screen() {
        if (ended()) return "The app has ended (its process was killed).\n";
        StringBuilder sb = new StringBuilder("sprites:");
        for (int qq = 0; ; qq++) {
            IBT2DDrawable d;
            try {
                d = BT2DEngine.pRenderer.GetChildSprite(qq);
            } catch (IndexOutOfBoundsException e) {
                break;
            }
            if (d == null) break;
            describe(d, sb);
        }
        sb.append('\n');
        String board = board();
        if (board != null) sb.append("board (colour masks; 1 red, 2 green, 4 blue, 7 white; * selected):\n").append(board);
        View banner = banner();
        if (banner != null) sb.append("banner: ").append(((TextView) banner).getText()).append('\n');
        Dialog dialog = dialog();
        if (dialog != null) {
            ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
            sb.append("dialog: ").append(alert.getTitle());
            if (alert.getMessage() != null && alert.getMessage().length() > 0) sb.append("\n  ").append(alert.getMessage());
            ListView list = ((AlertDialog) dialog).getListView();
            for (int qq = 0; list != null && list.getAdapter() != null && qq < list.getAdapter().getCount(); qq++) {
                sb.append("\n  ").append(list.getAdapter().getItem(qq));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    private void describe(IBT2DDrawable d, StringBuilder sb) {
        if (!d.GetVisible() || d.GetScaleX() == 0 || d.GetScaleY() == 0) return;
        String id = d.GetId();
        if (!id.startsWith("cell_")) {
            sb.append(' ').append(id);
            if (d instanceof BT2DText) sb.append(" \"").append(text(id)).append('"');
            if (d instanceof BT2DSprite && (int) field(d, BT2DSprite.class, "nSheetWidth") * (int) field(d, BT2DSprite.class, "nSheetHeight") > 1) {
                sb.append('[').append(((BT2DSprite) d).GetSelectSprite()).append(']');
            }
            sb.append(',');
        }
        if (d instanceof BT2DSpriteCollection) {
            BT2DSpriteCollection c = (BT2DSpriteCollection) d;
            for (int qq = 0; qq < c.SpriteCount(); qq++) {
                if (c.GetSprite(qq) != null) describe(c.GetSprite(qq), sb);
            }
        }
    }
}
