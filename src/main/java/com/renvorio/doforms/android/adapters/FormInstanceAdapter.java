/*
 * Lists form records (FormInstance2) and filters them. getView fills each row from its item: the
 * row text with optional bold or retrieve-icon spans, the create date, meta with a download note,
 * a schedule or sequence icon, and a separator for "-" rows. In the multiple-choice layouts it
 * also wires a check box to callback and a row tap to listener. FormInstanceFilter scans allItems
 * on a worker thread by row text, by the search screen's XML condition and by scheduled day, then
 * replaces the adapter's shown list with the matches while allItems keeps every record.
 */
package com.renvorio.doforms.android.adapters;

import java.util.Locale;
import java.util.Date;
import java.text.DateFormat;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.data.FormInstance2;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;

import com.renvorio.doforms.android.listeners.ItemClickListener;
import paths.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public final class FormInstanceAdapter extends ArrayAdapter
{
    /**
     * When false, getView hides the schedule icon view; nothing here makes it visible again once
     * hidden.
     */
    public boolean showScheduleIcons = false;
    
    /* custom retrieve icon */
    public BitmapDrawable retrieveIcon = null;
    
    /**
     * Row layout to inflate; getView also compares it with the separator and multiple-choice
     * layouts.
     */
    public final int itemLayoutId;
    
    /**
     * Id of the row's main text view, which receives the spanned row text.
     */
    public final int textViewId;
    
    /**
     * Every record, the list that filtering scans; it is replaced by a copy at each publish.
     */
    public List<FormInstance2> allItems = new ArrayList();
    
    /**
     * The last filter's matches, copied into the adapter's shown list.
     */
    public List<FormInstance2> visibleItems = new ArrayList();
    
    /**
     * listener receives row taps and callback receives check box clicks; both are attached only in
     * the multiple-choice layouts and may stay null.
     */
    public ItemClickListener listener = null;
    public ItemClickListener callback = null;
    
    public FormInstanceAdapter(Context context, int itemLayoutResourceId, int resource, List<FormInstance2> items)
    {
        super(context, itemLayoutResourceId, resource, items);
        new Hashtable();
        
        // Both lists start as the very list given to ArrayAdapter, which it uses as the list it
        // shows.
        allItems = items;
        visibleItems = items;
        
        this.itemLayoutId = itemLayoutResourceId;
        this.textViewId = resource;
        
        try
        {
            // custom retrieve icon
            Uri retrieveIconUri = CustomLayoutUtils.INSTANCE.getCustomBitmapUri(this.getContext(), "mb_mmb_retrieve_icon");
            // retrieveIcon is assigned last, so any failure on the way leaves it null and rows
            // show no icon.
            if(retrieveIconUri != null)
            {
                String pathIcon = retrieveIconUri.getPath();
                File imgFile = new  File(pathIcon);
                if(imgFile.exists())
                {
                    Bitmap scaledBitmap = null;
                    
                    scaledBitmap = AppUtils.loadBitmapFromFile(pathIcon);
                    retrieveIcon = new BitmapDrawable(this.getContext().getResources(), scaledBitmap);
                }
            }
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public Filter getFilter()
    {
        // Built once and reused, so its cancelled flag and start date carry over to later filter
        // calls.
        if (this.filter == null) {
            this.filter = new FormInstanceFilter(this);
        }
        return this.filter;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // A recycled row still holds the previous item's content, so the fields below are set
        // again on every call.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(this.itemLayoutId, parent, false);
        }
        
        String plainText = ((FormInstance2)getItem(position)).extraInfo;
        SpannableString sp = new SpannableString(plainText);
        
        if(AppUtils.isCustomerBrandedApp(this.getContext()))
        {
            Log.i("", "getView text:" + plainText);
            
            // The bold span covers the first 18 characters, the length of that phrase, wherever in
            // the text the phrase appears.
            if(plainText.contains("Care Plan Addendum"))
            {
                StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
                sp.setSpan(boldSpan, 0, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            // The whole row text becomes exactly User Guide, dropping any bold span set above.
            if(plainText.contains("User Guide"))
            {
                String str = "User Guide";
                plainText = str;
                sp = new SpannableString(plainText);
            }
        }
        
        FormInstance2 item = (FormInstance2)getItem(position);
        
        /* custom retrieve icon */
        if(retrieveIcon != null)
        {
            String smsKey = item.smsKey;
            // Records with a non-empty smsKey stored in the retrieved folder get the icon; the new
            // SpannableString drops any spans set earlier.
            if(smsKey != null && !smsKey.equals("") && item.path.contains(StoragePaths.retrievedFolder))
            {
                plainText = android.device.StringHelpers.suffixed(plainText, "\t\t");
                sp = new SpannableString(plainText);
                // Falls back to 50 px when the row has no main text view; otherwise the icon is as
                // tall as a | glyph at that view's text size.
                int retrieveIconSize = 50;
                
                if(((TextView)convertView.findViewById(this.textViewId)) != null)
                {
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
                    paint.setTextSize(((TextView)convertView.findViewById(this.textViewId)).getTextSize());
                    Rect textBounds = new Rect();
                    paint.getTextBounds("|", 0, "|".length(), textBounds);
                    retrieveIconSize = textBounds.height();
                }
                
                retrieveIcon.setBounds(0, 0, retrieveIconSize, retrieveIconSize);
                ImageSpan imageSpan = new ImageSpan(retrieveIcon, ImageSpan.ALIGN_BASELINE);
                // The image span replaces the last character of the text.
                sp.setSpan(imageSpan, plainText.length()-1, plainText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        
        if(((TextView)convertView.findViewById(this.textViewId)) != null)
        {
            ((TextView)convertView.findViewById(this.textViewId)).setText(sp);
        }
        
        
        // show create date
        if(((TextView)convertView.findViewById(R.id.text2)) != null)
        {
            String createDateTime = ((FormInstance2)getItem(position)).createDate;
            
            ((TextView)convertView.findViewById(R.id.text2)).setText(createDateTime);
        }
        
        // The platform text2 id is distinct from the app's text2 above and shows the meta line; a
        // Downloading status appends the localized downloading text.
        if(((TextView)convertView.findViewById(android.R.id.text2)) != null)
        {
            String meta = ((FormInstance2)getItem(position)).meta;
            if("Downloading".equals(((FormInstance2)getItem(position)).status))
            {
                meta = android.device.StringHelpers.newBuilder(meta, " - ").append(this.getContext().getResources().getString(R.string.downloading)).toString();
            }
            ((TextView)convertView.findViewById(android.R.id.text2)).setText(meta);
            AppUtils.isCustomerBrandedApp(getContext());
        }
        
        //SCHEDULE ICON
        if(((ImageView)convertView.findViewById(R.id.scheduled_job_icon)) != null)
        {
            ImageView ivScheduleIcon = (ImageView)convertView.findViewById(R.id.scheduled_job_icon);
            
            if(this.showScheduleIcons)
            {
                // A record with a start time gets the scheduled icon even when it is also
                // sequenced; records with neither get no image.
                if(((FormInstance2)getItem(position)).hasStartTime() || ((FormInstance2)getItem(position)).isSequenced())
                {
                    Drawable drawable;
                    // scheduled jobs and sequenced jobs get different icons
                    if(((FormInstance2)getItem(position)).hasStartTime())
                    {
                        drawable = this.getContext().getDrawable(R.drawable.scheduled_job);
                    }
                    else
                    {
                        drawable = this.getContext().getDrawable(R.drawable.sequence_job);
                    }
                    
                    ivScheduleIcon.setImageDrawable(drawable);
                    
                    // center the icon on the first text line
                    TextView tvText = (TextView)convertView.findViewById(this.textViewId);
                    if(tvText != null)
                    {
                        // The row text is swapped for one short word to measure a single line,
                        // then restored with its spans. With a 60 px line and a 40 px icon, the
                        // top margin is (60 - 40) / 2 + 2 = 12. The icon's layout params must be
                        // RelativeLayout params with a pixel height.
                        CharSequence textHtml = tvText.getText();
                        
                        tvText.setText("DUMMY");//set some text
                        tvText.measure(0, 0);//measure the size of one line of text.
                        int textHeight = tvText.getMeasuredHeight();
                        
                        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)ivScheduleIcon.getLayoutParams();
                        rl.topMargin = ((textHeight - rl.height) / 2) + 2;
                        ivScheduleIcon.requestLayout();
                        
                        Log.i(FormInstanceAdapter.class.getSimpleName(), "getChildView topMargin:" + rl.topMargin);
                        
                        tvText.setText(textHtml);
                    }
                }
                else
                {
                    ivScheduleIcon.setImageDrawable(null);
                }
            }
            else
            {
                ivScheduleIcon.setVisibility(View.GONE);
            }
        }
        
        // custom layout with separator
        if(this.itemLayoutId == R.layout.simple_list_item_with_separator)
        {
            // Compares the row text as changed above, not the item's raw text; a "-" row shows the
            // separator instead of the text.
            if(plainText.equals("-"))
            {
                convertView.findViewById(android.R.id.text1).setVisibility(View.GONE);
                convertView.findViewById(R.id.hor_separator).setVisibility(View.VISIBLE);
            }
            else
            {
                convertView.findViewById(android.R.id.text1).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.hor_separator).setVisibility(View.GONE);
            }
        }
        // custom multiple choice layouts
        int EXTRA_LAYOUT2 = R.layout.two_item_multiple_choice2;
        int EXTRA_LAYOUT3 = R.layout.one_item_multiple_choice2;
        int EXTRA_LAYOUT4 = R.layout.two_item_dispatch;
        int EXTRA_LAYOUT5 = R.layout.one_item_multiple_choice;
        
        // Only these four layouts get the check box and click listeners; other layouts get none
        // here.
        if(this.itemLayoutId == EXTRA_LAYOUT2 || this.itemLayoutId == EXTRA_LAYOUT3 || this.itemLayoutId == EXTRA_LAYOUT4 || this.itemLayoutId == EXTRA_LAYOUT5)
        {
            if(((CheckBox)convertView.findViewById(R.id.twolinecheckbox)) != null)
            {
                CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.twolinecheckbox);
                Object checked = ((FormInstance2)getItem(position)).value;
                // Values that are not Boolean show the checkbox unchecked.
                if(checked instanceof Boolean)
                {
                    checkBox.setChecked((Boolean)checked);
                }
                else
                {
                    checkBox.setChecked(false);
                }
                checkBox.setTag(position);
                // Listeners are created on every bind, so a recycled view reports the position it
                // shows now.
                checkBox.setOnClickListener(new CheckClickListener(this, position));
            }
            
            convertView.setOnClickListener(new RowClickListener(this, position));
        }
        
        return convertView;
    }
    
    public FormInstanceFilter filter = null;

    /** The row's check box: keeps the checked state on the item and tells callback. */
    static final class CheckClickListener implements View.OnClickListener {
        /**
         * The position is fixed at bind time and resolved to an item only when clicked.
         */
        final FormInstanceAdapter adapter;
        final int position;

        CheckClickListener(FormInstanceAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            FormInstance2 item = (FormInstance2) adapter.getItem(position);
            // The check box has already toggled when onClick runs, so isChecked is the new state,
            // stored on the item before callback is told.
            item.value = ((CheckBox) v).isChecked();
            if (adapter.callback != null) {
                adapter.callback.onItemClick(v, item);
            }
        }
    }

    /** A tap on the row: tells listener (which opens the record). */
    static final class RowClickListener implements View.OnClickListener {
        final FormInstanceAdapter adapter;
        final int position;

        RowClickListener(FormInstanceAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (adapter.listener != null) {
                adapter.listener.onItemClick(v, (FormInstance2) adapter.getItem(position));
            }
        }
    }

    /**
     * The search screen's condition: project and form key, and one question of the record with
     * its answer ("(All)" any, "(Blank)" none, "from$to" a range, else text the answer contains,
     * ignoring case).
     */
    static final class SearchCondition {
        String projectId = "", formKey = "", question = "", answer = "";

        static SearchCondition parse(CharSequence constraint) {
            // Anything without <filter is a plain text query and yields null.
            if (constraint == null || !constraint.toString().contains("<filter")) return null;
            SearchCondition c = new SearchCondition();
            try {
                org.xmlpull.v1.XmlPullParser p = android.util.Xml.newPullParser();
                p.setInput(new java.io.StringReader(constraint.toString()));
                // Attributes are read only from the first start tag, the root element; missing
                // ones become empty strings.
                while (p.next() != org.xmlpull.v1.XmlPullParser.START_TAG) { }
                c.projectId = attribute(p, "project_id");
                c.formKey = attribute(p, "form_id");
                c.question = attribute(p, "question");
                c.answer = attribute(p, "answer");
            } catch (Exception e) {
                // A parse error is logged and the condition keeps what was read so far; empty
                // fields restrict nothing.
                Log.e("FormInstanceAdapter", "search condition " + constraint, e);
            }
            return c;
        }

        private static String attribute(org.xmlpull.v1.XmlPullParser p, String name) {
            String value = p.getAttributeValue(null, name);
            return value == null ? "" : value;
        }

        boolean matches(FormInstance2 item) {
            // An empty project id or form key matches any. A missing question or answer, or (All),
            // accepts the record without reading its file.
            if (!projectId.isEmpty() && !projectId.equals(item.projectId)) return false;
            if (!formKey.isEmpty() && !formKey.equals(item.formKey)) return false;
            if (question.isEmpty() || answer.isEmpty() || answer.equals("(All)")) return true;
            // Every other answer reads and parses the record's file for each item scanned.
            String value = valueOf(item.path).trim();
            if (answer.equals("(Blank)")) return value.isEmpty();
            int range = answer.indexOf('$');
            // Bounds are inclusive and either may be empty: "10$20" accepts 15 and 20, "$20"
            // accepts anything up to 20, and a blank value never matches a range.
            if (range >= 0) {
                String from = answer.substring(0, range), to = answer.substring(range + 1);
                return !value.isEmpty() && (from.isEmpty() || compare(value, from) >= 0) && (to.isEmpty() || compare(value, to) <= 0);
            }
            return value.toLowerCase(Locale.ROOT).contains(answer.toLowerCase(Locale.ROOT));
        }

        private static int compare(String a, String b) {
            try {
                // Numbers compare by value when both sides parse, so 9 is below 10; otherwise they
                // compare as text, where "9" sorts after "10".
                return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
            } catch (NumberFormatException e) {
                return a.compareTo(b); // dates (ISO 8601) and text
            }
        }

        /** The answer of the question in the record's XML (decrypted when records are kept encrypted), "" when it has none. */
        private String valueOf(String path) {
            // The try closes the stream; with KeyStoreCrypto.keyFileFlag set, the whole file is
            // decrypted into memory first.
            try (java.io.InputStream in = KeyStoreCrypto.keyFileFlag
                    ? new java.io.ByteArrayInputStream(KeyStoreCrypto.getInstance().decryptXmlFileBytes(path))
                    : new java.io.FileInputStream(path)) {
                org.xmlpull.v1.XmlPullParser p = android.util.Xml.newPullParser();
                p.setInput(in, null);
                for (int e = p.getEventType(); e != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; e = p.next()) {
                    // Takes the first element with the question's name; an element with child
                    // elements makes nextText throw, and the record then counts as having no
                    // answer.
                    if (e == org.xmlpull.v1.XmlPullParser.START_TAG && question.equals(p.getName())) {
                        return p.nextText();
                    }
                }
            } catch (Exception e) {
                Log.e("FormInstanceAdapter", "search in " + path, e);
            }
            return "";
        }
    }

    /**
     * Keeps the records whose row text contains the constraint (ignoring case), or, when the
     * constraint is the search screen's condition (SearchActivity.buildFilterXml), the records
     * that meet it; and, when a start date is set, whose scheduled day (due date of sequenced
     * jobs, start time of the others) is that day. A cancelled filter publishes nothing.
     */
    public static final class FormInstanceFilter extends Filter {
        final FormInstanceAdapter adapter;
        /**
         * volatile because setCancelled is called from the UI thread while performFiltering runs
         * on Filter's worker thread.
         */
        volatile boolean cancelled;
        Date startDateCondition;

        FormInstanceFilter(FormInstanceAdapter adapter) {
            this.adapter = adapter;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public void setStartDateCondition(Date date) {
            this.startDateCondition = date;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            SearchCondition search = SearchCondition.parse(constraint);
            // The text test applies only to a plain constraint; an XML condition or a null
            // constraint leaves it empty, so it passes every record.
            String text = constraint == null || search != null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
            // Days are compared as full date strings in the default locale and time zone, so the
            // time of day is ignored.
            String day = startDateCondition == null ? null
                    : DateFormat.getDateInstance(DateFormat.FULL).format(startDateCondition);
            List<FormInstance2> matches = new ArrayList<>();
            for (FormInstance2 item : adapter.allItems) {
                // Cancelling stops the scan early, and publishResults then drops the partial list.
                if (cancelled) break;
                String rowText = item.extraInfo == null ? "" : item.extraInfo.toLowerCase(Locale.ROOT);
                if (!text.isEmpty() && !rowText.contains(text)) continue;
                if (search != null && !search.matches(item)) continue;
                if (day != null) {
                    // Sequenced records use dueDate and the others sentDate; while a day is set, a
                    // record without that date is dropped.
                    Date when = item.isSequenced() ? item.dueDate : item.sentDate;
                    if (when == null || !day.equals(DateFormat.getDateInstance(DateFormat.FULL).format(when))) continue;
                }
                matches.add(item);
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Cancelled or missing results leave the shown list as it is.
            if (cancelled || results.values == null) return;
            // allItems is copied before clear() because, the first time, it is the very list
            // ArrayAdapter shows, and clear() would empty it.
            List<FormInstance2> all = adapter.allItems;
            adapter.visibleItems = (List<FormInstance2>) results.values;
            // The array adapter shows a copy of the matches; allItems keeps every record.
            adapter.allItems = new ArrayList<>(all);
            // Notification is held off during clear and addAll and sent once after them.
            adapter.setNotifyOnChange(false);
            adapter.clear();
            adapter.addAll(adapter.visibleItems);
            adapter.notifyDataSetChanged();
        }
    }
}
