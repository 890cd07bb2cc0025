/*
 * Click handler that plays the recorded video of its TabletVideoWidget. When both a change
 * listener and a question view are present, the listener must approve the click first; a refused
 * click only logs and plays nothing.
 */
package com.renvorio.doforms.android.widgets;

import android.util.Log;
import android.view.View;

class PlayClickListener implements View.OnClickListener {

  final TabletVideoWidget owner;
  public PlayClickListener(TabletVideoWidget owner) {
      this.owner = owner;
  }

  @Override
  public void onClick(View view) {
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
		  owner.playVideo();
	  } else {
		  Log.d("TabletVideoWidget"
					, "onClick not act due to saving current answer not valid!");
	  }
  }

}
