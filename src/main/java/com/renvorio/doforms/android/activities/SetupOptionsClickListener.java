/*
 * Opens the setup options screen with the account's pin, mobile key and phone number, the partner
 * taken from the caller's intent, and a true flag keyed by the partner info fragment's simple
 * class name. The result comes back to the activity with request code 3.
 */
package com.renvorio.doforms.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.renvorio.doforms.android.fragments.PartnerInfoFragment;

final class SetupOptionsClickListener implements DialogInterface.OnClickListener {

	/**
	 * The intent is built from this context, but it is always started through the activity so that
	 * the result reaches it.
	 */
	private final Context context;
	final StartUpSignUpActivity outer;
	
	public SetupOptionsClickListener( StartUpSignUpActivity outer, Context context ) {
		this.outer = outer;
		this.context = context;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(context, SetupOptionsActivity.class);
		intent.putExtra( "pin", outer.pin ).
		putExtra( PartnerInfoFragment.class.getSimpleName(), true ).
		putExtra( "mobilekey", outer.mobileKey ).
		putExtra( "accountpartner", outer.getIntent().getStringExtra( "accountpartner") ).
		putExtra( "phonenumber", outer.phoneNumber );
		outer.startActivityForResult(intent, 3);
	}

}
