/*
 * A TextView styled as a non-editable dropdown field. Its options live in a ListView held in a
 * PopupWindow. The constructor builds the popup, but only if the view is enabled at construction,
 * and installs SelectDropdownClickListener as the real click handler. A click runs any caller
 * listener, which can set cancelPopup, then shows the popup below the field. Picking an item
 * dismisses the popup, copies the item's text into the field, and forwards the pick to the
 * caller's item listener. setAdapter sets pendingHeightUpdate, which SelectDropdownRunnable clears
 * after clamping the popup height to maxPopupHeight.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;

import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;

public class SelectDropdown extends TextView implements AdapterView.OnItemClickListener
{
    public static final int UNSET_VALUE = 0;
    /**
     * Reset to false before each click's caller listener runs, so setting it cancels the popup for
     * that click only.
     */
    public boolean cancelPopup = false;

    /**
     * Upper bound on popup height, computed once from the context and applied by
     * SelectDropdownRunnable.
     */
    public final int maxPopupHeight;
    public ListView listView = null;
    public PopupWindow popupWindow = null;
    /**
     * Caller's click listener, kept here rather than on the view so the internal click listener
     * stays attached.
     */
    public OnClickListener clickListener;
    public AdapterView.OnItemClickListener userItemClickListener;
    public boolean pendingHeightUpdate = false;

    public SelectDropdown(Context context,final FormEntryPrompt p) {
        super(context, null);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
        setHorizontallyScrolling(false);

        // TYPE_NULL makes the field non-editable, so a tap opens the list rather than text input.
        setInputType(InputType.TYPE_NULL);
        setBackgroundResource(android.R.drawable.edit_text);
        setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
        maxPopupHeight = AppUtils.getMaxDropdownHeight(context);

        // If the EditText is disabled, prevent popup to show up.
        if (isEnabled()) {
            Resources res = context.getResources();
            if (listView == null) {
                listView = new ListView(context);
                listView.setOnItemClickListener(this);

                final int itemPadding = res.getDimensionPixelSize(R.dimen.dim_unit);
                // The negative top padding pulls the list up by one dimension unit, while the
                // other three sides get that unit as padding.
                listView.setPadding(
                    itemPadding, -itemPadding, itemPadding, itemPadding);
                listView.setBackgroundResource(R.drawable.selectone_dropdown_border);
                listView.setCacheColorHint(Color.TRANSPARENT);
            }

            // A view can have only one parent, so the list is detached before it is added to the
            // new layout.
            if (listView.getParent() != null) {
                final ViewGroup parent = (ViewGroup)listView.getParent();
                parent.removeView(listView);
            }

            final LinearLayout layout = new LinearLayout(context);
            layout.addView(listView);
            // After addView the list carries LinearLayout params, so this cast holds. Setting
            // MATCH_PARENT makes the list fill the popup's width.
            android.widget.LinearLayout.LayoutParams itemparams = (android.widget.LinearLayout.LayoutParams)listView.getLayoutParams();
            itemparams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            popupWindow = new PopupWindow(context);
            popupWindow.setContentView(layout);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            popupWindow.setFocusable(true);
        }

        // Justification 0, 1 and 2 map to left, center and right. Any other value keeps the
        // default gravity.
        if (p.mTreeElement.hasJustification()) {
            TreeElement t = p.mTreeElement;
            if (t.getAnswerJustification() == 0) {
                this.setGravity(Gravity.LEFT);
            } else if (t.getAnswerJustification() == 1) {
                this.setGravity(Gravity.CENTER);
            } else if ( t.getAnswerJustification() == 2) {
                this.setGravity(Gravity.RIGHT);
            }
        }
        // Goes through super because this class's setOnClickListener only stores the listener.
        super.setOnClickListener(new SelectDropdownClickListener(this));
    }

    public ListAdapter getAdapter() {
        return listView == null ? null : listView.getAdapter();
    }

    public void setAdapter(ListAdapter a) {
        // Requires listView, which exists only if the view was enabled when constructed. The flag
        // marks that the popup height must be recomputed for the new content.
        listView.setAdapter(a);
        pendingHeightUpdate = true;
    }

    @Override
    public final void onItemClick(android.widget.AdapterView parent, View view, int position, long id) {
        // The popup closes before the text changes, and the caller's listener runs last, so it
        // sees the new text.
        popupWindow.dismiss();
        setText(parent.getItemAtPosition(position).toString());

        if (userItemClickListener != null) {
            userItemClickListener.onItemClick(parent, view, position, id);
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int old_w, int old_h) {
        Log.d("SelectDropdown", String.format("onSizeChanged : %1$d->%2$d %3$d->%4$d", old_w, w, old_h, h));
        super.onSizeChanged(w, h, old_w, old_h);
        // Zero widths are ignored. Otherwise the popup tracks the field's width, and a popup that
        // is showing keeps its current height.
        if (popupWindow != null && w > 0) {
            if (!popupWindow.isShowing()) {
                popupWindow.setWidth(w);
            } else {
                popupWindow.update(w, popupWindow.getHeight());
            }
            Log.d("SelectDropdown", "onSizeChanged popupHeight:"+popupWindow.getHeight());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling drops the popup for good. Re-enabling does not rebuild it, so later clicks
        // show nothing.
        if (!enabled && popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Only stores the listener. SelectDropdownClickListener calls it before deciding whether
        // to show the popup.
        clickListener = l;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        userItemClickListener = l;
    }

    public void setDropdownBackground(int resid) {
    }
}
