/*
 * Click handler that opens the sketch editor for a TabletSketchWidget once the question view's
 * change listener, if present, accepts the click. The path it passes on is the saved sketch in the
 * instance folder, or a freshly built media path when no sketch name is stored.
 */
package com.renvorio.doforms.android.widgets;

import android.util.Log;
import android.view.View;

import com.renvorio.doforms.android.utilities.AppUtils;

class SketchClickListener implements View.OnClickListener {
	final TabletSketchWidget owner;
	public SketchClickListener(TabletSketchWidget owner) {
        this.owner = owner;
    }
    @Override
    public void onClick(View widget) {
    	boolean ok = true;
		if (owner.questionView == null) {
			owner.questionView = owner.getQuesionView();
		}
		if (!(owner.changeListener!=null && owner.questionView != null)
				|| owner.changeListener.onButtonClicked(owner.questionView))
		{
			
		} else {
			ok = false;
		}

		if (ok) {
			// This is built before the null check, so when binaryName is null the string ends in
			// "null" and is replaced below.
			String sketchPath = owner.instanceFolder + "/" + owner.binaryName;

			// if this is a blank sketch, eg no sketch has been saved yet
			if (owner.binaryName == null) {

				sketchPath = AppUtils.getNewMediaFilePathForRecord(owner.getContext(), "D",
						owner.instancePath, owner.instanceFolder + "/no_name.jpg",
						"UNKNOWN_FORM_ID", false);
			}

			owner.openSketch(sketchPath);
		} else {
			Log.d("TabletSketchWidget",
					"onClick not act due to saving current answer not valid!");
		}
    }
}
