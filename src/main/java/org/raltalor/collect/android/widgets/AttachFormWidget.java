/*
 * Shows the name of an attached form with action, replace and clear buttons, and hands button
 * presses to the hosting context. The full constructor inflates the layout and looks up the views.
 * It then tags the action and replace buttons with the prompt and installs one shared click
 * handler on all three buttons through DebouncedClickListener with a 1000 ms window. That handler
 * first lets changeListener veto the click for the question view, and only then forwards it to the
 * context when the context is a View.OnClickListener. setAnswer and clearAnswer only switch what
 * is displayed, while getAnswer reads the stored answer from the prompt.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.DebouncedClickListener;
import com.renvorio.doforms.android.utilities.StringUtils;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public final class AttachFormWidget
	extends LinearLayout
	implements FormWidget, HintSettable, AnswerWidget, MinimumWidthProvider
{
	public final static int DEFAULT_VALUE = 0;

	public QuestionView questionView;

	public TextView attachFormName;

	public Button actionButton;

	public Button replaceButton;

	public Button clearButton;

	public FormEntryPrompt formPrompt;

	/**
	 * Optional; when null, every button click passes straight to the host context and setPrompt
	 * skips the shaded button styling.
	 */
	public QuestionView.OnQuestionViewChangeListener changeListener;

	/**
	 * @constructor AttachFormWidget
	 * @param context
	 */
	public AttachFormWidget(Context context)
	{
		// Inflates no layout, so with this constructor all view fields and formPrompt stay null
		// and setPrompt, setAnswer and clearAnswer cannot be used on such an instance.
		super(context);
	}

	/**
	 * @param context
	 * @param prompt
	 * @param questionView
	 * @param listener
	 */
	public AttachFormWidget(Context context, FormEntryPrompt prompt, QuestionView questionView, QuestionView.OnQuestionViewChangeListener listener)
	{
		super(context);

		// The listener is stored before setPrompt runs at the end of the constructor, because
		// setPrompt checks it to decide whether to shade the buttons.
		this.changeListener = listener;
		this.formPrompt = prompt;
		this.questionView = questionView;

		// layout inflater
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// layout
		inflater.inflate(R.layout.attach_form_widget, this, true);

		// resources
		this.attachFormName = (TextView) this.findViewById(R.id.attach_form_name);
		this.actionButton = (Button) this.findViewById(R.id.action_button);
		this.replaceButton = (Button) this.findViewById(R.id.replace_button);
		this.clearButton = (Button) this.findViewById(R.id.clear_button);

		// button tag
		this.actionButton.setTag(prompt);
		// Only the action and replace buttons carry the prompt as their tag, so a host receiving
		// the forwarded click can read it from the view; the clear button gets no tag.
		this.replaceButton.setTag(prompt);
		this.questionView = questionView;

		// action listener
		View.OnClickListener actionListener = new View.OnClickListener()
		{
			/**
			 * @param view
			 */
			@Override
			public void onClick(View view)
			{
				// The question view is resolved at click time because the widget may have no
				// parent when it is built; getQuesionView falls back to the parent and throws if
				// there is none.
				if(AttachFormWidget.this.questionView == null)
					AttachFormWidget.this.questionView = getQuesionView();

				// The click goes ahead unless a listener and a question view both exist and the
				// listener returns false.
				boolean temp = changeListener == null || AttachFormWidget.this.questionView == null || changeListener.onButtonClicked(AttachFormWidget.this.questionView);

				if(temp)
				{
					// let the hosting activity handle the button
					Context context = getContext();
					// When the context is not a View.OnClickListener, an approved click is dropped
					// without any message.
					if(context instanceof View.OnClickListener)
						((View.OnClickListener) context).onClick(view);
				}
				else
				{
					Log.d("org.raltalor.collect.android.widgets.b", "onClick not act due to saving current answer not valid!");
				}
			}
		};

		// action button listener
		new DebouncedClickListener(this.actionButton, actionListener, 1000);

		// replace button listener
		new DebouncedClickListener(this.replaceButton, actionListener, 1000);

		// clear button listener
		new DebouncedClickListener(this.clearButton, actionListener, 1000);

		// prompt
		this.setPrompt(prompt);
	}

	/**
	 * @method setAnswer
	 */
	@Override
	public void setAnswer(FormEntryPrompt prompt)
	{
		// The answer text holds parts joined by "$$", and only the second part is shown, e.g.
		// "a$$Report" displays "Report".
		String mFilePath = prompt.getAnswerText();

		// if there is no file selected, just display a message
		if(StringUtils.isNullOrEmpty(mFilePath))
		{
			this.attachFormName.setText("");
			// The container and the action button are switched as a pair, so exactly one of them
			// is visible: the button when there is no answer, the container otherwise.
			this.findViewById(R.id.view_container).setVisibility(View.GONE);
			this.actionButton.setVisibility(View.VISIBLE);
		}
		else
		{
			// split takes a regular expression, so both dollar signs are escaped; a value without
			// "$$", or ending in it such as "a$$", yields one element and leaves the name blank
			// while the container is still shown.
			String[] mFilePaths = mFilePath.split("\\$\\$");
			if(mFilePaths != null && 2<=mFilePaths.length)
			{
				this.attachFormName.setText(mFilePaths[1]);
			}
			else
			{
				this.attachFormName.setText("");
			}
			this.findViewById(R.id.view_container).setVisibility(View.VISIBLE);
			this.actionButton.setVisibility(View.GONE);
		}
	}

	/**
	 * @method setPrompt
	 * @param prompt
	 */
	@Override
	public void setPrompt(FormEntryPrompt prompt)
	{
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Justification is matched case-insensitively against left, right and center; any other
		// value keeps the default gravity and only logs.
		if(prompt.mTreeElement.getImageJustification().equalsIgnoreCase("left"))
		{
			params.gravity = Gravity.LEFT;
		}
		else if(prompt.mTreeElement.getImageJustification().equalsIgnoreCase("right"))
		{
			params.gravity = Gravity.RIGHT;
		}
		else if(prompt.mTreeElement.getImageJustification().equalsIgnoreCase("center"))
		{
			params.gravity = Gravity.CENTER_HORIZONTAL;
		}
		else
		{
			Log.d("org.raltalor.collect.android.widgets.b", "buildView:NOT DEFINE");
		}
		Log.d("org.raltalor.collect.android.widgets.b", "buildView: " + prompt.getCaptionText() + " ; Action:" + prompt.mTreeElement.getAction() + " ; UseImage = " + prompt.isUseImage() + " ; ImageJustification: " + prompt.mTreeElement.getImageJustification());

		// Shading needs both a change listener and a prompt that asks for shaded buttons; all
		// three buttons get the same drawable source and text color.
		if(changeListener != null && prompt.isShadedButton(getContext()))
		{
			/** action button **/
			this.actionButton.setBackground(prompt.getShadedButtonDrawable(getContext()));
			this.actionButton.setTextColor(prompt.getShadedButtonTextColor(getContext()));
			/** replace button **/
			this.replaceButton.setBackground(prompt.getShadedButtonDrawable(getContext()));
			this.replaceButton.setTextColor(prompt.getShadedButtonTextColor(getContext()));
			/** clear button **/
			this.clearButton.setBackground(prompt.getShadedButtonDrawable(getContext()));
			this.clearButton.setTextColor(prompt.getShadedButtonTextColor(getContext()));
		}

		/** action button **/
		this.actionButton.setText(AppUtils.instance.toDisplayText(prompt.getActionBtnText()));
		this.actionButton.setVisibility(View.VISIBLE);
		// The inflated width of the action button is copied into the new params so only its
		// gravity changes; the cast assumes the layout gave it LinearLayout parameters.
		params.width = ((LinearLayout.LayoutParams) this.actionButton.getLayoutParams()).width;
		this.actionButton.setLayoutParams(params);

		/** replace button **/
		params.width = LinearLayout.LayoutParams.FILL_PARENT;

		// disable
		if(prompt.isReadOnly())
		{
			// Nothing in this class enables the buttons again, so a later prompt that is not
			// read-only leaves them disabled.
			this.actionButton.setEnabled(false);
			this.replaceButton.setEnabled(false);
			this.clearButton.setEnabled(false);
		}
	}

	@Override
	public void clearAnswer()
	{
		// Resets only the display; the answer held by formPrompt is untouched, so getAnswer still
		// returns the previous value.
		this.attachFormName.setText("");
		this.findViewById(R.id.view_container).setVisibility(View.GONE);
		this.actionButton.setVisibility(View.VISIBLE);
	}

	@Override
	public IAnswerData getAnswer()
	{
		if(this.formPrompt != null)
		{
			// The value comes from the prompt rather than from any view, so the widget never
			// produces a new answer itself.
			return this.formPrompt.getAnswerValue();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Focus, read-only and hint requests are ignored; read-only handling happens only through the
	 * prompt in setPrompt.
	 */
	@Override
	public void setFocus(Context context)
	{
	}

	@Override
	public void setReadOnly(boolean isReadOnly)
	{
	}

	@Override
	public void setHint(String hint)
	{
	}

	@Override
	public void setOnClickListener(OnClickListener listener)
	{
		super.setOnClickListener(listener);
	}

	/**
	 * @method getQuesionView
	 * @return
	 */
	@Override
	public QuestionView getQuesionView()
	{
		if(this.questionView == null)
		{
			// The cast requires the parent to be a QuestionView; with no parent the field stays
			// null and the exception below is thrown.
			this.questionView = (QuestionView) getParent();
		}

		if(null != this.questionView)
			return this.questionView;

		throw new NullPointerException("Please attach widget to a viewgroup");
	}

	@Override
	public void cleanUp()
	{
	}

	@Override
	public void refresh()
	{
	}
}
