/*
 * Hosts the signup flow as a ViewPager of SignupBaseFragment pages, held in the adapter's
 * fragments list and added or removed at run time through addPage, removePage and showPage.
 * onCreate starts with a single page, and mobileUpdate records which one. That page is
 * PartnerInfoFragment when the intent flags it, in which case the shared model is seeded with
 * phone and PIN; otherwise it is FirstScreenFragment. PageChangeListener hides the keyboard while
 * swiping and tells each newly selected page which page was current before, tracked in
 * currentPage. putModelExtras copies the shared model into an intent, dispatchKeyEvent logs each
 * key event, and sendSupportLog zips log files for support.
 */
package com.renvorio.doforms.android.activities.signup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.viewpager.widget.ViewPager;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.LocalizedFragmentActivity;
import com.renvorio.doforms.android.adapters.FragmentListPagerAdapter;
import com.renvorio.doforms.android.data.SignupProcessModel;
import com.renvorio.doforms.android.fragments.FirstScreenFragment;
import com.renvorio.doforms.android.fragments.PartnerInfoFragment;
import com.renvorio.doforms.android.fragments.SignupBaseFragment;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import paths.StoragePaths;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;

public class SignupProcessActivity extends LocalizedFragmentActivity {
	public static final int DEFAULT_FLAG = 0;
	public ViewPager pager;

	/**
	 * False when started for partner info and true otherwise; sent as "mobileupdate".
	 */
	public boolean mobileUpdate;

	/**
	 * Always false, so putModelExtras always sends "signup" as true.
	 */
	public final boolean skipSignup = false;
	/**
	 * Shared state filled across pages and copied out by putModelExtras.
	 */
	public final SignupProcessModel model = new SignupProcessModel();
	/**
	 * Index of the selected page, -1 until one is selected; PageChangeListener reads it as the
	 * previous page.
	 */
	public int currentPage = -1;

	/**
	 * The system back action is swallowed, and only a log line is written.
	 */
	@Override
	public final void onBackPressed() {
		Log.d("SignupProcessActivity", "Back pressed: Do nothing!!!");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signup_main);
		AppUtils.instance.configureWindow(this);

		getWindow().getDecorView()
				.getViewTreeObserver()
				.addOnGlobalFocusChangeListener(new FocusChangeLogger(this));

		//Fill down the view pager
		pager = (ViewPager) findViewById(R.id.pager);

		Intent intent = getIntent();

		FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(getSupportFragmentManager());

		// The boolean extra keyed by PartnerInfoFragment's simple class name selects the partner
		// path.
		if(intent.getBooleanExtra(PartnerInfoFragment.class.getSimpleName(), false)){
			this.mobileUpdate = false;
			this.model.setPhoneNumber(intent.getStringExtra("phonenumber"));
			this.model.setPIN(intent.getStringExtra("pin"));
			PartnerInfoFragment fragment = new PartnerInfoFragment();
			// States come from the "accountpartner" JSON array. If that string fails to parse or
			// showStates throws, the states are loaded by mobile key instead.
			try{
				fragment.showStates(new JSONArray(intent.getStringExtra("accountpartner")));
			}catch (Exception ex){
				Log.d("SignupProcessActivity", "There is error on set states: "+ex);
				fragment.loadStates(intent.getStringExtra("mobilekey"));
			}
			adapter.fragments.add(fragment);
			adapter.notifyDataSetChanged();
		}else{
			this.mobileUpdate = true;
			FirstScreenFragment fragment = new FirstScreenFragment();
			adapter.fragments.add(fragment);
			adapter.notifyDataSetChanged();
		}

