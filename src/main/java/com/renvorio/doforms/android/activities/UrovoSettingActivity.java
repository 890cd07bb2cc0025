package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.obrovik.usdk.RFIDSDKManager;
import com.obrovik.usdk.bean.enums.QueryMemBank;
import com.obrovik.usdk.listener.InitListener;
import com.obrovik.usdk.rfid.RfidManager;
import com.renvorio.doforms.android.R;

/**
 * RFID settings of the device's UHF module (opened from the settings screen on Urovo devices):
 * the memory bank an inventory reads with the EPC (spinner positions are QueryMemBank ordinals),
 * its start address and length in words, and the output power in dBm.
 */
public class UrovoSettingActivity extends Activity {
	private static final String TAG = "UrovoSettingActivity";

	public Spinner queryModeView;
	public EditText memBankAddressView;
	public EditText memBankLengthView;
	public EditText outputPowerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.urovo_setting);
		queryModeView = (Spinner) findViewById(R.id.spinner_query_mode);
		memBankAddressView = (EditText) findViewById(R.id.mem_bank_address);
		memBankLengthView = (EditText) findViewById(R.id.mem_bank_length);
		outputPowerView = (EditText) findViewById(R.id.output_power);
		QueryMemBank[] banks = QueryMemBank.values();
		String[] names = new String[banks.length];
		for (int i = 0; i < banks.length; i++) {
			names[i] = banks[i].getRegionName();
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		queryModeView.setAdapter(adapter);
		queryModeView.setOnItemSelectedListener(new QueryModeListener(this));
		((Button) findViewById(R.id.save_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		RfidManager manager = RFIDSDKManager.getInstance().getRfidManager();
		if (manager != null && manager.isConnected()) {
			loadSettings();
		} else {
			// The module is connected on a worker thread; the values are shown once it answers.
			RFIDSDKManager.getInstance().init(getApplicationContext(), new InitListener() {
				@Override
				public void onStatus(final boolean ok) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (ok) {
								loadSettings();
							} else {
								Toast.makeText(UrovoSettingActivity.this, R.string.rfid_initialization_failure, Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			});
		}
	}

	/** Shows what the module holds now. */
	public final void loadSettings() {
		RfidManager manager = RFIDSDKManager.getInstance().getRfidManager();
		QueryMemBank bank = manager.getQueryMemoryBank();
		if (bank != null) {
			queryModeView.setSelection(bank.ordinal());
			memBankAddressView.setText(String.valueOf(bank.getStartAddress()));
			memBankLengthView.setText(String.valueOf(bank.getReadLength()));
		}
		int power = manager.getOutputPower();
		if (power >= 0) {
			outputPowerView.setText(String.valueOf(power));
		}
	}

	/** Writes the values to the module; a value it refuses is reported with its result code. */
	public final void save() {
		RfidManager manager = RFIDSDKManager.getInstance().getRfidManager();
		QueryMemBank bank = QueryMemBank.fromOrdinal(queryModeView.getSelectedItemPosition());
		int result = manager.setQueryMemoryBank(bank, parse(memBankAddressView), parse(memBankLengthView));
		String power = outputPowerView.getText().toString().trim();
		if (result == 0 && power.length() > 0) {
			result = manager.setOutputPower(parse(outputPowerView));
		}
		Log.i(TAG, "save " + bank + " result:" + result);
		if (result == 0) {
			Toast.makeText(this, R.string.rfid_settings_saved, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			Toast.makeText(this, getString(R.string.rfid_settings_failed, result), Toast.LENGTH_LONG).show();
		}
	}

	private static int parse(EditText view) {
		try {
			return Integer.parseInt(view.getText().toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
