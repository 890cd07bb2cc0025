/*
 * Signup screen where the user connects an account by phone number and PIN. onCreateView adapts
 * the layout for white-label and HubTruck builds, and the text watchers added after the base
 * class's own watcher decide when the submit button is enabled. Submitting stores the trimmed
 * phone and PIN in the shared signup model and starts TestAccountActivity with the data-center
 * URL. Its result either adds a partner-information page, runs the base showMyInfo step, or
 * finishes the signup activity with RESULT_OK and a signup flag; returning from the partner page
 * removes it and clears the partner fields.
 */
package com.renvorio.doforms.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.TestAccountActivity;
import com.renvorio.doforms.android.data.SignupProcessModel;
import com.renvorio.doforms.android.utilities.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class SignupConnectByMobile extends SignupAbstractSubmit {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		helpTextResId = R.string.signup_help_scr_connect_mobile;
		View view = inflater.inflate(R.layout.signup_connect_by_mobile, container, false);
		EditText pin = (EditText)view.findViewById(R.id.pin);
        EditText phone = (EditText)view.findViewById(R.id.phone);

        // One listener is shared by both fields: the default DigitsKeyListener accepts only
        // digits, and the input type is forced to the plain number class.
        DigitsKeyListener keyListener = new DigitsKeyListener(){
            @Override
            public int getInputType() {
                // Override the input type.
                return InputType.TYPE_CLASS_NUMBER;
            }
        };
        pin.setKeyListener(keyListener);
        phone.setKeyListener(keyListener);

        // In white-label builds the PIN may be hidden with GONE, which the base empty check skips,
        // and the phone is limited to 10 characters to match the exactly-10 rule applied in
        // onActivityCreated.
        if(AppUtils.getInstance().isWhiteLabel(processActivity)) {
            if(AppUtils.getInstance().isWhiteLabelSingleLanguage(processActivity)) {
                view.findViewById(R.id.back).setVisibility(View.GONE);//hide Back
            }
            ((TextView)view.findViewById(R.id.phone_title)).setText(AppUtils.getInstance().toSpanned(getResources().getString(R.string.white_label_account_num_title)));
            TextView pin_title = (TextView)view.findViewById(R.id.pin_title);
            if (AppUtils.getInstance().isWhiteLabelPinRequired(inflater.getContext()) == false) {
                pin_title.setVisibility(View.GONE);
                view.findViewById(R.id.pin).setVisibility(View.GONE);
            }
            else
            {
                pin_title.setText(AppUtils.getInstance().toSpanned(getResources().getString(R.string.white_label_pin_title)));
            }
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(10);
            phone.setFilters(filterArray);
            ((TextView)view.findViewById(R.id.phone_hint)).setVisibility(View.VISIBLE);
            view.findViewById(R.id.header_button).setVisibility(View.GONE);//hide info button
            if (view.findViewById(R.id.next) != null) {
                ((LinearLayout.LayoutParams) view.findViewById(R.id.next).getLayoutParams()).leftMargin = 0;
            }
        }else if(AppUtils.getInstance().isHubTruckApp(processActivity)){
        	((TextView)view.findViewById(R.id.phone_title)).setText(AppUtils.getInstance().toSpanned(getResources().getString(R.string.hubtruck_account_num_title)));
        	((TextView)view.findViewById(R.id.pin_title)).setText(AppUtils.getInstance().toSpanned(getResources().getString(R.string.hubtruck_pin_title)));
        }

		return view;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These watchers are added after super has attached its shared empty-check watcher, and
        // text watchers run in the order they were added, so on the PIN field the decision made
        // here overrides the base result.
        EditText pin = (EditText)getView().findViewById(R.id.pin);
        pin.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This watcher looks only at the PIN: for example, "123" disables submit and
                // "1234" enables it.
                setSubmitEnabled(s.length() >= 4);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The white-label watcher is added last to both fields, so it has the final say there:
        // submit is enabled only when the phone has exactly 10 characters and the PIN is hidden or
        // has at least 4. For example, a 9-digit phone keeps it disabled.
        if(AppUtils.getInstance().isWhiteLabel(processActivity)) {
            TextWatcher textChangeListener = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    EditText phone = (EditText) getView().findViewById(R.id.phone);
                    EditText pin = (EditText) getView().findViewById(R.id.pin);
                    if(phone == null || phone.getText() == null || phone.getText().toString().length () != 10) {
                        setSubmitEnabled(false);
                    }else if(pin != null && ((pin.getVisibility() == View.GONE) || (pin.getText() != null && pin.getText().toString().length() >= 4))) {
                        setSubmitEnabled(true);
                    }else{
                        setSubmitEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };

            ((EditText) getView().findViewById(R.id.phone)).addTextChangedListener(textChangeListener);
            pin.addTextChangedListener(textChangeListener);
        }
    }

	@Override
    public void onResume() {
        super.onResume();

        // Asks for the soft keyboard on the phone field each time the screen resumes.
        if(getView().findViewById(R.id.phone)!=null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(getView().findViewById(R.id.phone), 0);
        }

    	if(AppUtils.getInstance().isHubTruckApp(getActivity())){
    		setHubBanner();
    	}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only handle the result of a submitted action
        if (!mActionProcessing) {
        	return;
        }
        // mActionProcessing is raised by super for a next_back result and is reset only in onNext.
        AppUtils.setTryWithoutSigningUp(getContext(), false);
        if (requestCode == SUBMIT_CONNECT_BY_MOBILE && data != null) {
            String action = data.getStringExtra("action");
            if("next_back".equals(action)){
                // A partner payload switches the flow to a SignupPartnerInfo page; if the JSON
                // array fails to parse, the page is still shown, just without states.
                String accountPartner = data.getStringExtra("accountpartner");
                if (accountPartner != null)
                {
                    SignupPartnerInfo partnerInfo = new SignupPartnerInfo();
                    try{
                        JSONArray states = new JSONArray(accountPartner);
                        partnerInfo.setStates(states);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    processActivity.addPage(partnerInfo);
                    processActivity.showNext();
                    return;
                }
            }

            // HubTruck and white-label builds always use a false signup flag, but only white-label
            // writes it into the returned intent; HubTruck leaves the intent's own extra
            // untouched, and other builds read it from the intent, defaulting to false.
            if (AppUtils.getInstance().isHubTruckApp(processActivity)) {
            	bSignup = false;
            }
            else if(AppUtils.getInstance().isWhiteLabel(processActivity))
            {
            	bSignup = false;
            	data.putExtra("signup", bSignup);
            } else {
            	bSignup = data.getBooleanExtra("signup", false);
            }
            // When showMyInfo starts its task, finishing waits for the SUBMIT_MY_INFO branch
            // below, which reuses the bSignup kept in the field.
            if (showMyInfo()) return;
            processActivity.setResult(Activity.RESULT_OK, data);
            processActivity.finish();
        } else if (requestCode == SUBMIT_MY_INFO) {
            if (data != null) {
                String action = data.getStringExtra("action");
                if ("next_back".equals(action)) {
                    data.putExtra("signup", bSignup);
                    processActivity.setResult(Activity.RESULT_OK, data);
                    processActivity.finish();
                }
            }
        }
		
	}
	
    @Override
    public void onShowed(SignupBaseFragment pre) {
        super.onShowed(pre);
        // Coming back from the partner page drops that page and blanks the name and partner fields
        // in the shared model.
        if(pre != null && pre instanceof SignupPartnerInfo){
        	processActivity.removePage(pre);
            SignupProcessModel model = processActivity.getSignupModel();
            model.setFirstName("");
            model.setLastName("");
            model.setPartnerPhone("");
            model.setPartnerEmail("");
            model.setPartnerState("");
        }

        final View root = getView();
        // Focus and keyboard are requested 300 ms later through the root's message queue rather
        // than immediately.
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMgr = (InputMethodManager)processActivity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);

                View phoneView = root.findViewById(R.id.phone);
                phoneView.requestFocus();
                inputMgr.showSoftInput(phoneView, 0);
            }
        }, 300);
    }

    @Override
    protected View findFirstInvalidInput() {
        // Checks stop at the first failure: any empty field, then the phone length, then the PIN
        // length, each showing an alert when invalid. A hidden PIN is empty, so validateInput
        // passes it.
        View invalidView = super.findFirstInvalidInput();
        final View root = getView();
        if(invalidView == null){
            EditText phone = (EditText) root.findViewById(R.id.phone);
            invalidView = validateInput(phone, true);
        }

        if(invalidView==null){
            EditText pin = (EditText) root.findViewById(R.id.pin);
            invalidView = validateInput(pin, true);
        }

        return invalidView;
    }

    @Override
	protected void updateData() {
        SignupProcessModel model = processActivity.getSignupModel();
        View root = getView();

        // Both values are trimmed before storing; the key listener already limits typing to
        // digits.
        String phone = ((TextView)root.findViewById(R.id.phone)).getText().toString().trim();
        String pin = ((TextView)root.findViewById(R.id.pin)).getText().toString().trim();

        model.setPhoneNumber(phone);
        model.setPIN(pin);
	}

	@Override
	protected Intent getSubmition() {
		Intent intent = new Intent(processActivity, TestAccountActivity.class);
		intent.putExtra("dataCenterUrl", AppUtils.getDataCenterUrl(getContext()));
		intent.putExtra("dataCenterSelection", true);
		// Setting mRequestCode here is what makes onNext start the request under
		// SUBMIT_CONNECT_BY_MOBILE, the code onActivityResult matches.
		mRequestCode = SUBMIT_CONNECT_BY_MOBILE;
		return intent;
	}
}
