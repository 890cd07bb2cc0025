package com.renvorio.doforms.android.tablet.activities;

import SyncContracts.FormEntryCallback;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.DebouncedClickListener;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.FormEntryBottomMenu;
import com.renvorio.doforms.android.views.NumberPicker;
import com.renvorio.doforms.android.views.PaginationView;
import com.renvorio.doforms.android.views.QuestionNavigation;
import com.renvorio.doforms.android.views.doFormsLinearLayout;
import java.util.Hashtable;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.b_2;
import org.raltalor.collect.android.widgets.doFormsAutoCompleteTextView;
import org.raltalor.collect.android.widgets.q_2;
import org.raltalor.collect.android.widgets.w_2;
import support.ContextHolder;

/**
 * Tablet form entry screen. It handles configuration changes in place by recomputing header, table
 * question and bottom menu layout instead of rebuilding the activity.
 */
public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, FormEntryCallback, LocationListener {

    public static final int DEFAULT_INDEX;

    public ContextHolder gestureDetector;
    public DebouncedClickListener nextButtonDebouncer;
    public PopupWindow popupWindow;
    public boolean printing;
    public boolean hasPendingRefresh = false;
    public View scoreView;
    public final View.OnFocusChangeListener focusChangeListener;
    public final View.OnClickListener clickListener;
    public final View.OnClickListener nextButtonListener;
    public final Hashtable booleanValuesByKey;
    public final Hashtable cachedItems;
    /**
     * Points at booleanValuesByKey in portrait and at cachedItems otherwise, and is switched again
     * on every configuration change.
     */
    public Hashtable cachedWidgets;

    public enum MenuBarMode {
        ON, OFF
    }

    public MenuBarMode menuBarMode;

    /**
     * Runnables queued here are consumed by the touch interceptor set in onCreate. On a finger
     * lift or cancel, only the first one runs and the rest are dropped.
     */
    public final Vector pendingActions;

    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
        // The field is copied before the super call, so the lookup widgets below get the value it
        // had on entry.
        final boolean printing = this.printing;
        super.onConfigurationChanged(newConfig);
        com.obvovan.ptouch.sdk.printdemo.a.o(newConfig.orientation, "FormEntryTabletActivity", new StringBuilder("onConfigurationChanged "));

        // orientation 1 is portrait
        if (newConfig.orientation == 1) {
            // Configuration.ORIENTATION_PORTRAIT is 1. Every other orientation value selects
            // cachedItems.
            this.cachedWidgets = booleanValuesByKey;
        } else {
            this.cachedWidgets = cachedItems;
        }
        hideMenuPopup();
        // With no form model there is nothing laid out to refit, so only the bottom spacer is
        // resized.
        if (x != null) {

            // a0 is the single widget flag restored from the saved state. In full widget mode the
            // soft keyboard is hidden for text entry focus, and in single widget mode it is left
            // as is.
            if (!a0) {
                final View currFocus;
                if (B == null) {
                    currFocus = ((doFormsLinearLayout) findViewById(R.id.inside_widget_container)).findFocus();
                } else {
                    currFocus = B.findFocus();
                }
                Log.d("FormEntryTabletActivity", "onConfigurationChanged currFocus:" + currFocus);
                // The class name check catches the platform NumberPicker, which the instanceof
                // test against the app's own NumberPicker does not match.
                if (currFocus instanceof EditText || currFocus instanceof doFormsAutoCompleteTextView
                    || currFocus instanceof NumberPicker || (currFocus != null && currFocus.getClass().getName().equals("android.widget.NumberPicker"))
                    || currFocus instanceof q_2) {
                    ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(currFocus.getWindowToken(), 0);
                    if (currFocus instanceof doFormsAutoCompleteTextView) {
                        ((doFormsAutoCompleteTextView) currFocus).getLookupWidget().i(printing);
                    }
                }
            } else {
                if (B != null) {
                    final View currFocus = B.findFocus();
                    Log.i("FormEntryTabletActivity", "onConfigurationChanged QV currFocus:" + currFocus);
                    if (currFocus instanceof doFormsAutoCompleteTextView) {
                        ((doFormsAutoCompleteTextView) currFocus).getLookupWidget().i(printing);
                    }
                }
            }

            // Layout params are reset before any width is measured, so the computations below
            // start from the new screen size.
            this.resetLayoutParams();
            final TextView title = ((TextView) findViewById(R.id.form_name));
            final TextView tv = ((TextView) findViewById(R.id.required_title));
            final Paint p = new Paint();
			p.setTextSize(tv.getTextSize());
			p.setTypeface(tv.getTypeface());
    		final Rect bounds = new Rect();
	        String text = tv.getText().toString();
			p.getTextBounds(text, 0, text.length(), bounds);

            int tvWidth = bounds.width();
            final int paddingLeftRight = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left)
                + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);

            final Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();  // deprecated
            // The title gets the width left beside the required caption. For example, a 1280 px
            // display with 16 px padding on each side and a 100 px caption gives 1280 - 32 - 100 -
            // 5 = 1143.
            final int newWidth = width - paddingLeftRight - tvWidth - 5;

            title.setWidth(newWidth);

            Log.i("FormEntryTabletActivity", "onConfigurationChanged newWidth: " + newWidth);
            title.setText("");
            final LinearLayout container = (LinearLayout) findViewById(R.id.full_widget_container);
            Log.i("FormEntryTabletActivity", "onConfigurationChanged full_widget_container: " + container.getWidth());
            container.invalidate();
            // Table questions are fitted again to the width of the container after the change.
            for (int j = 0; j < container.getChildCount(); j++) {
                final View qView = container.getChildAt(j);
                if (qView instanceof FixedTableQuesionView) {
                    FixedTableQuesionView tableQuesView = (FixedTableQuesionView) qView;

                    tableQuesView.invalidate();
                    tableQuesView.applyTablePadding();

                    final TextView questionText = (TextView) tableQuesView.findViewById(R.id.question_text);
                    if (questionText != null) {
                    	questionText.setWidth(tableQuesView.getLayoutWidth());

                        // Tables with a cached answer border are rebuilt whole. The other branches
                        // only adjust column widths.
                        if (tableQuesView.answerBorderCached) {
                            tableQuesView.resetTable();
                        } else {
                            if (tableQuesView.hasFloatWidth(0)) {
                                tableQuesView.resetColumnWidths();
                            } else {
                                final FixedTableQuesionView.CaptionBasedGridType gridType = tableQuesView.gridType;
                                if (gridType == FixedTableQuesionView.CaptionBasedGridType.COLUMN
                                    && ! tableQuesView.equallySpaceColumns) {

                                    tableQuesView.resetColumnHasScreenWidth();

                                    if (tableQuesView.columnWidths != null) {

                                        // columnWidths alternates caption columns at even indices
                                        // with answer columns at odd indices. Only the caption
                                        // widths are summed here.
                                        int totalCaptionWidth = 0;
                                        for (int k = 0; k < tableQuesView.columnWidths.length; k++) {
                                            if (k % 2 == 0)    totalCaptionWidth += tableQuesView.columnWidths[k];
                                        }
                                        // The remaining width is split evenly over the answer
                                        // columns, with integer truncation. For example, a layout
                                        // width of 1000 and caption widths [200, _, 200, _] give
                                        // (1000 - 400) / 2 = 300 per answer column.
                                        final int newWidth2 = (tableQuesView.getLayoutWidth() - totalCaptionWidth) / (tableQuesView.columnWidths.length/2);
                                        if (AppConstants.isOffline) {
                                            com.obvovan.ptouch.sdk.printdemo.a.t("resetAnswerColumnWidths newAnswerWidth: ",
                                                newWidth2, totalCaptionWidth, ", totalCaptionWidth:", "FixedTableQuesionView");
                                        }
                                        for (int k = 0; k < tableQuesView.columnWidths.length; k++) {
                                            if (k % 2 == 1) {
                                                tableQuesView.columnWidths[k] = newWidth2;
                                            }
                                        }

                                        final ViewGroup tableBody = (TableLayout) tableQuesView.findViewById(R.id.table_body);

                                        for (int k = 0; k < tableBody.getChildCount(); k++) {
                                            final ViewGroup row = (TableRow) tableBody.getChildAt(k);

                                            for (int m = 0; m < row.getChildCount(); m++) {
                                                final View v = row.getChildAt(m);
                                                // Only answer cells (odd indices) are resized here.
                                                // Flagged columns can grow to the w_2 widget's
                                                // minimum width. Unflagged columns are kept at least
                                                // as wide as normal_widget_min_width.
                                                if (v != null && m % 2 == 1) {
                                                    if (tableQuesView.columnFlags[m]) {
                                                        if (v instanceof b_2) {
                                                            final b_2 questionView = (b_2) v;
                                                            if (questionView.getWidgetClass() instanceof w_2) {
                                                                final w_2 widget = (w_2) questionView.getWidgetClass();
                                                                final int minWidth = widget.getMinimumWidth();
                                                                if (minWidth > tableQuesView.columnWidths[m]) {
                                                                    com.obvovan.ptouch.sdk.printdemo.a.m(tableQuesView.columnWidths[m], minWidth, " WITH minWidth:", "FixedTableQuesionView",
                                                                        new StringBuilder("resetAnswerColumnWidths ").append(widget.getClass().getSimpleName())
                                                                        .append(" REPLACE mColumnWidths[").append(k).append("][").append(m).append("] "));

                                                                    tableQuesView.columnWidths[m] = minWidth;
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        final int defaultMinWidth = (int)tableQuesView.getContext().getResources()
                                                            .getDimension(R.dimen.normal_widget_min_width);
                                                        final int colWidth = Math.max(tableQuesView.columnWidths[m], defaultMinWidth);
                                                        tableQuesView.columnWidths[m] = colWidth;
                                                    }

                                                    final TableRow.LayoutParams cellParams = (TableRow.LayoutParams) v.getLayoutParams();
                                                    if (AppConstants.isOffline) {
                                                        com.obvovan.ptouch.sdk.printdemo.a.o(tableQuesView.columnWidths[m], "FixedTableQuesionView",
                                                            android.device.a.o("resetAnswerColumnWidths mColumnWidths[", k, m, "][", "]"));
                                                    }
                                                    // A column's width may already have been raised by
                                                    // an earlier row, so every row gets the widest value
                                                    // seen so far.
                                                    cellParams.width = tableQuesView.columnWidths[m];
                                                    v.setLayoutParams(cellParams);
                                                }
                                            }
                                        }

                                    } else {
                                        Log.i("FixedTableQuesionView", "resetAnswerColumnWidths mColumnWidths: " + tableQuesView.columnWidths);
                                    }
                                } else if (gridType == FixedTableQuesionView.CaptionBasedGridType.NONE
                                        && ! tableQuesView.equallySpaceColumns) {
                                    tableQuesView.resetColumnHasScreenWidth();
                                }
                            }

                            if (tableQuesView.columnWidths != null) {
                                if (tableQuesView.buttonGrid) {
                                    final int newWidth3 = tableQuesView.getLayoutWidth();

                                    // This logs the width stored at the end of the previous change
                                    // against the new one.
                                    com.obvovan.ptouch.sdk.printdemo.a.m(tableQuesView.layoutWidth, newWidth3, ", newWidth:", "FixedTableQuesionView",
                                        new StringBuilder("resetColumnHasImageSize mScreenWidth:"));

                                    // Widths are recomputed from scratch. The array is allocated
                                    // on the first cell seen, sized by that row's child count, and
                                    // all entries start at 0, so Math.max keeps the largest width
                                    // found in each column.
                                    tableQuesView.columnWidths = null;
                                    final ViewGroup tableBody = (TableLayout) tableQuesView.findViewById(R.id.table_body);

                                    for (int k = 0; k < tableBody.getChildCount(); k++) {
                                        final ViewGroup rowItem = (TableRow) tableBody.getChildAt(k);
                                        for (int m = 0; m < rowItem.getChildCount(); m++) {
                                            if (tableQuesView.columnWidths == null) {
                                                tableQuesView.columnWidths = new int[rowItem.getChildCount()];
                                            }
                                            final View cellItem = rowItem.getChildAt(m);
                                            if (cellItem instanceof b_2) {
                                                final b_2 qv = (b_2) cellItem;
                                                if (!(qv.getWidgetClass() instanceof org.raltalor.collect.android.widgets.a)
                                                    && !(qv.getWidgetClass() instanceof org.raltalor.collect.android.widgets.I_2)) {
                                                    if (qv.getWidgetClass() instanceof org.raltalor.collect.android.widgets.o_2) {
                                                        int minWidth2 = ((org.raltalor.collect.android.widgets.o_2) qv.getWidgetClass()).getBitmapWidth();

                                                        // A widget without a positive bitmap width gets an
                                                        // equal share of the layout width. For example, 900
                                                        // px over 3 cells gives 300.
                                                        if (minWidth2 <= 0) {
                                                            minWidth2 = newWidth3 / rowItem.getChildCount();
                                                        }
                                                        tableQuesView.columnWidths[m] = Math.max(tableQuesView.columnWidths[m], minWidth2);
                                                    }
                                                } else {
                                                    int minWidth2 = ((org.raltalor.collect.android.widgets.a) qv.getWidgetClass()).getBitmapWidth();

                                                    if (minWidth2 <= 0) {
                                                        minWidth2 = newWidth3 / rowItem.getChildCount();
                                                    }
                                                    tableQuesView.columnWidths[m] = Math.max(tableQuesView.columnWidths[m], minWidth2);
                                                }
                                            }
                                        }
                                    }

                                    // This second pass applies the computed widths only to cells
                                    // holding widget a or o_2. Other cells keep their current
                                    // params.
                                    for (int k = 0; k < tableBody.getChildCount(); k++) {
                                        final ViewGroup rowItem = (TableRow) tableBody.getChildAt(k);
                                        for (int m = 0; m < rowItem.getChildCount(); m++) {
                                            final View cellItem = rowItem.getChildAt(m);
                                            if (cellItem instanceof b_2) {
                                                final b_2 qv = (b_2) cellItem;
                                                if (qv.getWidgetClass() instanceof org.raltalor.collect.android.widgets.a
                                                    || qv.getWidgetClass() instanceof org.raltalor.collect.android.widgets.o_2) {
                                                    final TableRow.LayoutParams cellParams = (TableRow.LayoutParams) cellItem.getLayoutParams();
                                                    cellParams.width = tableQuesView.columnWidths[m];
                                                    cellItem.setLayoutParams(cellParams);
                                                }
                                            }
                                        }
                                    }
                                    // The new cell params only take effect once the table lays out
                                    // again.
                                    tableQuesView.postLayoutUpdate();
                                } else {
                                    // For grids that are not button grids, screen based widths are
                                    // reset only when column 0 has no float width. Both paths then
                                    // take the widest widths and scale the table to fit.
                                    if (! tableQuesView.hasFloatWidth(0)) tableQuesView.resetColumnHasScreenWidth();
                                    tableQuesView.replaceColWidthByMaxWidth();
                                    tableQuesView.fitToWidth();
                                }
                            } else {
                                // With no column widths, only the first cell of each row is
                                // invalidated so that it redraws at the new size.
                                final ViewGroup tableBody = (TableLayout) tableQuesView.findViewById(R.id.table_body);

                                for (int k = 0; k < tableBody.getChildCount(); k++) {
                                    ((TableRow) tableBody.getChildAt(k)).getChildAt(0).invalidate();
                                }
                            }
                        }

                        // This is stored after refitting, so the next configuration change
                        // compares against the width just applied.
                        tableQuesView.layoutWidth = tableQuesView.getLayoutWidth();
                    }

                } else {
                    qView.invalidate();
                }
            }

            final FormEntryBottomMenu menu = (FormEntryBottomMenu) findViewById(R.id.bottom_menu_container);
            // The visibility is captured before refresh, initMenuButtons and updateBottomMenu
            // touch the menu, and is restored below.
            final int preLandScape = menu.getVisibility();
            menu.refresh();

            initMenuButtons(menu);
            this.updateBottomMenu(menu);

            // The popup copy of the bottom menu is kept in step with the inline one.
            final FormEntryBottomMenu menu2 = (FormEntryBottomMenu) popupWindow.getContentView().findViewById(R.id.bottom_menu_container_popup);
            this.updateBottomMenu(menu2);

            // B is saved around the widget toggle and put back afterwards, so the focused question
            // survives the relayout.
            final View currFocus = B;

            // Scroll suppression is lifted only while the widgets are toggled, then turned back
            // on.
            setScrollSuppressed(false);

            toggleSingleOrFullWidget(a0, false);

            setScrollSuppressed(true);
            B = currFocus;

            View menuBottom = (QuestionNavigation) findViewById(R.id.question_navigation);

            // restore the bottom menu visibility it had before the change
            if (preLandScape == View.VISIBLE) {
                menu.setVisibility(View.VISIBLE);
                menuBottom.setVisibility(View.GONE);
            } else {
                menu.setVisibility(View.GONE);
                menuBottom.setVisibility(View.VISIBLE);
            }

            if (scoreView != null) {
            	// The score view uses the same width as the form title.
            	LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(newWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            	scoreView.setLayoutParams(parms);
            }
        }
        resizeBottomSpacer();
        Log.d("FormEntryTabletActivity", "onConfigurationChanged END");
    }

	@Override
	public final void onCreate (final Bundle savedInstanceState) {

		Log.i("FormEntryTabletActivity", "onCreate");

		super.onCreate (savedInstanceState);

		// This thread policy permits every operation, so StrictMode reports nothing for the main
		// thread from here on.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    StrictMode.setThreadPolicy(policy);

		final FormEntryBottomMenu menu = (FormEntryBottomMenu) this.findViewById(R.id.bottom_menu_container);
        menu.refresh();

		a0 = false;
		View v = findViewById(R.id.inside_widget_container);
		if (v != null) {
		    v.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		            FormEntryTabletActivity.this.onClick(v);
		        }
		    });
	        v.setOnFocusChangeListener(this.focusChangeListener);
		}
		v = findViewById(R.id.bottom_menu_controlling_button_next);
		if (v != null) {
		    final View.OnClickListener nextButtonListener = this.nextButtonListener;
		    v.setOnClickListener(nextButtonListener);
		    // Clicks on the next button within 1000 ms of each other are collapsed by the
		    // debouncer.
		    nextButtonDebouncer = new DebouncedClickListener(v, nextButtonListener, 1000);
		}

        findViewById(R.id.single_widget_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FormEntryTabletActivity.this.onClick(v);
            }
        });

		this.initMenuButtons(menu);

		this.initBottomBarPopup();

		this.resizeBottomSpacer();

        // In no-menu mode the footer and bottom menu start hidden when the menu bar is off.
        // Otherwise the menu bar is always on.
        if (AppConstants.checkEnabled) {
            this.toggleMenuBarIcon();
            if(menuBarMode == MenuBarMode.OFF) {
                View footerContainer = findViewById(R.id.form_view_footer_container);
                View bottomMenuContainer = findViewById(R.id.bottom_menu_container);
                if (footerContainer != null) footerContainer.setVisibility(View.GONE);
                if (bottomMenuContainer != null) bottomMenuContainer.setVisibility(View.GONE);
            }
            if (findViewById(R.id.header_menu) != null)  {
                findViewById(R.id.header_menu).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FormEntryTabletActivity.this.onClick(v);
                    }
                });
            }

            // The save and exit button is wired only for one specific package name.
            if (getPackageName().equals("com.renvorio.bayada.android") && findViewById(R.id.bayada_save_exit) != null)  {
                findViewById(R.id.bayada_save_exit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FormEntryTabletActivity.this.onClick(v);
                    }
                });
            }
            if (findViewById(R.id.page_menu) != null)  {
                findViewById(R.id.page_menu).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FormEntryTabletActivity.this.onClick(v);
                    }
                });
            }

        } else {
            menuBarMode = MenuBarMode.ON;
            Log.i("FormEntryTabletActivity", "initMenuBarButton NOT USE NO-MENU-MODE");
        }

        initNextButton();
        final View.OnClickListener listenerPageButton = clickListener;

        if (savedInstanceState != null) {

            // On restore, the widget mode and page come back from the bundle and a refresh is
            // marked as pending.
            a0 = savedInstanceState.getBoolean("single widget");
            B0 = savedInstanceState.getInt("current page");
            hasPendingRefresh = true;

            // If the static controller was lost, the controller and model are rebuilt from the
            // FormDef returned by V(), and full widget mode is forced. If that fails, the
            // controller stays null.
            final FormEntryController controller = FormEntryActivity.P2;
            if (controller == null) {
                Log.i("FormEntryTabletActivity", "deserialize FormDef for null pointer");
                try {
                    final FormDef formDef = FormEntryActivity.V();
                    final FormEntryModel model = x = new FormEntryModel(formDef);
                    FormEntryActivity.P2 = new FormEntryController(model);
                    a0 = false;
                } catch (final Exception e) {
                    e.printStackTrace();
                    a0 = false;

                    Log.i("FormEntryTabletActivity", "onCreate disconnect bluetooth keyboard");
                }
            } else if (x == null) {
                // The model is taken from the surviving controller when only the field was lost.
                x = controller.a;
                a0 = false;
            }

            ((PaginationView) this.findViewById(R.id.paginationview)).setPageButtonListener(listenerPageButton);

            showQuestionsInFullWidget();
        } else {
            hasPendingRefresh = false;

            // A non-empty r shows the review title. A null or empty r shows the enter title.
            if(r !=null && !r.equals("")) {
                final TextView titleText = (TextView) findViewById(R.id.title_text);
                titleText.setText( p_2 + " > " + getString(R.string.review_data));
            } else {
                final TextView titleText = (TextView) findViewById(R.id.title_text);
                titleText.setText( p_2 + " > " + getString(R.string.enter_data));
            }
        }

        final TextView titleText = ((TextView) findViewById(R.id.form_name));
        titleText.setText(p_2);

        // This runs on both fresh and restored starts, so the widget mode matches a0.
        toggleSingleOrFullWidget(a0, false);

        final TextView title = ((TextView) findViewById(R.id.form_name));
        final TextView tv = ((TextView) findViewById(R.id.required_title));
        final Paint p = new Paint();
        p.setTextSize(tv.getTextSize());
        p.setTypeface(tv.getTypeface());
        Rect bounds = new Rect();
        String text = tv.getText().toString();
        p.getTextBounds(text, 0, text.length(), bounds);

        int tvWidth = bounds.width();
        final int paddingLeftRight = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left)
           + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);

        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();  // deprecated

        // Same width formula as in onConfigurationChanged.
        final int newWidth = width - paddingLeftRight - tvWidth - 5;
        title.setWidth(newWidth);
        title.setText("");

        // A non-empty r marks a refresh as pending even on a fresh start.
        if(r!=null && !r.equals("")) hasPendingRefresh = true;

        final Button button = (Button) findViewById(R.id.close_button);
        button.setOnClickListener(navigationClickListener);

        // An empty view is added over the first child of the content root, filling it in both
        // directions.
        final View overlay = new View(this) {
        };
        final RelativeLayout contentView = (RelativeLayout) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        contentView.addView(overlay, lp);

        ((doFormsLinearLayout) findViewById(R.id.inside_widget_container)).setOnLayoutListener(this);
        ((doFormsLinearLayout) findViewById(R.id.inside_widget_container)).setOnInterceptTouchListener(new doFormsLinearLayout.OnInterceptTouchListener() {
            @Override
            public void onInterceptTouch(final MotionEvent ev) {
                // Touch events do nothing unless an action is queued.
                if (pendingActions.size() == 0) return;

                // A finger lift re-enables scrolling and a cancel does not. Either one runs the
                // first queued action and clears the queue.
                boolean up = false;
					switch (ev.getAction()) {
						case MotionEvent.ACTION_UP:
							up = true;
							FormEntryTabletActivity.this.setScrollSuppressed(false);
							break;
						case MotionEvent.ACTION_CANCEL: up = true; break;
						default: break;
					}
                if (up) {
                    final Runnable runnable = (Runnable) pendingActions.remove(0);
                    runnable.run();
                    pendingActions.clear();
                }
            }
        });

        if (findViewById(R.id.horizontal_scroll_handle) != null) {
            final View horizontalScrollLayout = findViewById(R.id.horizontal_scroll_handle);
            com.obvovan.ptouch.sdk.printdemo.a.r(horizontalScrollLayout);
        }
        gestureDetector = new ContextHolder(23);
        final Button pageNext = (Button)findViewById(R.id.page_next_button);
        if (pageNext != null) {
        	pageNext.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	FormEntryTabletActivity.this.onClick(v);
            }
          });
        }

        final Button pagePrev = (Button)findViewById(R.id.page_prev_button);
        if (pagePrev != null) {
        	pagePrev.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	FormEntryTabletActivity.this.onClick(v);
            }
          });
        }

        ((PaginationView) this.findViewById(R.id.paginationview)).setPageButtonListener(listenerPageButton);

		resetLayoutParams();

		// On a fresh start the next button and its container start hidden.
		if (savedInstanceState == null) {
			this.findViewById(R.id.bottom_menu_controlling_button_next).setVisibility(View.GONE);
			this.findViewById(R.id.bottom_menu_controlling_container).setVisibility(View.GONE);
		}

        // The footer is collapsed when neither the next button nor pagination is shown. If only
        // one of them is hidden, only its container is shrunk to zero.
        if (! AppUtils.showsNextButton(FormEntryTabletActivity.this) && !AppUtils.showsPagination(FormEntryTabletActivity.this)) {
			((RelativeLayout) this.findViewById(R.id.form_view_footer_container)).getLayoutParams().height = 0;
        } else if (! AppUtils.showsNextButton(FormEntryTabletActivity.this)) {
			((RelativeLayout) this.findViewById(R.id.bottom_menu_controlling_container2)).getLayoutParams().width = 0;
        } else if (! AppUtils.showsPagination(FormEntryTabletActivity.this)) {
        	LinearLayout paginationCont = (LinearLayout) this.findViewById(R.id.paginationview_cont);
        	paginationCont.getLayoutParams().width = 0;
        	paginationCont.getLayoutParams().height = 0;
        }

        applyThemeColor(findViewById(R.id.bottom_menu_controlling_button_next));
        applyThemeColor(findViewById(R.id.paginationview_cont));
    }

}
