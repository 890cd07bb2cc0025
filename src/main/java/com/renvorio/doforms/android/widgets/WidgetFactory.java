/*
 * Builds the view for one form question, choosing a widget class from the prompt's control type
 * and, for control type 1, from the tree element's data type. createQuestionWidget returns an
 * editable widget tied to a QuestionView and a change listener. For the email, image, audio,
 * video, sketch and signature cases it builds a bare widget and then wires it here: it assigns its
 * fields, inflates the shared shaded media layout into it, sizes its capture box and calls
 * setAnswer last. createDisplayWidget returns this package's own AnswerWidget type without a
 * QuestionView or listener, filling most widgets from the prompt's current answer. Both methods
 * fall back to a string widget for unmatched control types.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.drawable.ShapeStateListDrawable;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.views.doFormsButton;

import java.util.Vector;

import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;
import org.raltalor.collect.android.widgets.ActionWidget;
import org.raltalor.collect.android.widgets.AnswerWidget;
import org.raltalor.collect.android.widgets.AttachFormWidget;
import org.raltalor.collect.android.widgets.AttachmentWidget;
import org.raltalor.collect.android.widgets.BarcodeWidget;
import org.raltalor.collect.android.widgets.RfidWidget;
import org.raltalor.collect.android.widgets.BlankWidget;
import org.raltalor.collect.android.widgets.BluetoothWidget;
import org.raltalor.collect.android.widgets.CounterWidget;
import org.raltalor.collect.android.widgets.DecimalWidget;
import org.raltalor.collect.android.widgets.EmailReportWidget;
import org.raltalor.collect.android.widgets.GeoPointWidget;
import org.raltalor.collect.android.widgets.PaymentWidget;
import org.raltalor.collect.android.widgets.RetrieveWidget;
import org.raltalor.collect.android.widgets.ImageViewerWidget;
import org.raltalor.collect.android.widgets.IntegerWidget;
import org.raltalor.collect.android.widgets.LookupWidget;
import org.raltalor.collect.android.widgets.NfcWidget;
import org.raltalor.collect.android.widgets.PlainWidget;
import org.raltalor.collect.android.widgets.SaveAndSendWidget;
import org.raltalor.collect.android.widgets.ScoreSummaryWidget;
import org.raltalor.collect.android.widgets.SelectMultiWidget;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.ShippingRateWidget;
import org.raltalor.collect.android.widgets.StringWidget;
import org.raltalor.collect.android.widgets.TableDateTimeWidget;

/**
 * Has no instance members; callers use only its two static factory methods.
 */
public abstract class WidgetFactory {

