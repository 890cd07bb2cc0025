package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a page turn of a captured view. progress is how far, in pixels, the lower right corner has
 * moved left.
 */
public class FlipView extends View {

	/*
	 * ==========================================================================
	 * ===
	 * 
	 * Page Flipping
	 * 
	 * ==========================================================================
	 * ===
	 */

	/**
	 * The origin coordinate.
	 */
	public final static int ORIGIN = 0;

	
	/**
	 * The point class.
	 */
	public class Point {

		float x;

		float y;

		public Point(float x, float y) {

			this.x = x;
			this.y = y;
		}

		public String toString() {
			return "x: " + x + ", y:" + y;
		}
	}

	public int width;

	public int height;

	/**
	 * Pixels added to or taken from progress on each step.
	 */
	public int flipSpeed = 150;
	public final long frameDelay = 1;

	public float progress = ORIGIN;

	public Handler listener = null;

	public Bitmap currentBitmap = null;

	public Bitmap nextBitmap = null;
	public boolean forward;

	public final FlippingHandler flippingHandler = new FlippingHandler();

	public final Paint paint;

	public final Point corner; // the draggable corner

	public final Point foldStart; // the folding line on the top of the screen

	public final Point foldEnd; // the intersection folding line on the right side
							// of the screen

	public final Point foldCurve; // the end of the curve point on the right side
							// of the screen

	public Point bottomRight; // the bottom right point

	public Point topRight; // the top right point

	/**
	 * The flipping handler that will send a message to the target UI thread so
	 * that the flipping Thread can update the UI thread.
	 */
	public class FlippingHandler extends Handler {

		/**
		 * Processes the request on the main thread that's waking for a flip.
		 */
		@Override
		public void handleMessage(Message message) {

			flipStep();
		}

		/**
		 * Schedules the next flip step right away.
		 * 
		 * @param delay
		 *            Not used.
		 */
		public void sleep(long delay) {
			// Drops any queued step first, so only one step is ever pending and repeated calls
			// don't speed the animation up.
			removeMessages(0);
			sendMessage(obtainMessage(0));
		}
	};

	public FlipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setColor(Color.rgb(242, 242, 242));
		// Shadow of radius 5, cast left and down.
		paint.setShadowLayer((float) 5, (float) -5, (float) 5, -1728053248);

		corner = new Point(10, ORIGIN);
		// width and height are still 0 here; startFlip replaces both points with the view's real
		// size.
		bottomRight = new Point(width, height);
		topRight = new Point(width, ORIGIN);
		foldStart = new Point(ORIGIN, ORIGIN);
		foldEnd = new Point(ORIGIN, ORIGIN);
		foldCurve = new Point(ORIGIN, ORIGIN);

