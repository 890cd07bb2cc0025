/*
 * Gives a view a pressed-state background shaped like a page with a turned-down bottom-right
 * corner. initStates builds a StateListDrawable of two ShapeDrawables, each drawing a TOCIconShape
 * in the pressed colour or the menu icon colour. The empty state set matches every state, so it
 * must be added after the pressed entry. Each draw recomputes the corner points from the current
 * size before tracing the paths.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.util.Log;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

public class TOCIconView extends StateBackgroundView {
	public TOCIconView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override
	public final void initStates() {
		stateDrawable = new StateListDrawable();
		int[] states = { android.R.attr.state_pressed };
		int[] emptyState = {};

		// Pressed:
		Shape stateShape = new TOCIconShape(getContext().getResources().getColor(
			R.color.new_style_button_pressed_color));
		stateDrawable.addState(states, new ShapeDrawable(stateShape));

		// NO Pressed:
		stateShape = new TOCIconShape(CustomLayoutUtils.INSTANCE.getMenuIconColor(getContext()));
		stateDrawable.addState(emptyState, new ShapeDrawable(stateShape));

		setBackgroundDrawable(stateDrawable);
	}

	/**
	 * Mutable float coordinate for the shape's key points.
	 */
	public class Point {
		float x;
		float y;

		public Point(float x, float y) {
			this.x = x;
			this.y = y;
		}

		@Override
		public String toString() {
			return "x: " + this.x + ", y:" + this.y;
		}
	}

	public class TOCIconShape extends Shape {
		int width, height;
		int mColor;
		int mRadius = 0;
		private static final String TAG = "TOCIconShape";

		Point topLeft, topRight, bottomLeft, bottomRight;
		Point bottomMid, notch, rightMid;

		public TOCIconShape() {
			this.mColor = Color.YELLOW;
		}

		public TOCIconShape(int color) {
			this.mColor = color;
		}

		/**
		 * Outline filled in the main colour: rounded top corners, then down the right edge to mid
		 * height, in to the notch, out to the bottom middle, and around the rounded bottom-left
		 * corner; filling closes it back up the left side.
		 */
		private Path pathPoligon1() {
			int aux;
			Path path = new Path();
			// Top left corner
			aux = 180;
			path.arcTo(new RectF(this.topLeft.x, this.topLeft.y, this.topLeft.x + mRadius, this.topLeft.y + mRadius), aux, 90, true);

			// Top right corner
			aux = -90;
			path.arcTo(new RectF(this.topRight.x - mRadius, this.topRight.y, this.topRight.x, this.topRight.y + mRadius), aux, 90);

			path.lineTo(this.rightMid.x, this.rightMid.y);
			path.lineTo(this.notch.x, this.notch.y);
			path.lineTo(this.bottomMid.x, this.bottomMid.y);

			// Bottom left corner
			aux = -270;
			path.arcTo(new RectF(this.bottomLeft.x, this.bottomLeft.y - mRadius,
					this.bottomLeft.x + mRadius, this.bottomLeft.y), aux, 90);
			return path;
		}

		private Path pathPoligon2() {
			Path path = new Path();

			path.moveTo(this.rightMid.x, this.rightMid.y);
			path.lineTo(this.notch.x, this.notch.y);
			path.lineTo(this.bottomMid.x, this.bottomMid.y);

			return path;
		}

		/**
		 * The corner flap: from the middle of the right edge around the bottom-right arc to the
		 * bottom middle, filled grey.
		 */
		private Path pathPoligon3() {
			Path path = new Path();
			path.moveTo(this.rightMid.x, this.rightMid.y);
			path.arcTo(new RectF(this.bottomRight.x - mRadius, this.bottomRight.y - mRadius,
					this.bottomRight.x, this.bottomRight.y), 0, 90);
			path.lineTo(this.bottomMid.x, this.bottomMid.y);
			return path;
		}

		@Override
		public void draw(Canvas canvas, Paint paint) {
			Log.i(TAG, "draw");
			// The size comes from ShapeDrawable resizing the shape to its bounds; nothing is drawn
			// while the width is 0.
			width = (int) getWidth();
			height = (int) getHeight();
			if (width > 0) {
				init();
				paint.setColor(this.mColor);
				canvas.drawPath(pathPoligon1(), paint);
				paint.setColor(Color.TRANSPARENT);
				canvas.drawPath(pathPoligon2(), paint);
				paint.setColor(Color.parseColor("#999890"));
				canvas.drawPath(pathPoligon3(), paint);
				canvas.restore();
			}
		}

		/**
		 * Must run before the path builders, which read these points. Example: 100 by 120 gives
		 * radius 20, rightMid (100, 60), notch (40, 78) and bottomMid (50, 120); the halves use
		 * integer division.
		 */
		public void init() {
			this.mRadius = width / 5;
			this.topLeft = new Point(0, 0);
			this.topRight = new Point(width, 0);
			this.bottomRight = new Point(width, height);

			this.bottomLeft = new Point(0, height);
			this.bottomMid = new Point(width / 2, height);
			this.notch = new Point(width * 0.4f, height * 0.65f);
			this.rightMid = new Point(width, height / 2);
		}
	}
}
