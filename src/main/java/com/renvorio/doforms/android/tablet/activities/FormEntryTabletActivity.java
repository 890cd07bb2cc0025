package com.renvorio.doforms.android.tablet.activities;

import SyncContracts.FormEntryCallback;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;
import com.obvovan.ptouch.sdk.printdemo.common.MsgDialog;
import com.obvovan.ptouch.sdk.printdemo.printprocess.BasePrint;
import com.renvorio.doforms.android.utilities.AppHelper;
import com.renvorio.doforms.android.utilities.DebouncedClickListener;
import com.renvorio.doforms.android.utilities.ElapsedTimer;
import com.renvorio.doforms.android.utilities.LoadingTaskRunner;
import com.renvorio.doforms.android.views.ScoreCardView$OnScoreCardChangeListener;
import handlers.EntryHandler;
import holders.ContextHolder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import org.elrovex.core.model.FormElementStateListener;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.d_2;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView$OnQuestionViewChangeListener;

/**
 * Form entry screen that also serves as its own click listener, form entry callback and location
 * listener, so those callbacks all arrive on this one instance.
 */
public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, FormEntryCallback, LocationListener {

    /** Logs how long a named operation took, measured from start() to end(). */
    public class ElapseTime {
        Date ellapedTime;
        String functionName;

        /**
         * The constructor calls start(), so end() always has a reference time even if start() is
         * never called directly.
         */
        public ElapseTime(String functionName) {
            this.functionName = functionName;
            start();
        }

        public void end() {
            com.obvovan.ptouch.sdk.printdemo.a.l(com.obvovan.ptouch.sdk.printdemo.a.b() - ellapedTime.getTime(),
                    1000.0F, new StringBuilder("ELAPSED TIME: ").append(functionName).append(": "), " second(s)",
                    "ElapseTime");
        }

        /**
         * Calling start() again resets the reference time, so end() measures only from the most
         * recent start.
         */
        public void start() {
            this.ellapedTime = new Date();
        }
    }

    public enum PrintStatus {
        START, PRINTING, COMPLETED, NONE
    }

    public enum MenuBarMode {
        ON, OFF
    }

    public static final int DEFAULT_INDEX = 0;
    public MsgDialog msgDialog;
    public d_2 entryPrompt;
    public boolean isPrinting;
    public IAnswerData pendingAnswer;
    public boolean closing;
    public Looper looper;
    public Location lastLocation;
    public ProgressDialog progressDialog;
    public AlertDialog infoDialog;
    public int currentIndex;
    public LocationManager locationManager;
    public ContextHolder gestureDetector;
    public Toast toast;
    public AlertDialog confirmDialog;
    public View bottomMenuView;
    public DebouncedClickListener formHelper;
    public PopupWindow popupWindow;
    public DebouncedClickListener alternateFormHelper;
    public boolean isHeaderVisible;
    public int keyboardHeight;
    public Hashtable cachedWidgets;
    public ElapsedTimer formRecordStore;
    public AppHelper appHelper;
    public View currentView = null;
    /**
     * These tables are final, so each is created once per activity and only its contents change.
     * Hashtable rejects null keys and null values with a NullPointerException, so callers must not
     * store null in them.
     */
    public final Hashtable questionWidgetCache = new Hashtable<>();
    public final Hashtable groupWidgetCache = new Hashtable<>();
    public final Hashtable answerMap = new Hashtable<>();
    public final Hashtable fixedTableViews = new Hashtable<>();
    public final Hashtable elementMap = new Hashtable<>();
    public final Hashtable optionCache = new Hashtable<>();
    public final Hashtable booleanValuesByKey = new Hashtable<>();
    public boolean inQuestionView = false;
    public final View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The outer instance is needed here because "this" inside the anonymous listener is
            // the listener, not the activity.
            FormEntryActivity activity = FormEntryTabletActivity.this;
            if (activity.z3()) {
                // viewForm() runs with the question view change listener disabled and re-enabled
                // afterwards. Keep these three calls in this order so the listener is back on once
                // the form has been shown.
                questionViewChangeListener.setEnable(false);
                viewForm();
                questionViewChangeListener.setEnable(true);
            }
        }
    };
    public boolean printing = false;
    /**
     * Vector and Hashtable synchronize each single call, but a sequence of calls, such as a check
     * followed by an add, still needs its own locking.
     */
    public final Vector deferredActions = new Vector<>();
    public FormIndex indexForSkip;
    public View scoreView;
    public boolean containsLocation;
    public boolean isNextAction;
    public FormIndex lastIndex;
    public boolean bluetoothPermRequested;
    public final View.OnFocusChangeListener focusChangeListener;
    public boolean gpsFallbackShown;
    public final QuestionView$OnQuestionViewChangeListener questionViewChangeListener;
    public final int defaultPage;
    public final ScoreCardView$OnScoreCardChangeListener scoreCardChangeListener;
    public BasePrint basePrint;
    public int printCopies;
    public int printedPages;
    public final Vector pendingActions;
    public PrintStatus printStatus;
    public boolean exportPending;
    public ElapseTime elapseTime;
    public boolean cleanUpPending;
    public final EntryHandler entryHandler;
    public final ArrayList printQueue;
    public final ArrayList printedItems;
    public boolean formLoaded;
    public boolean savePending;
    public final FormElementStateListener stateListener;
    public final Vector categoryElements;
    public final Hashtable fieldValues;
    public boolean resumed;
    public boolean refreshPending;
    public String currentTitle;
    public AlertDialog gpsDialog;
    public boolean locationReceived;
    public String pendingMessage;
    public boolean dialogShowing;
    public final View.OnClickListener menuClickListener;
    public final View.OnClickListener popupClickListener;
    public final Hashtable buttonTable;
    public final Hashtable labelTable;
    public Hashtable cachedItems;
    public final ArrayList menuItems;
    public final ArrayList menuViews;
    public MenuBarMode menuBarMode;
    public int menuBarState;
    public final Vector visibleElements;
    public final Vector hiddenElements;
    public final Vector requiredElements;
    public LoadingTaskRunner executorService;
    public final HashSet visitedIndexes;
    public ProgressDialog printProgressDialog;
}
