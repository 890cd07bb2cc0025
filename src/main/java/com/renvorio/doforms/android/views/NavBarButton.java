/*
 * A navigation-bar button whose icon and caption are inflated from a layout, with icon, tint,
 * caption text, caption colour and visibility open to override through CustomLayoutUtils. setup
 * stores the keys and resource ids that inflateAndBind then reads, so it has to run before the
 * button is used. updateCaption later rebuilds the caption with a count and tells the registered
 * NotifyTextChanged listener. The click listener is also kept in a field so it can be read back.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

public final class NavBarButton extends RelativeLayout {
    public String bitmapName = null;
    public TextView captionView = null;
    public int captionResId;
    public String captionKey = null;
    public int iconResId;
    public View.OnClickListener clickListener;
    public NavBarButton$NotifyTextChanged textChangedListener;

    public NavBarButton(Context context) {
        super(context);
    }

    public final void setup(Context context, int drawableId, int iconResId, int captionResId,
                            String bitmapName, String captionKey) {
        // These fields must be set before inflateAndBind, which reads bitmapName and captionKey to
        // choose between custom and default content.
        this.bitmapName = bitmapName;
        this.captionKey = captionKey;
        this.captionResId = captionResId;
        this.iconResId = iconResId;
        inflateAndBind(context, context.getString(captionResId), iconResId);
    }

    public final void inflateAndBind(Context context, String caption, int iconResId) {
        ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.nav_bar_button, this, true);
        setBackgroundDrawable(new NavBarSelectorDrawable(context));

        ImageView iconView = (ImageView) findViewById(R.id.icon);
        if (iconView != null) {
            // With a bitmap name, a custom image is used when CustomLayoutUtils returns a URI for
            // it, otherwise the iconResId resource; without a bitmap name the resource is always
            // used.
            if (this.bitmapName != null) {
                CustomLayoutUtils instance = CustomLayoutUtils.INSTANCE;
                instance.getClass();
                Uri iconUri = CustomLayoutUtils.getCustomBitmapUri(context, this.bitmapName);
                if (iconUri != null) {
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), iconUri.getPath());
                    String colorKey = android.device.StringHelpers.appendToString(new StringBuilder(), this.bitmapName, "_color");

                    // The icon is tinted only when these preferences hold the bitmap name plus
                    // "_color"; SRC_ATOP keeps the image's alpha and replaces its colours.
                    if (context.getSharedPreferences("layout pref name", Context.MODE_PRIVATE).contains(colorKey)) {
                        int iconColor = CustomLayoutUtils.getCustomColor(context,
                                android.device.StringHelpers.appendToString(new StringBuilder(), this.bitmapName, "_color"),
                                R.drawable.white);
                        drawable.clearColorFilter();
                        drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
                    }
                    iconView.setBackground(drawable);
                } else {
                    iconView.setBackgroundResource(iconResId);
                }

                // This visibility check applies only to buttons with a bitmap name, and it runs
                // whether or not a custom image was found.
                if (!instance.isNavItemsBtnVisible(context, this.bitmapName)) {
                    setVisibility(View.GONE);
                }
            } else {
                iconView.setBackgroundResource(iconResId);
            }
        }

        this.captionView = (TextView) findViewById(R.id.caption_textview);
        TextView captionView = this.captionView;
        if (captionView != null) {
            String customCaption = this.captionKey;
            if (customCaption != null) {
                CustomLayoutUtils instance2 = CustomLayoutUtils.INSTANCE;
                instance2.getClass();
                captionView.setText(CustomLayoutUtils.getCustomText(context, this.captionKey, caption));
            } else {
                captionView.setText(caption);
            }

            this.captionView.setTextColor(CustomLayoutUtils.INSTANCE.getCustomColor(context, "mb_icon_text_color", R.color.contents_text));
        }
    }

    public final void updateCaption(Context context, int count) {
        if (this.captionView != null) {
            // The caption is rebuilt from the resource each time rather than from the current
            // text, so counts don't stack: "Inbox" with count 3 shows "Inbox (3)", and a later
            // count of 5 shows "Inbox (5)".
            String updatedCaption = context.getString(this.captionResId);

            if (this.captionKey != null) {
                CustomLayoutUtils instance = CustomLayoutUtils.INSTANCE;
                instance.getClass();
                updatedCaption = CustomLayoutUtils.getCustomText(context, this.captionKey, updatedCaption);
            }

            this.captionView.setText(String.format("%s (%d)", updatedCaption, count));

            // The listener runs after the text is set, so getCaption already returns the new
            // caption.
            NavBarButton$NotifyTextChanged listener = this.textChangedListener;
            if (listener != null) {
                listener.notify(this);
            }
        }
    }

    public final String getBitmapName() {
        return this.bitmapName;
    }

    /**
     * Returns an empty string until inflateAndBind has found the caption view.
     */
    public String getCaption() {
        TextView captionView = this.captionView;
        if (captionView != null) {
            return captionView.getText().toString();
        }
        return "";
    }

    public final int getCaptionResId() {
        return this.captionResId;
    }

    public final int getIconResId() {
        return this.iconResId;
    }

    public final OnClickListener getOnClickListener() {
        return this.clickListener;
    }

    public final void setNotifyTextChanged(NavBarButton$NotifyTextChanged listener) {
        this.textChangedListener = listener;
    }

    @Override
    public final void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        // View has no public getter for its click listener, so a copy is kept for
        // getOnClickListener.
        this.clickListener = listener;
    }

    /**
     * Unlike updateCaption, this does not notify the text-changed listener.
     */
    public final void setText(String newText) {
        if (this.captionView != null) {
            this.captionView.setText(newText);
        }
    }
}
