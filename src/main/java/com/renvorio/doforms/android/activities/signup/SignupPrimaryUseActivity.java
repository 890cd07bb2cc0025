/*
 * Lets the user pick a primary use (industry) from a spinner during signup and passes the choice
 * on to the review screen. The industry list comes from the intent or, when none is supplied, from
 * an IndustryLoader. The loader's onComplete appends the loaded items, refreshes the spinner and
 * reapplies the incoming selection. A placeholder entry is inserted at position 0, and a selection
 * id of 0 counts as no choice. syncIndustrySelection moves the value between the industry field
 * and the spinner. Back returns the value raw with action "action_back", next wraps it in a JSON
 * array for SignupReviewSubmitActivity, and a "next_back" reply from review is handed on
 * unchanged.
 */
package com.renvorio.doforms.android.activities.signup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.DoFormsBaseActivity;
import com.renvorio.doforms.android.adapters.ModeArrayAdapter;
import com.renvorio.doforms.android.data.IndustryModel;
import com.renvorio.doforms.android.tasks.IndustryLoader;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SignupPrimaryUseActivity extends DoFormsBaseActivity implements IndustryLoader.LoaderListener {

    public static final int DEFAULT_FLAG = 0;


    /**
     * Selected industry value. It starts as the "primaryuse" extra and is refreshed from the
     * spinner before each result.
     */
    public String industry = "";
    public Spinner industrySpinner = null;
    public ProgressDialog progressDialog;
    public Toast toast;
    public Button backButton;
    public Button cancelButton;
    public Button nextButton;
    /**
     * Spinner entries, with the "-- Please select --" placeholder at index 0 and loaded items
     * appended after it.
     */
    public ArrayList<IndustryModel> industries;

    public final View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Back returns the plain selected value, not the JSON array that next sends.
            syncIndustrySelection(true);
            Intent i = new Intent();
            i.putExtra("action", "action_back");
            i.putExtra("primaryuse", industry);
            setResult(RESULT_OK, i);
            finish();
        }

    };

    public final View.OnClickListener cancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    };

    public final View.OnClickListener nextListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            syncIndustrySelection(true);
            // A selection id of 0 is treated as no choice, so a required-field message is shown
            // and nothing is started.
            if (industrySpinner.getSelectedItemId() == 0) {
                AppUtils.showToastWithView(SignupPrimaryUseActivity.this, toast, getString(R.string.primary_use_required));
            } else {
                // The value is sent as a one-element JSON array string: the value abc becomes
                // ["abc"].
                JSONArray primaryuse = new JSONArray();
                primaryuse.put(industry);
                Intent intent = new Intent(getApplicationContext(), SignupReviewSubmitActivity.class);
                // Carries every incoming extra, with "primaryuse" then replaced by the array.
                intent.putExtras(getIntent());
                intent.putExtra("primaryuse", primaryuse.toString());
                startActivityForResult(intent, 1);
            }

        }
    };

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A "next_back" reply is returned unchanged to the caller and this screen closes. Any
        // other OK reply only writes a log line when both "websitename" and "mobilekey" are
        // non-empty, and the screen stays open.
        if (resultCode == RESULT_OK && data != null) {
            String action = data.getStringExtra("action");
            if ("next_back".equals(action)) {
                setResult(RESULT_OK, data);
                finish();
            } else {
                String name = data.getStringExtra("websitename");
                String key = data.getStringExtra("mobilekey");
                if (!StringUtils.isNullOrEmpty(name) && !StringUtils.isNullOrEmpty(key)) {
                    Log.d("SignupPrimaryUseActivity", "Account created but there is no form now!!!");
                }
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // This is null when the extra is absent, in which case syncIndustrySelection matches
            // nothing.
            industry = intent.getStringExtra("primaryuse");
            industries = (ArrayList) intent.getSerializableExtra("");
        }
        // A missing list is replaced by an empty one, which then starts the loader below.
        if (industries == null)
            industries = new ArrayList<IndustryModel>();
        if (industries.isEmpty()) {
            // Shows an indeterminate, non-cancelable wait dialog, which onComplete dismisses.
            progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true, false);
            IndustryLoader task = new IndustryLoader(this);
            task.execute();
        }
        // The placeholder is inserted after the loader has started, and onComplete appends with
        // addAll, so the placeholder keeps position 0.
        industries.add(0, new IndustryModel("-- Please select --"));
        // Fill in the layout
        AppUtils.instance.setActivityContentView(this, R.layout.signup_primary_use);
        AppUtils.instance.setTitleText(this, getString(R.string.firsttimesetup));

        ((TextView) findViewById(R.id.reg_form_required)).setText(Html
                .fromHtml("<font color=\"red\"><i>*</i></font> " + ((TextView) findViewById(R.id.reg_form_required)).getText()));
        ((TextView) findViewById(R.id.reg_form_primary_use_label)).setText(Html.fromHtml(((TextView) findViewById(R.id.reg_form_primary_use_label)).getText()
                + "<font color=\"red\"><i>*</i></font>&nbsp;"));


        // Set up the standard back, cancel, and next buttons.
        backButton = (Button) findViewById(R.id.back_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        nextButton = (Button) findViewById(R.id.next_button);

        backButton.setOnClickListener(backListener);
        cancelButton.setOnClickListener(cancelListener);
        nextButton.setOnClickListener(nextListener);

        industrySpinner = (Spinner) findViewById(R.id.reg_form_primary_use_spinner);
        ModeArrayAdapter dataAdapter = new ModeArrayAdapter(this, this.industries);
        industrySpinner.setAdapter(dataAdapter);

        // fill data to view
        toast = new Toast(this);
        // The incoming "primaryuse" is matched against the values of the shown list, and the
        // spinner selects that index. With no match the spinner keeps its current selection.
        syncIndustrySelection(false);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Works like backListener but only sets the result; closing the screen is left to
            // super.onKeyDown.
            syncIndustrySelection(true);
            Intent i = new Intent();
            i.putExtra("primaryuse", industry);
            i.putExtra("action", "action_back");
            setResult(RESULT_OK, i);
        }
        return super.onKeyDown(keyCode, event);
    }


    public final void syncIndustrySelection(boolean read) {
        if (read) {

            // Stores the selected model's value, including when the placeholder is selected.
            this.industry = ((IndustryModel) industrySpinner.getSelectedItem()).getValue();

        } else {
            // Linear search: the first entry whose value equals industry is selected, and the loop
            // stops there.
            for (int i = 0; i < industries.size(); i++) {
                if (industry != null && industry.equals(industries.get(i).getValue())) {
                    industrySpinner.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Dismisses the wait dialog, appends the loaded items after the placeholder, refreshes the
     * adapter, and selects the incoming value now that it may be in the list. A null or empty
     * result only dismisses the dialog.
     */
    @Override
    public final void onComplete(List<IndustryModel> industries) {
        if (progressDialog != null)
            progressDialog.dismiss();
        if (industries != null && !industries.isEmpty()) {
            this.industries.addAll(industries);
            ((BaseAdapter) industrySpinner.getAdapter()).notifyDataSetChanged();
            syncIndustrySelection(false);
        }
    }

    @Override
    public final void onException(Exception e) {
    }

    @Override
    public final void onFail(String error, int code, String reason) {
    }
}
