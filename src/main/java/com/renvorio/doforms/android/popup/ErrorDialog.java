/*
 * Shows a message as styled HTML in a WebView, with up to three buttons, in a translucent dialog
 * that only those buttons can close. Each button stays hidden until a setter gives it text. The
 * setter stores the caller's DialogInterface listener in the button's tag, and one shared
 * ButtonClickListener reads it back, reports which button was hit and dismisses. show() adjusts
 * margins or the negative button's background by how many buttons are visible, and applyPosition
 * sets how free space splits between the views above and below the message.
 */
package com.renvorio.doforms.android.popup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;

public final class ErrorDialog extends Dialog implements DialogInterface {
    private static final String TAG = "a";

    public final View topView;
    public final View bottomView;
    public final Button positiveButton;
    public final Button neutralButton;
    public final Button negativeButton;
    public final WebView messageView;

    public boolean enabled = true;

    @Override public final void setTitle(final int titleId) {
        Log.d(TAG, "Don't support this method, will implement later!");
    }

    @Override public final void setTitle(final CharSequence text) {
        Log.d(TAG, "Don't support this method, will implement later!");
    }

    @Override public final void setContentView(final int layoutId) {
        Log.d(TAG, "Don't support this method, will implement later!");
    }

    @Override public final void setContentView(final View view) {
        Log.d(TAG, "Don't support this method, will implement later!");
    }

    /**
     * Builds the view once: the buttons start hidden, each already wired to the shared listener,
     * so the setters only change text, visibility and tag.
     */
    public ErrorDialog(final Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        // The back key and outside touches don't close the dialog; only the buttons do, since each
        // click dismisses it.
        setCancelable(false);

        final Context ctx = getContext();

        final View v = LayoutInflater.from(ctx).inflate(R.layout.error_justify_dialog, null);
        // Goes straight to Dialog, because this class's own setContentView overrides only write a
        // log line.
        super.setContentView(v);

        final ButtonClickListener listener = new ButtonClickListener(this);

        positiveButton = (Button) v.findViewById(R.id.positive);
        positiveButton.setVisibility(View.GONE);
        positiveButton.setOnClickListener(listener);
        positiveButton.setBackgroundResource(R.drawable.button_error_orange);

        neutralButton = (Button) v.findViewById(R.id.neutral);
        neutralButton.setVisibility(View.GONE);
        neutralButton.setOnClickListener(listener);
        neutralButton.setBackgroundResource(R.drawable.button_error_blue);

        negativeButton = (Button) v.findViewById(R.id.negative);
        negativeButton.setVisibility(View.GONE);
        negativeButton.setOnClickListener(listener);
        negativeButton.setBackgroundResource(R.drawable.button_error_black);

        messageView = (WebView) v.findViewById(R.id.display);
        topView = v.findViewById(R.id.top);
        bottomView = v.findViewById(R.id.bottom);
        // Default placement; a later applyPosition changes the weights on the same layout params.
        applyPosition(CustomDialog.PositionArea.CENTER);
    }

    /**
     * Builds an HTML page with centered Arial text at 20px in the app's text and background
     * colors, turns each newline into a line break and loads the page into the WebView. The text
     * must not be null, or replace throws.
     */
    public final void setMessage(final String text) {
        final Context context = getContext();
        final String textColor = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.appendSubstring(3, context.getString(R.color.doforms_light_black), new StringBuilder("#"));
        final String bgColor = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.appendSubstring(3, context.getString(R.color.doforms_bg_gray), new StringBuilder("#"));

        final String alignText = CustomDialog.AlignType.CENTER.getVal();
        final String fontFamily = "Arial";
        final int fontSize = 20;
        final String data = String.format("<html><body align='%s' style='font-family:%s; color:%s; font-size:%dpx' bgcolor='%s'>%s</body></html>", alignText, fontFamily, textColor, fontSize, bgColor, text.replace("\n", "<br />"));

        // No base URL or history URL is given; the page comes from the string alone.
        messageView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);

