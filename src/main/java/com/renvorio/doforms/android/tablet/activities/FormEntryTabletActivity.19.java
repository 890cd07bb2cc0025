package com.renvorio.doforms.android.tablet.activities;

import SyncContracts.FormEntryCallback;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TableRow;
import androidx.core.content.ContextCompat;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.StripeStatusSyncActivity;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.LoadingTaskRunner;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.NumberPicker;
import com.renvorio.doforms.android.views.ScoreCardView;
import com.renvorio.doforms.android.views.TabletRepeatQuestionView;
import com.renvorio.doforms.android.views.doFormsLinearLayout;
import gesture.ContextHolder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import org.elrovex.core.model.FormElementStateListener;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.d_2;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.b_2;
import org.raltalor.collect.android.widgets.V_2;
import org.raltalor.collect.android.widgets.doFormsAutoCompleteTextView;
import org.raltalor.collect.android.widgets.q_2;
import print.PrintRequestState;

public class FormEntryTabletActivity extends FormEntryActivity
        implements
            LocationListener,
            View.OnClickListener,
            FormEntryCallback {

    public Location lastLocation;
    public ProgressDialog progressDialog2;
    public ContextHolder gestureDetector;
    public AlertDialog alertDialog2;
    public View bottomMenuView;
    public boolean printing;
    public int keyboardHeight;
    public LoadingTaskRunner executorService;
    public boolean hasError;
    public FormIndex indexForSkip;
    public final View.OnFocusChangeListener focusChangeListener;
    public final QuestionView.OnQuestionViewChangeListener questionViewChangeListener;
    public final Vector pendingActions;
    public boolean bluetoothPermRequested;
    public final PrintRequestState formChangeListener;
    public boolean isValueChanged;
    public final FormElementStateListener stateListener;
    public boolean gpsFallbackShown;
    public AlertDialog confirmDialog;
    public final View.OnClickListener clickListener;
    public final Hashtable cachedItems;
    public Hashtable cachedWidgets;
    public final ArrayList questionIndexes;
    public MenuBarMode menuBarMode;
    public final Vector deferredActions;
    public final Vector breakIndexes;
    public final HashSet visitedIndexes;

    public enum MenuBarMode {ON, OFF}

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu2) {
        // Returning false means the options menu is never displayed.
        return false;
    }

    @Override
    public final void onProviderDisabled(String str) {
        Log.i("FormEntryTabletActivity", "onProviderDisabled");
        // The progress dialog is dismissed first, so the last-location prompt is not stacked under
        // it.
        ProgressDialog progressDialog = progressDialog2;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog2.dismiss();
        }
        confirmDialog = showUseLastLocationDialog();
        confirmDialog.show();
    }

    @Override
    public final void onProviderEnabled(String str) {
    }

    @Override
    public final void onStatusChanged(String str, int i, Bundle bundle) {
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // These keys must match the ones read back when the activity is restored.
        bundle.putBoolean("single widget", a0);
        bundle.putInt("current page", B0);
    }

    @Override
    public final void onLayout(boolean changed, int i1, int i2, int i3, int i4) {
        cancelANRToast();
        // Runs only when the layout changed, and is posted so it runs after the current layout
        // pass.
        if (changed) {
            new Handler().post(new FormEntryTabletActivity$54(this, i3));
        }
    }

    @Override
    public final void onLocationChanged(Location location) {
        Log.i("FormEntryTabletActivity", "onLocationChanged getAccuracy:" + location.getAccuracy());
        // Assumes the progress dialog was created before location updates were requested.
        progressDialog2.setMessage(getString(R.string.location_accuracy, Float.valueOf(location.getAccuracy())));
        lastLocation = location;
        // lastLocation always holds the latest fix. Only a fix whose accuracy in meters is within
        // q1 ends the wait.
        if (location.getAccuracy() <= q1) {
            lastLocation = location;
            returnLocation();
        }
    }

    @Override
    public final void onPause() {
        Log.d("FormEntryTabletActivity", "onPause isFinishing():" + isFinishing() + ", isDetectKeyboadHeight():" + L0() + ", isKeyBoardVisible: " + printing);
        if (L0()) {
            super.onResume();
            Log.d("FormEntryTabletActivity", "onPause END: " + L0());
            return;
        }
        stopDetectANR();
        questionViewChangeListener.setEnable(false);
        if (!a0 && printing) {
            View view = B == null ? ((doFormsLinearLayout) findViewById(R.id.inside_widget_container)).findFocus() : B.findFocus();
            Log.d("FormEntryTabletActivity", "onPause currFocus:" + view);
            // The platform NumberPicker is matched by class name because it is a different class
            // from the app's own NumberPicker.
            if (view instanceof EditText || view instanceof NumberPicker || (view != null && view.getClass().getName().equals("android.widget.NumberPicker")) || view instanceof q_2) {
                Log.d("FormEntryTabletActivity", "onPause clear focus and hide keyboard: " + view);
                ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
                hideMenuPopup();
                if (!isFinishing()) {
                    // Scroll suppression is lifted only for the focus move and then set again.
                    setScrollSuppressed(false);
                    doFormsLinearLayout doFormslinearlayout = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
                    // The listener is removed while focus moves to the container, so the move does
                    // not trigger focusChangeListener. It is restored right after.
                    doFormslinearlayout.setOnFocusChangeListener((View.OnFocusChangeListener) null);
                    doFormslinearlayout.requestFocus();
                    doFormslinearlayout.setOnFocusChangeListener(focusChangeListener);
                    setScrollSuppressed(true);
                }
            }
        }
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        com.obvovan.ptouch.sdk.printdemo.a.n(requestCode, "onRequestPermissionsResult requestCode:", "FormEntryTabletActivity");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 32: {
                // Both permissions are rechecked directly instead of reading grantResults.
                // Printing resumes only if both are granted (0 is PERMISSION_GRANTED).
                boolean isPermGranted = ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN") == 0 && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") == 0;
                StringBuilder tmp = new StringBuilder();
                tmp.append("onRequestPermissionsResult SDK_INT:");
                tmp.append(Build.VERSION.SDK_INT);
                tmp.append(", BLUETOOTH_SCAN, BLUETOOTH_CONNECT isPermGranted:");
                tmp.append(isPermGranted);
                tmp.append(", bRequestBluetoothPerm:");
                com.obvovan.ptouch.sdk.printdemo.a.C(tmp, bluetoothPermRequested, "FormEntryTabletActivity");
                if (isPermGranted) {
                    processPrint(null);
                } else {
                    // On denial the print request state returns to 0, so a later print starts
                    // over.
                    formChangeListener.state = 0;
                }
                // Cleared on either outcome so the next print may ask again.
                bluetoothPermRequested = false;
            }
        }
    }

    @Override
    public final void onResume() {
        Log.d("FormEntryTabletActivity", "onResume: " + a0);
        if (L0()) {
            super.onResume();
            Log.d("FormEntryTabletActivity", "onResume END: " + L0());
            y1 = false;
            return;
        }
        questionViewChangeListener.setEnable(true);
        super.onResume();
        if (x != null) {
            FormIndex currIndex = x.b;
            // The delayed task is posted only for a real question, not at the beginning or end of
            // the form.
            if ((x.a.getChild(currIndex) instanceof QuestionDef) && !currIndex.isBeginningOfFormIndex() && !currIndex.isEndOfFormIndex() && !a0) {
                new Handler().postDelayed(new FormEntryTabletActivity$7(this), 1000);
            }
        }
        AppUtils.onActivityResumed(this);
        updateTitleText();
    }

    @Override
    public final void onDestroy() {
        Log.d("FormEntryTabletActivity", "onDestroy()");
        super.onDestroy();
        HashSet hashSet = visitedIndexes;
        // Stripe status pushes still pending at teardown are handed to the sync retry. Removing
        // the callback first keeps only one retry queued, and retryCount is reset so it starts
        // fresh.
        if (!hashSet.isEmpty()) {
            Log.i("FormEntryTabletActivity", "onDestroy: Stripe pushes not saved " + hashSet.size());
            StripeStatusSyncActivity.retryCount = 0;
            StripeStatusSyncActivity.mainHandler.removeCallbacks(StripeStatusSyncActivity.retryTask);
            StripeStatusSyncActivity.mainHandler.post(StripeStatusSyncActivity.retryTask);
        }
        // Cleanup runs in one try, so a failure is logged and skipped steps are not retried.
        try {
            stopDetectANR();

            Button upButton = (Button) this.findViewById(R.id.bottom_menu_controlling_button_up);
            Button downButton = (Button) this.findViewById(R.id.bottom_menu_controlling_button_down);

            if (downButton != null) {
                // Detaches each background drawable from its button, so the drawable no longer
                // calls back into views of the destroyed activity.
                downButton.getBackground().setCallback(null);
                downButton.setBackgroundDrawable(null);
            }

            if (upButton != null) {
                upButton.getBackground().setCallback(null);
                upButton.setBackgroundDrawable(null);
            }

            if (Q != null) {
                Log.d("FormEntryTabletActivity", "onDestroy() - serializeFormDef");
                y2();
            }

            LoadingTaskRunner runner = this.executorService;
            if (runner != null) {
                Log.i("y", "shutdown");
                // shutdownNow also interrupts tasks that are already running, not only queued
                // ones.
                runner.executor.shutdownNow();
            }

        } catch (Exception e) {
            Log.e("FormEntryTabletActivity", "onDestroy error !");
            e.printStackTrace();
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles the bottom popup. When printing is set it hides the popup and
        // keyboard, otherwise it shows them.
        if (keyCode == KeyEvent.KEYCODE_MENU && !a0) {
            View currFocus = B == null ? ((doFormsLinearLayout) findViewById(R.id.inside_widget_container)).findFocus() : B.findFocus();
            android.device.a.y(new StringBuilder("onKeyDown currFocus:").append(currFocus),
                    currFocus != null ? ", isFocused:" + currFocus.isFocused() : "", "FormEntryTabletActivity");

            if (printing) {
                hideMenuPopup();
                if (currFocus != null && currFocus.isFocused() && (currFocus instanceof EditText || currFocus instanceof doFormsAutoCompleteTextView )) {
                    ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(currFocus.getWindowToken(), 0);
                    Log.i("FormEntryTabletActivity", "onKeyDown hide keyboard");
                }
                return super.onKeyDown(keyCode, event);
            } else {
                showMenuPopup();
                // The keyboard is forced open only if a keyboard height has been recorded and a
                // text field holds focus.
                if (keyboardHeight > 0 && currFocus != null && currFocus.isFocused() && (currFocus instanceof EditText || currFocus instanceof doFormsAutoCompleteTextView )) {
                    ((InputMethodManager) getSystemService("input_method")).toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
                    Log.i("FormEntryTabletActivity", "onKeyDown show keyboard");
                }
                return super.onKeyDown(keyCode, event);
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        ((HorizontalScrollView) findViewById(R.id.HorizontalScrollView01)).scrollTo(left, top);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (findViewById(R.id.flip_view) == null) {
            return super.onTouchEvent(event);
        }
        if (!findViewById(R.id.single_widget_container).isShown()) {
            View swipePageHandle = findViewById(R.id.swipe_page_handle);
            if (swipePageHandle != null) {
                int[] xyLocation = new int[2];
                swipePageHandle.getLocationOnScreen(xyLocation);
                // Swipes count only inside the swipe handle's on-screen rectangle, and are ignored
                // while hasError is set.
                if (new Rect(xyLocation[0], xyLocation[1], xyLocation[0] + swipePageHandle.getWidth(), xyLocation[1] + swipePageHandle.getHeight()).contains((int) event.getX(), (int) event.getY()) && !hasError) {
                    try {
                        // Ordinal 0 goes to the previous page and ordinal 1 to the next; any other
                        // result is ignored.
                        switch (gestureDetector.detect(event).ordinal()) {
                            case 0:
                                Log.i("FormEntryTabletActivity", "onTouchEvent SWIPE_RIGHT");
                                // B0 never drops below 1 and never rises past C0.size() - 1. With
                                // 5 entries in C0 the page stays in 1..4.
                                if (B0 > 1 && C0.size() > 0) {
                                    B0--;
                                    showPage(FormEntryActivity.AnimationType.LEFT, true);

                                }
                                break;
                            case 1:
                                Log.i("FormEntryTabletActivity", "onTouchEvent SWIPE_LEFT");
                                if (B0 < C0.size() - 1) {
                                    B0++;
                                    showPage(FormEntryActivity.AnimationType.RIGHT, true);

                                }
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.i("FormEntryTabletActivity", "onTouchEvent exit due to flipping !");
                }
            }

        }
        return super.onTouchEvent(event);
    }

    @Override
    public final void p3() {
        if (N()) {
            com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder("triggerAutoStampWhenSpecifiedQuestionAnswered isValueChanged:")
                    .append(isValueChanged)
                    .append(", answer:")
                    .append(x.l(x.b).B())
                    .append(", mbSingleWidget: "), a0, "FormEntryTabletActivity");

            // Auto-stamping runs only when the current question has an answer.
            if (x.l(x.b).B() != null) {
                // The state listener is attached only for the auto-stamp pass and removed
                // afterwards, so later changes to the form do not reach it.
                x.a.formElmStateListener = stateListener;
                setAutoStampQuestions(2);
                x.a.formElmStateListener = null;
            }
        } else {
            Log.i("FormEntryTabletActivity", "triggerAutoStampWhenSpecifiedQuestionAnswered: current is not a question");
        }
    }

    /**
     * Returns null unless the prompt has a skip rule with action 0.
     */
    public final FormIndex getIndexForSkip(d_2 prompt) {
        Log.i("FormEntryTabletActivity", "getIndexForSkip START ref" + prompt.b.getReference());
        FormIndex formIndex = null;
        if (prompt.Y0()) {
            int doBind = prompt.e.getAction();
            Log.i("FormEntryTabletActivity",
                    android.device.a.m(doBind, "getIndexForSkip action: ", " action param ").append(prompt.q()).toString());
            switch (doBind) {
                case 0:
                    String str = prompt.q();
                    // When K0() holds, the target from V() replaces the one from q().
                    if (prompt.K0()) {
                        str = prompt.V();
                    }
                    // The literal targets "End Of Form" and "End Of Group" get special handling.
                    // Any other value, including null, is resolved through o0.
                    if (str == null || !str.equals("End Of Form")) {
                        FormIndex formIndex2 = prompt.b;
                        if (str == null || !str.equals("End Of Group")) {
                            formIndex = o0(str, formIndex2);
                            break;
                        } else {
                            Log.i("FormEntryTabletActivity", "getIndexForSkip [End Of Group]");
                            formIndex = getEndOfGroupIndex(formIndex2);
                            break;
                        }
                    } else {
                        Log.i("FormEntryTabletActivity", "getIndexForSkip [End Of Form]");
                        formIndex = FormIndex.createEndOfFormIndex();
                        break;
                    }
            }
        }
        com.obvovan.ptouch.sdk.printdemo.a.A(new StringBuilder("getIndexForSkip END ret ref:"),
                formIndex != null ? formIndex.getReference() : "null", "FormEntryTabletActivity");
        return formIndex;
    }

    public final void scrollToCurrentQuestion(View currView, boolean bUserTriggered) {
        try {
            AppUtils.traceMethod("scrollToCurrentQuestion");
            // Views without a prompt, and fixed tables, are left where they are. The whole method
            // swallows exceptions, so a failure here never interrupts navigation.
            if (!(currView instanceof b_2) || ((b_2) currView).getFormEntryPrompt() == null  || (currView instanceof FixedTableQuesionView)) {
                if (currView instanceof b_2) {
                    Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion return due to qv cleanup:" + ((b_2) currView).getFormEntryPrompt());
                } else {
                    Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion return due to qv cleanup:" + currView.getClass());
                }
                return;
            }
            TreeReference qvRef = ((b_2) currView).getFormEntryPrompt().e.getRef();
            boolean bLockScreen = ((b_2) currView).getFormEntryPrompt().e.isLockScreen();
            boolean isHideKeyboard = ((b_2) currView).getFormEntryPrompt().e.isHideKeyboard();
            Rect scrollBounds = new Rect();
            boolean visibled = false;
            Rect scrollBounds2 = new Rect();
            currView.getDrawingRect(scrollBounds2);
            int qvWidth = scrollBounds2.right - scrollBounds2.left;
            boolean visibled2 = currView.getLocalVisibleRect(scrollBounds);
            View v1 = ((doFormsLinearLayout) findViewById(R.id.inside_widget_container)).getCurrentFocus();
            Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion currFocus:" + v1 + ", isHideKeyboard:" + isHideKeyboard);
            // The visibility check is tightened only while an EditText has focus and the question
            // lets the keyboard show, because the keyboard can cover a view that
            // getLocalVisibleRect still reports as visible.
            if (visibled2 && !isHideKeyboard && (v1 instanceof EditText)) {
                ScrollView scrollView2 = (ScrollView) findViewById(R.id.widget_full_view);
                int qvScrollY = getTopYForQuestionView(findViewById(R.id.widget_full_view), currView);
                int scrollBottomY = scrollView2.getScrollY() + scrollView2.getBottom();
                int qvScrollBottomY = qvScrollY + scrollBounds2.bottom;
                Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion ?scrollView2.getScrollY:" + scrollView2.getScrollY() + " > qvScrollY:" + qvScrollY + "; ?qvScrollBottomY:" + qvScrollBottomY + " >= scrollBottomY:" + scrollBottomY);
                if (scrollView2.getScrollY() > qvScrollY) {
                    Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion set visibled=false due to caption hide on top screen");
                    visibled2 = false;
                } else if (qvScrollBottomY >= scrollBottomY) {
                    Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion set visibled=false due to focus at bottom screen");
                } else {
                    visibled = visibled2;
                }
                // Only a view whose caption is not scrolled above the top and whose bottom ends
                // above the visible bottom counts as visible. The other two outcomes leave it
                // false, so such a question is scrolled to even if it is partly on screen.
                visibled2 = visibled;
            }
            Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion mIndexForSkip: " + (indexForSkip == null ? "null" : indexForSkip.getReference()) + ", bLockScreen:" + bLockScreen + ", visibled:" + visibled2 + ", bForceScroll:" + bUserTriggered);
            boolean b = false;
            // Scrolling happens only when the question does not lock the screen, and either it is
            // not visible or the caller forces it. bUserTriggered cannot override bLockScreen.
            if (!bLockScreen && (!visibled2 || bUserTriggered)) {
                b = true;
            }
            if (b) {
                int scrollXTC = 0;
                int scrollYTC = 0;
                if (currView instanceof ScoreCardView) {
                    // A score card sits in a TableRow, so the scroll position is taken from the
                    // row, not from the card itself.
                    scrollXTC = getLeftXForQuestionView(findViewById(R.id.HorizontalScrollView01), (TableRow) currView.getParent());
                    scrollYTC = getTopYForQuestionView(findViewById(R.id.widget_full_view), (TableRow) currView.getParent());
                } else {
                    scrollXTC = getLeftXForQuestionView(findViewById(R.id.HorizontalScrollView01), currView);
                    scrollYTC = getTopYForQuestionView(findViewById(R.id.widget_full_view), currView);
                }
                Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion qvRef:" + qvRef + ", curr ref:" + x.b.getReference() + ", mIndexForSkip: " + (indexForSkip == null ? "null" : indexForSkip.getReference()));
                // A pending skip target is kept only while it is still the current index. Any
                // other position drops it.
                if (!x.b.equals(indexForSkip)) {
                    indexForSkip = null;
                }
                int topPadding = 0;
                if ((currView instanceof TabletRepeatQuestionView ) || (currView instanceof FixedTableQuesionView) ) {
                    topPadding = 20;
                }
                else {
                    int viewableHeight = getViewableHeight();
                    Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion scroll 1/4 screen H:" + viewableHeight);
                    // Leaves a quarter of the viewable height above the question. For example, 800
                    // px of viewable height gives topPadding 200, so a question at y=1000 scrolls
                    // to 800.
                    topPadding = viewableHeight / 4;
                }
                int topPadding2 = topPadding;
                Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion intX:" + scrollXTC + ",intY:" + scrollYTC + " scrollBounds.right:left:" + scrollBounds.right + ":" + scrollBounds.left + " vs " + qvWidth + ", offsetY: " + topPadding2);
                ScrollView svVScrollView = (ScrollView) findViewById(R.id.widget_full_view);
                HorizontalScrollView svHScrollView = (HorizontalScrollView) findViewById(R.id.HorizontalScrollView01);
                svVScrollView.scrollTo(scrollXTC-50, scrollYTC - topPadding2);


                // The horizontal scroll is skipped when at least half the question's width is
                // already visible. For a 600 px wide question, 300 px visible is enough.
                if (visibled2 && scrollBounds.right - scrollBounds.left >= qvWidth / 2) {
                    Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion in currFocus: SEEING: NOT scroll horizontally");
                } else {
                    Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion in currFocus: BLIND: scroll horizontally");

                    svHScrollView.scrollTo(scrollXTC-50, scrollYTC - topPadding2);
                }

                if (currView instanceof b_2) {
                    b_2 questionView = (b_2) currView;
                    if (questionView.getWidgetClass() instanceof V_2) {
                        FormIndex datetimeIdx = ((V_2) questionView.getWidgetClass()).getQuesionView().getFormIndex();
                        Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion datetimeIdx:" + datetimeIdx + ", curr: " + x.b);
                        // The date/time widget is acted on only when it belongs to the current
                        // index, not to another question drawn on the same page.
                        if (datetimeIdx.equals(x.b)) {
                            ((V_2) questionView.getWidgetClass()).m();
                        }
                    }
                }
            }
            Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion " + (b ? "SCROLL" : "NOT SCROLL") + " qvRef:" + qvRef + ", bLockScreen:" + bLockScreen + ", visibled:" + visibled2 + ", bForceScroll:" + bUserTriggered);
        }
         catch (Exception e) {
             e.printStackTrace();
        }
    }

    public final int getMenuPopupHeight() {
        int popupH = 0;
        if (menuBarMode ==  MenuBarMode.ON) {
            // Measuring with 0 for both specs (UNSPECIFIED) gives the popup's natural height. The
            // result is 0 whenever the menu bar is OFF.
            bottomMenuView.measure(0, 0);
            popupH = bottomMenuView.getMeasuredHeight();
        }
        android.device.a.s(popupH, "getMenuPopupHeight ret:", "FormEntryTabletActivity");
        return popupH;
    }

    public final int chooseByBackgroundBrightness(int dark, int bright) {
        int custom = CustomLayoutUtils.getCustomColor(this, "mb_icon_unselected_color", R.color.light_blue);
        Log.i("FormEntryTabletActivity", "isColorDark RGB:" + Color.red(custom) + "," + Color.green(custom) + "," + Color.blue(custom));
        // Returns bright if any single channel is above 250, so pure red (255,0,0) counts as
        // bright.
        return (Color.red(custom) > 250 || Color.green(custom) > 250 || Color.blue(custom) > 250) ? bright : dark;
    }
}