	/**
	 * Picks the widget with an outer switch on control type and, for control type 1, an inner
	 * switch on element.dataType; each branch assigns ans exactly once. prompt and qv are
	 * dereferenced on every path, and listener is called directly in the email branch.
	 */
	public static AnswerWidget createQuestionWidget(Context context,
			String mediaPath, FormEntryPrompt prompt,
			OnQuestionViewChangeListener listener, QuestionView qv) {

		// Runs before any widget is built, so qv carries this prompt whatever branch follows; the
		// email and blank branches set it a second time.
		qv.setFormEntryPrompt(prompt);

		int control = prompt.getControlType();
		// The element is read only in the control type 1 branch and in the signature branch, where
		// it supplies the flag that decides whether the signature can be edited.
		TreeElement element = prompt.mTreeElement;

		AnswerWidget ans;

		switch (control) {
		case 1:
			// Data types with no case here fall to the default chain at the end of this inner
			// switch, not to the outer default.
			switch (element.dataType) {
			case 2:
				// Integer and decimal data types share this rule: when isTrendsControl() is true
				// the trend widget wins, and it is built without mediaPath.
				if (element.isTrendsControl())
				{						
					ans = new TabletTrendWidget(context, prompt, qv,listener);
				}
				else
					ans = new IntegerWidget(context, mediaPath, prompt,
							listener, qv);
				break;
			case 3:
				if (element.isTrendsControl())
				{
					ans = new TabletTrendWidget(context, prompt, qv,listener);
				}
				else
					ans = new DecimalWidget(context, mediaPath, prompt,
							listener, qv);
				break;
			// Data types 4, 5 and 6 build identical TableDateTimeWidget instances with a last
			// argument of 0; the data type is not passed in any of the three cases.
			case 4:
				ans = new TableDateTimeWidget(context, prompt, qv,listener,
						0);
				break;
			case 5:
				ans = new TableDateTimeWidget(context, prompt, qv,listener,
						0);
				break;
			case 6:
				ans = new TableDateTimeWidget(context, prompt, qv,listener,
						0);
				break;
			case 10:
				ans = new GeoPointWidget(context, prompt, qv, listener,
						false);
				break;
			case 11:
				// The RFID flag is checked first, so an element with it set never gets a
				// BarcodeWidget.
				if (element.isUseRFID())
					ans = new RfidWidget(context, prompt, qv,
							listener);
				else
					// normal barcode.
					ans = new BarcodeWidget(context, prompt, qv, listener);
				break;
			// The widget is built from the context alone; listener and qv are assigned before
			// setPrompt, and the fields are styled only after that.
			case 13: {
				EmailReportWidget w = new EmailReportWidget(context);
				ans = w;
				w.listener = listener;
				w.questionView = qv;
				qv.setFormEntryPrompt(prompt);
				w.setPrompt(prompt);
				w.mailContentField.setOnFocusChangeListener(w.focusListener);
				w.mailToField.setOnFocusChangeListener(w.focusListener);
				listener.setOnEditorActionListener(qv, w.mailContentField);
				// setTextAppearance applies the style's text color, so the answer color below must
				// be set after it or the style would override it.
				w.mailToField.setTextAppearance(w.getContext(), R.style.TabletStringWidgetText);
				w.mailContentField.setTextAppearance(w.getContext(), R.style.TabletStringWidgetText);				
				// getAnswerTextColor is passed the field's current colors, which at this point
				// come from the style applied just above.
				w.mailToField.setTextColor(prompt.getAnswerTextColor(w.getContext(),w.mailToField.getTextColors()));				
				w.mailContentField.setTextColor(prompt.getAnswerTextColor(w.getContext(),w.mailContentField.getTextColors()));
				// Wrapping the hint text in a small tag and parsing it with Html.fromHtml makes
				// the hint render smaller than typed text.
				w.mailToField.setHint(Html.fromHtml("<small>"
						+ w.getResources().getString(R.string.widget_mail_to) + "</small>"));
				w.mailContentField.setHint(Html.fromHtml("<small>"
						+ w.getResources().getString(R.string.widget_mail_content) + "</small>"));
				w.mailToField.setOnClickListener(w.clickListener);
				w.mailContentField.setOnClickListener(w.clickListener);
				StringWidget.setMinHeight(w.getContext(), w.mailToField);
				// measure the content field empty, then put its text back
				String ms = w.mailContentField.getText().toString();
				w.mailContentField.setText("");
				StringWidget.setMinHeight(w.getContext(), w.mailContentField);
				w.mailContentField.setText(ms);
				break;
			}
			// Only qv is set on this widget; it receives no listener, and the prompt is set on qv,
			// not on the widget.
			case 15: {
				BlankWidget w = new BlankWidget(context);
				ans = w;
				w.questionView = qv;
				qv.setFormEntryPrompt(prompt);
				break;
			}
			case 16:
				ans = new SaveAndSendWidget(context, prompt, qv, listener);
				break;
			// Action value 32 gives a PlainWidget and 43 an AttachFormWidget; every other action
			// value, including unknown ones, gives an ActionWidget.
			case 19:
				if (element.getAction() == 32)
					ans = new PlainWidget(context, prompt, qv, listener,
							false);
				else if (element.getAction() == 43)
					ans = new AttachFormWidget(context, prompt, qv,
							listener);
				else
					ans = new ActionWidget(context, prompt, qv, listener,
							false);
				break;
			case 20:
				ans = new NfcWidget(context, prompt, qv, listener,
						R.layout.nfc_widget, false);
				break;
			case 21:
				ans = new CounterWidget(context, prompt, qv, listener);
				break;
			case 22:
				ans = new PaymentWidget(context, mediaPath, prompt,
						listener, qv);
				break;
			case 23: {
				ShippingRateWidget w = new ShippingRateWidget(context, prompt, qv, listener,
						false);
				// answerText is set to empty before setupRateTable runs.
				w.answerText = "";
				w.setupRateTable(context, prompt, qv, listener);
				ans = w;
				break;
			}
			default:
				// The first matching test wins. An element for which isRetrieve() is true always
				// gets a RetrieveWidget, even if it also matches a later test, and L0() is checked
				// before isScoreSummaryControl().
				if (element.isRetrieve())
					ans = new RetrieveWidget(context, prompt, qv, listener,
							false);
				else if (element.isLEBluetooth())
					ans = new BluetoothWidget(context, prompt, qv,
							listener);
				else if (prompt.isLookupAvailable())
					ans = new LookupWidget(context, prompt, qv, listener,
							R.layout.auto_complete_formview);
				else if (element.isScoreSummaryControl())
					ans = new ScoreSummaryWidget(context, prompt, qv);
				else
					ans = new StringWidget(context, mediaPath, prompt,
							listener, qv);
				break;
			}
			break;
		// Select-one and select-many control types ignore the data type and the element flags.
		case 2:
			ans = new SelectOneWidget(context, prompt, qv, listener, false);
			break;
		case 3:
			ans = new SelectMultiWidget(context, prompt, qv, listener,
					false);
			break;
		// The image widget is built from context and mediaPath only. binaryName is taken from the
		// prompt's answer text before the layout is inflated into the widget, so every
		// findViewById below searches that layout.
		case 10: {
			TabletImageWidget widget = new TabletImageWidget(context, mediaPath);
			ans = widget;
			prompt.getFormKey();
			widget.listener = listener;
			widget.questionView = qv;
			widget.binaryName = prompt.getAnswerText();
			LayoutInflater.from(widget.getContext()).inflate(R.layout.tablet_shading_media_widget, widget);
			widget.prompt = prompt;
			// A single listener instance serves the capture box and the capture, select, sketch
			// and clear buttons.
			ImageClickListener clickListener = new ImageClickListener(widget);
			(widget.captureBox = (Button) widget.findViewById(R.id.captureBox))
					.setBackgroundDrawable(new ShapeStateListDrawable(widget.getContext(),
							prompt.getBorderAnswerColor(widget.getContext())));
			// The cast needs the box's params to be LinearLayout.LayoutParams, which holds when
			// its parent in the inflated layout is a LinearLayout.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) widget.captureBox.getLayoutParams();
			// The height is set only for editable prompts, and read-only prompts keep the layout's
			// own height. The box is square: a content width of 720 px gives a height of 720, and
			// a width of 0 is replaced by the form_view_image_width dimension.
			if (layoutParams != null && !prompt.isReadOnly()) {
				int width = AppUtils.getContentWidth(widget.getContext());
				if (width == 0) {
					Log.d("TabletImageWidget", "Activity is null ?????");
					width = widget.getResources().getDimensionPixelSize(R.dimen.form_view_image_width);
				}
				layoutParams.height = width;
			}
			widget.captureBox.setEnabled(!prompt.isReadOnly());
			widget.captureBox.setOnClickListener(clickListener);
			TextView captureButton = (TextView) widget.findViewById(R.id.capture);
			captureButton.setOnClickListener(clickListener);
			captureButton.setEnabled(!prompt.isReadOnly());
			TextView selectButton = (TextView) widget.findViewById(R.id.select);
			selectButton.setOnClickListener(clickListener);
			selectButton.setEnabled(!prompt.isReadOnly());
			TextView sketchButton = (TextView) widget.findViewById(R.id.sketch);
			sketchButton.setEnabled(!prompt.isReadOnly());
			sketchButton.setOnClickListener(clickListener);
			Button clearButton = (Button) widget.findViewById(R.id.clear);
			clearButton.setOnClickListener(clickListener);
			// Each button gets a drawable from its own getShadedButtonDrawable call, while all
			// four share one ColorStateList.
			if (prompt.isShadedButton(widget.getContext())) {
				ColorStateList colors = prompt.getShadedButtonTextColor(widget.getContext());
				captureButton.setBackgroundDrawable(prompt.getShadedButtonDrawable(widget.getContext()));
				captureButton.setTextColor(colors);
				selectButton.setBackgroundDrawable(prompt.getShadedButtonDrawable(widget.getContext()));
				selectButton.setTextColor(colors);
				sketchButton.setBackgroundDrawable(prompt.getShadedButtonDrawable(widget.getContext()));
				sketchButton.setTextColor(colors);
				clearButton.setBackgroundDrawable(prompt.getShadedButtonDrawable(widget.getContext()));
				clearButton.setTextColor(colors);
			}
			// The label ids are assigned before setAnswer, which runs next and is the last step of
			// this branch.
			widget.captureTextId = R.string.capture;
			widget.replaceTextId = R.string.fv_replace_location;
			widget.chooseTextId = R.string.choose_image_fv;
			Log.d("TabletImageWidget", "Call setAnswer from constructor!!!");
			widget.setAnswer(prompt);
			break;
		}
		// The audio widget follows the image branch's steps with its own field names. Its capture
		// box is half as tall as it is wide.
		case 12: {
			TabletAudioWidget widget = new TabletAudioWidget(context, mediaPath);
			ans = widget;
			widget.questionView = qv;
			widget.listener = listener;
			Context widgetContext = widget.getContext();
			prompt.getFormKey();
			LayoutInflater.from(widgetContext).inflate(R.layout.tablet_shading_media_widget, widget);
			AudioClickListener clickListener = new AudioClickListener(widget);
			(widget.captureBox = (Button) widget.findViewById(R.id.captureBox))
					.setBackgroundDrawable(new ShapeStateListDrawable(widget.getContext(),
							prompt.getBorderAnswerColor(widget.getContext())));
			// imageSize keeps the raw content width; it is replaced by the fallback dimension only
			// inside the editable branch, so a read-only prompt can leave it at 0.
			widget.imageSize = AppUtils.getContentWidth(widgetContext);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) widget.captureBox.getLayoutParams();
			if (layoutParams != null && !prompt.isReadOnly()) {
				if (widget.imageSize == 0) {
					Log.d("TabletAudioWidget", "Activity is null ?????");
					widget.imageSize = widget.getResources()
							.getDimensionPixelSize(R.dimen.form_view_image_width);
				}
				// Integer halving, for example a content width of 721 gives a box height of 360.
				layoutParams.height = widget.imageSize / 2;
			}
			widget.captureBox.setEnabled(!prompt.isReadOnly());
			widget.captureBox.setOnClickListener(clickListener);
			(widget.captureButton = (Button) widget.findViewById(R.id.capture)).setEnabled(!prompt.isReadOnly());
			widget.captureButton.setOnClickListener(clickListener);
			(widget.playButton = (Button) widget.findViewById(R.id.sketch))
					.setOnClickListener(new TabletAudioWidget.PlayClickListener(widget));
			// The play button wired above is the layout's R.id.sketch view; statusView is a new
			// TextView created here and not added to any layout in this method.
			widget.statusView = new TextView(widget.getContext());
			widget.captureLabelRes = R.string.capture;
			widget.playLabelRes = R.string.play;
			widget.replaceLabelRes = R.string.fv_replace_location;
			// setAnswer runs before the play button is forced visible, so whatever visibility
			// setAnswer gives that button is overridden on the next line.
			widget.setAnswer(prompt);
			widget.playButton.setVisibility(View.VISIBLE);
			widget.initSelectButton(widget.findViewById(R.id.select));
			if (prompt.isShadedButton(widget.getContext())) {
				// The cast requires getShadedButtonDrawable to return a StateListDrawable; play
				// and capture each get their own instance from separate calls.
				StateListDrawable drawable = (StateListDrawable) prompt.getShadedButtonDrawable(widget.getContext());
				ColorStateList colors = prompt.getShadedButtonTextColor(widget.getContext());
				widget.playButton.setBackgroundDrawable(drawable);
				widget.playButton.setTextColor(colors);
				StateListDrawable captureDrawable = (StateListDrawable) prompt.getShadedButtonDrawable(widget.getContext());
				ColorStateList captureColors = prompt.getShadedButtonTextColor(widget.getContext());
				widget.captureButton.setBackgroundDrawable(captureDrawable);
				widget.captureButton.setTextColor(captureColors);
			}
			break;
		}
		// The video branch repeats the audio branch step for step, using the video widget's own
		// field names; its box height is again half the content width.
		case 13: {
			TabletVideoWidget widget = new TabletVideoWidget(context, mediaPath);
			ans = widget;
			widget.questionView = qv;
			widget.changeListener = listener;
			Context widgetContext = widget.getContext();
			prompt.getFormKey();
			LayoutInflater.from(widgetContext).inflate(R.layout.tablet_shading_media_widget, widget);
			CaptureClickListener clickListener = new CaptureClickListener(widget);
			(widget.captureBox = (Button) widget.findViewById(R.id.captureBox))
					.setBackgroundDrawable(new ShapeStateListDrawable(widget.getContext(),
							prompt.getBorderAnswerColor(widget.getContext())));
			widget.imageSize = AppUtils.getContentWidth(widget.getContext());
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) widget.captureBox.getLayoutParams();
			if (layoutParams != null && !prompt.isReadOnly()) {
				if (widget.imageSize == 0) {
					Log.d("TabletVideoWidget", "Activity is null ?????");
					widget.imageSize = widget.getResources()
							.getDimensionPixelSize(R.dimen.form_view_image_width);
				}
				layoutParams.height = widget.imageSize / 2;
			}
			widget.captureBox.setEnabled(!prompt.isReadOnly());
			widget.captureBox.setOnClickListener(clickListener);
			(widget.captureButton = (Button) widget.findViewById(R.id.capture)).setEnabled(!prompt.isReadOnly());
			widget.captureButton.setOnClickListener(clickListener);
			(widget.playButton = (Button) widget.findViewById(R.id.sketch))
					.setOnClickListener(new PlayClickListener(widget));
			widget.statusText = new TextView(widget.getContext());
			widget.captureLabel = R.string.capture;
			widget.playLabel = R.string.play;
			widget.replaceLabel = R.string.fv_replace_location;
			widget.setAnswer(prompt);
			widget.playButton.setVisibility(View.VISIBLE);
			widget.initSelectButton(widget.findViewById(R.id.select));
			if (prompt.isShadedButton(widget.getContext())) {
				widget.playButton.setBackgroundDrawable(prompt.getShadedButtonDrawable(widget.getContext()));
				widget.playButton.setTextColor(prompt.getShadedButtonTextColor(widget.getContext()));
				widget.captureButton.setBackgroundDrawable(prompt.getShadedButtonDrawable(widget.getContext()));
				widget.captureButton.setTextColor(prompt.getShadedButtonTextColor(widget.getContext()));
			}
			break;
		}
		// In the sketch widget, capture and select are hidden right after inflation, leaving the
		// sketch and clear buttons; the capture box is square, as in the image branch.
		case 14: {
			TabletSketchWidget widget = new TabletSketchWidget(context, mediaPath);
			ans = widget;
			widget.questionView = qv;
			widget.changeListener = listener;
			widget.prompt = prompt;
			Context widgetContext = widget.getContext();
			prompt.getFormKey();
			Log.d("TabletSketchWidget", "initLayout - isShading:true");
			LayoutInflater.from(widgetContext).inflate(R.layout.tablet_shading_media_widget, widget);
			widget.findViewById(R.id.capture).setVisibility(View.GONE);
			widget.findViewById(R.id.select).setVisibility(View.GONE);
			SketchClickListener clickListener = new SketchClickListener(widget);
			(widget.captureBox = (Button) widget.findViewById(R.id.captureBox))
					.setBackgroundDrawable(new ShapeStateListDrawable(widget.getContext(),
							prompt.getBorderAnswerColor(widget.getContext())));
			widget.captureBox.setEnabled(!prompt.isReadOnly());
			widget.captureBox.setOnClickListener(clickListener);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) widget.captureBox.getLayoutParams();
			if (layoutParams != null && !prompt.isReadOnly()) {
				int width = AppUtils.getContentWidth(widget.getContext());
				if (width == 0) {
					Log.d("TabletSketchWidget", "Activity is null ?????");
					width = widget.getResources()
							.getDimensionPixelSize(R.dimen.form_view_image_width);
				}
				layoutParams.height = width;
			}
			(widget.sketchButton = (Button) widget.findViewById(R.id.sketch)).setVisibility(View.VISIBLE);
			// The button text comes from the widget's own sketchTextId, which this branch reads
			// but never assigns.
			widget.sketchButton.setText(widget.sketchTextId);
			widget.sketchButton.setEnabled(!prompt.isReadOnly());
			widget.sketchButton.setOnClickListener(clickListener);
			// Zeroes the sketch button's left margin so it starts at the row's edge now that
			// capture and select are gone.
			LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) widget.sketchButton.getLayoutParams();
			if (buttonParams != null) {
				buttonParams.leftMargin = 0;
			}
			widget.replaceTextId = R.string.edit;
			if (prompt.isShadedButton(widget.getContext())) {
				StateListDrawable drawable = (StateListDrawable) prompt.getShadedButtonDrawable(widget.getContext());
				ColorStateList colors = prompt.getShadedButtonTextColor(widget.getContext());
				widget.sketchButton.setBackgroundDrawable(drawable);
				widget.sketchButton.setTextColor(colors);
				// The clear view's background is set whatever its type, but its text color only
				// when it is a Button.
				widget.findViewById(R.id.clear).setBackgroundDrawable(drawable);
				if (widget.findViewById(R.id.clear) instanceof Button) {
					((Button) widget.findViewById(R.id.clear)).setTextColor(colors);
				}
			}
			// Read-only prompts lose both buttons and show the bottom line, but only when the
			// layout contains one.
			if (prompt.isReadOnly()) {
				widget.sketchButton.setVisibility(View.GONE);
				widget.findViewById(R.id.clear).setVisibility(View.GONE);
				if (widget.findViewById(R.id.bottom_line) != null) {
					widget.findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
				}
			}
			// setAnswer runs after the read-only handling, so it sees the final visibility of the
			// buttons.
			widget.setAnswer(prompt);
			break;
		}
		// The signature widget is given a media path relocated by AppUtils.reLocateSignature.
		// editable starts as true while the widget is wired, and the element's flag overwrites it
		// near the end. A single listener, also stored as clickListener2, serves the sketch
		// button, the capture box and, for editable prompts, the widget itself.
		case 15: {
			String signaturePath = AppUtils.reLocateSignature(mediaPath, prompt);
			TabletSignatureWidget widget = new TabletSignatureWidget(context, signaturePath);
			widget.editable = true;
			SignatureClickListener clickListener = new SignatureClickListener(widget);
			widget.clickListener2 = clickListener;
			widget.questionView = qv;
			widget.listener = listener;
			widget.prompt = prompt;
			widget.sketchTextId = R.string.sign;
			widget.replaceTextId = R.string.edit;
			Context widgetContext = widget.getContext();
			prompt.getFormKey();
			LayoutInflater.from(widgetContext).inflate(R.layout.tablet_shading_media_widget, widget);
			widget.findViewById(R.id.capture).setVisibility(View.GONE);
			widget.findViewById(R.id.select).setVisibility(View.GONE);
			(widget.sketchButton = (Button) widget.findViewById(R.id.sketch)).setVisibility(View.VISIBLE);
			widget.sketchButton.setText(widget.sketchTextId);
			widget.sketchButton.setEnabled(!prompt.isReadOnly());
			widget.sketchButton.setOnClickListener(clickListener);
			LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) widget.sketchButton.getLayoutParams();
			if (buttonParams != null) {
				buttonParams.leftMargin = 0;
			}
			(widget.captureBox = (Button) widget.findViewById(R.id.captureBox)).setEnabled(!prompt.isReadOnly());
			widget.captureBox.setOnClickListener(clickListener);
			widget.captureBox.setBackgroundDrawable(new ShapeStateListDrawable(widget.getContext(),
					prompt.getBorderAnswerColor(widget.getContext())));
			LinearLayout.LayoutParams boxParams = (LinearLayout.LayoutParams) widget.captureBox.getLayoutParams();
			if (boxParams != null && !prompt.isReadOnly()) {
				// The width is measured from the widget's activity rather than its context; a
				// result of 0 falls back to the form_view_image_width dimension.
				if ((widget.width = AppUtils.getContentWidth(widget.activity)) == 0) {
					Log.d("TabletSignatureWidget", "Activity is null ?????");
					widget.width = widget.getResources()
							.getDimensionPixelSize(R.dimen.form_view_image_width);
				}
				// Worked heights: on a large screen a width of 400 becomes 600 and gives a box
				// height of 200, while a width of 300 is kept and gives 100; on a normal screen a
				// width of 720 gives 240. The skip message logs twice the width.
				int screenSize = widget.getContext().getResources().getConfiguration().screenLayout
						& Configuration.SCREENLAYOUT_SIZE_MASK;
				// enlarge the signature box on large and extra large screens
				if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
						|| screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
					int width = widget.width;
					if (width < 350) {
						Log.d("TabletSignatureWidget",
								"Skip for small tablet with width~" + widget.width * 2);
					} else {
						widget.width = width * 3 / 2;
					}
				}
				boxParams.height = widget.width / 3;
			}
			if (prompt.isShadedButton(widget.getContext())) {
				StateListDrawable drawable = (StateListDrawable) prompt.getShadedButtonDrawable(widget.getContext());
				ColorStateList colors = prompt.getShadedButtonTextColor(widget.getContext());
				widget.sketchButton.setBackgroundDrawable(drawable);
				widget.sketchButton.setTextColor(colors);
			}
			// Replaces the true set at the start, so the element's edit flag decides the final
			// value.
			widget.editable = element.isAllowEditOption();
			if (!prompt.isReadOnly()) {
				widget.setOnClickListener(clickListener);
			}
			// The clear button is enabled only for editable prompts; its text color is never
			// changed in this branch.
			widget.findViewById(R.id.clear).setEnabled(!prompt.isReadOnly());
			widget.setAnswer(prompt);
			ans = widget;
			break;
		}
		case 16:
			ans = new ImageViewerWidget(context, prompt, qv);
			break;
		case 17:
			ans = new AttachmentWidget(context, mediaPath, prompt,
					listener, qv);
			break;
		// Control types not listed above get a StringWidget, the same class the data type fallback
		// ends with.
		default:
			ans = new StringWidget(context, mediaPath, prompt,
					listener, qv);
			break;
		}
		return ans;
	}

	/**
	 * Returns this package's AnswerWidget, not the imported one that createQuestionWidget returns.
	 * Widgets here are filled from the prompt's current answer and receive no QuestionView or
	 * change listener.
	 */
	public static com.renvorio.doforms.android.widgets.AnswerWidget createDisplayWidget(Context context, String mediaFolder, FormEntryPrompt prompt) {

		com.renvorio.doforms.android.widgets.AnswerWidget ans;

		int control = prompt.getControlType();

		TreeElement element = prompt.mTreeElement;

		switch (control) {
		case 1: {
			int dataType = element.dataType;
			// Data types 4, 5 and 6 share one widget, and format records which of the three it is.
			if (dataType == 4 || dataType == 5 || dataType == 6) {
				TabletDateTimeWidget w = new TabletDateTimeWidget(context);
				// The string "layout_inflater" is the system service name for LayoutInflater;
				// inflating with attachToRoot true puts the layout inside w.
				ans = w;
				((LayoutInflater) context.getSystemService("layout_inflater"))
						.inflate(R.layout.tablet_string_widget, w, true);
				w.format = element.dataType;
				w.setAnswer(prompt);
			} else if (dataType == 10) {
				TabletGeoPointWidget w = new TabletGeoPointWidget(context);
				ans = w;
				((LayoutInflater) context.getSystemService("layout_inflater"))
						.inflate(R.layout.tablet_geopoint_widget, w, true);
				w.locationText = (EditText) w.findViewById(R.id.answer_text);
				w.mapImage = (ImageView) w.findViewById(R.id.map_image);
				w.setEditMode(false);
				w.setAnswer(prompt);
			} else if (dataType == 13) {
				TabletEmailWidget w = new TabletEmailWidget(context);
				ans = w;
				((LayoutInflater) context.getSystemService("layout_inflater"))
						.inflate(R.layout.tablet_email_report_widget, w, true);
				EditText text = w.answerText = (EditText) w.findViewById(R.id.answer_text);
				text.setText("                                      ");
				w.mailLayout = (LinearLayout) w.findViewById(R.id.mail_container);
				w.mailToField = (EditText) w.findViewById(R.id.email_to);
				w.mailContentField = (EditText) w.findViewById(R.id.email_content);
				w.setEditMode(false);
				w.setAnswer(prompt);
			} else if (dataType == 16) {
				// The save-and-send button gets the prompt only when the layout contains it; this
				// widget has no setAnswer call.
				ButtonWidget w = new ButtonWidget(context);
				ans = w;
				((LayoutInflater) context.getSystemService("layout_inflater"))
						.inflate(R.layout.tablet_save_and_send_widget, w, true);
				doFormsButton button = (doFormsButton) w.findViewById(R.id.save_and_send_button);
				w.button = button;
				if (button != null) {
					button.setFormEntryPrompt(prompt);
				}
			} else {
				ans = new TabletStringWidget(context, prompt);
			}
			break;
		}
		case 2: {
			// checkedIndex stays -1 unless some choice's value equals the stored answer.
			SingleChoiceWidget w = new SingleChoiceWidget(context);
			ans = w;
			w.checkedIndex = -1;
			if (!element.isShowAsSwitch()) {
				w.choices = prompt.getSelectChoices();
				w.setOnCheckedChangeListener(new SingleChoiceWidget.ChoiceChangeListener(w, prompt));
				// With no answer, selected is null and equals(null) is false, so no button is
				// checked. A stored "b" among choices a, b, c checks the button with id 1 and sets
				// checkedIndex to 1.
				String selected = prompt.getAnswerValue() != null ? ((Selection) prompt.getAnswerValue().getValue()).getValue() : null;
				if (prompt.getSelectChoices() != null) {
					for (int i = 0; i < w.choices.size(); i++) {
						RadioButton button = (RadioButton) ((LayoutInflater) w.getContext()
								.getSystemService("layout_inflater")).inflate(R.layout.tablet_radio, null, true);
						button.setText(w.choices.get(i).getCaption());
						button.setTextAppearance(w.getContext(), R.style.TabletStringWidgetText);
						// Button ids are choice positions, 0 to n-1, which keeps an id usable as
						// an index into choices.
						button.setId(i);
						button.setEnabled(!prompt.isReadOnly());
						button.setFocusable(!prompt.isReadOnly());
						w.addView(button);
						if (w.choices.get(i).getValue().equals(selected)) {
							button.setChecked(true);
							w.checkedIndex = i;
						}
					}
				}
			}
			break;
		}
		case 3: {
			// Each check box is ticked when its choice value equals any Selection in the stored
			// answer Vector.
			MultiChoiceWidget w = new MultiChoiceWidget(context);
			ans = w;
			w.choices = prompt.getSelectChoices();
			w.setOrientation(LinearLayout.VERTICAL);
			// An empty Vector stands in for a missing answer, so the inner loop runs zero times
			// and every box stays unticked.
			Vector selections = new Vector<>();
			if (prompt.getAnswerValue() != null) {
				selections = (Vector) prompt.getAnswerValue().getValue();
			}
			if (prompt.getSelectChoices() != null) {
				for (int i = 0; i < w.choices.size(); i++) {
					CheckBox box = (CheckBox) ((LayoutInflater) w.getContext()
							.getSystemService("layout_inflater")).inflate(R.layout.tablet_checkbox, null, true);
					// Ids are offset by 100, so the third choice gets id 102.
					box.setId(i + 100);
					box.setText(w.choices.get(i).getCaption());
					box.setTextAppearance(w.getContext(), R.style.TabletStringWidgetText);
					// The search stops at the first matching selection, since one match is enough
					// to tick the box.
					for (int j = 0; j < selections.size(); j++) {
						if (w.choices.get(i).getValue()
								.equals(((Selection) selections.elementAt(j)).getValue())) {
							box.setChecked(true);
							break;
						}
					}
					box.setFocusable(!prompt.isReadOnly());
					box.setEnabled(!prompt.isReadOnly());
					w.addView(box);
				}
			}
			break;
		}
		// Control types 10 and 12 to 15 share one media display widget.
		case 10:
		case 12:
		case 13:
		case 14:
		case 15: {
			TabletMediaWidget w = new TabletMediaWidget(context);
			((LayoutInflater) context.getSystemService("layout_inflater"))
					.inflate(R.layout.tablet_media_widget, w, true);
			// Keeps the path up to and including its last slash, so "/sdcard/forms/x-media" gives
			// "/sdcard/forms/"; a null mediaFolder throws here.
			w.mediaPath = mediaFolder.substring(0, mediaFolder.lastIndexOf("/") + 1);
			EditText text = w.text = (EditText) w.findViewById(R.id.answer_text);
			text.setText("                                      ");
			w.image = (ImageView) w.findViewById(R.id.media_image);
			w.setEditMode(false);
			w.setAnswer(prompt);
			ans = w;
			break;
		}
		// Control types 16 and 17 return at once and pass null for the QuestionView and listener
		// arguments.
		case 16:
			return new ImageViewerWidget(context, prompt, null);
		case 17:
			return new AttachmentWidget(context, mediaFolder, prompt, null, null);
		default:
			return new TabletStringWidget(context, prompt);
		}

		// Reached only from the cases that assigned ans; every other case has already returned.
		return ans;
	}
}
