package com.renvorio.doforms.android.activities.sketch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.renvorio.doforms.android.activities.SketchActivity;
import com.renvorio.doforms.android.utilities.ImageUtils;

import java.util.ArrayList;

/**
 * The drawing surface of the sketch screen. Strokes are painted with the current style into a
 * bitmap that starts as the saved image; a draw thread copies that bitmap to the screen. The
 * touch points of every stroke are kept in paths, so the drawing can be replayed after the
 * surface is rebuilt.
 */
public final class SketchSurface extends SurfaceView implements SurfaceHolder.Callback {

    /** The one touch listener of every sketch surface. */
    public static final TouchHandler touchHandler = new TouchHandler();

    public SketchStyle style;
    /** One ArrayList of PointF per stroke, in drawing order. */
    public ArrayList paths;
    public int offsetX;
    public int offsetY;
    public float scale;
    public boolean running;
    public boolean forceReload;
    public boolean pressed;
    public SketchActivity activity;
    public ImageUtils.BitmapInfo bmInfo;
    public int color = Color.BLACK;
    public float strokeWidth = 10;
    DrawThread drawThread;

    public SketchSurface(Activity activity) {
        super(activity);
        if (activity instanceof SketchActivity) {
            this.activity = (SketchActivity) activity;
        }
        paths = new ArrayList();
        drawThread = new DrawThread(this);
    }

    public void setStyle(SketchStyle style) {
        this.style = style;
        style.setColor(color);
        style.setWidth(strokeWidth);
    }

    public void setColor(int color) {
        this.color = color;
        if (style != null) style.setColor(color);
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
        if (style != null) style.setWidth(width);
    }

    public void setBmInfo(ImageUtils.BitmapInfo info) {
        this.bmInfo = info;
    }

    public DrawThread getDrawThread() {
        return drawThread;
    }

    public ArrayList getDrawedPoints() {
        return paths;
    }

    /** Replaces the strokes and paints them again on the next frame. */
    public void setDrawedPoints(ArrayList points) {
        paths = points == null ? new ArrayList() : points;
        drawThread.replayPending = true;
    }

    /** Starts a stroke at the point touched, in bitmap coordinates. */
    void startStroke(float x, float y) {
        PointF p = toBitmap(x, y);
        ArrayList stroke = new ArrayList();
        stroke.add(p);
        synchronized (drawThread) {
            paths.add(stroke);
            style.setTarget(p.x, p.y);
            drawThread.drawPoint(p);
        }
    }

    /** Continues the current stroke. */
    void continueStroke(float x, float y) {
        if (paths.isEmpty()) {
            startStroke(x, y);
            return;
        }
        PointF p = toBitmap(x, y);
        synchronized (drawThread) {
            ((ArrayList) paths.get(paths.size() - 1)).add(p);
            drawThread.drawPoint(p);
        }
    }

    PointF toBitmap(float x, float y) {
        float s = scale <= 0 ? 1.0F : scale;
        return new PointF((x - offsetX) / s, (y - offsetY) / s);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        running = true;
        drawThread.start(getWidth(), getHeight());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        drawThread.redraw();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        running = false;
        drawThread.stopDrawing();
    }

    /**
     * Paints strokes into the bitmap and copies it to the surface while the surface runs.
     */
    public static final class DrawThread {
        final SketchSurface surface;
        Bitmap bitmap;
        Canvas bitmapCanvas;
        Thread thread;
        volatile boolean paused;
        volatile boolean dirty = true;
        volatile boolean replayPending;

        DrawThread(SketchSurface surface) {
            this.surface = surface;
        }

        /** Loads the saved image (or a white page) and starts copying it to the screen. */
        synchronized void start(int width, int height) {
            if (bitmap == null) {
                Bitmap saved = surface.activity != null ? surface.activity.getSavedBitmap(width, height) : null;
                if (saved != null) {
                    bitmap = saved.copy(Bitmap.Config.ARGB_8888, true);
                } else {
                    bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                }
                bitmapCanvas = new Canvas(bitmap);
                replayPending = !surface.paths.isEmpty();
            }
            paused = false;
            if (thread == null || !thread.isAlive()) {
                thread = new Thread(this::loop, "SketchSurface");
                thread.start();
            }
        }

        void loop() {
            while (surface.running) {
                if (!paused) {
                    if (replayPending) replay();
                    if (dirty) copyToScreen();
                }
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /** Paints every kept stroke again with the current style. */
        synchronized void replay() {
            replayPending = false;
            if (bitmapCanvas == null) return;
            for (Object o : surface.paths) {
                ArrayList stroke = (ArrayList) o;
                for (int i = 0; i < stroke.size(); i++) {
                    PointF p = (PointF) stroke.get(i);
                    if (i == 0) surface.style.setTarget(p.x, p.y);
                    surface.style.drawAt(bitmapCanvas, p.x, p.y);
                }
            }
            surface.style.draw(bitmapCanvas);
            dirty = true;
        }

        synchronized void drawPoint(PointF p) {
            if (bitmapCanvas == null || paused) return;
            surface.style.drawAt(bitmapCanvas, p.x, p.y);
            surface.style.draw(bitmapCanvas);
            dirty = true;
        }

        void redraw() {
            dirty = true;
        }

        void copyToScreen() {
            SurfaceHolder holder = surface.getHolder();
            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas();
                if (canvas == null) return;
                synchronized (this) {
                    canvas.drawColor(Color.WHITE);
                    if (bitmap != null) {
                        canvas.save();
                        canvas.translate(surface.offsetX, surface.offsetY);
                        float s = surface.scale <= 0 ? 1.0F : surface.scale;
                        canvas.scale(s, s);
                        canvas.drawBitmap(bitmap, 0, 0, null);
                        canvas.restore();
                    }
                    dirty = false;
                }
            } catch (Exception e) {
                Log.e("SketchSurface", "copyToScreen", e);
            } finally {
                if (canvas != null) holder.unlockCanvasAndPost(canvas);
            }
        }

        /** Stops painting new points; the bitmap stays as it is (for saving). */
        public void pauseDrawing() {
            paused = true;
        }

        /** Ends the draw thread. */
        public void stopDrawing() {
            surface.running = false;
            paused = true;
            Thread t = thread;
            if (t != null && t != Thread.currentThread()) {
                t.interrupt();
                try {
                    t.join(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        /** The drawing: the saved image with every stroke painted on it. */
        public synchronized Bitmap getBitmap() {
            if (replayPending) replay();
            return bitmap;
        }

        public synchronized void cleanupBitmap() {
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            bitmap = null;
            bitmapCanvas = null;
        }
    }

    /** Turns touches into strokes on the surface touched. */
    public static final class TouchHandler implements View.OnTouchListener {
        SketchSurface current;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!(v instanceof SketchSurface)) return false;
            SketchSurface surface = (SketchSurface) v;
            current = surface;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    surface.pressed = true;
                    surface.startStroke(event.getX(), event.getY());
                    return true;
                case MotionEvent.ACTION_MOVE:
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        surface.continueStroke(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    surface.continueStroke(event.getX(), event.getY());
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    surface.pressed = false;
                    return true;
                default:
                    return false;
            }
        }

        /** Forgets the surface last touched (it is being released). */
        public void reset() {
            if (current != null) current.pressed = false;
            current = null;
        }
    }
}
