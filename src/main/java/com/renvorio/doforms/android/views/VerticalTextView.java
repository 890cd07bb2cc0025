/*
 * Draws verText turned a quarter turn counter-clockwise so it reads bottom to top, laid out with
 * the view's height as its line width. onDraw replaces TextView drawing entirely, so only verText
 * is shown. getApproxWidth separately estimates a width that fits a text into a given number of
 * lines.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class VerticalTextView extends TextView {
	public static final int DEFAULT_MODE = 0;
	public CharSequence verText;


	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Tries widths from initH/nrOfLines upward in steps of 10 until the text fits in nrOfLines
	 * lines or the width passes initH; the value returned is 10 above the last width measured.
	 * Example: initH 300 and two lines, with text fitting at 170, tries 150, 160 and 170 and
	 * returns 180. nrOfLines must not be 0.
	 */
	public static int getApproxWidth(TextView textView, int initH, int nrOfLines) {
		int aux  = initH/nrOfLines;
		TextPaint textPaint = new TextPaint();
		textPaint.setTextSize(textView.getTextSize());
		textPaint.setTypeface(textView.getTypeface());
		String text = textView.getText().toString();
		String[] textLines = text.split("\n");
		if(textLines.length > nrOfLines) {
			Log.i("VerticalTextView", "getApproxWidth text contains \\n or <br>");
		}
		StaticLayout measured;
		// Widen step by step until the text fits into the requested number of lines
		do {
			measured = new StaticLayout(textView.getText(), textPaint, aux,
				Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
			aux += 10;
		} while (measured.getLineCount() > nrOfLines && aux <= initH);
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoPair("getApproxWidth initH:", initH, aux, " vs ", "VerticalTextView");

		return aux;
	}

	@Override
	public final void onDraw(Canvas canvas) {
		if (verText != null && !"".equals(verText)) {
			TextPaint textPaint = getPaint();
			textPaint.setColor(getCurrentTextColor());
			canvas.save();

			// The text runs along the view's height
			int width = getHeight() - (getPaddingTop() + getPaddingBottom());
			StaticLayout staticLayout = new StaticLayout(verText, textPaint,
				width,
				Layout.Alignment.ALIGN_CENTER,
				1f,
				0.0f,
				false);
			// The layout's height becomes its horizontal extent once rotated; it is centred, or
			// pinned right or left by gravity. Example: a view 60 wide with a layout 20 high is
			// centred at 20.
			float xTranslation = (getWidth() - staticLayout.getHeight() ) / 2.0f;
			if((getGravity() & Gravity.RIGHT) == Gravity.RIGHT) {
				xTranslation = getWidth() - staticLayout.getHeight() - getPaddingRight();
			} else if((getGravity() & Gravity.LEFT) == Gravity.LEFT) {
				xTranslation = getPaddingLeft();
			}
			canvas.translate(xTranslation, getHeight() - getPaddingTop());

			// Rotate the canvas
			canvas.rotate(-90);
			staticLayout.draw(canvas);
			canvas.restore();
		} else {
			Log.i("VerticalTextView", "onDraw empty verText");
		}
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setVerText(CharSequence verText) {
		this.verText = verText;
	}
}
