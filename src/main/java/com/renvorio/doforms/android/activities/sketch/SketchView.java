/*
 * Provides a touch-driven sketch canvas that draws a background colour and an optional loaded
 * bitmap, then replays an ordered list of History entries (strokes, stamped bitmaps and text) on
 * top of it. Touch handling in onTouchEvent appends or edits entries according to the current Mode
 * and Drawer. The entry's Paint is built from the view's style fields at the moment it is added.
 * historyIndex splits the list into live entries, which are drawn, and entries past it, which are
 * kept for redo until a new entry overwrites them. Zooming rescales the stored geometry in place
 * through transformDrawItems and resizes the layout. The loaded bitmap is instead scaled at draw
 * time by zoomFactor divided by scaleFactor.
 */
package com.renvorio.doforms.android.activities.sketch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.NewSketchActivity;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public final class SketchView extends View {

	private static final String TAG = "a";

	public EditText editText;
	public Rect drawingRect;

	public Context context = null;
	public ImageUtils.BitmapInfo bmInfo;

	public Bitmap bitmap = null;
	public boolean needScale = false;
	public int baseColor = Color.WHITE;

	/**
	 * Entries before historyIndex are live and drawn in order. Entries from historyIndex on are
	 * only kept for redo and are discarded when a new entry is added.
	 */
	public final ArrayList<SketchView.History> history;

	/**
	 * Count of live entries. setup adds one empty stroke, so it is at least 1 after construction,
	 * which getCurrentPath relies on.
	 */
	public int						historyIndex	= 0;

	/**
	 * Index of the text entry being dragged in TEXT mode, or -1 when none. It is set on
	 * ACTION_DOWN and cleared on ACTION_UP.
	 */
	public int						selectedIndex	= -1;

	public SketchView.Mode				mode			= SketchView.Mode.DRAW;
	public SketchView.Drawer			drawer			= SketchView.Drawer.PEN;

	public boolean					drawing			= false;

	public Paint.Style			    paintStyle		= Paint.Style.STROKE;
	public int						paintStrokeColor= Color.BLACK;
	public int						paintFillColor	= Color.BLACK;
	/**
	 * Unzoomed stroke width in pixels. setup replaces the default with a dp resource converted to
	 * pixels, and onDraw multiplies the stored width by zoomFactor.
	 */
	public float					baseStrokeWidth			= 10;

	public int						opacity			= 255;
	public float					blur			= 0;
	public Paint.Cap					lineCap			= Paint.Cap.ROUND;
	public SketchView.LineStyle		lineStyle		= SketchView.LineStyle.LINE;
	public int						bitmapResourceId;
	public int						checkmarkSize	= 15;
	
	public Typeface				fontFamily		= Typeface.DEFAULT;
	public float					fontSize		= 12;
	public final Paint.Align textAlign = Paint.Align.LEFT;

	public final Paint				bitmapPaint		= new Paint();
	public String					text			= "";
	/**
	 * Start point of the current gesture. For the bezier tools, (0,0) also means no start point
	 * has been tapped yet, so a first tap exactly at the origin is not recorded as a start point.
	 */
	public float					downX			= 0.0f;
	public float					downY			= 0.0f;
	/**
	 * Control point of a quadratic curve, taken from the second tap of a bezier gesture.
	 */
	public float					controlX		= 0.0f;
	public float					controlY		= 0.0f;

	public float scaleFactor = 1.0f; // shrink factor of original view (start
	// at 1:1 ratio)
	public boolean inputLocked = false;
	public float zoomFactor = 1.0f; // is always the current zoom
	public final float minZoom;
	public final float maxZoom;
	public final float zoomStep;
	
	/**
	 * Unzoomed layout size recorded by loadBitmap. transformDrawItems multiplies it by zoomFactor
	 * to size the view.
	 */
	public int viewWidth = 0;
	public int viewHeight = 0;

	/**
	 * One-shot task that onDraw posts after finishing a frame and then clears.
	 */
	public Runnable pendingAction;

	/**
	 * Fixes the zoom limits and step, then runs setup. history must be created before setup,
	 * because setup adds the initial entry to it.
	 */
	public SketchView(Context context) {
		super(context);
		this.history = new ArrayList<>();
		minZoom = 0.25f;
		maxZoom = 4.0f;
		zoomStep = 0.25f;
		this.setup(context);
	}

	/**
	 * Converts an angle in radians and a length to an integer offset, truncating toward zero. For
	 * example, theta 0 and len 10 give (10, 0).
	 */
	public static Point polarToPoint(float theta, float len) {
		double angle = theta;
		float x = (float) (len * Math.cos(angle));
		float y = (float) (len * Math.sin(angle));
		return new Point((int) x, (int) y);
	}

	/**
	 * Writes the bitmap as JPEG at quality 100. It returns true only when compress, flush, sync
	 * and close all finish without throwing. A null bitmap or any exception gives false.
	 */
	public static boolean saveBitmap(String strPath, Bitmap bmp) {
		boolean ret = false;
		if (bmp != null) {
			try {				
				FileOutputStream fos = new FileOutputStream(strPath);
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				org.raltalor.collect.android.utilities.FileUtils.syncStream(fos, "saveBitmap "+strPath );
				fos.close();
				ret = true;
			} catch (Exception e) {
				Log.e("saveBitmap", e.getMessage());
			}
		}
		return ret;
	}

	private Path getCurrentPath() {
		// Returns the path of the newest live entry. It needs historyIndex >= 1 and a stroke entry
		// at that slot; a stamp or text entry has a null path.
		return this.history.get(this.historyIndex - 1).path;
	}

	private void setup(Context context) {
		this.context = context;
		// Uses the small font-size and small thickness resources as defaults. The integer
		// thickness is treated as dp and converted to pixels for this display.
		this.fontSize = context.getResources().getDimension(R.dimen.sketch_font_size_small);
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		this.baseStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)getResources().getInteger(R.integer.sketch_toolbox_thickness_small), displayMetrics);
		
		// Seeds the history with one empty stroke so that historyIndex starts at 1.
		SketchView.History history = new SketchView.History();
		history.path = new Path();
		history.paint = createPaint();

		this.history.add(history);
		this.historyIndex++;
	}

	/**
	 * Snapshots the current style fields into a new Paint. Changing a setter later affects only
	 * entries added afterwards.
	 */
	public final Paint createPaint() {
		Paint paint = new Paint();

		paint.setAntiAlias(true);

		paint.setStyle(this.paintStyle);
		paint.setStrokeWidth(this.baseStrokeWidth);
		paint.setStrokeCap(this.lineCap);
		paint.setStrokeJoin(Paint.Join.MITER);
		Log.i(TAG, "curThickness: " + this.baseStrokeWidth);

		// Text mode switches to a filled typeface paint with zero stroke width. The transparent
		// ARGB set here is replaced by the stroke colour and opacity in the non-eraser branch
		// below.
		if (mode == SketchView.Mode.TEXT) {
			paint.setARGB(0, 255, 255, 255);
			paint.setTypeface(this.fontFamily);
			paint.setTextSize(this.fontSize);
			paint.setTextAlign(this.textAlign);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(0.f);
		}

		if (mode == SketchView.Mode.ERASER) {
			// CLEAR transfer mode makes eraser strokes wipe pixels to transparent instead of
			// painting a colour.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			paint.setARGB(0, 0, 0, 0);
		} else {
			// Paint section
			paint.setColor(this.paintStrokeColor);
			// Blur becomes a shadow of the same colour with no offset, so a larger radius gives a
			// softer halo around the stroke.
			paint.setShadowLayer(this.blur, 0.0f, 0.0f, paintStrokeColor);
			paint.setAlpha(this.opacity);

			// Line style section
			if (this.drawer == SketchView.Drawer.PEN && this.lineStyle == SketchView.LineStyle.DASH) {
				// Dashes are 5 px on and twice the stroke width off. For example, a width of 10
				// gives a pattern of 5 on and 20 off.
				int radiuses = (int) this.baseStrokeWidth;
				paint.setPathEffect(new DashPathEffect(new float[] { 5.0f, radiuses * 2 }, 0.0f));
			} else {
				paint.setPathEffect(null);
			}
		}

		return paint;
	}

	/**
	 * Draw checkmark with specified location as the lower right corner.
	 * 
	 * @param path path to draw the checkmark
	 * @param centerX lower right x coordinate of the checkmark
	 * @param centerY lower right y coordinate of the checkmark
	 */
	public final void drawCheckmark(Path path, int centerX, int centerY) {
		Point a = new Point();
		Point b = new Point();
		Point c = new Point();

		// Points use the zoomed size. With size 15 and zoom 1, a=(cx, cy-15), b=(cx-10, cy) and
		// c=(cx-15, cy-5), so the tick runs from the top right down to b and back up to the left.
		// The two-thirds uses integer division: 15*2/3 = 10.
		a.x = centerX;
		a.y = centerY - (int)(this.checkmarkSize * zoomFactor);
		b.x = centerX - ((int)(this.checkmarkSize * zoomFactor) * 2 / 3);
		b.y = centerY;
		c.x = centerX - (int)(this.checkmarkSize * zoomFactor);
		c.y = centerY - ((int)(this.checkmarkSize * zoomFactor) / 3);

		// The reset lets repeated calls during ACTION_MOVE replace the mark instead of piling up
		// copies.
		path.reset();
		path.moveTo(a.x, a.y);
		path.lineTo(b.x, b.y);
		path.lineTo(c.x, c.y);
	}

	/**
	 * Draw an X mark with specified location as the lower right corner
	 * @param path path to draw the X mark
	 * @param centerX lower right x coordinate of the X mark
	 * @param centerY lower right y coordinate of the X mark
	 */
	public final void drawXMark(Path path, int centerX, int centerY) {
		Point a1 = new Point();
		Point a2 = new Point();
		Point b1 = new Point();
		Point b2 = new Point();

		// Both diagonals span a square whose side is the zoomed checkmark size and whose lower
		// right corner is (centerX, centerY).
		a1.x = centerX;
		a1.y = centerY;
		a2.x = centerX;
		a2.y = centerY - (int)(this.checkmarkSize * zoomFactor);
		b1.x = centerX - (int)(this.checkmarkSize * zoomFactor);
		b1.y = centerY - (int)(this.checkmarkSize * zoomFactor);
		b2.x = centerX - (int)(this.checkmarkSize * zoomFactor);
		b2.y = centerY;

		path.reset();
		path.moveTo(a1.x, a1.y);
		path.lineTo(b1.x, b1.y);
		path.moveTo(a2.x, a2.y);
		path.lineTo(b2.x, b2.y);
	}

	/**
	 * Compute scale factor for retaining original aspect ratio. Scale image size in response to changing screen resolution.
	 */
	public final Bitmap rescaleBitmapAspectRatio(Bitmap bitmap, int vWidth, int vHeight) {
		Bitmap rescaledBm;
		float scaleW;
		float scaleH;

		// When the view and the bitmap differ in orientation (one wider, the other taller, so the
		// product is negative), the target box is rotated before fitting, except for signature
		// sketches. For example, a 1000x600 view and a 300x500 bitmap become a 600x1000 box,
		// giving scale 2 and a 600x1000 result instead of 360x600.
		if ((vWidth - vHeight) * (bitmap.getWidth() - bitmap.getHeight()) < 0 && !"sketch_type_signature".equals(((Activity)this.context).getIntent().getStringExtra("sketch_type"))) {
			int temp = vWidth;
			vWidth = vHeight;
			vHeight = temp;
		}

		scaleW = (float) vWidth / bitmap.getWidth();
		scaleH = (float) vHeight / bitmap.getHeight();
		// Takes the smaller ratio so the whole bitmap fits inside the box while keeping its aspect
		// ratio. This also overwrites scaleFactor, which loadBitmap then resets.
		this.scaleFactor = Math.min(scaleW, scaleH);

		rescaledBm = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scaleFactor), Math.round(bitmap.getHeight() * scaleFactor), true);

		Log.i(TAG, "rescaleBitmapAspectRatio scaleFactor:" + scaleFactor + " w:" + bitmap.getWidth() + ", h:" + bitmap.getHeight());

		return rescaledBm;

	}

	public final void loadBitmap(int vWidth, int vHeight) {
		try {
			// The context must be a NewSketchActivity, because the saved bitmap is fetched from it
			// for the given view size.
			Bitmap bm = ((NewSketchActivity) this.context).getSavedBitmap(vWidth, vHeight);
			if (bm == null) {
				Log.d(TAG, "Cannot setBitmap because of null!");
				return;
			}

			Log.i(TAG, "setBitmap org getByteCount(Mb):" + bm.getByteCount() / 1024 / 1024);
			if (this.needScale) {
				Bitmap scaledBm;
				// For drawing sketches, a bitmap whose recorded size is smaller than the view in
				// both directions is enlarged to fit the view minus 10 px. A larger one is kept at
				// full size and shrunk at draw time through scaleFactor.
				if ("sketch_type_drawing".equalsIgnoreCase(((Activity)this.context).getIntent().getStringExtra("sketch_type"))) {
					int param1 = (int)(vWidth * 1.0f);
					int param2 = (int)(vHeight * 1.0f);
					if (this.bmInfo.width < param1 && this.bmInfo.height < param2) {
						scaledBm = rescaleBitmapAspectRatio(bm, param1 - 10, param2 -10);
						// The rescaled bitmap already fits, so onDraw must not shrink it again.
						this.scaleFactor = 1.0f;
					} else {
						// For example, a 2000x1000 bitmap in a 1010x1010 view gives max(2000/1000,
						// 1000/1000) = 2. The layout becomes 1000x500, and onDraw draws the bitmap
						// at half size.
						this.scaleFactor = Math.max((float)bm.getWidth() / (vWidth - 10),  (float)bm.getHeight() / (vHeight - 10));
						Log.i(TAG, "setBitmap keep original  w:" + bm.getWidth() + ", h:" + bm.getHeight() + ", scaleFactor:" + this.scaleFactor);
						scaledBm = bm;
					}
				} else {
					scaledBm = rescaleBitmapAspectRatio(bm, vWidth, vHeight);
					this.scaleFactor = 1.0f;
				}
				if (scaledBm != null) {
					// Recycles the source only when a separate scaled bitmap came back. Recycling
					// the bitmap that is about to be kept would break drawing.
					if (scaledBm != bm) {
						bm.recycle();
					}
					bm = scaledBm;
				}
			}
			
			// Layout size is the bitmap size divided by scaleFactor. It is stored unzoomed in
			// viewWidth and viewHeight for later zoom changes.
			this.getLayoutParams().width = (int)(bm.getWidth() / this.scaleFactor);
			this.getLayoutParams().height = (int)(bm.getHeight() / this.scaleFactor);
			this.viewWidth = this.getLayoutParams().width;
			this.viewHeight = this.getLayoutParams().height;
			Log.i(TAG, "setBitmap w:" + this.getLayoutParams().width + ", h:" + this.getLayoutParams().height + ", bmp getByteCount(Mb):" + bm.getByteCount() / 1024 / 1024);
			this.bitmap = bm;

			this.requestLayout();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			Toast.makeText(this.context, this.context.getString(R.string.sketch_error_out_of_memory), Toast.LENGTH_LONG).show();
			((Activity) this.context).finish();
		}

	}

	// setters
	public void setDrawer(SketchView.Drawer pDrawer) {
		this.drawer = pDrawer;
	}

	public void setBitmapResourceID(int bitmapResourceID) {
		this.bitmapResourceId = bitmapResourceID;
	}

	public void setBaseColor(int pBaseColor) {
		this.baseColor = pBaseColor;
	}

	public void setPaintStyle(Paint.Style pPaintStyle) {
		this.paintStyle = pPaintStyle;
	}

	public void setMode(SketchView.Mode pMode) {
		this.mode = pMode;
	}

	public void setOpacity(int pOpacity) {
		// Values outside 0..255 fall back to fully opaque.
		if (pOpacity >= 0 && pOpacity <= 255) {
			this.opacity = pOpacity;
		} else {
			this.opacity = 255;
		}
	}

	public void setPaintStrokeColor(int pPaintColor) {
		this.paintStrokeColor = pPaintColor;
	}

	public void setPaintFillColor(int pPaintColor) {
		this.paintFillColor = pPaintColor;
	}

	public void setPaintStrokeWidth(float pStrokeWidth) {
		// Negative widths fall back to 3 px. The value is stored unzoomed.
		if (pStrokeWidth >= 0.0f) {
			this.baseStrokeWidth = pStrokeWidth;
		} else {
			this.baseStrokeWidth = 3.0f;
		}
	}

	public void setBlur(float pBlur) {
		if (pBlur >= 0.0f) {
			this.blur = pBlur;
		} else {
			this.blur = 0.0f;
		}
	}

	public void setLineCap(Paint.Cap pLineCap) {
		this.lineCap = pLineCap;
	}

	public void setCheckmarkSize(int pCheckMarkSize) {
		this.checkmarkSize = pCheckMarkSize;
	}
	
	public void setLineStyle(SketchView.LineStyle pLineStyle) {
		this.lineStyle = pLineStyle;
	}

	public void setFontFamily(Typeface pFontFamily) {
		this.fontFamily = pFontFamily;
	}

	public void setText(String pText) {
		this.text = pText;
	}
	
	public void setFontSize(float pFontSize) {
		// Negative sizes fall back to 32.
		if (pFontSize >= 0.0f) {
			this.fontSize = pFontSize;
		} else {
			this.fontSize = 32.0f;
		}
	}

	public void setNeedScale(boolean pScale) {
		this.needScale = pScale;
	}

	public void setEditText(EditText pEditText) {
		this.editText = pEditText;
	}

	public void setDrawingRect(Rect pDrawingRect) {
		this.drawingRect = pDrawingRect;
	}

	/**
	 * When bitmap info is given, the current layout params take its width and height. If the view
	 * has no layout params yet, only the info is stored.
	 */
	public void setBmInfo(ImageUtils.BitmapInfo bmInfo) {
		this.bmInfo = bmInfo;
		if (this.bmInfo != null) {
			ViewGroup.LayoutParams lp = this.getLayoutParams();
			if (lp != null) {
				lp.width = this.bmInfo.width;
				lp.height = this.bmInfo.height;
			}
		}
	}

	// getters
	public int getBitmapResourceID() {
		return this.bitmapResourceId;
	}

	public int getBaseColor() {
		return this.baseColor;
	}

	public Paint.Style getPaintStyle() {
		return this.paintStyle;
	}

	public SketchView.Mode getMode() {
		return this.mode;
	}

	public int getOpacity() {
		return this.opacity;
	}

	public int getPaintStrokeColor() {
		return this.paintStrokeColor;
	}

	public int getPaintFillColor() {
		return this.paintFillColor;
	}

	public SketchView.Drawer getDrawer() {
		return this.drawer;
	}

	/**
	 * Returns the width scaled by the current zoom, for drawing geometry in view coordinates. The
	 * stored base width is not scaled.
	 */
	public float getPaintStrokeWidth() {
		return this.baseStrokeWidth * this.zoomFactor;
	}

	public float getBlur() {
		return this.blur;
	}

	public Paint.Cap getLineCap() {
		return this.lineCap;
	}

	public SketchView.LineStyle getLineStyle() {
		return this.lineStyle;
	}

	/**
	 * Zoomed size, truncated. For example, 15 at zoom 1.5 gives 22.
	 */
	public int getCheckmarkSize() {
		return (int)(this.checkmarkSize * this.zoomFactor);
	}
	
	public String getText() {
		return this.text;
	}

	public Typeface getFontFamily() {
		return this.fontFamily;
	}

	public float getFontSize() {
		return this.fontSize;
	}

	public EditText getEditText() {
		return this.editText;
	}

	public Rect getDrawingRect() {
		return this.drawingRect;
	}

	public ImageUtils.BitmapInfo getBmInfo() {
		return this.bmInfo;
	}

	// Actions

	public Bitmap getBitmap() {

		// Turning the cache off and on again forces it to be rebuilt from the current drawing,
		// instead of reusing an older capture.
		setDrawingCacheEnabled(false);
		setDrawingCacheEnabled(true);
		Bitmap bm = this.getDrawingCache();
		Log.i(TAG, "getBitmap getDrawingCache:" + bm);
		if (bm != null) {
			return Bitmap.createBitmap(bm);
		}

		// If no cache is produced, this renders into an ARGB_8888 bitmap the size of the loaded
		// bitmap, so this.bitmap must not be null on this path.
		Bitmap bitmap = Bitmap.createBitmap(this.bitmap.getWidth(), this.bitmap.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);

		// Lays the view out at the bitmap's size before drawing, so that draw covers exactly that
		// area.
		layout(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());

		draw(canvas);
		return Bitmap.createBitmap(bitmap);
	}

	public byte[] getBitmapAsByteArray() {
		Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;

		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		// PNG is lossless, so the quality argument of 100 does not affect the output.
		getBitmap().compress(format, 100, stream);

		byte[] byteArray = stream.toByteArray();

		return byteArray;
	}

	/**
	 * Add new drawing history item
	 */
	public final void addHistory(Path pPath) {
		// The paint is captured now from the current style fields, so this entry keeps its look if
		// settings change later.
		SketchView.History history = new SketchView.History();
		history.path = pPath;
		history.paint = this.createPaint();

		// At the end of the live list the entry is appended. After an undo it overwrites the first
		// redo slot, and every later redo entry is dropped.
		if (this.historyIndex == this.history.size()) {
			this.history.add(history);
			this.historyIndex++;
		} else {
			this.history.set(this.historyIndex, history);

			this.historyIndex++;

			// Each pass removes the element now sitting at historyIndex. For example, size 5 and
			// index 3 become set(3) and index 4, then one removal leaves size 4.
			int variableCount = this.history.size();
			int i = this.historyIndex;
			while (i < variableCount) {
				this.history.remove(this.historyIndex);
				i++;
			}
		}
	}


	/**
	 * Transform existing draw items according to newScaleFactor
	 */
	public final void transformDrawItems(float newScaleFactor) {
		int i;
		// The ratio between the new and the current zoom is applied to stored geometry that is
		// already at the current zoom. For example, going from 1.0 to 1.5 scales by 1.5, and going
		// back scales by about 0.667.
		float scale = newScaleFactor / this.zoomFactor;
		// Live and redo entries are rescaled, so a later redo appears at the current zoom.
		for (i = 0; i < this.history.size(); i++) {
			SketchView.History history = this.history.get(i);

			Matrix mx = new Matrix();
			mx.setScale(scale, scale);

			// The kind of entry is chosen in the same order as onDraw: path first, then bitmap,
			// otherwise text.
			if (history.path != null) {
				history.path.transform(mx);
			} else if (history.bitmap != null) {
				// scale postion
				history.textX = history.textX * scale;
				history.textY = history.textY * scale;
				// The stamp image is resampled with the same matrix. The old bitmap is recycled
				// only when a new instance came back.
				Bitmap bm = Bitmap.createBitmap(history.bitmap, 0, 0, history.bitmap.getWidth(), history.bitmap.getHeight(), mx, true);
				if (bm != history.bitmap) {
					history.bitmap.recycle();
					history.bitmap = bm;
				}
			} else {
				// scale postion
				history.textX = history.textX * scale;
				history.textY = history.textY * scale;
			}
		}
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(this.historyIndex, TAG, new StringBuilder("transformDrawItems size:"));
		
		// update view size
		this.zoomFactor = newScaleFactor;
		// The layout follows the unzoomed size from loadBitmap times the new zoom, so repeated
		// zooms do not compound rounding in the view size.
		this.getLayoutParams().width = (int)(this.viewWidth * this.zoomFactor);
		this.getLayoutParams().height = (int)(this.viewHeight * this.zoomFactor);
		this.requestLayout();
		
		invalidate();		
	}

	
	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.i(TAG, "onDraw zoomFactor:" + this.zoomFactor);

		int i;

		canvas.save();
		// The background bitmap is stored at its loaded size, so it is drawn scaled by zoom
		// divided by scaleFactor. For example, zoom 1 and scaleFactor 2 draw it at half size.
		float scale = this.zoomFactor / this.scaleFactor;
		canvas.scale(scale, scale);

		// Draw background
		canvas.drawColor(this.baseColor);

		if (this.bitmap != null) {
			canvas.drawBitmap(this.bitmap, 0, 0, this.bitmapPaint);
		}

		// The scale is removed before the history pass, because stored entries are already in
		// zoomed view coordinates.
		canvas.restore();

		// Draw items from history
		for (i = 0; i < this.historyIndex; i++) {
			SketchView.History history = this.history.get(i);

			if (history.path != null) {
				// A copy is made so that multiplying the width by the zoom does not change the
				// stored paint on every frame.
				Paint pnt = new Paint(history.paint);
				pnt.setStrokeWidth(pnt.getStrokeWidth() * this.zoomFactor);
				
				canvas.drawPath(history.path, pnt);
			}

			else if (history.bitmap != null) {
				Paint pnt = new Paint(history.paint);

				canvas.drawBitmap(history.bitmap, history.textX, history.textY, pnt);
			}

			else {
				// Text size is stored unzoomed and scaled here, while textX and textY are already
				// zoomed.
				TextPaint pnt = new TextPaint(history.paint);
				pnt.setTextSize(pnt.getTextSize() * this.zoomFactor);
				// The text wraps within the space to the right of its x position. When that width
				// is zero or less the entry is skipped, and its borderRect keeps whatever value it
				// had before.
				int layoutWidth = canvas.getWidth() - (int)history.textX;
				if (layoutWidth > 0) {
					// Use StaticLayout for Multi-line text-wrapping.
					Layout sl = new StaticLayout(history.text, pnt, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
					// The hit box spans from the top of the laid-out block down to textY, so textY
					// is the bottom edge of the text. Its width is that of the first line only.
					history.borderRect = new Rect((int)history.textX, (int)(history.textY - sl.getHeight()), (int)(history.textX + sl.getLineWidth(0)), (int)(history.textY));
					
	
					canvas.save();
					canvas.translate(history.textX, history.textY - sl.getHeight());
					sl.draw(canvas);
					canvas.restore();
				} else {
					Log.i(TAG, "onDraw layoutWidth:" + layoutWidth + ", canvas.getWidth:" + canvas.getWidth() + ", textX"
							+ history.textX);
				}
			}
		}

		if (pendingAction != null) {
			// Posting runs the task after this draw pass returns. Clearing the field makes it run
			// once.
			post(pendingAction);
			pendingAction = null;
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (!inputLocked) {
				// Stops parent views such as scroll containers from taking over the gesture until
				// ACTION_UP releases them.
				getParent().requestDisallowInterceptTouchEvent(true);
				switch (this.mode) {
					case DRAW:
					case ERASER: {
						if (this.drawer == SketchView.Drawer.QUADRATIC_BEZIER || this.drawer == SketchView.Drawer.QUBIC_BEZIER) {
							// Bezier tools use two taps. The first records a start point and an
							// empty path, and leaves drawing false so ACTION_UP keeps the start
							// point. The second sets the control point and enables dragging the
							// end point.
							if ((this.downX == 0.0f) && (this.downY == 0.0f)) {
								Path path = new Path();

								this.downX = event.getX();
								this.downY = event.getY();

								path.moveTo(this.downX, this.downY);

								addHistory(path);
							} else {
								this.controlX = event.getX();
								this.controlY = event.getY();

								this.drawing = true;
							}
						} else {
							Path path = new Path();
	
							this.downX = event.getX();
							this.downY = event.getY();
	
							path.moveTo(this.downX, this.downY);
	
							addHistory(path);
	
							this.drawing = true;
	
							// Marks are drawn immediately on touch-down, and ACTION_MOVE redraws
							// them at the finger position.
							if (this.drawer == SketchView.Drawer.CHECK_MARK) {
								drawCheckmark(this.getCurrentPath(), (int)event.getX(), (int)event.getY());
							} else if (this.drawer == SketchView.Drawer.X_TOOL) {
								drawXMark(this.getCurrentPath(), (int)event.getX(), (int)event.getY());
							}
						}
		
						break;
					}
					case STAMP: {
						Bitmap bm = BitmapFactory.decodeResource(getResources(), bitmapResourceId);
						float posX = event.getX();
						float posY = event.getY();
	
						SketchView.History history = new SketchView.History();
						history.path = null;
						history.text = "";
						ImageUtils.BitmapInfo bmInfo = new ImageUtils.BitmapInfo(bm);
						// The stamp is sized to 1.5 times the zoomed checkmark size, for example
						// 22 px for size 15 at zoom 1. Its top left corner is placed at the touch
						// point.
						history.bitmap = ImageUtils.createScaleBitmap(bmInfo, (int)(this.getCheckmarkSize() * 1.5), (int)(this.getCheckmarkSize() * 1.5));
						history.textX = posX;
						history.textY = posY;
						history.paint = this.createPaint();
	
						// This uses the same append-or-overwrite rule as addHistory, so a new
						// stamp also discards any redo entries.
						if (this.historyIndex == this.history.size()) {
							this.history.add(history);
							this.historyIndex++;
						} else {
							this.history.set(this.historyIndex, history);
	
							this.historyIndex++;
	
							for (int i = this.historyIndex, count = this.history.size(); i < count; i++) {
								this.history.remove(this.historyIndex);
							}
						}
	
						break;
					}
					case TEXT: {
						this.downX = event.getX();
						this.downY = event.getY();
						float x = event.getX();
						float y = event.getY();
		
						int index = -1;
						// Searches from the newest live entry backwards, so when text boxes
						// overlap the one drawn last is picked. Only text entries that onDraw has
						// laid out have a borderRect.
						for (int i = this.historyIndex - 1; i >= 0; i--) {
							SketchView.History obj = this.history.get(i);
		
							if (obj.borderRect != null && obj.borderRect.contains((int) x, (int) y)) {
								index = i;
								break;
							}
						}
		
						this.selectedIndex = index;
		
						// Touching empty space places a new text entry with the EditText's current
						// contents. Touching existing text only selects it for dragging.
						if (this.selectedIndex == -1 && this.editText != null) {
							String text = this.editText.getText().toString();
		
							float posX = event.getX();
							float posY = event.getY();
		
							SketchView.History history = new SketchView.History();
		
							history.path = null;
							history.text = text;
							history.textX = posX;
							history.textY = posY;
		
							history.paint = this.createPaint();
		
							if (this.historyIndex == this.history.size()) {
								this.history.add(history);
								this.historyIndex++;
							} else {
								this.history.set(this.historyIndex, history);
		
								this.historyIndex++;
		
								for (int i = this.historyIndex, count = this.history.size(); i < count; i++) {
									this.history.remove(this.historyIndex);
								}
							}
						}
		
						if (this.editText != null) {
							// Hides the soft keyboard so it does not cover the canvas after
							// placing or selecting text.
							InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		
							imm.hideSoftInputFromWindow(this.editText.getWindowToken(), 0);
						}
		
						break;
					}
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (!inputLocked) {
				float curX = event.getX();
				float curY = event.getY();
		
				switch (this.mode) {
					case DRAW:
                    case ERASER: {
						if (this.drawer == SketchView.Drawer.QUADRATIC_BEZIER || this.drawer == SketchView.Drawer.QUBIC_BEZIER) {
	                		// While dragging, the curve is rebuilt from the start point through
	                		// the fixed control point to the finger.
	                		if (this.drawing) {
	                			Path tpath = this.getCurrentPath();
	                			
	                			tpath.reset();
	                			tpath.moveTo(this.downX, this.downY);
	                			tpath.quadTo(this.controlX, this.controlY, curX, curY);
							}
	                	} else {
							if (this.drawing) {
								Path tpath = this.getCurrentPath();
	
								switch (this.drawer) {
	                            case PEN:{
	                                tpath.lineTo(curX, curY);
	                                break;
	                            }
	                            case HOLLOW_RECT: {
	                                // Shape tools reset the path on every move, so only the latest
	                                // shape from the start point to the finger remains.
	                                tpath.reset();
	                                tpath.addRect(this.downX, this.downY, curX, curY, Path.Direction.CCW);
	                                break;
	                            }
	                            case HOLLOW_CIRCLE:
	                            case FRAME_CIRCLE: {
	                                RectF oval = new RectF(this.downX,
	                                        this.downY,
	                                        curX,
	                                        curY);
	                                tpath.reset();
	                                tpath.addOval(oval, Path.Direction.CCW);
	                                break;
	                            }
	                            case LINE_POINTER: {
	                                tpath.reset();
	                                tpath.moveTo(this.downX, this.downY);
	                                tpath.lineTo(curX, curY);
	                                break;
	                            }
	                            case TRIANGLE: {
	                                // Builds an isosceles triangle with its apex at the start
	                                // point and its base at the finger's y, mirrored about the
	                                // start x. For example, start (100,50) and finger (160,200)
	                                // give a base from (160,200) to (40,200).
	                                double offset = Math.abs(this.downX - curX);
	                                float offsetX;
	                                if (this.downX < curX)
	                                    offsetX = (float) (downX - offset);
	                                else
	                                    offsetX = (float) (downX + offset);
	                                tpath.reset();
	                                tpath.moveTo(this.downX, this.downY);
	                                tpath.lineTo(curX, curY);
	                                tpath.lineTo(offsetX, curY);
	                                tpath.lineTo(this.downX, this.downY);
	                                break;
	                            }
	                            case ARROW: {
	                                Point start = new Point((int)this.downX, (int)this.downY);
	                                Point end = new Point((int)curX, (int)curY);
	                                // Head lines are four zoomed stroke widths long, at 157.5
	                                // degrees either side of the shaft direction. For example,
	                                // stroke 10 pointing right gives head points about (-36, 15)
	                                // and (-36, -15) from the end.
	                                float len = getPaintStrokeWidth() * 4;
	                                double a = 2.748893571891069; // 157.5 degree as radians
	                                float theta = (float)Math.atan2(end.y - start.y, end.x - start.x);

	                                Point p1 = polarToPoint((float) (theta + a), len);
	                                Point p2 = polarToPoint((float) (theta - a), len);
	                                // The head's tip is pushed one stroke width beyond the end
	                                // point along the shaft, so the point sticks out past the
	                                // shaft line.
	                                Point p3 = polarToPoint(theta, getPaintStrokeWidth());

	                                p1.x += end.x;
	                                p1.y += end.y;
	                                p2.x += end.x;
	                                p2.y += end.y;
	                                tpath.reset();
	                                tpath.moveTo(this.downX, this.downY);
	                                tpath.lineTo(curX, curY);
	                                tpath.moveTo(p1.x, p1.y);
	                                tpath.lineTo(end.x + p3.x, end.y + p3.y);
	                                tpath.lineTo(p2.x, p2.y);
	                                break;
	                            }
	                            case CHECK_MARK: {
	                                drawCheckmark(tpath, (int)curX, (int)curY);
	                                break;
	                            }
								case X_TOOL: {
									drawXMark(tpath, (int)curX, (int)curY);
									break;
								}
	                            default:
	                                break;
	                        	}
							}
	                	}
		
						break;
					}
		
					case TEXT: {
						// Drags the selected text entry. Otherwise it moves the newest entry,
						// which is the one just placed on touch-down, and keeps downX/downY in
						// step.
						if (this.selectedIndex >= 0) {
							this.history.get(this.selectedIndex).textX = curX;
							this.history.get(this.selectedIndex).textY = curY;
						} else {
							this.history.get(this.historyIndex - 1).textX = curX;
							this.history.get(this.historyIndex - 1).textY = curY;
							this.downX = curX;
							this.downY = curY;
						}
						break;
					}

					case STAMP: {
						// drag the last placed stamp
						this.history.get(this.historyIndex - 1).textX = curX;
						this.history.get(this.historyIndex - 1).textY = curY;
						break;
					}
				}			
			}
			
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (!inputLocked) {
				getParent().requestDisallowInterceptTouchEvent(false);
				
				// downX/downY are reset only after a drawing gesture or a text gesture. This keeps
				// a bezier start point set by a first tap for the second tap.
				if (this.drawing || this.mode == SketchView.Mode.TEXT) {
					this.downX = 0.0f;
					this.downY = 0.0f;
		
					this.drawing = false;
				}
		
				if (this.selectedIndex >= 0) {
					this.selectedIndex = -1;
				}
			}
		}

		invalidate();

		// Every event is consumed so this view keeps receiving the MOVE and UP events of the
		// gesture.
		return true;
	}


	/** What a touch on the canvas does. */
	public enum Mode {
		DRAW, TEXT, ERASER, BITMAP, STAMP
	}

	/** The tool that draws in DRAW mode. */
	public enum Drawer {
		PEN, LINE, RECTANGLE, CIRCLE, TRIANGLE, ARROW, QUADRATIC_BEZIER, QUBIC_BEZIER, CHECK_MARK, X_TOOL,
		QUESTION_MARK, PAINT_BRUSH, DENT_MARK, SCRATCH_MARK, HOLLOW_RECT, HOLLOW_CIRCLE, FRAME_CIRCLE, LINE_POINTER
	}

	/** Solid or dashed strokes. */
	public enum LineStyle {
		LINE, DASH
	}

	/**
	 * One step of the drawing, replayed in order by onDraw: a stroke (path and paint), a stamped
	 * bitmap, or a text placed at textX/textY whose bounds are kept for hit tests.
	 */
	public static class History {
		/**
		 * A null path marks a stamp or text entry. A non-null bitmap marks a stamp, and any other
		 * entry is drawn as text.
		 */
		public Path path;
		public Paint paint;
		public Bitmap bitmap;
		public String text;
		public float textX;
		public float textY;
		/**
		 * Written by onDraw for text entries that fit on screen. It is read by the TEXT-mode hit
		 * test and is in the same zoomed view coordinates as textX and textY.
		 */
		public Rect borderRect;
	}
}