        Log.d(TAG, "Data: " + data);
    }

    /**
     * A resource id of zero or less hides the button and drops its listener. Otherwise the text is
     * shown and the listener, which may be null, is kept in the tag.
     */
    public final void setPositiveButton(final int textResId, final DialogInterface.OnClickListener listener) {
        CharSequence text;
        if (textResId <= 0) {
            text = null;
        } else {
            text = getContext().getText(textResId);
        }
        if (text == null) {
            positiveButton.setVisibility(View.GONE);
            positiveButton.setTag(null);
            return;
        }
        positiveButton.setText(text);
        positiveButton.setVisibility(View.VISIBLE);
        positiveButton.setTag(listener);
    }

    /**
     * Takes the text directly; null hides the button and clears its listener.
     */
    public final void setNeutralButton(final CharSequence text, final DialogInterface.OnClickListener listener) {
        if (text == null) {
            neutralButton.setVisibility(View.GONE);
            neutralButton.setTag(null);
            return;
        }
        neutralButton.setText(text);
        neutralButton.setVisibility(View.VISIBLE);
        neutralButton.setTag(listener);
    }

    /**
     * Same rule as setPositiveButton, applied to the negative button.
     */
    public final void setNegativeButton(final int textResId, final DialogInterface.OnClickListener listener) {
        CharSequence text;
        if (textResId <= 0) {
            text = null;
        } else {
            text = getContext().getText(textResId);
        }
        if (text == null) {
            negativeButton.setVisibility(View.GONE);
            negativeButton.setTag(null);
            return;
        }
        negativeButton.setText(text);
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setTag(listener);
    }

    /**
     * Switches on the area's ordinal, so the weights depend on the enum's declaration order. The
     * top and bottom views share the free space by weight: 1 and 2 give the bottom view two
     * thirds, and 1 and 1 split it evenly. Ordinals beyond 2 leave the weights as they were.
     */
    public final void applyPosition(final CustomDialog.PositionArea area) {
        final LinearLayout.LayoutParams topParams = (LinearLayout.LayoutParams) topView.getLayoutParams();
        final LinearLayout.LayoutParams bottomParams = (LinearLayout.LayoutParams) bottomView.getLayoutParams();
        // weights of the space above and below the message
        switch (area.ordinal()) {
            case 0:
                topParams.weight = 1;
                bottomParams.weight = 2;
                break;

            case 1:
                topParams.weight = 1;
                bottomParams.weight = 1;
                break;

            case 2:
                topParams.weight = 2;
                bottomParams.weight = 1;
                break;
        }
    }

    @Override
    public final void show() {
        // Counts the visible buttons before showing. With exactly one, its left and right margins
        // are set to 0. With none, two or three, the negative button turns blue when the neutral
        // one is hidden and black otherwise. Example: positive and negative visible with neutral
        // hidden gives count 2 and a blue negative button.
        final Button positive = this.positiveButton;
        final Button negative = this.negativeButton;
        final Button neutral = this.neutralButton;
        final Button[] btns = new Button[]{
            positive,
            neutral,
            negative,
        };
        int count = 0;
        int index = -1;
        for (int i = 0; i < btns.length; i++) {
            if (btns[i].getVisibility() == View.VISIBLE) {
                count++;
                index = i;
            }
        }
        if (count == 1) {
            android.device.StringHelpers.logDebugValueFirst(index, "Showed button index: ", TAG);
            final Button btn = btns[index];
            final ViewGroup.LayoutParams layout = btn.getLayoutParams();
            // Margins change only for layout params that carry them; other params are left alone.
            if (layout instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)layout;
                params.leftMargin = 0;
                params.rightMargin = 0;
            }
        } else {
            if (neutral.getVisibility() == View.GONE) {
                negative.setBackgroundResource(R.drawable.button_error_blue);
            } else {
                negative.setBackgroundResource(R.drawable.button_error_black);
            }
        }

        super.show();
    }

    /**
     * Runs the DialogInterface listener kept in the clicked button's tag with that button's
     * constant, then closes the dialog; a button without a listener only closes it.
     */
    static final class ButtonClickListener implements View.OnClickListener {
        final ErrorDialog dialog;

        ButtonClickListener(ErrorDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // The setters put only a listener or null in a button's tag.
            DialogInterface.OnClickListener click = (DialogInterface.OnClickListener) v.getTag();
            if (click != null) {
                // Positive is the default, since the click then came from neither of the other two
                // buttons.
                int which = DialogInterface.BUTTON_POSITIVE;
                if (v == dialog.neutralButton) {
                    which = DialogInterface.BUTTON_NEUTRAL;
                } else if (v == dialog.negativeButton) {
                    which = DialogInterface.BUTTON_NEGATIVE;
                }
                click.onClick(dialog, which);
            }
            // Dismisses even without a listener, so every visible button closes the dialog.
            dialog.dismiss();
        }
    }
}