		progress = ORIGIN;
	}

	/**
	 * Workhorse that makes sure we draw each page.
	 */
	public final void flipStep() {
		/*
		 * Stop the flipping?
		 */
		if (progress > width || progress < ORIGIN) {
			// The range check runs before progress moves, so one frame past the edge is drawn.
			// With width 720 and speed 150 going forward, frames draw at 150 up to 750, and the
			// sixth step ends the flip.
			progress = ORIGIN;
			if (listener != null) {
				Message message = new Message();
				// Message 2 tells the listener the flip has ended; message 1 is sent while it
				// runs.
				message.what = 2;
				listener.sendMessage(message);
			}
			if (currentBitmap != null) {
				currentBitmap.recycle();
				currentBitmap = null;
			}
			if (nextBitmap != null) {
				nextBitmap.recycle();
				nextBitmap = null;
			}
			return;
		}

		/*
		 * Update the progress.
		 */
		if (forward) {
			progress += flipSpeed;
		} else {
			progress -= flipSpeed;
		}

		/*
		 * Notify the listener that the flip is in progress.
		 */
		if (listener != null) {
			// Going forward, the listener hears 1 once progress passes half the width. Going
			// backward it hears 1 from the first step, since progress starts at width - 10.
			if ((!forward && progress < width)
					|| (forward && progress > (width / 2))) {
				Message message = new Message();
				message.what = 1;
				listener.sendMessage(message);
			}
		}

		/*
		 * Invalidate and pause the animation.
		 */
		invalidate();
		// The delay is ignored; the next step is queued at once.
		flippingHandler.sleep(frameDelay);
	}

	/**
	 * Begin a flip of the given view.
	 * 
	 * @param forward
	 *            The direction of the flip.
	 * @param listener
	 *            The listener called on flip events.
	 * @param currentTabView
	 *            The view whose drawing is flipped.
	 */
	public final void startFlip(boolean forward, Handler listener, View currentTabView) {
		// Read the cache before it is disabled below, because disabling discards it.
		currentTabView.setDrawingCacheEnabled(true);
		currentTabView.buildDrawingCache(true);
		Bitmap fromBitmap;
		if (currentTabView.getDrawingCache() != null) {
			fromBitmap = Bitmap.createBitmap(currentTabView.getDrawingCache());
		} else {
			// Without a cache, the page being flipped is plain white at this view's size.
			fromBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
					Bitmap.Config.ARGB_8888);
			fromBitmap.eraseColor(Color.WHITE);
		}
		currentTabView.setDrawingCacheEnabled(false);
		Bitmap toBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_8888);
		// Transparent, so a backward flip covers nothing beneath it; a forward flip overwrites it
		// with white.
		toBitmap.eraseColor(0x00000000);
		bottomRight = new Point(getWidth(), getHeight());
		topRight = new Point(getWidth(), ORIGIN);

		// A flip restarted midway frees the bitmaps of the flip it replaces.
		if (currentBitmap != null) {
			currentBitmap.recycle();
			currentBitmap = null;
		}
		if (nextBitmap != null) {
			nextBitmap.recycle();
			nextBitmap = null;
		}

		if (forward) {
			toBitmap.eraseColor(Color.WHITE);
			currentBitmap = fromBitmap;
			nextBitmap = toBitmap;
		} else {
			currentBitmap = toBitmap;
			nextBitmap = fromBitmap;
		}
		this.forward = forward;
		this.listener = listener;
		if (forward) {
			flipStep();
		} else {
			// Take the view's current size, since no onDraw may have run yet to set it.
			width = getWidth();
			height = getHeight();
			progress = width - 10;
			flipStep();
		}
	}

	@Override
	public final void onDraw(Canvas canvas) {
		width = getWidth();
		height = getHeight();

		if (width > 0) {
			float left = progress;
			float rightX = width - progress;
			float rightY = ORIGIN;

			int halfWidth = width / 2;
			// Here the fold meets the right edge. With 720 x 1280 and progress 150: rightX is 570,
			// rightY = 1280 - 1280*150/570, about 943, and rightX becomes 720. Otherwise the fold
			// meets the top edge at twice the corner's distance from the left.
			if (rightX > halfWidth) { // rightX must be greater than view width
										// / 2
				float cosRightX = width - rightX;
				float rightXCosAngle = ((height - rightY) * cosRightX)
						/ rightX;
				rightY = height - rightXCosAngle;
				rightX = width;
			} else {
				float rightXCosAngle = 2 * rightX;
				rightX = rightXCosAngle;
				rightY = ORIGIN;
			}

			double angleA = Math.atan((height - rightY)
					/ (rightX + left - width));
			// Doubling the fold angle reflects the page edges across the fold.
			double angleC = 2 * angleA;

			double cosA = Math.cos(angleC);
			double sinA = Math.sin(angleC);

			float halfCurveX = (float) (rightX + ((width - rightX) * cosA));
			float halfCurveY = (float) -((width - rightX) * sinA);
			float curveX = (float) ((width - progress) + (cosA * left));
			float curveY = (float) (height - (sinA * left));

			// While the corner is in the right half, the fold's second point sits on foldStart, so
			// the shading is a triangle.
			if (width - progress > halfWidth) { // width - progress must be greater
												// than view width / 2
				halfCurveX = rightX;
				halfCurveY = rightY;
			}

			corner.x = width - progress;
			corner.y = height;
			foldStart.x = rightX;
			foldStart.y = rightY;
			foldEnd.x = halfCurveX;
			foldEnd.y = halfCurveY;
			foldCurve.x = curveX;
			foldCurve.y = curveY;

			if (currentBitmap != null && nextBitmap != null) {

				Paint currentPaint = new Paint();

				// Draw the current page full screen
				canvas.drawBitmap(currentBitmap, 0, 0, currentPaint);

				// Draw the next page clipped.
				Path nextPage = new Path();

				// The part of the next page not covered by the lifted page.
				nextPage.moveTo(corner.x, corner.y);
				nextPage.lineTo(bottomRight.x, bottomRight.y);
				nextPage.lineTo(topRight.x, topRight.y);
				nextPage.lineTo(foldStart.x, foldStart.y);
				nextPage.lineTo(corner.x, corner.y);

				// save and restore keep this clip from cutting the shading drawn below.
				canvas.save();
				canvas.clipPath(nextPage);
				canvas.drawBitmap(nextBitmap, 0, 0, currentPaint);

				canvas.restore();
			}

			Path edgeShading = new Path();
			edgeShading.moveTo(corner.x, corner.y);
			edgeShading.lineTo(foldStart.x, foldStart.y);
			edgeShading.lineTo(foldEnd.x, foldEnd.y);
			edgeShading.lineTo(foldCurve.x, foldCurve.y);
			edgeShading.lineTo(corner.x, corner.y);

			canvas.drawPath(edgeShading, paint);
		}
	}

	/**
	 * Must be positive. At 0, progress never moves and the steps repeat without end.
	 */
	public void setFlipSpeed(int flipSpeed) {
		this.flipSpeed = flipSpeed;
	}

}
