/*
 * Draws a left-pointing arrow outline as a state-dependent background. initStates builds a
 * StateListDrawable of two ShapeDrawables, each wrapping an IconShape with its own color. On every
 * draw, IconShape recomputes seven points from its current width and height and joins them into
 * one path. Point holds float coordinates, so the two-thirds heights keep their fractions.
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

public class BackToFormIconView extends StateBackgroundView {

	public BackToFormIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	public final void initStates() {
        stateDrawable = new StateListDrawable();
        	
        // state : pressed
        stateDrawable.addState(new int[] {android.R.attr.state_pressed},
        		new ShapeDrawable(new IconShape(getContext().getResources().getColor(R.color.new_style_button_pressed_color))));
        
        // state : default
        stateDrawable.addState(new int[] {},
        		new ShapeDrawable(new IconShape(CustomLayoutUtils.INSTANCE.getMenuIconColor(getContext()))));
        
        // need to ensure this is in the correct order, happen to be so in this case, but if not that's a runtime bug
        setBackgroundDrawable(stateDrawable);
        
	}
	
	
	/**
	 * Takes its width and height from the size the Shape is given by its ShapeDrawable, and draws
	 * in the single color passed to it.
	 */
	public class IconShape extends Shape {	
		private static final String LOG_TAG = "IconShape";
		int width, height;
		
		int separatorH = 10;
		int div3 ;
		
		RectF rectTop;
		
		RectF rectMiddle;
		
		RectF rectBottom;
		
		Point leftMid;
		Point topCenter;
		Point centerUpper;
		Point rightUpper;
		Point rightLower;
		Point centerLower;
		Point bottomCenter;
		
		int mColor = Color.YELLOW;

	public IconShape() {
		super();
	}
	
	public IconShape(int color) {
		super();
		mColor = color;
	}
	
	@Override
	public void draw(Canvas canvas, Paint paint) {
		Log.i(LOG_TAG,"draw canvas:" + getHeight());
		
		width = (int) getWidth();
		height = (int) getHeight();
		// Nothing is drawn before the shape has been sized, because with zero width every point
		// would collapse.
		if (width <= 0)
		{
			return;
		}

		// Points are rebuilt on each draw, so a resize changes the icon without further calls.
		init();
		int c = mColor;
		paint.setColor(c);
		
		canvas.drawPath(pathPoligon1(),paint);
		canvas.restore();
	}
	
	public void init()
	{
		// Uses integer division. For width 80 and height 60, leftPadding is 10, giving (10,30),
		// (40,10), (40,20), (70,20), (70,40), (40,40) and (40,50). The top and bottom tips are
		// inset by a width-based padding.
		int leftPadding = width/8;
		leftMid = new Point(leftPadding,height/2);
		topCenter = new Point(width/2,leftPadding);
		centerUpper = new Point(width / 2,height/3);
		rightUpper = new Point(width - leftPadding,height/3);
		// The 2/3f factor is a float; an integer 2/3 would be 0 and put these points on the top
		// edge.
		rightLower = new Point(width - leftPadding,height*(2/3f));
		centerLower = new Point(width/2,height*(2/3f) );
		bottomCenter = new Point(width/2,height-leftPadding);
	}
	
	
	/**
	 * Traces the arrowhead from the left tip up to the top, then the shaft along the right, then
	 * back down to the bottom tip. The path is not closed explicitly.
	 */
	private Path pathPoligon1 (){
		Path path = new Path();
		path.moveTo(leftMid.x, leftMid.y);
		path.lineTo(topCenter.x,topCenter.y);
		path.lineTo(centerUpper.x,centerUpper.y);
		path.lineTo(rightUpper.x,rightUpper.y);
		path.lineTo(rightLower.x,rightLower.y);
		path.lineTo(centerLower.x,centerLower.y);
		path.lineTo(bottomCenter.x,bottomCenter.y);
		return path;
	}

}
	  
  /**
   * A mutable float coordinate pair, used instead of the integer android.graphics.Point.
   */
  public class Point {
	    float x, y;
	    public Point(float x, float y) {
	        this.x = x;
	        this.y = y;
	    }
	    
	    @Override
	    public String toString() {
	    	return "x: " + x + ", y:" + y;
	    }
	}

}