		pager.setAdapter(adapter);
		// Only one page exists at this point, so resuming the last page selects index 0. The page
		// listener is attached afterwards, so this selection does not reach onPageSelected.
		if (AppUtils.instance.shouldResumeLast(this)) {
			currentPage = adapter.fragments.size() - 1;
			pager.setCurrentItem(currentPage);
		}
		pager.setOnPageChangeListener(new PageChangeListener(this));
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		// Super runs first so the log line can include whether the event was handled.
		boolean handled = super.dispatchKeyEvent(event);
		if (event.getAction() != KeyEvent.ACTION_MULTIPLE) {
			// explicit logging in dispatch stage also, for sure
			InputDevice dev = event.getDevice();
			int unicode = event.getUnicodeChar();
			String type;
			// Only a class of key is logged, never the character itself. For example, typing a
			// gives LETTER, a digit gives DIGIT, a key with no printable character gives its
			// key-code name, and anything else gives SYMBOL.
			if (unicode == 0 || Character.isISOControl(unicode)) {
				type = KeyEvent.keyCodeToString(event.getKeyCode());
			} else if (Character.isDigit(unicode)) {
				type = "DIGIT";
			} else if (Character.isLetter(unicode)) {
				type = "LETTER";
			} else {
				type = "SYMBOL";
			}
			// Any action other than ACTION_DOWN that reaches this point is logged as " up".
			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("key " + type +
					(event.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up") +
					" dev=" + event.getDeviceId() + "/" + (dev != null ? dev.getName() : "null") +
					" src=0x" + Integer.toHexString(event.getSource()) +
					" soft=" + ((event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) != 0) +
					" focus=" + describeView(getCurrentFocus()) +
					" handled="), handled, "SignupProcessActivity");
		}
		return handled;
	}

	/**
	 * Advances the pager one page when possible, then zips the app's logcat file and error.txt
	 * into a new timestamped zip under the app path.
	 */
	public final void sendSupportLog(){
		try {
			hideKeyboard();
			int currentPage = pager.getCurrentItem();
			// On the last page the pager stays where it is. An exception while
			// paging is printed, and zipping still goes ahead.
			if (currentPage < ((FragmentListPagerAdapter) pager.getAdapter()).fragments.size()-1)
				pager.setCurrentItem(currentPage + 1);
		} catch (Exception e){
			e.printStackTrace();
		}

		String errorPath = android.device.StringHelpers.appendToString(new StringBuilder(), StoragePaths.logcatDir, "error.txt");

		String[] input = new String[2];
		input[0] = StoragePaths.appPath + getString(R.string.app_name) + "_logcat.log";
		input[1] = errorPath;

		// The timestamp runs year-month-day_hour-minute-second, so each zip name is exact to the
		// second.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		String format = df.format(new Date());

		String zipFile = StoragePaths.appPath + "copy_of_" + getString(R.string.app_name) + "_logcat_" + format + ".zip";

		StringUtils.zipFiles(zipFile, input);
		android.device.StringHelpers.logDebug("sendSupportLog zipFile:", zipFile, "SignupProcessActivity");
	}

	/**
	 * Prefers the view's resource entry name. It falls back to the class simple name when the view
	 * has no id or the id has no resource entry, and returns "null" when there is no view.
	 */
	public final String describeView(View view) {
		if (view == null) return "null";
		String cls = view.getClass().getSimpleName();
		if (view.getId() != View.NO_ID) {
			try {
				return getResources().getResourceEntryName(view.getId());
			} catch (Exception e) {
				return cls;
			}
		}
		return cls;
	}

	/** Dismiss the soft keyboard. */
	public final void hideKeyboard() {
		// Does nothing when there is no window or no focused view.
		Window window = getWindow();
		if (window != null) {
			View focusedView = window.getCurrentFocus();
			if (focusedView != null) {
				InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Appends the page to the end of the list; a null fragment is ignored.
	 */
	public final void addPage(SignupBaseFragment f){
		FragmentListPagerAdapter adapter = (FragmentListPagerAdapter) pager.getAdapter();
		if (f != null) {
			adapter.fragments.add(f);
			adapter.notifyDataSetChanged();
		}
	}

	public final void removePage(SignupBaseFragment f){
		// Called before the lookup, so the page is notified even when it is not in the list.
		f.onPageLeave();
		FragmentListPagerAdapter adapter = (FragmentListPagerAdapter) pager.getAdapter();
		ArrayList fragments = adapter.fragments;
		int index = fragments.indexOf(f);
		if (index >= 0 && index < adapter.fragments.size()) {
			SignupBaseFragment removed = (SignupBaseFragment) fragments.get(index);
			if (removed != null) {
				// The order is: the adapter's destroyItem, then a transaction removing the
				// fragment, then the list entry, and only then notifyDataSetChanged, so the pager
				// recounts with the list already shortened.
				adapter.destroyItem(pager, index, removed);
				// drop the fragment through a fragment manager transaction
				androidx.fragment.app.FragmentTransaction transaction = adapter.manager.beginTransaction();
				transaction.remove(removed);
				transaction.commit();
				fragments.remove(index);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Matches pages by class, not by instance. If a page of f's class already exists, that page is
	 * shown and f itself is not used. Otherwise f is appended and the recursive call finds it: for
	 * example, pages [A] and a new B become [A, B] with index 1 selected.
	 */
	public final void showPage(SignupBaseFragment f){
		int count = ((FragmentListPagerAdapter) pager.getAdapter()).fragments.size();
		for(int i=0;i<count;i++){
			SignupBaseFragment page = (SignupBaseFragment) ((FragmentListPagerAdapter) pager.getAdapter()).fragments.get(i);
			if(page.getClass() == f.getClass()){
				hideKeyboard();
				pager.setCurrentItem(i);
				Log.i("SignupProcessActivity","showPage "+f.getClass()+", pos:"+i);
				return;
			}
		}
		Log.i("SignupProcessActivity","showPage add:"+f.getClass());
		addPage(f);
		showPage(f);
	}

	/**
	 * "action_from" names this activity as the sender, and "signup" and "mobileupdate" come from
	 * this activity's own fields rather than from the model.
	 */
	public void putModelExtras(Intent intent){
		intent.putExtra("firstname", model.getFirstName());
		intent.putExtra("lastname", model.getLastName());
		intent.putExtra("emailaddress", model.getEmail());
		intent.putExtra("password", model.getPassword());
		intent.putExtra("passwordconfirm", model.getPwdConfirm());
		intent.putExtra("primaryuse", model.getIndustry());
		intent.putExtra("action_from", "SignupProcessActivity");
		intent.putExtra("phonenumber", model.getPhoneNumber());
		intent.putExtra("pin", model.getPIN());
		intent.putExtra("signup", !skipSignup);
		intent.putExtra("mobileupdate", mobileUpdate);

		intent.putExtra("partner_email_address", model.getPartnerEmail());
		intent.putExtra("partner_phonenumber", model.getPartnerPhone());
		intent.putExtra("partner_state", model.getPartnerState());
	}

	static class PageChangeListener implements ViewPager.OnPageChangeListener {
		final SignupProcessActivity activity;

		public PageChangeListener(SignupProcessActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Hides the keyboard on every scroll callback, so it stays down while pages move.
			activity.hideKeyboard();
		}

		@Override
		public void onPageSelected(int position) {
			FragmentListPagerAdapter adapter = (FragmentListPagerAdapter) activity.pager.getAdapter();
			SignupBaseFragment current = (SignupBaseFragment) adapter.fragments.get(position);
			int previous = activity.currentPage;
			// The previous page is passed only when currentPage is a valid index. A value of -1 at
			// start, or an index past a list shortened by removePage, gives null.
			current.onPageSelected(previous == -1 || previous >= adapter.fragments.size() ? null : (SignupBaseFragment) adapter.fragments.get(previous));
			activity.currentPage = position;
		}
	}
}
