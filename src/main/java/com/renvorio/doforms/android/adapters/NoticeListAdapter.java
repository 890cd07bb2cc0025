/*
 * Binds a list of Notice objects to rows that each have a title, a body, a More button and a
 * Dismiss button. The public notices field is read directly rather than through ArrayAdapter's own
 * storage, and getCount, getItem, getView and remove all work on it. More opens the notice's link
 * through a VIEW intent. Dismiss calls the dismissListener set from outside, and that listener can
 * find the Notice in the button's tag.
 */
package com.renvorio.doforms.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.data.Notice;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

import java.util.List;

public final class NoticeListAdapter extends ArrayAdapter {
    // Fields
    public List notices;
    /**
     * One listener shared by every row's Dismiss button; it tells rows apart only by the Notice
     * stored as the clicked view's tag.
     */
    public OnClickListener dismissListener;

    // Constructor
    public NoticeListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    // Methods
    @Override
    public final int getCount() {
        // While notices is null the list shows no rows.
        return notices != null ? notices.size() : 0;
    }

    @Override
    public final Object getItem(int i) {
        // Gives null for a null or empty list; on a non-empty list an index out of range still
        // throws.
        return (notices != null) && (notices.size() > 0) ? (Notice) notices.get(i) : null;
    }

    @Override
    public final View getView(int position, View inflateView, ViewGroup parent) {
        View notificationItemView = inflateView;
        // A recycled row is reused as it is; only a missing row is inflated from notice_list_item.
        if (notificationItemView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
            notificationItemView = layoutInflater.inflate(R.layout.notice_list_item, parent, false);
        }

        Notice n = (Notice) notices.get(position);
        TextView titleText = (TextView) notificationItemView.findViewById(R.id.title_text);
        TextView contentText = (TextView) notificationItemView.findViewById(R.id.content_text);
        Button moreButton = (Button) notificationItemView.findViewById(R.id.more_button);
        Button dismissButton = (Button) notificationItemView.findViewById(R.id.dismiss_button);
        // The tag is what lets the shared dismissListener know which notice to remove.
        dismissButton.setTag(n);
        CustomLayoutUtils customLayoutUtils = CustomLayoutUtils.INSTANCE;
        Context context = getContext();
        int noticeText = R.color.notice_text_default_color;
        customLayoutUtils.getClass();
        // The color stored under the theme key is used for all four texts, with
        // notice_text_default_color passed as the fallback.
        noticeText = CustomLayoutUtils.getCustomColor(context, "mb_notice_text_color", noticeText);
        titleText.setTextColor(noticeText);
        contentText.setTextColor(noticeText);
        moreButton.setTextColor(noticeText);
        dismissButton.setTextColor(noticeText);
        if (n != null) {
            String contentLink;
            titleText.setText(n.title);
            contentText.setText(n.body);
            moreButton.setTag(n.url);
            contentLink = n.url;
            // A null or empty link hides More.
            if (contentLink != null && !contentLink.equals("")) {
                moreButton.setVisibility(View.VISIBLE);
            } else {
                moreButton.setVisibility(View.GONE);
            }

            // Persistent notices cannot be dismissed. Both branches set visibility because a
            // recycled row may still show the previous notice's state.
            if (n.persistent) {
                dismissButton.setVisibility(View.GONE);
            } else {
                dismissButton.setVisibility(View.VISIBLE);
            }
        }

        moreButton.setOnClickListener(new OnClickListener() {
            public final void onClick(View view) {
                // Only a String tag, the URL stored during binding, starts an ACTION_VIEW intent;
                // a null tag does nothing.
                if (view.getTag() != null && (view.getTag() instanceof String)) {
                    String uriString = (String) view.getTag();
                    Intent i = new Intent("android.intent.action.VIEW");
                    Uri uri = Uri.parse(uriString);
                    i.setData(uri);
                    Context context = getContext();
                    context.startActivity(i);
                }
            }
        });
        dismissButton.setOnClickListener(dismissListener);
        return notificationItemView;
    }

    @Override
    public final void remove(Object notice) {
        Notice n = (Notice) notice;
        // A null list or a notice that is not in it is ignored; otherwise the notice is removed
        // and the list view is told to rebuild.
        if (notices != null && notices.contains(n)) {
            notices.remove(n);
            notifyDataSetInvalidated();
        }
    }
}
