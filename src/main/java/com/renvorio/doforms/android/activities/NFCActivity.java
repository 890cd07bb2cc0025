/*
 * Waits in the foreground for an NFC tag and returns the text records of its first NDEF message to
 * the caller as "SCAN_NFC_RESULT" with RESULT_OK. onCreate gets the default adapter and builds a
 * single-top PendingIntent, so foreground dispatch enabled in onResume delivers scanned tags to
 * onNewIntent in this same instance. onNewIntent parses the NDEF messages and finishes, or shows
 * the unknown-tag dialog when the tag carries none. The managed dialogs are tracked across pause
 * and resume through currentDialogId and dialogWasShowing: onPause records and removes the visible
 * one and turns dispatch off, and onResume shows it again unless NFC is disabled.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;

import com.doforms.nfc.NfcRecordParser;
import com.doforms.nfc.record.NfcTextRecord;
import com.renvorio.doforms.android.R;

import java.util.ArrayList;

public class NFCActivity extends DoFormsBaseActivity
{
	private final static String TAG = "NFCActivity";

	/**
	 * Ids shared by showDialog, onCreateDialog and currentDialogId.
	 */
	private static final int NFC_WAITING_DLG = 1;
	private static final int NFC_NOT_ENABLED_DLG = 2;
	private static final int NFC_UNKNOWN_TAG_DLG = 3;

	/**
	 * Null on devices without NFC; then onCreateDialog returns null, onNewIntent ignores intents,
	 * and dispatch is never turned on or off.
	 */
	public NfcAdapter nfcAdapter;
	public PendingIntent pendingIntent;
	/**
	 * Id of the last managed dialog, recorded in onPause and reshown in onResume when
	 * dialogWasShowing is true.
	 */
	public int currentDialogId = 0;
	public Boolean dialogWasShowing = false;

	/**
	 * True when the launch intent carried the autocomplete marker; returnNdefMessages then copies
	 * the marker into the result.
	 */
	public Boolean autoCompleteScan = false;

	public ProgressDialog progressDialog;
	public AlertDialog notAvailableDialog;
	public AlertDialog unknownTagDialog;
	/**
	 * Shown directly instead of as a managed dialog; its OK button has no listener, so it only
	 * closes and the activity stays open.
	 */
	public AlertDialog errorDialog;

	/**
	 * nfcAdapter is still null during showDialog, so onCreateDialog returns null and nothing
	 * appears yet; setting dialogWasShowing lets onResume show the waiting dialog once the adapter
	 * is known.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreate");

		currentDialogId = NFC_WAITING_DLG;
		showDialog(NFC_WAITING_DLG);
		dialogWasShowing = true;

		errorDialog = new AlertDialog.Builder(this).setNeutralButton(R.string.ok, null).create();
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);

		// Check for available NFC Adapter
		if (nfcAdapter == null)
		{
			int title = R.string.error_nfc;
			int message = R.string.no_nfc;
			errorDialog.setTitle(title);
			errorDialog.setMessage(getText(message));
			errorDialog.show();
		}
		else
		{
			int flag = 0;
			// From Android 12 a PendingIntent must state its mutability, and it must be mutable so
			// the system can add the tag extras.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				flag = PendingIntent.FLAG_MUTABLE;
			}
			// Create a PendingIntent object so the Android system can populate it with the details of the tag when it is scanned.
			pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), flag);
			
			// Check if activity was started from nfcScan request of autocomplete
			final Intent intent = getIntent();
			// A missing extra gives null, which equals() treats as false.
			if ("SEND_FROM_AUTO_COMPLETE_NFC_SCAN".equals(intent.getStringExtra("IS_AUTO_COMPLETE_NFC_SCAN")))
			{
				autoCompleteScan = true;
			}
		}

		super.onCreate(savedInstanceState);
	}

	/**
	 * Consumes only the search key by returning true for it; all other keys reach the dialog
	 * normally.
	 */
	public final DialogInterface.OnKeyListener searchKeyBlocker = new DialogInterface.OnKeyListener()
	{
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		{
			return keyCode == KeyEvent.KEYCODE_SEARCH;
		}
	};

	/**
	 * Each dialog is stored in its field so onPause can test isShowing; none can be cancelled with
	 * Back, and their buttons finish without setResult, so the caller gets RESULT_CANCELED.
	 */
	@Override
	public final Dialog onCreateDialog(int id)
	{
		if (nfcAdapter == null)
		{
			return null;
		}

		final DialogInterface.OnKeyListener keyBlocker = searchKeyBlocker;

		switch (id)
		{
			case NFC_WAITING_DLG:
				// Create and return progressDialog.
				progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(true);
				progressDialog.setTitle(this.getString(R.string.get_nfc));
				progressDialog.setMessage(this.getString(R.string.nfc_waiting_msg));
				progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, this.getString(R.string.cancel), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_NEGATIVE)
						{
							finish();
						}
					}
				});
				progressDialog.setOnKeyListener(keyBlocker);
				return progressDialog;

			case NFC_NOT_ENABLED_DLG:
				notAvailableDialog = new AlertDialog.Builder(this).create();
				notAvailableDialog.setTitle(this.getString(R.string.nfc_not_available));
				notAvailableDialog.setMessage(this.getString(R.string.nfc_disabled));
				notAvailableDialog.setCancelable(false);
				notAvailableDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getString(R.string.ok),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == AlertDialog.BUTTON_POSITIVE)
						{
							finish();
						}

					}
				});
				notAvailableDialog.setOnKeyListener(keyBlocker);
				return notAvailableDialog;
			
			case NFC_UNKNOWN_TAG_DLG:
				unknownTagDialog = new AlertDialog.Builder(this).create();
				unknownTagDialog.setTitle(this.getString(R.string.error_nfc));
				unknownTagDialog.setMessage(this.getString(R.string.error_nfc_unknow_tag_type));
				unknownTagDialog.setCancelable(false);
				unknownTagDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getString(R.string.ok),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == AlertDialog.BUTTON_POSITIVE)
						{
							finish();
						}

					}
				});
				unknownTagDialog.setOnKeyListener(keyBlocker);
				return unknownTagDialog;
		}
		return null;
	}

	@Override
	public final void onDestroy()
	{
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}

	/**
	 * Tags arrive here through foreground dispatch; setIntent makes getIntent return the latest
	 * tag intent. Errors while reading the extras are only logged.
	 */
	@Override
	public final void onNewIntent(Intent intent)
	{
		if (nfcAdapter == null)
		{
			return;
		}

		setIntent(intent);

		try
		{
			String action = intent.getAction();

			if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
					|| NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action))
			{
				Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

				if (rawMsgs != null)
				{
					// Each Parcelable is cast to NdefMessage before parsing.
					NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
					for (int i = 0; i < rawMsgs.length; i++)
					{
						msgs[i] = (NdefMessage) rawMsgs[i];
					}

					returnNdefMessages(msgs);
				}
				else
				{
					// Recorded so onPause can remember this dialog if it is still visible.
					currentDialogId = NFC_UNKNOWN_TAG_DLG;
					showDialog(NFC_UNKNOWN_TAG_DLG);
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error resolveIntent: " + e.toString());
		}

		// Runs even after returnNdefMessages has called finish, since finish does not end the
		// current method.
		writeLogTechSupport(intent);
	}

	/**
	 * Returns the text of the records of the first Ndef message to the caller.
	 * 
	 * @param ndefMessages
	 */
	public final void returnNdefMessages(final NdefMessage[] ndefMessages)
	{
		// With no messages, no result is set and the activity keeps waiting.
		if (ndefMessages.length == 0)
		{
			return;
		}

		// Only the first message is read; the records of any later messages are ignored.
		ArrayList<NfcTextRecord> textRecord = NfcRecordParser.parseRecords(ndefMessages[0].getRecords());

		int count = textRecord.size();
		String data = "";
		// Each text gets a newline appended, then trim drops the last one: records "A" and "B"
		// become "A\nB\n", then "A\nB".
		for (int i = 0; i < count; i++)
		{
			data += textRecord.get(i).getText() + "\n";
		}

		Intent result = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.intentWithExtra("SCAN_NFC_RESULT", data.trim());
		if (autoCompleteScan)
		{
			result.putExtra("IS_AUTO_COMPLETE_NFC_SCAN", "SEND_FROM_AUTO_COMPLETE_NFC_SCAN");
		}
		setResult(RESULT_OK, result);

		finish();
	}
	
	/**
	 * Output Tech Support Info to Log.
	 * 
	 * @param intent
	 */
	private void writeLogTechSupport(Intent intent)
	{
		final String action = intent.getAction();
		Log.i(TAG, "WriteLogTechSupport action: " + action);

		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action))
		{
			try
			{
				// A missing tag extra gives null, and the resulting exception from getTechList is
				// logged.
				final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				String[] techArray = tag.getTechList();
				for (String tech : techArray)
				{
					Log.i(TAG, "Tech Support: " + tech);
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error writeLogTechSupport: " + e.toString());
			}
		}
	}

	@Override
	public final void onPause()
	{
		StringBuilder pstrBuff = new StringBuilder();
		pstrBuff.append("onPause mCurrentDlg: ");
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(currentDialogId, TAG, pstrBuff);
		// Checked in this order; the first visible dialog decides currentDialogId, and if none is
		// showing the last id is kept but dialogWasShowing becomes false.
		if (progressDialog != null && progressDialog.isShowing())
		{
			currentDialogId = NFC_WAITING_DLG;
			dialogWasShowing = true;
		}
		else if (notAvailableDialog != null && notAvailableDialog.isShowing())
		{
			currentDialogId = NFC_NOT_ENABLED_DLG;
			dialogWasShowing = true;
		}
		else if (unknownTagDialog != null && unknownTagDialog.isShowing())
		{
			currentDialogId = NFC_UNKNOWN_TAG_DLG;
			dialogWasShowing = true;
		}
		else
		{
			dialogWasShowing = false;
		}
		// Removing the managed dialog makes the next showDialog rebuild it through onCreateDialog
		// and refresh its field.
		removeDialog(currentDialogId);

		if (nfcAdapter != null)
		{
			// Foreground dispatch must be turned off before the activity finishes pausing.
			nfcAdapter.disableForegroundDispatch(this);
		}
		super.onPause();
	}

	@Override
	public final void onResume()
	{
		{
			StringBuilder pstrBuff = new StringBuilder();
			pstrBuff.append("onResume mCurrentDlg: ");
			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(currentDialogId, TAG, pstrBuff);
		}

		if (nfcAdapter != null)
		{
			// A disabled adapter always brings up the not-enabled dialog, whatever dialog was
			// recorded before.
			if (!nfcAdapter.isEnabled())
			{
				currentDialogId = NFC_NOT_ENABLED_DLG;
				showDialog(NFC_NOT_ENABLED_DLG);
			}
			else if (dialogWasShowing)
			{
				showDialog(currentDialogId);
			}

			// With null filters and tech lists, every discovered tag is dispatched to this
			// activity.
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
		}
		super.onResume();
	}
}
