/*
 * Shows a media answer as either an image or a text line. setAnswer picks what to show from the
 * prompt's control type. For types 10, 14 and 15 it loads a thumbnail of the file under mediaPath,
 * for 12 and 13 it shows fixed audio or video drawables, and error answers show as text.
 * lastAnswer, kept between calls, lets a repeated answer of the other types skip the work.
 * mediaPath, text and image have to be set before setAnswer runs, and cleanUp drops the image
 * view.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;

import org.elrovex.form.api.FormEntryPrompt;

import org.raltalor.collect.android.widgets.ImageWidget;

public final class TabletMediaWidget extends RelativeLayout implements
		AnswerWidget {

    /**
     * Directory joined with the answer's file name by a slash; for example, "dir" and "a.jpg" give
     * "dir/a.jpg".
     */
    public String     mediaPath;
    public EditText   text;
    public ImageView  image;
    /**
     * Last answer text acted on. Error answers never reach it, so they are handled again on every
     * call.
     */
    public String     lastAnswer;

    /**
     * Exactly one of image and text is visible after each call.
     */
    public final void showImage(boolean showImage) {
        if (showImage) {
            image.setVisibility(View.VISIBLE);
            text.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.GONE);
            text.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void cleanUp() {
        // image is null afterwards, so setAnswer and showImage must not be called after this.
        if (image != null) {
            image.setImageBitmap(null);
            image = null;
        }
    }

 
    @Override
    public void setAnswer(FormEntryPrompt prompt) {
    	
    	if(TabletStringWidget.ZERO == 1)
    	{
    		
    	}
    	
        // The blank placeholder is written before any early return. It is the text shown whenever
        // the answer is null or image loading fails.
        text.setText("                                      ");

        if (prompt.getAnswerText() != null) {
            // The unchanged-answer return also bypasses the read-only check at the end, so
            // visibility stays as the previous call left it.
            if (lastAnswer != null) {
                // image-type controls (10, 14, 15) are always refreshed
                if (lastAnswer.equals(prompt.getAnswerText())
                        && prompt.getControlType() != 10
                        && prompt.getControlType() != 14
                        && prompt.getControlType() != 15
                        ) {
                    // it's the same, so don't change it
                	Log.i("TabletMediaWidget", "return due to no change !");
                    return;
                }
            }
            
            String curAnswer = prompt.getAnswerText();
            // Error answers return before lastAnswer is updated, so the same error comes back
            // through here next time instead of being skipped as unchanged.
            if (curAnswer.equals("media error") || curAnswer.equals("no media")) {
                text.setText(curAnswer);
                showImage(false);
                 if (prompt.isReadOnly()) 
                	text.setVisibility(View.GONE);
                return;
            }

            lastAnswer = prompt.getAnswerText();

            switch (prompt.getControlType()) {
           
                case 10:
                case 14:
                case 15:
                    String imageFilename = prompt.getAnswerText();
                    if (imageFilename != null) {
                        if (imageFilename.equals("media error") || imageFilename.equals("no media")) {
                            text.setText(imageFilename);
                            showImage(false);
                            break;
                        }
                        try {
                            // For example, mediaPath "dir" and answer "a.jpg" give "dir/a.jpg".
                            String imageFile = mediaPath + "/" + imageFilename;                            
                            // ImageWidget.r is tried first. Only when it returns null is the file loaded,
                            // passed to ImageWidget.C, and ImageWidget.r asked again.
                            Bitmap b = ImageWidget.getThumbnail(getContext(), imageFile);
                            
                            // A null thumbnail means none is stored yet. The full file is loaded,
                            // a thumbnail is saved from it, and the view gets the freshly stored
                            // one. If the file can't be loaded, the view keeps whatever bitmap it
                            // had.
                            if (b == null) {
                                Bitmap loaded = AppUtils.loadBitmapFromFile(imageFile);
                                if (loaded != null) {
                                	ImageWidget.saveThumbnail(getContext(), loaded, imageFile, true, false);
                                	// The loaded copy is recycled right after ImageWidget.C. The view only
                                	// ever gets the result of the second ImageWidget.r call, never this
                                	// object.
                                	loaded.recycle();
                                	image.setImageBitmap(null);
                                	image.setImageBitmap(ImageWidget.getThumbnail(getContext(), imageFile));
                                }
                            } else{
                            	image.setImageBitmap(null);
                            	image.setImageBitmap(b);
                            }
                            
                            // Lets the ImageView resize to keep the bitmap's aspect ratio.
                            image.setAdjustViewBounds(true);

                        } catch (OutOfMemoryError e) {
                            // Running out of memory on a large file falls back to the text line.
                            // lastAnswer is already set, but image types are refreshed on every
                            // call anyway.
                            Log.i("TabletMediaWidget", "setAnswer OutOfMemoryError error: ");
                            showImage(false);
                            if (prompt.isReadOnly())
                                text.setVisibility(View.GONE);
                            return;
                        } catch (Exception e) {
                            Log.i("TabletMediaWidget", "setAnswer Exception error: ");
                            e.printStackTrace();
                            showImage(false);
                            if (prompt.isReadOnly())
                                text.setVisibility(View.GONE);
                            return;
                        }

                    } else showImage(false); 
                    break;
             
                // Audio and video answers show a fixed drawable instead of the file. Any other
                // control type leaves the image unchanged but still switches to it below.
                case 12:
                    image.setImageDrawable(null);
                    image.setImageDrawable
                    (
                    		getContext().getResources().getDrawable
                    		(
                    				R.drawable.audio_thumbnail
                    		)
                    );
                    break;
                case 13:
                    image.setImageDrawable(null);
                    image.setImageDrawable
                    (
                    		getContext().getResources().getDrawable
                    		(
                    				R.drawable.video_thumbnail
                    		)
                    );
                    break;
            }
            
            // Reached for every non-error answer, including control types that have no case in the
            // switch.
            showImage(true);

        } else{        	
            showImage(false);
        }
        
        // Read-only prompts hide the text line, so a null answer on a read-only prompt shows
        // neither view.
        if (prompt.isReadOnly()) 
        	text.setVisibility(View.GONE);
        
    }

    public TabletMediaWidget(Context context) { super(context); }
    

	/** A display widget's text is read-only (false) or can be edited (true). */
	public final void setEditMode(boolean editable) {
		this.text.setFocusable(editable);
		this.text.setFocusableInTouchMode(editable);
		this.text.setCursorVisible(editable);
		this.text.setLongClickable(editable);
	}
}
