/*
 * Puts a PIN screen in front of the app and counts failed attempts. lockScreen, called directly or
 * by IdleChecker's timeout, starts doFormsEmptyFragment carrying a new instance of this fragment
 * when a PIN is required and no lock is showing; the static locked flag blocks a second launch
 * until onDestroy clears it. Failures are kept in private shared preferences as a counter and a
 * reset time. onActivityCreated resumes a running lockout, and onNextClick checks the typed PIN
 * against the decrypted stored one, locking input with a PinResetRunnable countdown after too many
 * misses. On success it may save or close the screen that triggered the lock (currentContext) and
 * broadcast timeInactivityAction, then finishes.
 */
package com.renvorio.doforms.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.activities.PhoneNumberEditActivity;
import com.renvorio.doforms.android.activities.PinEditActivity;
import com.renvorio.doforms.android.activities.SearchActivity;
import com.renvorio.doforms.android.activities.SendSupportLogActivity;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.activities.TrackingSettings;
import com.renvorio.doforms.android.activities.doFormsEmptyFragment;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.FormListTitleView;

import java.io.Serializable;

import org.elrovex.core.model.instance.TreeElement;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.database.FileDbAdapter;

public final class PinCheckerFragment extends NegativeFlagFragment
		implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Failures allowed before input locks, used when the "errorRetryTimes" custom text is missing
	 * or not an integer.
	 */
	private static final int DEFAULT_ERROR_RETRY_TIMES = 5;
	/**
	 * Lockout length in minutes, used when "retryLockTime" is not an integer.
	 */
	private static final int DEFAULT_ERROR_RETRY_TIME = 15;
	/**
	 * The fully qualified class name serves as the preference file name, so the failure state has
	 * a file of its own.
	 */
	private static final String PIN_CHECKER_PREFERENCE_NAME = PinCheckerFragment.class
			.getName();
	/**
	 * Consecutive failures; it only counts while the reset time below is still in the future.
	 */
	private static final String PIN_CHECKER_COUNTER = "PinCheckerCounter";
	/**
	 * Absolute time in milliseconds at which the counter and any lockout expire; each failure
	 * moves it forward.
	 */
	private static final String PIN_CHECKER_RESET_TIME = "PinCheckerResetTime";
	private static final String PIN_CHECKER_TRIED_TIME = "PinCheckerTriedTime";
	public static boolean pinCheckInProgress = false;
	/**
	 * Static guard so that only one PIN screen is launched at a time; it is set in lockScreen and
	 * cleared in onDestroy.
	 */
	public static boolean locked = false;
	public Handler handler;
	public TextView signInButton;
	public TextView statusView;
	/**
	 * Decrypted stored PIN, loaded the first time Sign In is pressed.
	 */
	public String pin;
	public ProgressDialog progressDialog;
	public boolean hasPin;
	/**
	 * True while a lockout is running; together with hasPin it decides whether Sign In is enabled.
	 */
	public boolean inputLocked;
	public String startAction;
	/**
	 * Context that last triggered a lock with the PIN enabled; onNextClick uses it after a correct
	 * PIN.
	 */
	public static Context currentContext;
	public static String timeInactivityAction = "";

	/**
	 * Locks the screen (lockScreen) once the app has been left untouched for the custom
	 * "activityTimeoutAfter" minutes; screens reset it on each resume or touch and stop it when
	 * they pause. A missing or non-positive timeout never locks.
	 */
	public static final class IdleChecker {
		/**
		 * Bound to the main looper, so the lock runs on the UI thread whichever thread resets the
		 * timer.
		 */
		private static final Handler idleHandler = new Handler(android.os.Looper.getMainLooper());
		/**
		 * At most one pending lock exists; the synchronized methods guard it.
		 */
		private static Runnable pendingLock;

		private IdleChecker() {
		}

		/**
		 * Stopping first means repeated resets restart the timer instead of stacking locks.
		 */
		public static synchronized void resetIdleChecker(final Context context) {
			stopIdleChecker();
			if (context == null || !isPinEnabled(context)) {
				return;
			}
			int minutes;
			try {
				// Example: "5" locks after 5 × 60000 = 300000 ms; a missing or non-numeric value
				// gives 0 and no timer.
				minutes = Integer.parseInt(CustomLayoutUtils.INSTANCE.getCustomText(context, "activityTimeoutAfter", "0").trim());
			} catch (NumberFormatException e) {
				minutes = 0;
			}
			if (minutes <= 0) {
				return;
			}
			pendingLock = new Runnable() {
				@Override
				public void run() {
					// Locks with the context given at reset time and no extra intent flags.
					lockScreen(context, null);
				}
			};
			// The long literal keeps the millisecond product from overflowing int.
			idleHandler.postDelayed(pendingLock, minutes * 60000L);
		}

		public static synchronized void stopIdleChecker() {
			if (pendingLock != null) {
				idleHandler.removeCallbacks(pendingLock);
				pendingLock = null;
			}
		}
	}

	/**
	 * Whether the PIN has to be asked: by the active account count when an account is logged in,
	 * otherwise by the custom layout setting.
	 */
	public static final boolean isPinEnabled(Context context) {
        if (AppUtils.instance.isAccountLoggedIn(context)) {
            return AppUtils.instance.getActiveAccountCount(context) > 0;
        } else {
            return CustomLayoutUtils.INSTANCE.getCustomBoolean(context, "isAskForPin", false);
        }
	}
	
	/**
	 * Does nothing when no PIN is required or a lock is already showing. The new fragment travels
	 * as a Serializable extra, with hasPin and inputLocked false.
	 */
	public static final void lockScreen(Context context, Intent intentFlag) {
		if (isPinEnabled(context)) {
            // Remember the context that triggered the lock and the broadcast action it listens to
            currentContext = context;
            timeInactivityAction = context.getPackageName() + ".timeinactivity";
			Log.d("b", "Locked from " + context.getClass().getName() + ": " + (!locked));
			if (!locked) {
		        // For this package name the user is logged out and the app restarted instead of
		        // showing the PIN screen; locked stays false.
		        if (context.getPackageName().equals("com.example.partner.android")) {
                    Log.d("b", "Locked Partner log out !");
                    AppUtils.markLoggedOut(context);
                    AppUtils.instance.markLoggedOut(context);
                    AppUtils.restartApp(context, null);
                    return;
                }
                // Set before startActivity so that a second call arriving before the screen is
                // destroyed launches nothing.
                locked = true;
				Intent intent = new Intent(context, doFormsEmptyFragment.class);
				PinCheckerFragment f = new PinCheckerFragment();
				f.hasPin = false;
				f.inputLocked = false;
				intent.putExtra("com.renvorio.doforms.android.activities.doFormsEmptyFragment", f);

                //Include the extra intent flag when sending intent
                if (intentFlag != null) {
                    // Copies the extras of intentFlag into the launch intent.
                    intent.putExtras(intentFlag);
                }

                boolean fromActivity = context instanceof Activity;

                context.startActivity(intent);
			}
		}
	}
	
	/**
	 * Runs after onCreateView because setInputLocked needs the inflated view.
	 */
	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Make sure the screen orientation never change for the pin checker.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		getView().setBackgroundColor(Color.TRANSPARENT);
		CustomLayoutUtils.INSTANCE.applyWallPaper(activity);
		
		final Intent in = activity.getIntent();
		startAction = in.getStringExtra("action_from");
		
		final SharedPreferences sp = activity.getSharedPreferences(
				PIN_CHECKER_PREFERENCE_NAME, Context.MODE_PRIVATE);
		final int errorCounter = sp.getInt(PIN_CHECKER_COUNTER, 0);
		final long resetTime = sp.getLong(PIN_CHECKER_RESET_TIME, 0);
		// Positive while a stored lockout is still running; negative once the reset time has
		// passed or when none is stored (0).
		final long interval = resetTime - System.currentTimeMillis();
		
		boolean lockInput = true;
		int errorRetryTimes = DEFAULT_ERROR_RETRY_TIMES;
		String str = CustomLayoutUtils.INSTANCE.getCustomText(activity,
				"errorRetryTimes", "");
		try {
			errorRetryTimes = Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			// Do nothing the default value will be used.
		}
		// Example: limit 5, counter 5, reset time 90 s ahead gives interval 90000, so input stays
		// locked and the countdown resumes at 1:30.
		if (errorCounter >= errorRetryTimes && interval >= 0) {
			if (handler == null) {
				handler = new Handler();
			}
			// Drops any earlier countdown so that only one chain of ticks runs.
			handler.removeCallbacksAndMessages(null);
			handler.post(new PinResetRunnable(this, interval));
		} else {
			if (interval < 0) {
				// Expired state is wiped so the next failure counts from 1; commit writes it
				// synchronously.
				sp.edit().clear().commit();
			}
			lockInput = false;
		}
		setInputLocked(lockInput);
	}
	
	/**
	 * Inflates the PIN layout, wires the text watcher that drives hasPin, zeroes the Sign In
	 * button's side margins and hides the header, back, cancel and title views.
	 */
	@Override
	public final View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.pin_checker, container,
				false);
		signInButton = (TextView) view.findViewById(R.id.next);
		signInButton.setText("Sign In");

		final TextView pinView = (TextView) view.findViewById(R.id.pin);
		pinView.addTextChangedListener(new PinTextWatcher(this));
		
		final ViewGroup.LayoutParams lp = signInButton.getLayoutParams();
		if (lp instanceof MarginLayoutParams) {
			final MarginLayoutParams p = (MarginLayoutParams) lp;
			p.leftMargin = 0;
			p.rightMargin = 0;
		}
		
		final FormListTitleView tv = (FormListTitleView) view.findViewById(R.id.pin_title);
		final String hint = CustomLayoutUtils.INSTANCE.getCustomText(
				activity, "hint", "Please enter your PIN");
		tv.setCustomHint(hint);
		
		view.findViewById(R.id.header_button).setVisibility(View.GONE);
		view.findViewById(R.id.back).setVisibility(View.GONE);
		view.findViewById(R.id.cancel).setVisibility(View.GONE);
		view.findViewById(R.id.txt_title).setVisibility(View.GONE);
		
		return view;
	}
	
	/**
	 * Stops the countdown, dismisses the progress dialog and clears locked so that a later
	 * lockScreen can launch again.
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		locked = false;
	}

	@Override
	public final void onNextClick(final View view) {
		final SharedPreferences sp = activity.getSharedPreferences(
				PIN_CHECKER_PREFERENCE_NAME, Context.MODE_PRIVATE);
		final long alreadyTimes = System.currentTimeMillis();
		// The previous count continues only while the stored reset time is still ahead; otherwise
		// this attempt counts as 1.
		int errorCounter = (sp.getLong(PIN_CHECKER_RESET_TIME, 0) > alreadyTimes
				? sp.getInt(PIN_CHECKER_COUNTER, 0) : 0) + 1;
		String str = CustomLayoutUtils.INSTANCE.getCustomText(activity,
				"retryLockTime", "");
		int lockTime = DEFAULT_ERROR_RETRY_TIME;
		try {
			lockTime = Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			// Do nothing the default value will be used.
		}
		// Minutes to milliseconds, e.g. 15 becomes 900000.
		lockTime *= 60 * 1000;
		
		SharedPreferences.Editor editor = sp.edit();
		// The stored PIN comes from the "pin" column of fetchMobiles and is decrypted with
		// KeyStoreCrypto; a null cursor returns before any attempt is recorded.
		if (StringUtils.isNullOrEmpty(pin)) { // The PIN is not loaded yet, read it from the database.
			FileDbAdapter fda = new FileDbAdapter(activity);
			fda.open();
			Cursor c = fda.fetchMobiles();
			if(c ==null) {
				Log.d("b","There is no mobile in database, please check again! This shouldn't be occured!");
				return;
			}
			String pinStrEncrypted = pin = c.getString(c.getColumnIndex("pin"));
			pin = KeyStoreCrypto.instance.decrypt(pinStrEncrypted);
			try {
				// The cursor is closed first, and the adapter is closed in finally.
				if (!c.isClosed()) {
					c.close();
				}
			} finally {
				fda.close2();
			}
		}
		editor.putLong(PIN_CHECKER_TRIED_TIME, alreadyTimes);
		TextView pinView = (TextView) getView().findViewById(R.id.pin);
		final String inputPin = pinView.getText().toString();
		if (pin.equals(inputPin)) {
			str = CustomLayoutUtils.INSTANCE.getCustomText(currentContext, "timeInActivity", "userLeftOff");
			Log.d("b", "timeInActivity: currentApp: " + currentContext.getClass().getName() + ", str:" + str);
			// Save and close the current screen when time in activity is enabled
			if (CustomLayoutUtils.isTimeInActivityEnabled(currentContext) && !CustomLayoutUtils.INSTANCE.getCustomText(currentContext, "timeInActivity",
                    "userLeftOff").contains("userLeftOff")) {
                // break formSave skips the disk save when taking the current answer returns false
                // and the current question is limit-to-list.
                formSave:
                if (currentContext instanceof FormEntryActivity) {
                    FormEntryActivity fEntryActivity = (FormEntryActivity) currentContext;
                    if (fEntryActivity.mCurrentView != null) {
                        boolean bRequired = fEntryActivity.saveCurrentAnswer(false);
                        if (!bRequired) {
                            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueLast("saveAndExitForTimeInActivity: saveCurrentAnswer: ", FormEntryActivity.class.getSimpleName(), bRequired);
                            org.elrovex.form.api.FormEntryModel fEntryModel = fEntryActivity.mFormEntryModel;
                            final org.elrovex.form.api.FormEntryPrompt prompt = fEntryModel.getQuestionPrompt(fEntryModel.currentIndex);
                            final String question = prompt.getDataName();
                            final TreeElement element = prompt.mTreeElement;
                            Log.d(FormEntryActivity.class.getSimpleName(), "saveAndExitForTimeInActivity: Question: " + question + "Limit to list: " + element.isLimitToList());

                            if (element.isLimitToList()) {
                                break formSave;
                            }
                        }
                    }

                    Log.d(FormEntryActivity.class.getSimpleName(), "saveAndExitForTimeInActivity: Question: " + "saveDataToDisk");
                    // The current answer was taken above; saveDataToDisk itself does nothing while a
                    // save is already running. closingForm makes savingComplete close the form.
                    fEntryActivity.closingForm = true;
                    // saveDataToDisk is called with closingForm set, so the form closes when
                    // saving completes.
                    fEntryActivity.saveDataToDisk(false);
                } else {
                    // Other screens: the main activity stays open, a search screen finishes unless
                    // hosted in the main activity, the listed settings screens finish, and all
                    // then get the time-in-activity broadcast.
                    if (currentContext instanceof NavBarStyleMainActivity) {
                        // The main activity stays open
                    } else if (currentContext instanceof SearchActivity) {
                        if (!(((SearchActivity) currentContext).getParent() instanceof NavBarStyleMainActivity))
                            ((SearchActivity) currentContext).finish();
                    } else if (currentContext instanceof SendSupportLogActivity
                            || currentContext instanceof TrackingSettings
                            || currentContext instanceof PinEditActivity
                            || currentContext instanceof PhoneNumberEditActivity) {
                        ((Activity) currentContext).finish();
                    }
                    final Intent intent = new Intent(timeInactivityAction);
                    currentContext.sendBroadcast(intent);
                }
                // This loop only logs the chain of parent activities.
                if (currentContext instanceof Activity) {
                    Activity activity = ((Activity) currentContext);
                    Activity parent = activity.getParent();
                    while (parent != null) {
                        Log.d("b", "timeInActivity: parent: " + parent.getClass().getName());
                        parent = parent.getParent();
                    }
                }
            } else {
				android.device.StringHelpers.logInfo("timeInActivity do nothing:", str, "b");
			}

            // On success the keyboard is hidden and a non-cancelable progress dialog is shown; the
            // app restarts when the screen came from the startup signup, and this screen finishes.
            hideKeyboard(view);
			progressDialog = ProgressDialog.show(activity, "", getString(R.string.please_wait), false, false);
			pinCheckInProgress = true;

            if (StartUpSignUpActivity.class.getName().equals(startAction)) {
                AppUtils.restartApp(activity, null);
            }

			// On apply, Android runs clear before the puts, so the counter and reset time are
			// removed while the tried time written above is kept.
			editor.clear();
			activity.finish();
		} else {
			// Each miss stores the new count and moves the reset time to now plus lockTime, so
			// failures count only while they keep arriving within that window.
			Log.d("b", "PIN Mismatch. Trying..." + errorCounter);
			pinView.setText("");
			showStatus("Access has been denied please contact your company for more Information.");
			editor.putInt(PIN_CHECKER_COUNTER, errorCounter);
			editor.putLong(PIN_CHECKER_RESET_TIME, alreadyTimes + lockTime);
			
			int errorRetryTimes = DEFAULT_ERROR_RETRY_TIMES;
			str = CustomLayoutUtils.INSTANCE.getCustomText(activity,
					"errorRetryTimes", "");
			try {
				errorRetryTimes = Integer.parseInt(str.trim());
			} catch (NumberFormatException e) {
				// Do nothing the default value will be used.
			}
			// Example: with limit 5 and 15 minutes, the fifth miss inside the window locks input
			// and starts a countdown from 900000 ms, shown as 15:00.
			if (errorCounter >= errorRetryTimes) {
				hideKeyboard(view);
				setInputLocked(true);
				if (handler == null) {
					handler = new Handler();
				}
				handler.removeCallbacksAndMessages(null);
				handler.post(new PinResetRunnable(this, lockTime));
			}
		}
		// A single asynchronous write saves the changes of either branch.
		editor.apply();
	}
	
	/**
	 * Does nothing before onCreateView has set signInButton; the button is enabled only while text
	 * is entered and no lockout runs.
	 */
	public final void updateSignInButton() {
		if (signInButton != null) {
			boolean enabled = hasPin && !inputLocked;
			signInButton.setEnabled(enabled);
			signInButton.setTextColor(enabled ? Color.WHITE : Color.LTGRAY);
		}
	}
	
	/**
	 * Needs the fragment's view; unlocking also focuses the PIN field and asks for the soft
	 * keyboard.
	 */
	public final void setInputLocked(final boolean locked) {
		inputLocked = locked;
		
		final View v = getView().findViewById(R.id.pin);
		v.setEnabled(!locked);
		v.setFocusable(!locked);
		v.setFocusableInTouchMode(!locked);
		if (!locked) {
			v.requestFocus();
			final InputMethodManager im = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			im.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
		}
		updateSignInButton();
	}
	
	/**
	 * The status view is looked up once; null or empty text hides it.
	 */
	public final void showStatus(final String text) {
		if (statusView == null) {
			statusView = (TextView) getView().findViewById(R.id.status);
		}
		if (StringUtils.isNullOrEmpty(text)) {
			statusView.setVisibility(View.GONE);
		} else {
			statusView.setText(text);
			statusView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Counts down a PIN lock: shows the time left each second and unlocks the input when the
	 * interval is over.
	 */
	static final class PinResetRunnable implements Runnable {
		private final PinCheckerFragment fragment;
		private final long remainingMs;

		PinResetRunnable(PinCheckerFragment fragment, long remainingMs) {
			this.fragment = fragment;
			this.remainingMs = remainingMs;
		}

		@Override
		public void run() {
			// The chain stops once the fragment's view is gone.
			if (fragment.getView() == null) {
				return;
			}
			if (remainingMs <= 0) {
				fragment.showStatus(null);
				fragment.setInputLocked(false);
				return;
			}
			// Rounds up to whole seconds: 90000 ms shows "1:30" and 1500 ms shows "0:02".
			long seconds = (remainingMs + 999) / 1000;
			fragment.showStatus(String.format(java.util.Locale.US, "Try again in %d:%02d", seconds / 60, seconds % 60));
			// Each tick posts a new runnable with 1000 ms less, until the remaining time reaches 0
			// or below and input unlocks.
			fragment.handler.postDelayed(new PinResetRunnable(fragment, remainingMs - 1000), 1000);
		}
	}

	/** Sign In is enabled while a PIN is typed (hasPin). */
	static final class PinTextWatcher implements android.text.TextWatcher {
		private final PinCheckerFragment fragment;

		PinTextWatcher(PinCheckerFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			fragment.hasPin = s.length() > 0;
			fragment.updateSignInButton();
		}

		@Override
		public void afterTextChanged(android.text.Editable s) {
		}
	}
}
