/*
 * Runs signup step 1, where the user picks mobile-PIN or email-password sign-in. Each time the
 * page is shown, it re-checks the connection, resets the shared signup model and drops a deeper
 * page the user came back from. Tapping either option pushes the matching page and shows it.
 */
package com.renvorio.doforms.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvorio.doforms.android.R;

public class SignupCredentialSelect extends SignupBaseFragment {
	public SignupCredentialSelect() {
		super(1);
		
		helpTextResId = R.string.signup_help_scr_credential;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.signup_credential_select, root,
				false);
		
		// Hide this button at this page
		View btnNext = view.findViewById(R.id.next);
		// The two option buttons act as next, so the generic button is hidden.
		btnNext.setVisibility(View.GONE);
		
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onNext(v);
			}
		};
		view.findViewById(R.id.mobile_pin).setOnClickListener(listener);
		view.findViewById(R.id.email_pass).setOnClickListener(listener);

		return view;
	}
	
	@Override
	public void onShowed(SignupBaseFragment fromPage) {		
		// Validate connection each time this screen show up
		validateConnection();
		
		// clear data
		processActivity.getSignupModel().reset();
		// Only a later-step page is removed, so after going back and picking the other method the
		// old page does not stay in the flow.
		if(fromPage != null && 
			fromPage.mSignupStep > mSignupStep){
			processActivity.removePage(fromPage);
		}
	}

	@Override
	protected void onNext(View cxView) {
		if(!validateConnection())return;
		
		int id = cxView.getId();
		
		if (R.id.mobile_pin == id) {
			processActivity.addPage(new SignupConnectByMobile());

		} else if (R.id.email_pass == id) {
			processActivity.addPage(new SignupConnectByEmailFragment());
		}
		processActivity.showNext();
	}

}
