/*
 * Shows the first-time setup welcome page in a WebView, with Back and Done buttons that end the
 * activity with a result. For one specific package name the page comes from an HTML asset; for any
 * other it comes from the raw welcome resource, read into a string. Done finishes only when a
 * network is available. Otherwise it opens dialog 1, whose message depends on whether the local
 * file database holds any mobile records and whose OK button only closes it.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;

import org.raltalor.collect.android.database.FileDbAdapter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * First-time setup welcome page. Back returns result 0. Done returns RESULT_OK with action
 * "next_back", but only while a network is available.
 */
public final class WelcomeActivity extends DoFormsBaseActivity {

    public WebView webView;

    public AlertDialog dialog;

    public final android.view.View.OnClickListener backClickListener = new android.view.View.OnClickListener() {
        public void onClick(View v) {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    };

    public final android.view.View.OnClickListener doneClickListener = new android.view.View.OnClickListener() {
        public void onClick(View v) {
            WelcomeActivity activity = WelcomeActivity.this;
            if (AppUtils.isNetworkAvailable(activity))
            {
                Intent i = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.intentWithExtra("action", "next_back");
                setResult(RESULT_OK, i);
                finish();
                return;
            } else {
                // When offline, the activity stays on the page and shows the no-internet dialog
                // instead of finishing.
                showDialog(1);
                return;
            }
        }
    };

    public final android.content.DialogInterface.OnKeyListener searchKeyListener = new android.content.DialogInterface.OnKeyListener() {
        // Consumes only the search key while the dialog is up; every other key is left unhandled.
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return keyCode == KeyEvent.KEYCODE_SEARCH;
        }
    };

    public WelcomeActivity() {}

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setActivityContentView(this, R.layout.welcome);

        WelcomeActivity welcomeActivity1 = this;
        String firstTimeSetupId = getString(R.string.firsttimesetup);
        AppUtils.setTitleText(welcomeActivity1, firstTimeSetupId);
        webView = (WebView)findViewById(R.id.welcome_contents);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        Log.i("WelcomeActivity", (new StringBuilder("onCreate ")).append(getPackageName()).toString());
        // That one package name loads the bundled asset page directly; every other package renders
        // the raw resource.
        if(getPackageName().equals("com.renvorio.majellamobile.android"))
            webView.loadUrl("file:///android_asset/html/welcome.html");
        else{
            int welcomeResId = R.raw.welcome;
            String welcomeData = "";
            InputStream inputStream = getResources().openRawResource(welcomeResId);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            try
            {
                // Reads one byte at a time until -1. An exception before toString leaves
                // welcomeData empty, so a blank page is loaded.
                int i = inputStream.read();
                while(i != -1)
                {
                    byteArrayOutputStream.write(i);
                    i = inputStream.read();
                }
                inputStream.close();
                welcomeData = byteArrayOutputStream.toString();
                byteArrayOutputStream.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            webView.loadDataWithBaseURL(null, welcomeData, "text/html", "utf-8", null);
        }

        ((Button)findViewById(R.id.back_button)).setOnClickListener(backClickListener);
        ((Button)findViewById(R.id.done_button)).setOnClickListener(doneClickListener);

    }

    @Override
    public final Dialog onCreateDialog(int id) {
        // Declared outside the try so that the finally block can close it.
        Cursor mobileCursor = null;
        switch(id) {
            case 1: {
                LayoutInflater inflater = LayoutInflater.from(this);
                View v = inflater.inflate(R.layout.no_internet_dialog, null);
                ((ImageView)v.findViewById(R.id.image)).setImageResource(
                        android.R.drawable.ic_dialog_info);
                dialog = new AlertDialog.Builder(this).create();
                dialog.setCancelable(false);
                dialog.setCustomTitle(v);
                // The database is opened only to count mobile records, and the nested finally
                // releases it even if closing the cursor throws.
                FileDbAdapter database = new FileDbAdapter(this);
                database.openReadOnly();
                try {
                    mobileCursor = database.fetchMobiles();
                    // With records present the general no-internet text shows; with none, the text
                    // about starting setup shows instead.
                    if(mobileCursor.getCount() > 0) {
                        ((TextView)v.findViewById(R.id.text)).setText(
                                getString(R.string.no_internet_msg));
                    } else {
                        ((TextView)v.findViewById(R.id.text)).setText(
                                getString(R.string.no_internet_start_setup_msg));
                    }
                } finally {
                    try {
                        mobileCursor.close();
                    } finally {
                        database.release();
                    }
                }
                dialog.setButton(
                        getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            // The empty handler means the OK button only dismisses the dialog.
                            public void onClick(DialogInterface dialog, int which) {}
                        });
                // The key listener and setCancelable(false) together keep the dialog up until OK
                // is pressed.
                dialog.setOnKeyListener(searchKeyListener);
                dialog.setCancelable(false);
                return dialog;
            }
        }
        // Any id other than 1 yields no dialog.
        return null;
    }
}
