package com.renvorio.doforms.android.zebra.settings;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;

import printing.PrinterPreferences;

/**
 * The Zebra printer settings screen (Settings, printer brand Zebra): Bluetooth with the
 * printer's MAC address, or the network with its host and port. Save keeps them in
 * PrinterPreferences, which the Zebra print jobs read.
 */
public class ZebraConnectivity extends Activity {
    RadioButton bluetoothButton;
    RadioButton networkButton;
    EditText macAddressEdit;
    EditText ipAddressEdit;
    EditText portEdit;
    View bluetoothGroup;
    View networkGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.printer_settings);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        RadioGroup connectionType = new RadioGroup(this);
        bluetoothButton = new RadioButton(this);
        bluetoothButton.setId(View.generateViewId());
        bluetoothButton.setText(R.string.printer_settings_bluetooth);
        networkButton = new RadioButton(this);
        networkButton.setId(View.generateViewId());
        networkButton.setText(R.string.printer_settings_ip_dns);
        connectionType.addView(bluetoothButton);
        connectionType.addView(networkButton);
        root.addView(connectionType);

        LinearLayout bluetooth = new LinearLayout(this);
        bluetooth.setOrientation(LinearLayout.VERTICAL);
        macAddressEdit = addField(bluetooth, R.string.printer_settings_MAC_Ad, InputType.TYPE_CLASS_TEXT);
        bluetoothGroup = bluetooth;
        root.addView(bluetooth);

        LinearLayout network = new LinearLayout(this);
        network.setOrientation(LinearLayout.VERTICAL);
        ipAddressEdit = addField(network, R.string.printer_settings_IP_Ad, InputType.TYPE_CLASS_TEXT);
        portEdit = addField(network, R.string.printer_settings_port, InputType.TYPE_CLASS_NUMBER);
        networkGroup = network;
        root.addView(network);

        Button save = new Button(this);
        save.setText(R.string.save);
        save.setOnClickListener(v -> save());
        root.addView(save);

        boolean isBluetooth = PrinterPreferences.isBluetooth(this);
        macAddressEdit.setText(PrinterPreferences.getBluetoothAddress(this));
        ipAddressEdit.setText(PrinterPreferences.getIpAddress(this));
        portEdit.setText(PrinterPreferences.getPort(this));
        connectionType.setOnCheckedChangeListener((group, checkedId) -> showConnection(checkedId == bluetoothButton.getId()));
        connectionType.check(isBluetooth ? bluetoothButton.getId() : networkButton.getId());
        showConnection(isBluetooth);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

    EditText addField(LinearLayout parent, int labelId, int inputType) {
        TextView label = new TextView(this);
        label.setText(labelId);
        parent.addView(label);
        EditText edit = new EditText(this);
        edit.setInputType(inputType);
        edit.setSingleLine(true);
        parent.addView(edit);
        return edit;
    }

    void showConnection(boolean bluetooth) {
        bluetoothGroup.setVisibility(bluetooth ? View.VISIBLE : View.GONE);
        networkGroup.setVisibility(bluetooth ? View.GONE : View.VISIBLE);
    }

    /** Keeps the settings; a network printer needs a host and a numeric port. */
    void save() {
        boolean bluetooth = bluetoothButton.isChecked();
        String port = portEdit.getText().toString().trim();
        if (!bluetooth) {
            if (ipAddressEdit.getText().toString().trim().isEmpty()) {
                ipAddressEdit.setError(getString(R.string.printer_settings_IP_Ad));
                return;
            }
            if (!port.isEmpty() && !port.matches("\\d{1,5}")) {
                portEdit.setError(getString(R.string.printer_settings_port));
                return;
            }
        } else if (macAddressEdit.getText().toString().trim().isEmpty()) {
            macAddressEdit.setError(getString(R.string.printer_settings_MAC_Ad));
            return;
        }
        PrinterPreferences.save(this, bluetooth, macAddressEdit.getText().toString(),
                ipAddressEdit.getText().toString(), port);
        Toast.makeText(this, R.string.printer_settings, Toast.LENGTH_SHORT).show();
        finish();
    }
}
