/*
 * Feeds a dropdown with rows looked up in a local database table. setLookUpInfo names the table,
 * filters and display column before any query. runQueryOnBackgroundThread opens the FileDbAdapter
 * read-only for each query, fetches either all rows or those matching the typed text, and releases
 * it. newView inflates the row layout and scales its text once, bindView sets the caption from the
 * display column, and convertToString supplies that same caption to the widget.
 */
package com.renvorio.doforms.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppConstants;
import org.raltalor.collect.android.database.FileDbAdapter;

import java.util.Hashtable;

public final class DbLookupAdapter extends CursorAdapter
{
    public FileDbAdapter database;
    
    public String displayColumn;
    
    public String tableName;
    
    public boolean distinct;
    
    public boolean exactMatch;
    
    public String orderBy;
    
    public String limit;
    
    public boolean showUnderlying;
    
    public int dropDownResId;
    
    public float dropDownTextSize;
    
    public Hashtable filterMap;

    
    public DbLookupAdapter(Context context, Cursor cursor)
    {
        super(context, cursor);
        
        this.database = null;
        this.displayColumn = "";
        this.tableName = "";
        this.distinct = true;
        this.exactMatch = false;
        this.orderBy = "";
        // limit is passed as a string to both lookup queries, capping them at 500 rows.
        this.limit = "500";
        this.showUnderlying = false;
        this.dropDownResId = android.R.layout.simple_dropdown_item_1line;
        this.dropDownTextSize = 0.0F;
        // The FileDbAdapter is created here but opened only around each query.
        this.database = new FileDbAdapter(context);
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        String caption = this.convertToString(cursor);
        
        if(this.showUnderlying)
        {
            // A caption of the form value$$caption is split so the last part is shown and the
            // first is kept as the underlying value. For example, "42$$Widget" shows Widget with
            // underlying 42, and "a$$b$$c" shows c with a. Empty text or text without $$ is shown
            // whole, and the underlying value is only logged.
            String underlyingValue = caption;
            if(!caption.equalsIgnoreCase(""))
            {
                if(caption.contains("$$"))
                {
                    String[] captionsArr = caption.split("\\$\\$");
                    if(captionsArr.length >= 2)
                    {
                        caption = captionsArr[captionsArr.length-1];
                        underlyingValue = captionsArr[0];
                    }
                }
            }
            
            android.device.StringHelpers.logInfo("bindView captionText: ", caption, ", underlyingValue: ", underlyingValue, "DBLookupAdapter");
        }
        
        // A bare TextView row gets the caption directly; a composed row must hold a TextView with
        // id text.
        if (view instanceof TextView)
        {
            ((TextView)view).setText(caption);
        }
        else if (view instanceof ViewGroup)
        {
            ((TextView)view.findViewById(R.id.text)).setText(caption);
        }
    }
    
    /**
     * Maps a size name to a fraction that applyDropDownTextSize adds to the base text size;
     * unknown names give 0, and a null name throws at equals.
     */
    public final void setDropDownTextSize(String textSize)
    {
        if(AppConstants.isOffline)
        {
            android.device.StringHelpers.logDebug("setDropDownTextSize textSize:", textSize, "");
        }
        
        if(textSize.equals("xsmall"))
        {
            this.dropDownTextSize = -0.5F;
        }
        else if(textSize.equals("small"))
        {
            this.dropDownTextSize = -0.25F;
        }
        else if(textSize.equals("medium"))
        {
            this.dropDownTextSize = 0.0F;
        }
        else if(textSize.equals("large"))
        {
            this.dropDownTextSize = 0.25F;
        }
        else if(textSize.equals("xlarge"))
        {
            this.dropDownTextSize = 0.5F;
        }
        else
        {
            this.dropDownTextSize = 0.0F;
        }
    }
    
    @Override
    public String convertToString(Cursor cursor)
    {
        String caption = "";
        if (cursor != null)
        {
            try
            {
                // A missing display column or any cursor error is printed and yields the empty
                // caption.
                caption = cursor.getString(cursor.getColumnIndexOrThrow(this.displayColumn));
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return caption;
    }
    
    public final void applyDropDownTextSize(TextView textView)
    {
        // Scales the view's current pixel size, so 20 px with "small" (-0.25) becomes 15 px.
        // Because it starts from the current size, a second call would compound; only newView
        // calls it, once per inflated view, so recycled rows keep their size.
        float newSize = textView.getTextSize() + ((dropDownTextSize * textView.getTextSize()));
        if(AppConstants.isOffline)
        {
            Log.i("", "setDropDownTextSize newSize:" + newSize + ", dropDownTextSize:" + this.dropDownTextSize);
        }
        // Pixel units match getTextSize, which returns pixels.
        textView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, newSize);
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        if(AppConstants.isOffline)
        {
            StringBuilder builder = new StringBuilder("newView dropDrowResId:");
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(this.dropDownResId, "", builder);
        }
        
        LayoutInflater inflater = LayoutInflater.from(context);
        // dropDownResId must be set before views are created; it defaults to the platform's
        // one-line dropdown item.
        View view = inflater.inflate(this.dropDownResId, parent, false);
        
        if (view instanceof TextView)
        {
            TextView textView = (TextView)view;
            textView.setText(convertToString(cursor));
            applyDropDownTextSize(textView);
        }
        else if (view instanceof ViewGroup)
        {
            TextView textView = (TextView)view.findViewById(R.id.text);
            textView.setText(convertToString(cursor));
            applyDropDownTextSize(textView);
        }
        return view;
    }
    
    /**
     * The lookup the adapter queries: table, filters and field, then the sort flag, the search
     * mode and the sort type that FileDbAdapter's lookup queries take; with chooseOneField the
     * underlying value is not shown beside the caption.
     */
    public final void setLookUpInfo(String table, Hashtable filters, String field, boolean sortLookupList,
                                    boolean searchWildCard, String sortType, boolean chooseOneField)
    {
        this.tableName = table;
        this.filterMap = filters;
        this.displayColumn = field;
        this.distinct = sortLookupList;
        this.exactMatch = searchWildCard;
        this.orderBy = sortType;
        this.showUnderlying = !chooseOneField;
    }

    public final void setDropDrowResId(int resId)
    {
        this.dropDownResId = resId;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint)
    {
        getCursor();
        
        // Runs on the filter's worker thread; the database is opened read-only for each query and
        // released once the cursor is built.
        this.database.openReadOnly();
        // A null constraint fetches every row up to the limit; otherwise getLookupCursor is also
        // given the typed text and exactMatch.
        if (constraint == null)
        {
            Cursor lookupCursor = this.database.getLookupAllCursor(this.tableName, this.filterMap, this.displayColumn, this.limit, this.distinct, this.orderBy, null);
            this.database.release();
            return lookupCursor;
        }
        Cursor lookupCursor = this.database.getLookupCursor(this.tableName, this.filterMap, this.displayColumn, constraint.toString(), this.limit, this.distinct, this.exactMatch, this.orderBy);
        
        this.database.release();
        return lookupCursor;
    }
}
