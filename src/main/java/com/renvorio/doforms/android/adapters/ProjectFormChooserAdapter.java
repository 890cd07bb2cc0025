/*
 * Builds the rows of a RecyclerView in which the user picks a form: an optional title row, then
 * for each project a header and its forms read from the forms database, plus cells that mirror
 * buttons of the main screen's tab bar. The constructors read the projects from the given cursor
 * and append each project's forms in order. Only then do they splice in the tab-button cells,
 * because where those cells go and which project they carry depend on the rows already built.
 * getItemViewType maps each CellItem to one of three view types that onCreateViewHolder inflates,
 * and onBindViewHolder fills in captions, thumbnails, colours and a click listener from stored
 * layout preferences. A tap on a form starts form entry with the form's details as extras and
 * records the project and form ids, which findSelectedPosition later matches against.
 */
package com.renvorio.doforms.android.adapters;

import com.renvorio.doforms.android.utilities.AppConstants;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.tasks.FormSynchronizerTask;
import com.renvorio.doforms.android.utilities.BitmapLoader;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.views.FormListTitleView;
import com.renvorio.doforms.android.views.NavBarButton;
import com.renvorio.doforms.android.views.NavBarButton$NotifyTextChanged;
import com.renvorio.doforms.android.tablet.activities.TabletProjectFormChooserList;
import com.renvorio.doforms.android.utilities.AppUtils;
import org.raltalor.collect.android.database.FileDbAdapter;
import paths.StoragePaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class ProjectFormChooserAdapter extends RecyclerView.Adapter
{
    /**
     * Static, so one bitmap cache is shared by every adapter instance; the first constructor to
     * run finds it null and creates it, and later adapters reuse it.
     */
    public static androidx.collection.LruCache imageCache;
    public final Context context;
    public final int itemLayoutId;
    public ArrayList projects;
    /**
     * Flat list of every row in display order: the top title, project headers, forms and
     * tab-button cells. Its indexes are the adapter positions.
     */
    public final ArrayList cellItems;
    public boolean gridMode;
    public boolean hasTopTitle;
    public final boolean showHeaders;
    public String title;
    public Intent launchIntent;
    /**
     * Height in pixels of the configured number of caption lines. Zero means it has not been
     * measured yet; the first form or tab cell bound measures it, and later binds reuse it.
     */
    public int textHeight;
    public boolean pendingRefresh;
    public ProgressDialog progressDialog;
    /**
     * Set by a tap on a form cell and compared by findSelectedPosition together with
     * selectedFormId.
     */
    public String selectedProjectId;
    public String selectedFormId;
    public int headerTextColor;
    public int headerDividerHeight;
    public int headerDividerColor;
    public FormSynchronizerTask synchronizerTask;

    /**
     * Shows headers with no top title, and inserts the tab cells after all the forms have been
     * added.
     */
    public ProjectFormChooserAdapter(Context context, Cursor cursor, int i)
    {
        cellItems = new ArrayList();
        gridMode = false;
        hasTopTitle = false;
        showHeaders = true;
        title = "";
        launchIntent = null;
        textHeight = 0;
        pendingRefresh = false;

        // Only the first adapter created builds the shared cache; any other adapter keeps the
        // existing one.
        if(imageCache == null)
            imageCache = BitmapLoader.INSTANCE.createCache();

        this.context = context;
        itemLayoutId = i;
        // The projects must be loaded before the loop below, which walks them to append each
        // project's header and forms.
        loadProjects(cursor);
        if(projects != null)
        {
            for(Project project : (ArrayList<Project>)projects)
                addProjectForms(context, project.projectID, project.projectName);
        }
        // Runs last because the position where the tab cells are inserted and the project they
        // copy both come from the rows built above.
        buildNavBarItems();
    }

    /**
     * flag puts a title row at index 0 and flag1 controls project headers; otherwise the steps
     * match the other constructor.
     */
    public ProjectFormChooserAdapter(Context context, Cursor cursor, int i, boolean flag, boolean flag1)
    {
        cellItems = new ArrayList();
        gridMode = false;
        title = "";
        launchIntent = null;
        textHeight = 0;
        pendingRefresh = false;

        if(imageCache == null)
            imageCache = BitmapLoader.INSTANCE.createCache();

        this.context = context;
        itemLayoutId = i;
        hasTopTitle = flag;
        showHeaders = flag1;
        if(flag)
        {
            // The title row carries no project or form ids, and getItemViewType turns it into view
            // type 2.
            CellItem cellitem = new CellItem(this, null);
            cellitem.isHeader = false;
            cellitem.projectName = "";
            cellitem.isTopTitle = true;
            cellItems.add(cellitem);
        }
        loadProjects(cursor);
        if(projects != null)
        {
            for(Project project : (ArrayList<Project>)projects)
                addProjectForms(context, project.projectID, project.projectName);
        }
        buildNavBarItems();
    }

    public static Uri getUriToDrawable(Context context, int i)
    {
        // Copies the drawable resource to a PNG file named after its resource id, so that code
        // which loads by Uri can also show it. For example, resource id 2131230880 gives
        // "<formlistDir>2131230880.png". The file is written only when it is missing, so later
        // calls reuse it.
        File file = new File((new StringBuilder()).append(StoragePaths.formlistDir).append(i).append(".png").toString());
        Log.i("TabletProjectFormChooserList", (new StringBuilder()).append("getUriToDrawable file:").append(file.getAbsolutePath()).append(", existed: ").append(file.exists()).toString());
        if(!file.exists())
            try
            {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), i);
                FileOutputStream fileoutputstream = new FileOutputStream(file);
                // Quality 100 with PNG compression; the decoded bitmap is recycled once it has
                // been written, because only the file is used afterwards.
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fileoutputstream);
                fileoutputstream.flush();
                fileoutputstream.close();
                bitmap.recycle();
            }
            catch(FileNotFoundException exception)
            {
                exception.printStackTrace();
            }
            catch(IOException exception)
            {
                exception.printStackTrace();
            }
        // The Uri is returned even when writing failed and was only logged, so callers can get a
        // Uri to a file that does not exist.
        Uri uri = Uri.fromFile(file);
        Log.i("TabletProjectFormChooserList", (new StringBuilder()).append("getUriToDrawable ").append(uri.getPath()).toString());
        return uri;
    }

    // True for form cells that are followed by another form of the same project
    public static boolean needsDivider(RecyclerView.ViewHolder viewholder)
    {
        // Only CellViewHolder rows qualify, so the title row never gets a divider. Tab-button
        // cells never set isLastItemInGroup, so each of them counts as needing one.
        if(viewholder instanceof CellViewHolder)
        {
            CellItem cellitem = ((CellViewHolder)viewholder).cellItemData;
            if(!cellitem.isHeader && !cellitem.isLastItemInGroup)
                return true;
        }
        return false;
    }

    /**
     * Adds one header (if headers are shown) and then every form of project projectId, in cursor order.
     * The final row is flagged isLastItemInGroup, which needsDivider relies on.
     */
    public final void addProjectForms(Context context, String projectId, String projectName)
    {
        // The header holds only the project id and name; it has no form fields, and isHeader sends
        // it to the header layout.
        if(showHeaders)
        {
            CellItem cellitem = new CellItem(this, null);
            cellitem.isHeader = true;
            cellitem.projectID = projectId;
            cellitem.projectName = projectName;
            cellItems.add(cellitem);
        }

        FileDbAdapter filedbadapter = new FileDbAdapter(context);
        filedbadapter.openReadOnly();
        // The cursor yields only this project's forms; rows keep the cursor's order.
        Cursor cursor = filedbadapter.getAvailableForms(projectId);
        if(cursor != null)
        {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop adds no
            // form cells and the project shows only its header.
            cursor.moveToFirst();
            while(!cursor.isAfterLast())
            {
                CellItem cellitem1 = new CellItem(this, null);
                cellitem1.isHeader = false;
                cellitem1.projectID = cursor.getString(cursor.getColumnIndex("project_id"));
                cellitem1.projectName = cursor.getString(cursor.getColumnIndex("project_name"));
                cellitem1.formName = cursor.getString(cursor.getColumnIndex("form_name"));
                cellitem1.formKey = cursor.getString(cursor.getColumnIndex("form_key"));
                cellitem1.formID = cursor.getString(cursor.getColumnIndex("form_id"));
                cellitem1.filePath = cursor.getString(cursor.getColumnIndex("path"));
                // Marks the last form of this project, which ends its group of dividers.
                if(cursor.isLast())
                    cellitem1.isLastItemInGroup = true;
                cellItems.add(cellitem1);
                Log.i("TabletProjectFormChooserList", (new StringBuilder()).append("addFormsToList ").append(cellitem1).toString());
                cursor.moveToNext();
            }
        }
        // The nested finally releases the database adapter even if closing the cursor throws.
        try
        {
            if(cursor != null && !cursor.isClosed())
                cursor.close();
        }
        finally
        {
            filedbadapter.release();
        }
    }

    /**
     * Builds cells for tab-bar buttons and inserts them as a block into cellItems. This happens
     * only when the context is an Activity whose parent is a NavBarStyleMainActivity; in any other
     * case the list stays as it is.
     */
    public final void buildNavBarItems()
    {
        ArrayList arraylist = new ArrayList();
        Context context1 = context;
        if(context1 instanceof Activity)
        {
            // By default the block goes after every existing row.
            int insertPosition = cellItems.size();
            // The "show_form_view_display_icons_com" setting picks the position: "last", or a
            // missing setting, appends the block at the end; any other value puts it near the top.
            boolean atLast = CustomLayoutUtils.getCustomText(context1, "show_form_view_display_icons_com", "last").equals("last");
            android.device.StringHelpers.logInfoValueLast("isNavItemsFormViewAtLast ", "CustomLayoutUtils", atLast);
            String projectID;
            String projectName;
            if(!atLast)
            {
                // For example, with headers and rows [header A, form A1], position 1 puts the tab
                // cells right after header A. With no headers they go first.
                if(showHeaders && cellItems.size() > 0)
                    insertPosition = 1;
                else
                    insertPosition = 0;
                // A title row outranks the rule above. With rows [title, header A, form A1],
                // position 1 puts the tab cells between the title and header A, and they copy
                // header A's project.
                if(hasTopTitle)
                    insertPosition = 1;
                if(cellItems.size() > insertPosition)
                {
                    // The tab cells take the project of the row currently at the insertion point,
                    // so their intents and selection carry that project.
                    projectID = ((CellItem)cellItems.get(insertPosition)).projectID;
                    projectName = ((CellItem)cellItems.get(insertPosition)).projectName;
                } else
                {
                    projectID = "";
                    projectName = "";
                }
            } else
            {
                // When placed at the end the tab cells belong to no project and get empty ids.
                projectID = "";
                projectName = "";
            }
            Activity activity = (Activity)context1;
            if(activity.getParent() instanceof NavBarStyleMainActivity)
            {
                NavBarStyleMainActivity parent = (NavBarStyleMainActivity)activity.getParent();
                ArrayList buttons = new ArrayList();
                // For the package name fixed here, only the parent's sent and saved buttons are
                // considered, and only when matching records exist. Any other package offers every
                // tab that its settings mark as shown.
                if(parent.getPackageName().equals("com.example.partner.android"))
                {
                    // The sent and saved buttons are only shown when there are matching records
                    if(parent.sentFormsButton != null)
                    {
                        FileDbAdapter sentdb = new FileDbAdapter(parent);
                        sentdb.open();
                        // Counts all sent records; no project or form filter is applied here.
                        Cursor sentcursor = sentdb.querySentRecords("", "", 0, "form_name ASC, createdate ASC", false);
                        try
                        {
                            Log.i("NavBarStyleMainActivity", "getNavBarButtons sent count: " + sentcursor.getCount());
                            if(sentcursor.getCount() > 0)
                                buttons.add(parent.sentFormsButton);
                            else
                                Log.i("NavBarStyleMainActivity", "getNavBarButtons no sent record");
                        }
                        finally
                        {
                            try
                            {
                                if(sentcursor != null && !sentcursor.isClosed())
                                    sentcursor.close();
                            }
                            finally
                            {
                                sentdb.release();
                            }
                        }
                    }
                    if(parent.savedFormsButton != null)
                    {
                        FileDbAdapter saveddb = new FileDbAdapter(parent);
                        saveddb.open();
                        // With all filters null this counts every saved record sorted by creation
                        // date; one record is enough to show the saved button.
                        Cursor savedcursor = saveddb.queryFilesByProjectForm("createdate ASC", null, null, null);
                        try
                        {
                            if(savedcursor.getCount() > 0)
                            {
                                Log.i("NavBarStyleMainActivity", "getNavBarButtons saved count: " + savedcursor.getCount());
                                buttons.add(parent.savedFormsButton);
                            } else
                            {
                                Log.i("NavBarStyleMainActivity", "getNavBarButtons no saved record");
                            }
                        }
                        finally
                        {
                            try
                            {
                                if(savedcursor != null && !savedcursor.isClosed())
                                    savedcursor.close();
                            }
                            finally
                            {
                                saveddb.release();
                            }
                        }
                    }
                } else
                {
                    // Walks the tab widget's children in tab order, so the tab cells keep the tab
                    // bar's order.
                    for(int i = 0; i < parent.tabHost.getTabWidget().getChildCount(); i++)
                    {
                        NavBarButton tabview = (NavBarButton)parent.tabHost.getTabWidget().getChildTabViewAt(i);
                        String bitmapName = tabview.getBitmapName();
                        String[][] itemPairs = CustomLayoutUtils.INSTANCE.navItemKeys;
                        // Look up the item key for this tab's bitmap and whether it is shown in the form view
                        String itemKey = null;
                        boolean visible = false;
                        // Each pair holds an item key at index 0 and a bitmap name at index 1. The
                        // first pair whose bitmap name matches decides the key, and a tab with no
                        // match stays hidden.
                        for(String[] pair : itemPairs)
                        {
                            if(pair[1].equals(bitmapName))
                            {
                                itemKey = pair[0];
                                // The tab is shown only when the "<itemKey>_in_form_view" setting
                                // is exactly "true"; a missing setting counts as "false".
                                visible = CustomLayoutUtils.getCustomText(parent, itemKey + "_in_form_view", "false").equals("true");
                                break;
                            }
                        }
                        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfo("isNavItemsFormViewVisible ", itemKey, "_in_form_view: ", visible, "CustomLayoutUtils");
                        if(visible)
                        {
                            Log.i("NavBarStyleMainActivity", "getNavBarButtons: tabView:" + parent.getString(tabview.getCaptionResId()));
                            // A tab tagged "Review" is never mirrored, even when its setting is
                            // true.
                            if(!"Review".equals(tabview.getTag()))
                                buttons.add(tabview);
                        }
                    }
                }
                NavBarButton[] navbarbuttons = (NavBarButton[])buttons.toArray(new NavBarButton[buttons.size()]);
                StringBuilder stringbuilder = new StringBuilder("getNavBarButtons size:");
                com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(navbarbuttons.length, "NavBarStyleMainActivity", stringbuilder);
                for(NavBarButton navbarbutton : navbarbuttons)
                {
                    NavBarCellItem navbarcellitem = new NavBarCellItem(this, null);
                    navbarcellitem.button = navbarbutton;
                    navbarcellitem.isHeader = false;
                    navbarcellitem.formKey = "";
                    navbarcellitem.formName = "";
                    // Tab cells have no real form id; the button's bitmap name takes its place, so
                    // these cells can still be told apart.
                    navbarcellitem.formID = navbarbutton.getBitmapName();
                    navbarcellitem.projectID = projectID;
                    navbarcellitem.projectName = projectName;
                    // Registers a listener on the button, so a change to its caption rebinds the
                    // list and the cell shows the new text.
                    navbarbutton.setNotifyTextChanged(new NavBarTextListener(this));
                    arraylist.add(navbarcellitem);
                }
            }
            // Skipping an empty block leaves cellItems unchanged when no buttons qualify.
            if(arraylist.size() > 0)
                cellItems.addAll(insertPosition, arraylist);
        }
    }

    /**
     * Replaces the project list with one Project per cursor row, in cursor order. A null cursor
     * leaves an empty list, so no headers or forms are added.
     */
    public final void loadProjects(Cursor cursor)
    {
        projects = new ArrayList();
        if(cursor != null)
        {
            cursor.moveToFirst();
            while(!cursor.isAfterLast())
            {
                Project project = new Project(this, null);
                project.projectID = cursor.getString(cursor.getColumnIndex("project_id"));
                project.projectName = cursor.getString(cursor.getColumnIndex("project_name"));
                projects.add(project);
                cursor.moveToNext();
            }
        }
    }

    /**
     * Returns the index of the first form or tab cell whose project and form ids equal the
     * recorded selection. Headers and the title row are skipped. It returns 0 when nothing
     * matches, which includes the case where no tap has been recorded yet.
     */
    public final int findSelectedPosition()
    {
        if(cellItems != null)
        {
            for(int i = 0; i < cellItems.size(); i++)
            {
                if(cellItems.get(i) != null && !((CellItem)cellItems.get(i)).isHeader && !((CellItem)cellItems.get(i)).isTopTitle && ((CellItem)cellItems.get(i)).projectID.equals(selectedProjectId) && ((CellItem)cellItems.get(i)).formID.equals(selectedFormId))
                    return i;
            }

        }
        return 0;
    }

    /**
     * An index past the end counts as not a header, so getItemViewType falls back to view type 1
     * for it.
     */
    public final boolean isHeaderAt(int i)
    {
        if(cellItems.size() > i)
            return ((CellItem)cellItems.get(i)).isHeader;
        else
            return false;
    }

    /**
     * Counts every row, including the title, headers and tab cells; each of them is a separate
     * adapter position.
     */
    @Override
    public final int getItemCount()
    {
        if(cellItems != null)
            return cellItems.size();
        else
            return 0;
    }

    /**
     * Type 2 is the title row, 0 a project header and 1 any form or tab cell; onCreateViewHolder
     * uses the same numbers.
     */
    @Override
    public final int getItemViewType(int i)
    {
        if(isTopTitleAt(i))
            return 2;
        return isHeaderAt(i) ? 0 : 1;
    }

    /**
     * Same bounds rule as isHeaderAt: an index past the end is not the title.
     */
    public final boolean isTopTitleAt(int i)
    {
        if(cellItems.size() > i)
            return ((CellItem)cellItems.get(i)).isTopTitle;
        else
            return false;
    }

    /**
     * In grid mode the image is sized to its column before loading. The list layout keeps its size
     * and loads at the view's height.
     */
    public final void setThumbnailFromUri(ImageView imageview, Uri uri)
    {
        if(gridMode)
        {
            int i = context.getResources().getInteger(R.integer.gridview_num_column);
            DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
            float f = displaymetrics.widthPixels;
            int j = (int)(context.getResources().getDimension(R.dimen.form_grid_margin) * 2F);
            // Column width minus both grid margins minus 4dp on each side. For example, 1080 px
            // across 3 columns with a 16 px margin pair at 2x density gives 360 - 16 - 16 = 328.
            int k = (int)(f / (float)i - (float)j - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4F, displaymetrics) * 2F);
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedPair(i, j, ", marginLR:", "TabletProjectFormChooserList", new StringBuilder("setImageBitmapByUri:  screen width:").append(f).append(", cellW:").append(k).append(", colNum:"));
            // The image is then made narrower by the margin once more but stays cell-height: with
            // the numbers above it becomes 312 wide and 328 tall, and the bitmap is loaded at
            // width 312.
            imageview.getLayoutParams().width = k - j;
            imageview.getLayoutParams().height = k;
            imageview.setImageBitmap(BitmapLoader.loadBitmap(imageCache, uri, imageview.getLayoutParams().width));
        } else
        {
            imageview.setImageBitmap(BitmapLoader.loadBitmap(imageCache, uri, imageview.getLayoutParams().height));
        }
    }

    /**
     * Shows a cancelable popup with a back button. Its link text opens the saved forms. l is
     * passed on to the link's listener, which only logs it.
     */
    public final void showPopupForSavedForm(long l)
    {
        Log.i("", "showPopupForSavedForm");
        Context context1 = context;
        View view = LayoutInflater.from(context1).inflate(R.layout.bayada_savedform_popup, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context1);
        builder.setNegativeButton(R.string.bayada_saved_forms_back, null).setCancelable(true).setView(view);
        Dialog dialog = builder.create();
        ((TextView)view.findViewById(R.id.t2)).setOnClickListener(new SavedFormsClickListener(this, dialog, l));
        // Besides the back button and the back key, a touch outside the popup also closes it.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewholder, int i)
    {
        CellItem celli = (CellItem)cellItems.get(i);
        Context context1 = context;
        // The title row only gets the adapter's current title; it never gets a click listener.
        if(celli.isTopTitle)
        {
            FormListTitleView formlisttitleview = ((TopTitleViewHolder)viewholder).formListTitleView;
            formlisttitleview.setTitle(title);
            formlisttitleview.initViews(context1);
            return;
        }
        ((CellViewHolder)viewholder).cellItemData = celli;
        View view1 = viewholder.itemView;
        if(celli.isHeader)
        {
            View view2;
            LinearLayout.LayoutParams layoutparams;
            // Clears any pressed-state background the view might still carry from an earlier bind.
            view1.setBackgroundResource(0);
            ((CellViewHolder)viewholder).formName.setText(celli.projectName);
            ((CellViewHolder)viewholder).formName.setTextColor(headerTextColor);
            // The divider line under a header takes its height and colour from the adapter's
            // header fields, which callers set before binding.
            view2 = (TextView)view1.findViewById(R.id.line);
            layoutparams = (LinearLayout.LayoutParams)view2.getLayoutParams();
            layoutparams.height = headerDividerHeight;
            view2.setLayoutParams(layoutparams);
            view2.setBackgroundColor(headerDividerColor);
        } else
        {
            // The pressed look is rebuilt on every bind. In grid mode it is a rounded shape with a
            // 4dp radius; in list mode it is a plain colour over a transparent normal state.
            StateListDrawable statelistdrawable = new StateListDrawable();
            if(gridMode)
            {
                float f = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4F, context1.getResources().getDisplayMetrics());
                GridCellShape normalShape = new GridCellShape(this, f, false);
                GridCellShape pressedShape = new GridCellShape(this, f, true);
                // The state set listed first pairs with the pressed shape. The empty state set
                // that follows matches any state, so it must come last or it would hide the
                // pressed entry.
                statelistdrawable.addState(new int[] {
                    0x10100a7
                }, new ShapeDrawable(pressedShape));
                statelistdrawable.addState(new int[0], new ShapeDrawable(normalShape));
            } else
            {
                statelistdrawable.addState(new int[] {
                    0x10100a7
                }, new ColorDrawable(context1.getResources().getColor(R.color.shading_button_pressed_color)));
                statelistdrawable.addState(new int[0], new ColorDrawable(0));
            }
            // The sample list layout keeps its own background; every other layout gets the state
            // drawable.
            if(itemLayoutId != R.layout.sample_form_list_item)
                view1.setBackgroundDrawable(statelistdrawable);
            CellViewHolder cellviewholder = (CellViewHolder)viewholder;
            TextView textview = cellviewholder.formName;
            // The form_grid_cell_2 layout keeps its caption's natural height. Other layouts fix
            // the caption to a height measured once.
            if(itemLayoutId != R.layout.form_grid_cell_2)
            {
                if(textHeight == 0)
                {
                    // Measure the height of the configured number of text lines once
                    String lineCountSetting = CustomLayoutUtils.getCustomText(context1, "mb_number_of_line_form_icon_text", "");
                    // The setting gives the line count and defaults to 2. For example, 3 builds
                    // "A\nA\nA", and the measured height of those three lines becomes textHeight.
                    int j = lineCountSetting != null && !lineCountSetting.equals("") ? Integer.parseInt(lineCountSetting) : 2;
                    String sampleText = "A";
                    for(int k = 1; k < j; k++)
                        sampleText = android.device.StringHelpers.suffixed(sampleText, "\nA");

                    textview.setText(sampleText);
                    textview.measure(0, 0);
                    textHeight = textview.getMeasuredHeight();
                    StringBuilder stringbuilder = new StringBuilder("setTextViewHeight:");
                    com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(textHeight, "doFormsSimpleCursorAdapter3", stringbuilder);
                }
                // The width fills the row while the height is fixed to the
                // measured lines.
                LinearLayout.LayoutParams layoutparams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, textHeight);
                textview.setLayoutParams(layoutparams2);
            }
            // Tab-button cells show the button's caption and icon; every other non-header cell is
            // a form.
            if(celli instanceof NavBarCellItem)
            {
                NavBarCellItem navbarcellitem = (NavBarCellItem)celli;
                Log.i("TabletProjectFormChooserList", (new StringBuilder()).append("onBindViewHolder ").append(navbarcellitem.button.getCaption()).toString());
                textview.setText(navbarcellitem.button.getCaption());
                ImageView thumbnail = cellviewholder.formThumbnail;
                NavBarButton button = navbarcellitem.button;
                try
                {
                    // The icon is chosen in this order: a custom bitmap stored for the button's
                    // bitmap name, then the button's icon resource copied to a file, then the
                    // button's own background.
                    if(button.getBitmapName() != null)
                    {
                        Uri uri = CustomLayoutUtils.getCustomBitmapUri(context1, button.getBitmapName());
                        if(uri != null)
                        {
                            if(gridMode)
                            {
                                int columns = context1.getResources().getInteger(R.integer.gridview_num_column);
                                DisplayMetrics displaymetrics = context1.getResources().getDisplayMetrics();
                                float screenWidth = displaymetrics.widthPixels;
                                int margin = (int)(context1.getResources().getDimension(R.dimen.form_grid_margin) * 2F);
                                // Same grid sizing as setThumbnailFromUri, applied here to a
                                // drawable loaded straight from the file path.
                                int cellWidth = (int)(screenWidth / (float)columns - (float)margin - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4F, displaymetrics) * 2F);
                                Log.i("TabletProjectFormChooserList", "setViewImageByNavButton:  screen width:" + screenWidth + ", cellW:" + cellWidth + ", colNum:" + columns + ", marginLR:" + margin);
                                thumbnail.getLayoutParams().width = cellWidth - margin;
                                thumbnail.getLayoutParams().height = cellWidth;
                            }
                            Drawable drawable = new BitmapDrawable(context1.getResources(), uri.getPath());
                            String bitmapName = button.getBitmapName();
                            String colorKey = bitmapName + "_color";
                            // The icon is tinted only when the layout preferences hold a
                            // "<bitmapName>_color" entry; otherwise it keeps its own colours.
                            if(context1.getSharedPreferences("layout pref name", Context.MODE_PRIVATE).contains(colorKey))
                            {
                                int color = CustomLayoutUtils.getCustomColor(context1, bitmapName + "_color", R.drawable.white);
                                drawable.clearColorFilter();
                                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                            }
                            thumbnail.setImageDrawable(drawable);
                        } else
                        {
                            thumbnail.setBackgroundDrawable(button.getBackground());
                        }
                    } else
                    if(button.getIconResId() != 0)
                    {
                        setThumbnailFromUri(thumbnail, getUriToDrawable(context1, button.getIconResId()));
                    } else
                    {
                        thumbnail.setBackgroundDrawable(button.getBackground());
                    }
                }
                catch(OutOfMemoryError error)
                {
                    error.printStackTrace();
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            } else
            {
                // The form name becomes the default caption, which a stored "<formKey>_TEXT" value
                // can replace.
                textview.setText(celli.formName);
                String formKey = celli.formKey;
                String defaultText = textview.getText().toString();
                String textKey = android.device.StringHelpers.suffixed(formKey, "_TEXT");
                if(AppConstants.debugMode)
                    android.device.StringHelpers.logInfo("getFormIconText name :", textKey, ", defautStr:", defaultText, "CustomLayoutUtils");
                String customText = CustomLayoutUtils.getCustomText(context1, textKey, defaultText);
                // A custom text that is empty falls back to the form name.
                textview.setText(customText == null || !customText.equals("") ? customText : defaultText);
                ImageView thumbnail = cellviewholder.formThumbnail;
                String filePath = celli.filePath;
                String formKey1 = celli.formKey;
                try
                {
                    Log.i("ProjectFormChooserAdapter", "setViewImage ");
                    // Takes the file's base name between the last slash and the last dot. For
                    // example, "/forms/site_check.xml" gives "site_check" and looks for
                    // "<thumbnailDir>site_check.jpg". A path without a dot makes substring throw,
                    // which the catch below only logs.
                    String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("."));
                    String thumbnailPath = StoragePaths.thumbnailDir + fileName + ".jpg";
                    File file = new File(thumbnailPath);
                    Uri uri = CustomLayoutUtils.getFormIconUri(context1, formKey1);
                    if(uri != null)
                    {
                        // Clears the image left from a recycled row before the custom icon is
                        // applied.
                        thumbnail.setImageDrawable(null);
                        if(CustomLayoutUtils.hasCustomColor(context1, formKey1))
                        {
                            Drawable drawable = new BitmapDrawable(context1.getResources(), uri.getPath());
                            int color = CustomLayoutUtils.getCustomColor(context1, android.device.StringHelpers.suffixed(formKey1, "_COLOR"), R.color.places_text_white_alpha_26);
                            drawable.clearColorFilter();
                            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                            thumbnail.setImageDrawable(drawable);
                        } else
                        {
                            setThumbnailFromUri(thumbnail, uri);
                        }
                    } else
                    if(file.exists())
                    {
                        thumbnail.setImageURI(Uri.parse(thumbnailPath));
                    } else
                    if(itemLayoutId == R.layout.sample_form_list_item)
                    {
                        thumbnail.setImageDrawable(context1.getResources().getDrawable(R.drawable.sample_form_icon));
                    } else
                    {
                        thumbnail.setImageDrawable(context1.getResources().getDrawable(R.drawable.form_thumbnail_background5));
                    }
                }
                catch(OutOfMemoryError error)
                {
                    error.printStackTrace();
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }
            // The caption colour defaults to the resource colour. A stored
            // "mmbListByRowTextColor1" string, parsed by Color.parseColor (for example "#FF0000"),
            // replaces it; an empty stored value is only logged.
            int l = context1.getResources().getColor(R.color.form_list_text_color);
            SharedPreferences sharedpreferences = context1.getSharedPreferences("layout pref name", Context.MODE_PRIVATE);
            boolean flag = sharedpreferences.contains("mmbListByRowTextColor1");
            if(flag)
            {
                String storedColor = sharedpreferences.getString("mmbListByRowTextColor1", "");
                if(!storedColor.equals(""))
                    l = Color.parseColor(storedColor);
                else
                    Log.i("CustomLayoutUtils", "getFormListDividerColor color not existed:mmbListByRowTextColor1");
            }
            textview.setTextColor(l);
            // A new listener is set on each bind because recycled views would otherwise still open
            // the item they showed before.
            viewholder.itemView.setOnClickListener(new CellClickListener(this, celli));
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewgroup, int i)
    {
        // Type 0 headers always use the header cell layout, whatever itemLayoutId is.
        if(i == 0)
        {
            View view1 = LayoutInflater.from(viewgroup.getContext()).inflate(R.layout.form_grid_header_cell, viewgroup, false);
            return new CellViewHolder(this, view1);
        }
        if(i == 2)
        {
            Context context1 = context;
            FormListTitleView formlisttitleview = new FormListTitleView(context1);
            // The title view's fields are reset before its layout is inflated into it. initViews
            // runs here and runs again in onBindViewHolder, which is where the title is set.
            formlisttitleview.title = "";
            formlisttitleview.customHint = null;
            formlisttitleview.customCaption = null;
            formlisttitleview.context = context1;
            ((LayoutInflater)context1.getSystemService("layout_inflater")).inflate(R.layout.form_list_title_view, formlisttitleview, true);
            formlisttitleview.initViews(context1);
            return new TopTitleViewHolder(this, formlisttitleview);
        } else
        {
            // Form and tab cells share the layout chosen at construction.
            View view = LayoutInflater.from(viewgroup.getContext()).inflate(itemLayoutId, viewgroup, false);
            return new CellViewHolder(this, view);
        }
    }

    /** A project of the list. */
    public static class Project {
        /**
         * Both values are copied as they stand into this project's header cell.
         */
        public String projectID;
        public String projectName;

        /**
         * Neither argument is used; fields are filled in by loadProjects.
         */
        Project(ProjectFormChooserAdapter adapter, Object unused) {
        }
    }

    /** One cell of the list: the top title, a project header or a form. */
    public static class CellItem {
        public boolean isTopTitle;
        public boolean isHeader;
        /**
         * Set only on the last form that addProjectForms adds for a project, and read by
         * needsDivider.
         */
        public boolean isLastItemInGroup;
        public String projectID;
        public String projectName;
        /**
         * For tab cells this holds the button's bitmap name instead of a form id.
         */
        public String formID;
        public String formName;
        public String formKey;
        /**
         * Path of the form file. It becomes the "formpath" extra and names the JPEG thumbnail.
         */
        public String filePath;

        /**
         * Neither argument is used; every flag starts false and every string null until set.
         */
        CellItem(ProjectFormChooserAdapter adapter, Object unused) {
        }

        @Override
        public String toString() {
            // Used by the log line in addProjectForms; for example "CellItem[p1/f7 Site Check,
            // header:false]".
            return "CellItem[" + projectID + "/" + formID + " " + formName + ", header:" + isHeader + "]";
        }
    }

    /** A cell that stands for one of the main screen's tab buttons. */
    public static class NavBarCellItem extends CellItem {
        /**
         * The tab button this cell mirrors. A tap clicks it, and its caption and icon are shown in
         * the cell.
         */
        public NavBarButton button;

        NavBarCellItem(ProjectFormChooserAdapter adapter, Object unused) {
            super(adapter, unused);
        }
    }

    /** A header or form cell: its caption and thumbnail views and the item it shows. */
    public static class CellViewHolder extends RecyclerView.ViewHolder {
        public CellItem cellItemData;
        public final TextView formName;
        public final ImageView formThumbnail;

        /**
         * Both views are looked up by id, so every layout passed as itemLayoutId, and the header
         * layout, needs these ids; the thumbnail is used only for non-header cells.
         */
        CellViewHolder(ProjectFormChooserAdapter adapter, View view) {
            super(view);
            formName = (TextView) view.findViewById(R.id.form_name_text);
            formThumbnail = (ImageView) view.findViewById(R.id.form_thumbnail_image);
        }
    }

    /** The title row above the list. */
    public static class TopTitleViewHolder extends RecyclerView.ViewHolder {
        public final FormListTitleView formListTitleView;

        /**
         * Keeps the title view so onBindViewHolder can set the title without looking it up again.
         */
        TopTitleViewHolder(ProjectFormChooserAdapter adapter, FormListTitleView view) {
            super(view);
            formListTitleView = view;
        }
    }

    /** A tab button's caption changed (its count): the list shows the new caption. */
    static final class NavBarTextListener implements NavBarButton$NotifyTextChanged {
        final ProjectFormChooserAdapter adapter;

        NavBarTextListener(ProjectFormChooserAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Rebinds every row, since the changed button's row is not looked up.
         */
        @Override
        public void notify(NavBarButton button) {
            adapter.notifyDataSetChanged();
        }
    }

    /** The rounded background of a grid cell; the pressed one is filled with the pressed colour. */
    static final class GridCellShape extends android.graphics.drawable.shapes.RoundRectShape {
        final ProjectFormChooserAdapter adapter;
        final boolean pressed;

        /**
         * Eight radii, an x and a y for each of the four corners, all equal to the given radius.
         */
        GridCellShape(ProjectFormChooserAdapter adapter, float radius, boolean pressed) {
            super(new float[] {radius, radius, radius, radius, radius, radius, radius, radius}, null, null);
            this.adapter = adapter;
            this.pressed = pressed;
        }

        @Override
        public void draw(android.graphics.Canvas canvas, android.graphics.Paint paint) {
            // The paint colour is set on every draw: transparent for the normal shape and the
            // pressed colour for the pressed one.
            paint.setColor(pressed
                    ? adapter.context.getResources().getColor(R.color.shading_button_pressed_color)
                    : Color.TRANSPARENT);
            paint.setStyle(android.graphics.Paint.Style.FILL);
            super.draw(canvas, paint);
        }
    }

    /**
     * A tap on a cell: a tab cell presses its tab button; a form cell opens the form for a new
     * record (or tells that its demo has expired), and is remembered as the last selection.
     */
    static final class CellClickListener implements View.OnClickListener {
        final ProjectFormChooserAdapter adapter;
        final CellItem cell;

        /**
         * Holds the cell it was created for, so a recycled view is given a new listener on each
         * bind.
         */
        CellClickListener(ProjectFormChooserAdapter adapter, CellItem cell) {
            this.adapter = adapter;
            this.cell = cell;
        }

        @Override
        public void onClick(View view) {
            Context context = adapter.context;
            // Tab cells only click their button; no selection is stored and no intent is sent.
            if (cell instanceof NavBarCellItem) {
                ((NavBarCellItem) cell).button.performClick();
                return;
            }
            if (cell.isHeader || cell.isTopTitle) {
                return;
            }
            // The selection is stored before the paid check, so a tap that shows the expired
            // message still moves the selection.
            adapter.selectedProjectId = cell.projectID;
            adapter.selectedFormId = cell.formID;
            if (context instanceof TabletProjectFormChooserList) {
                TabletProjectFormChooserList list = (TabletProjectFormChooserList) context;
                // On the tablet list, a form that hasPaidForm reports for the form key shows the
                // expired message and opens nothing, and the last selection is not saved.
                if (AppUtils.hasPaidForm(list, cell.formKey)) {
                    TabletProjectFormChooserList.showMessageDialog(list, list.getString(R.string.demo_paid_expired));
                    return;
                }
                TabletProjectFormChooserList.saveLastSelection(list, cell.projectID, cell.formID);
            }
            // Copies the template intent so the shared launchIntent never gathers extras from
            // earlier taps; with no template it uses the form entry action.
            Intent intent = adapter.launchIntent != null ? new Intent(adapter.launchIntent)
                    : new Intent(AppUtils.getFormEntryAction(context));
            // The started activity reads these six extras by their keys.
            intent.putExtra("formpath", cell.filePath);
            intent.putExtra("project_id", cell.projectID);
            intent.putExtra("project_name", cell.projectName);
            intent.putExtra("form_id", cell.formID);
            intent.putExtra("form_name", cell.formName);
            intent.putExtra("form_key", cell.formKey);
            context.startActivity(intent);
        }
    }

    /** The saved-forms popup's link: closes the popup and shows the saved forms. */
    static final class SavedFormsClickListener implements View.OnClickListener {
        final ProjectFormChooserAdapter adapter;
        final Dialog dialog;
        /**
         * Only written to the log; it is not used to pick which saved forms are shown.
         */
        final long id;

        SavedFormsClickListener(ProjectFormChooserAdapter adapter, Dialog dialog, long id) {
            this.adapter = adapter;
            this.dialog = dialog;
            this.id = id;
        }

        @Override
        public void onClick(View view) {
            Log.i("ProjectFormChooserAdapter", "showPopupForSavedForm open saved forms, id:" + id);
            // The popup is closed first, and then the tablet list switches to its saved-forms tab;
            // any other context only closes the popup.
            dialog.dismiss();
            if (adapter.context instanceof TabletProjectFormChooserList) {
                ((TabletProjectFormChooserList) adapter.context).showSavedFormsTab();
            }
        }
    }
}
