/*
 * Tablet variant of the video question that shows either a thumbnail with a play button or an
 * empty capture box. setAnswer resets the button labels and runs the superclass's
 * setupLayoutLogic. It then chooses the display according to whether the play button is enabled.
 * Capture, play and thumbnail taps are all gated by the question view's change listener.
 * initSelectButton lets the user pick an existing video through a GET_CONTENT request.
 */
package com.renvorio.doforms.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.R;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.VideoWidget;
import org.raltalor.collect.android.widgets.AnswerWidget;

public final class TabletVideoWidget extends VideoWidget implements AnswerWidget {
	/**
	 * The thumbnail is sized to half of this value in both width and height, so 300 gives a 150 by
	 * 150 image.
	 */
	public int imageSize;
	public Button captureBox;
	public QuestionView questionView;
	public OnQuestionViewChangeListener changeListener;

	public TabletVideoWidget(Context context, String instancePath) {
		super(context, instancePath);
	}

	/**
	 * Hides with GONE, so the hidden view takes up no layout space.
	 */
	@Override
	public final void hideView(View view) {
		view.setVisibility(View.GONE);
	}

	@Override
	public final void showView(View view) {
		view.setVisibility(View.VISIBLE);
	}

	@Override
	public final void setHint(String string) {
		// A hint replaces the actions: the capture button, the play button and the button with the
		// sketch id are hidden, and the bottom line is shown.
		View captureButton = this.findViewById(R.id.capture);
		View playButton = this.findViewById(R.id.play);
		View pickButton = this.findViewById(R.id.sketch);
		if (captureButton != null) {
			captureButton.setVisibility(View.GONE);
		}
		if (playButton != null) {
			playButton.setVisibility(View.GONE);
		}
		if (pickButton != null) {
			pickButton.setVisibility(View.GONE);
		}
		if (this.findViewById(R.id.bottom_line) != null) {
			this.findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void setPrompt(FormEntryPrompt styledFormEntryPrompt) {
		removeAllViews();
		super.setPrompt(styledFormEntryPrompt);
	}

	@Override
	public QuestionView getQuesionView() {
		// The parent is cast without a check, and a detached widget throws NullPointerException.
		if (this.questionView == null) {
			this.questionView = (QuestionView) this.getParent();
		}
		if (this.questionView == null) {
			throw new NullPointerException("Please attach widget to a viewgroup");
		}
		return this.questionView;
	}

	@Override
	public final void cleanUp() {
	}

	@Override
	public final void refresh() {
		// Re-triggers capture only when its button is enabled.
		if (captureButton.isEnabled())
			captureButton.performClick();
	}

	@Override
	public void setReadOnly(boolean bl) {
	}

	@Override
	public void setAnswer(FormEntryPrompt styledFormEntryPrompt) {
		this.captureButton.setText(this.captureLabel);
		this.playButton.setText(this.playLabel);
		// This runs before the check below, which reads the play button's enabled state.
		this.setupLayoutLogic(styledFormEntryPrompt);
		ImageView imageView = (ImageView) this
				.findViewById(R.id.img);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
		// When the image has no layout params, the thumbnail size is not applied.
		if (layoutParams != null) {
			layoutParams.width = imageSize / 2;
			layoutParams.height = imageSize / 2;
		}
		// Whether d is enabled decides between the tappable thumbnail and the capture box. The other
		// branch also removes the click listener.
		if (this.playButton.isEnabled()) {
			this.hideView(this.captureBox);
			this.playButton.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(R.drawable.video_thumbnail);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean ok = true;
					if (TabletVideoWidget.this.questionView == null) {
						TabletVideoWidget.this.questionView = TabletVideoWidget.this
								.getQuesionView();
					}
					// This is the same gate as in the capture and play listeners: playback goes
					// ahead unless a listener that is present refuses.
					if (!(TabletVideoWidget.this.changeListener!=null && TabletVideoWidget.this.questionView != null)
							|| TabletVideoWidget.this.changeListener.onButtonClicked(TabletVideoWidget.this.questionView))
					{
						
					} else {
						ok = false;
					}
					if (ok) {
						
						TabletVideoWidget.this.playVideo();
					} else {
						Log.d("TabletVideoWidget"
								, "onClick not act due to saving current answer not valid!");
					}
				}
			});
		} else {
			imageView.setImageBitmap(null);
			imageView.setOnClickListener(null);
			imageView.setVisibility(View.GONE);
			this.captureBox.setVisibility(View.VISIBLE);
		}
	}

	/** The "select" button picks an existing video; the result comes back like a recording. */
	public final void initSelectButton(View selectButton) {
		if (selectButton == null) return;
		selectButton.setVisibility(View.VISIBLE);
		// The chosen video returns to the activity's onActivityResult under the inherited
		// requestCode; the context must be an Activity, or this cast throws.
		selectButton.setOnClickListener(v -> {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("video/*");
			((Activity) getContext()).startActivityForResult(intent, requestCode);
		});
	}
}
