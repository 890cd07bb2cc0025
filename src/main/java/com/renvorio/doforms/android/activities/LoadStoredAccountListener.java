/*
 * With network access, reads the stored mobile account from the local database, decrypts its phone
 * number, pin and nickname into the activity, and starts a form update. If there is no stored
 * account and screen state is 0, it opens the setup flow instead. Without a network, dialog 6 is
 * shown, but only on a fresh creation.
 */
package com.renvorio.doforms.android.activities;

import android.content.DialogInterface;
import android.database.Cursor;
import android.util.Log;

import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;

import org.raltalor.collect.android.database.FileDbAdapter;

final class LoadStoredAccountListener implements DialogInterface.OnClickListener {
	
	final StartUpSignUpActivity outer;
	
	public LoadStoredAccountListener( StartUpSignUpActivity outer ) { this.outer = outer; }

	@Override
	public void onClick(DialogInterface dialog, int which) {
			if ( AppUtils.instance.isNetworkAvailable(outer) ) {
				FileDbAdapter fda = new FileDbAdapter(outer);
				fda.openReadOnly();
				Cursor c = null;
				try {
					Cursor cursor = fda.fetchMobiles();
					c = cursor;
					// Values are read from the cursor's current row while they are still
					// encrypted, and are decrypted only after the cursor is no longer managed.
					if (cursor.getCount() > 0) {
						outer.startManagingCursor(cursor);
						outer.phoneNumber = cursor.getString(cursor
								.getColumnIndex("phonenumber"));
						outer.pin = cursor.getString(cursor
								.getColumnIndex("pin"));
						outer.nickname = cursor.getString(cursor
								.getColumnIndex("nickname"));
						outer.stopManagingCursor(cursor);
						outer.phoneNumber = KeyStoreCrypto.instance.decrypt(outer.phoneNumber);
						outer.pin = KeyStoreCrypto.instance.decrypt(outer.pin);
						outer.nickname = KeyStoreCrypto.instance.decrypt(outer.nickname);
						
						outer.startFormUpdate(false);
					} else if ( outer.screenState == 0 ) {
						outer.openSetupFlow();
						// The setup branch runs only when screen state is 0, so setting it to 3
						// prevents a later click from opening the setup flow a second time.
						outer.screenState = 3;
					}
				} finally {
					// The nested finally releases the adapter even if closing the cursor throws.
					try {if (c != null) { c.close(); }} finally {
					fda.release(); }
				}
			} else if ( outer.savedInstanceState == null ) {
				Log.i(outer.logTag, "onCreate - show no internet dialog");
				outer.showDialog(6);
			}
	}

}
