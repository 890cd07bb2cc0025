/*
 * Shows a full-screen translucent dialog that renders an HTML message in a WebView above up to
 * three optional buttons, with a fluent setter API that returns the dialog for chaining. Each
 * button stores its DialogInterface.OnClickListener in its view tag, and one shared click handler
 * reads that tag, reports which button was pressed, and then dismisses unless dismissOnActionClick
 * is false. Plain-text messages are wrapped in an HTML body that carries alignment, font, colors
 * and size, falling back to defaults for missing values. show() adjusts margins or the negative
 * button's background according to how many buttons are visible before displaying.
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
import com.renvorio.doforms.android.utilities.StringUtils;

public class CustomDialog extends Dialog implements DialogInterface {
    private static final String TAG = "CustomDialog";

    /**
     * Vertical placement of the content; setPositionArea turns it into layout weights on the top
     * and bottom views.
     */
    public static enum PositionArea {
        TOP, CENTER, BOTTOM;
    }

    /**
     * Each value holds the string written into the HTML body's align attribute.
     */
    public static enum AlignType {
        LEFT("left"),
        JUSTIFY("justify"),
        RIGHT("right"),
        CENTER("center");

        private final String val;

        private AlignType(String val) {
            this.val = val;
        }

        public String getVal() {
            return val;
        }
    }

    private static final int DEFAULT_FONT_SIZE = 20;

    /**
     * WebView that displays the HTML built by setMessage.
     */
    private WebView disp;

    private Button btnPos, btnNeut, btnNeg;
    /**
     * Views above and below the content whose LinearLayout weights set where the content sits
     * vertically.
     */
    private View top, bottom;

    /**
     * Read at click time: when true, the dialog closes after a button's listener runs.
     */
    private boolean dismissOnActionClick = true;

    public CustomDialog(Context context) {
        // The translucent no-title theme lets the inflated layout define the whole visible dialog.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        initialize();
    }

    @SuppressWarnings("deprecation")
    private void initialize() {
        // Back presses do not close the dialog, so only the buttons dismiss it.
        this.setCancelable(false);
        View v = LayoutInflater.from(this.getContext()).inflate(
                R.layout.error_justify_dialog, null);
        super.setContentView(v);

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the listener given to a setXxxButton call, or null when none was set.
                OnClickListener click = (OnClickListener) v.getTag();
                if (click == null) {
                    CustomDialog.this.dismiss();
                } else {
                    // The pressed view is matched against the button fields; anything other than
                    // the neutral or negative button counts as positive.
                    int iWhich = DialogInterface.BUTTON_POSITIVE;
                    if (v == btnNeut) {
                        iWhich = DialogInterface.BUTTON_NEUTRAL;
                    } else if (v == btnNeg) {
                        iWhich = DialogInterface.BUTTON_NEGATIVE;
                    }

                    click.onClick(CustomDialog.this, iWhich);
                    // The listener runs before the dismiss, so it can call
                    // setDismissOnActionClick(false) and keep the dialog open for this click.
                    if (dismissOnActionClick) {
                        CustomDialog.this.dismiss();
                    }
                }
            }
        };

        // Every button starts hidden and gets visible only through its setter, and all three share
        // one listener.
        btnPos = (Button) v.findViewById(R.id.positive);
        btnPos.setVisibility(View.GONE);
        btnPos.setOnClickListener(listener);
        btnPos.setBackgroundResource(R.drawable.button_error_orange);

        btnNeut = (Button) v.findViewById(R.id.neutral);
        btnNeut.setVisibility(View.GONE);
        btnNeut.setOnClickListener(listener);
        btnNeut.setBackgroundResource(R.drawable.button_error_blue);

        btnNeg = (Button) v.findViewById(R.id.negative);
        btnNeg.setVisibility(View.GONE);
        btnNeg.setOnClickListener(listener);
        btnNeg.setBackgroundResource(R.drawable.button_error_black);

        disp = (WebView) v.findViewById(R.id.display);
        top = v.findViewById(R.id.top);
        bottom = v.findViewById(R.id.bottom);

        // Equal weights on top and bottom center the content by default.
        setPositionArea(PositionArea.CENTER);
    }

    @Override
    public void setContentView(int layoutResID) {
        Log.d(TAG, "Don't support this method, will implement later!");
    }

    @Override
    public void setContentView(View view) {
        Log.d(TAG, "Don't support this method, will implement later!");
    }

    @Override
    public void setTitle(int titleId) {
        Log.d(TAG, "Don't support this method, will implement later!");
    }

    @Override
    public void setTitle(CharSequence title) {
        Log.d(TAG, "Don't support this method, will implement later!");
    }

    /**
     * Returns null for any value other than the three DialogInterface button constants.
     */
    public Button getButton(int whichButton) {
        switch (whichButton) {
        case DialogInterface.BUTTON_POSITIVE:
            return btnPos;
        case DialogInterface.BUTTON_NEUTRAL:
            return btnNeut;
        case DialogInterface.BUTTON_NEGATIVE:
            return btnNeg;
        }
        return null;
    }

    /**
     * The weights are changed in place on the existing layout params and are applied on the next
     * layout pass.
     */
    public CustomDialog setPositionArea(PositionArea _pos) {
        LinearLayout.LayoutParams l1 = (LinearLayout.LayoutParams) top
                .getLayoutParams();
        LinearLayout.LayoutParams l2 = (LinearLayout.LayoutParams) bottom
                .getLayoutParams();
        // The spare height is split in proportion to the weights; for TOP, top gets 1/3 and bottom
        // 2/3, so the content sits higher.
        switch (_pos) {
        case TOP:
            l1.weight = 1;
            l2.weight = 2;
            break;

        case CENTER:
            l1.weight = 1;
            l2.weight = 1;
            break;

        case BOTTOM:
            l1.weight = 2;
            l2.weight = 1;
            break;
        }

        return this;
    }

    /**
     * A resource id of 0 or below resolves to null text, which hides the button.
     */
    public CustomDialog setPositiveButton(int text,
            DialogInterface.OnClickListener click) {
        return setPositiveButton(
                text > 0 ? this.getContext().getText(text) : null, click);
    }

    public CustomDialog setPositiveButton(CharSequence text,
            DialogInterface.OnClickListener click) {
        // Null text hides the button and clears its tag, so any listener passed in this call is
        // dropped.
        if (text == null) {
            btnPos.setVisibility(View.GONE);
            btnPos.setTag(null);
            return this;
        }

        btnPos.setText(text);
        btnPos.setVisibility(View.VISIBLE);
        btnPos.setTag(click);
        return this;
    }

    public CustomDialog setNeutralButton(int text,
            DialogInterface.OnClickListener click) {
        return setNeutralButton(
                text > 0 ? this.getContext().getText(text) : null, click);
    }

    public CustomDialog setNeutralButton(CharSequence text,
            DialogInterface.OnClickListener click) {
        if (text == null) {
            btnNeut.setVisibility(View.GONE);
            btnNeut.setTag(null);
            return this;
        }

        btnNeut.setText(text);
        btnNeut.setVisibility(View.VISIBLE);
        btnNeut.setTag(click);
        return this;
    }

    @SuppressWarnings("deprecation")
    public CustomDialog setNegativeButton(int text,
            DialogInterface.OnClickListener click) {
        return setNegativeButton(
                text > 0 ? this.getContext().getText(text) : null, click);
    }

    public CustomDialog setNegativeButton(CharSequence text,
            DialogInterface.OnClickListener click) {
        if (text == null) {
            btnNeg.setVisibility(View.GONE);
            btnNeg.setTag(null);
            return this;
        }

        btnNeg.setText(text);
        btnNeg.setVisibility(View.VISIBLE);
        btnNeg.setTag(click);
        return this;
    }

    public CustomDialog setMessage(String text) {
        return setMessage(text, DEFAULT_FONT_SIZE);
    }

    public CustomDialog setMessage(String text, int fontSize) {
        return setMessage(text, null, fontSize);
    }

    public CustomDialog setMessage(String text, AlignType align, int fontSize) {
        return setMessage(text, align, null, null, fontSize);
    }

    public CustomDialog setMessage(String text, AlignType align,
            String fontFamily, String encoding) {
        return setMessage(text, align, fontFamily, encoding, DEFAULT_FONT_SIZE);
    }

    public CustomDialog setMessage(String text, AlignType align,
            String fontFamily, String encoding, int fontSize) {
        // Each color string keeps what follows its first three characters behind a new '#', so a
        // value such as #FF222222 becomes #222222 for CSS.
        Context c = getContext();
        return setMessage(text, align, fontFamily,
                "#" + c.getString(R.color.doforms_light_black).substring(3),
                "#" + c.getString(R.color.doforms_bg_gray).substring(3),
                encoding, fontSize);
    }

    public CustomDialog setMessage(String text, AlignType align,
            String fontFamily, String fontColor, String bgColor,
            String encoding, int fontSize) {

        // Missing values fall back to centered text, the Arial font and utf-8 encoding.
        if (align == null) {
            align = AlignType.CENTER;
        }
        if (StringUtils.isNullOrEmpty(fontFamily)) {
            fontFamily = "Arial";
        }
        if (StringUtils.isNullOrEmpty(encoding)) {
            encoding = "utf-8";
        }

        // Text must not be null because replace is called on it; newlines become <br /> so that
        // line breaks survive HTML rendering.
        String data = String
                .format("<html><body align='%s' style='font-family:%s; color:%s; font-size:%dpx' bgcolor='%s'>%s</body></html>",
                        align.getVal(), fontFamily, fontColor, fontSize,
                        bgColor, text.replace("\n", "<br />"));
        // No base URL or history URL is given, so only the built HTML string is shown.
        disp.loadDataWithBaseURL(null, data, "text/html", encoding, null);
        Log.d(TAG, "Data: " + data);

        return this;
    }

    public boolean isDismissOnActionClick() {
        return dismissOnActionClick;
    }

    public void setDismissOnActionClick(boolean dismissOnActionClick) {
        this.dismissOnActionClick = dismissOnActionClick;
    }

    /**
     * The new value is applied on the UI thread after the delay; with a delay of 1000, clicks in
     * the first second still follow the old value.
     */
    public void setDismissOnActionClick(final boolean dismissOnActionClick,
            long delayMillis) {
        disp.postDelayed(new Runnable() {
            @Override
            public void run() {
                CustomDialog.this.dismissOnActionClick = dismissOnActionClick;
            }
        }, delayMillis);
    }

    @Override
    public void show() {
        // Counts the visible buttons and remembers the index of the last visible one.
        final Button[] btns = new Button[] { btnPos, btnNeut, btnNeg };
        int count = 0, index = -1;
        for (int i = 0; i < 3; i++) {
            if (btns[i].getVisibility() == View.VISIBLE) {
                ++count;
                index = i;
            }
        }

        // With exactly one button visible, its left and right margins are set to zero; with two
        // visible ones, e.g. positive and negative, the else branch runs.
        if (count == 1) {
            Log.d(TAG, "Showed button index: " + index);
            ViewGroup.LayoutParams lp = btns[index].getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                mlp.leftMargin = 0;
                mlp.rightMargin = 0;
            }
        } else {
            // Without the neutral button, the negative button turns blue; with it, the negative
            // button stays black beside the blue neutral one.
            if (btnNeut.getVisibility() == View.GONE) {
                btnNeg.setBackgroundResource(R.drawable.button_error_blue);
            } else {
                btnNeg.setBackgroundResource(R.drawable.button_error_black);
            }
        }

        // Layout changes made above take effect before the dialog is shown.
        super.show();
    }
}
