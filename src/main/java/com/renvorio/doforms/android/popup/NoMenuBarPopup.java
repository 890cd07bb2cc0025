/*
 * Shows a fixed-width popup just below an anchor view, right-aligned to the anchor's right edge,
 * while the anchor blinks. The popup's layout has a close button and a "do not show again"
 * checkbox; closing stops the blinking, reports a checked box to AppUtils, and, when the context
 * is a FormEntryTabletActivity, triggers its auto stamp on first display. buildView inflates and
 * configures the content and needs mInflater set first, which the constructor ensures. show
 * rebuilds the content whenever the computed position differs from the last one, keeping the
 * checkbox state across the rebuild.
 */
package com.renvorio.doforms.android.popup;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.AppUtils;

public class NoMenuBarPopup extends PopupWindow {
    private static final String TAG = "NoMenuBarPopup";
    /**
     * Saved in the constructor after the first buildView and used in show to get a fresh inflater.
     */
    Context mContext;

    private LayoutInflater mInflater;
    private ViewGroup mRootView;
    View anchorButton;
    /**
     * Last screen position used by show; it starts at (0,0), so a first show anywhere else
     * rebuilds the view.
     */
    Point prevPoint = new Point();
    
    

    /**
     * @return the isChecked
     */
    public boolean isDonotShowChecked() {
        // Reads from the current root view, so after a rebuild the state lives in the new
        // checkbox.
        CheckBox checkBox = (CheckBox) mRootView.findViewById(R.id.not_show_again);
        boolean isChecked = checkBox.isChecked();

        return isChecked;
    }

    /**
     * @param isChecked the isChecked to set
     */
    public void setDonotShowChecked(boolean isChecked) {
        CheckBox checkBox = (CheckBox) mRootView.findViewById(R.id.not_show_again);
        checkBox.setChecked(isChecked);

    }

    public void buildView(int layourResId) {
        // Replaces mRootView each time it runs, dropping the earlier view and its checkbox state.
        mRootView = (ViewGroup) mInflater.inflate(layourResId, null);

        this.setContentView(mRootView);
        this.setBackgroundDrawable(null);
        float popupWidth = mRootView.getContext().getResources().getDimension(R.dimen.no_menu_popup_width);
        this.setWidth((int) popupWidth);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setTouchable(true);
        this.setFocusable(true);
        this.setOutsideTouchable(true);

        Button btnClose = (Button) mRootView.findViewById(R.id.close);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) mRootView.findViewById(R.id.not_show_again);

                // The checkbox is read only when the popup is closed, so checking it has no effect
                // until then.
                if (checkBox.isChecked()) {
                    Log.i(TAG, "onClick doNotShowCheckbox CHECKED");
                    AppUtils commonUtils = AppUtils.getInstance();
                    commonUtils.setNeedToShowMenuBarPopup(v.getContext());
                }

                // Stops the blinking started in show on the anchor it used.
                anchorButton.clearAnimation();
                if (v.getContext() instanceof FormEntryTabletActivity) {
                    Log.i(TAG, "onClick triggerAutoStampAtStartUp");
                    ((FormEntryTabletActivity) v.getContext()).triggerAutoStampOnFirstDisplay();
                }
                NoMenuBarPopup.this.dismiss();

            }
        });
    }

    /**
     * Must run before show, which uses mInflater and mRootView.
     */
    public NoMenuBarPopup(Context context) {
        super(context);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        buildView(R.layout.no_menu_bar_popup);

        mContext = context;
    }

    public void show(View anchor) {
        try {
            anchorButton = anchor;

            int[] windowPos = new int[2];
            anchor.getLocationOnScreen(windowPos);
            // Anchor bounds in screen coordinates, since showAtLocation places the popup on
            // screen.
            Rect anchorRect = new Rect(windowPos[0], windowPos[1], windowPos[0] + anchor.getWidth(), windowPos[1]
                    + anchor.getHeight());
            int rootWidth = (int) mRootView.getContext().getResources().getDimension(R.dimen.no_menu_popup_width);
            // Used only for logging.
            int popupHeight = mRootView.getMeasuredHeight();
            // Aligns the popup's right edge with the anchor's; for an anchor right of 1000 and
            // width 300, x is 700, and it never goes below 0.
            int xPos = (anchorRect.right - rootWidth);
            if (xPos < 0)
                xPos = 0;
            int yPos = anchorRect.bottom;

            Log.i(TAG, "show, rootWidth:" + rootWidth + ", popupHeight:" + popupHeight + ", anchor.width:"
                    + anchor.getWidth() + ", anchorRect.centerX:" + anchorRect.centerX() + ", anchorRect.top:"
                    + anchorRect.top + ", anchorRect.left:" + anchorRect.left + ", anchorRect.right:"
                    + anchorRect.right + ", anchorRect.bottom:" + anchorRect.bottom + ", xPos:" + xPos + ", yPos:"
                    + yPos);

            // Define animation:
            // Alpha change: from 1.0 to 0
            // Other parameters are default
            AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
            // A 500 ms fade from opaque to clear, repeated forever in reverse, makes the anchor
            // blink with a one-second period.
            alpha.setDuration(500);

            // Add Interpolation
            LinearInterpolator lin = new LinearInterpolator();
            alpha.setInterpolator(lin);

            // Make the animation forever
            alpha.setRepeatCount(Animation.INFINITE);
            alpha.setRepeatMode(Animation.REVERSE);

            // Active animation
            anchorButton.startAnimation(alpha);

            // Closes any popup already showing so showAtLocation can place it again.
            dismiss();

            if (prevPoint.x != xPos || prevPoint.y != yPos) {

                Log.i(TAG, "show re-inflate prevPoint.x:" + prevPoint.x);
                mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Saves the checkbox state before buildView replaces the view, then restores it.
                boolean donotShowChecked = isDonotShowChecked();
                buildView(R.layout.no_menu_bar_popup);
                setDonotShowChecked(donotShowChecked);
            }
            showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);

            // Stored only after a show attempt with no exception, for the next position
            // comparison.
            prevPoint.set(xPos, yPos);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while positioning or showing is printed and logged, not passed to the
            // caller.
            Log.i(TAG, e.toString());
        }

    }
}
