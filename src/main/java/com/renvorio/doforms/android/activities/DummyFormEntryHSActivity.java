/*
 * An invisible activity that either opens a form named by a link or forwards its own extras to the
 * form-entry screen, and then finishes. The work is posted to a Handler, so it runs after onCreate
 * returns. When the launching intent has a URI with a scheme, the project and form query
 * parameters are looked up through FileDbAdapter. The other query pairs become name=value strings
 * sent to the form. The form is then started directly, or queued behind a save of the form entry
 * activity that is already open. Without a scheme, the intent's extras are copied onto a new
 * form-entry intent.
 */
package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.content.Intent;
import android.util.Log;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.ActivityTracker;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.database.FileDbAdapter;

public class DummyFormEntryHSActivity extends Activity {
    private final static String TAG = "DummyFormEntryHSActivity";
    public static final int initialState = Activity.RESULT_CANCELED;

    /**
     * A hex identity hash of this instance, so its log lines (start and END) can be matched up.
     */
    public String instanceHash;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        instanceHash = Integer.toHexString(System.identityHashCode(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dummy_layout);
        // A Handler created here posts to this thread's looper, so the runnable runs only after
        // onCreate and this log line have completed.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                String scheme = null;
                Uri uri = DummyFormEntryHSActivity.this.getIntent().getData();
                if (uri != null) {
                    scheme = uri.getScheme();
                    android.device.StringHelpers.logDebug("onCreate scheme:", scheme, TAG);
                }
                // A URI without a scheme, or no URI at all, takes the else branch that forwards
                // the extras.
                if (scheme != null) {
                    DummyFormEntryHSActivity me = DummyFormEntryHSActivity.this;
                    Log.i(TAG, "openFormFromLink " + me.instanceHash + ", " + (me.getIntent() != null ? me.getIntent().getData() : "null"));
                    FormEntryActivity fea = ActivityTracker.instance.findFormEntryHSActivity();
                    // The do/while(false) lets each break skip straight to the END log and the
                    // finish() call below.
                    do {
                        if (me.getIntent() == null) break;
                        // If a tracked form entry activity reports itself busy, the link is
                        // ignored and this activity simply finishes.
                        if (fea != null && fea.isBusy()) break;
                        DummyFormEntryHSActivity.logBundle(me.getIntent().getExtras(), "");
                        Uri dataUri = me.getIntent().getData();
                        Log.i(TAG, "openFormFromLink Uri:" + dataUri);
                        ArrayList<String> sendValues = new ArrayList<String>();
                        String projectId = "";
                        String formKey = "";
                        if (null != dataUri) {
                            // getQueryParameter gives null for an absent key; the isNullOrEmpty
                            // check below treats that the same as empty.
                            projectId = dataUri.getQueryParameter("project");
                            formKey = dataUri.getQueryParameter("form");
                            Map<String, String> query = new LinkedHashMap<>();
                            String queryParams = dataUri.getEncodedQuery();
                            if (!StringUtils.isNullOrEmpty(queryParams)) {
                                // The query is split by hand on & and =. For example,
                                // "project=P&form=F&a=1&b&=x" yields the map {project=P, form=F,
                                // a=1, b=""}. The "=x" pair is skipped because its key is empty.
                                // The LinkedHashMap keeps first-seen order, and a repeated key
                                // keeps its last value.
                                String pairs[] = queryParams.split("&");
                                for (String pair : pairs) {
                                    int idx = pair.indexOf("=");
                                    String keySection = idx == -1 ? pair : pair.substring(0, idx);
                                    if (0 == keySection.length()) continue;
                                    // The key and the value are each percent-decoded on their own,
                                    // after splitting, so an encoded & or = inside a value does
                                    // not break the pair.
                                    String key = Uri.decode(keySection);
                                    String value = Uri.decode(idx == -1 ? "" : pair.substring(idx + 1));
                                    query.put(key, value);
                                }
                            }
                            for (Map.Entry<String, String> entry : query.entrySet()) {
                                String key = entry.getKey();
                                Log.d(TAG, android.device.StringHelpers.newBuilder("openFormFromLink ", key, " = ").append(entry.getValue()).toString());
                                // project and form pick the form and are not sent into it. In the
                                // example above, sendValues becomes ["a=1", "b="].
                                if (!key.equals("project") && !key.equals("form"))
                                    sendValues.add(android.device.StringHelpers.newBuilder(key, "=").append(entry.getValue()).toString());
                            }
                            Log.i(TAG, "openFormFromLink sendValues =" + sendValues);
                        }
                        android.device.StringHelpers.logInfo("openFormFromLink projectId =", projectId, " formKey =", formKey, TAG);
                        // Both parameters are required. Without either one nothing opens, but
                        // finish() still runs.
                        if (StringUtils.isNullOrEmpty(projectId) || StringUtils.isNullOrEmpty(formKey)) {
                            break;
                        }
					/*
					 * Obtain the form data from project id and form key.
					 */
                        String name = "";
                        String path = "";
                        String project = "";
                        String project_id = "";
                        String form_id = "";
                        String form_key = "";
                        String type = "";
                        boolean formFound = false;
                        FileDbAdapter fda = new FileDbAdapter(me);
                        Cursor c = null;
                        try {
                            fda.open();
                            c = fda.fetchFilesByProjectForm(projectId, formKey);
                            if (c != null) {
                                // Fields are read only when at least one row matched; otherwise
                                // formFound stays false and the not-found toast is shown.
                                if (c.getCount() > 0) {
                                    Log.i(TAG, "openFormFromLink c.getCount() =  " + c.getCount());
                                    formFound = true;
                                    path = c.getString(c.getColumnIndex("path"));
                                    project_id = c.getString(c.getColumnIndex("project_id"));
                                    project = c.getString(c.getColumnIndex("project_name"));
                                    form_id = c.getString(c.getColumnIndex("form_id"));
                                    name = c.getString(c.getColumnIndex("form_name"));
                                    form_key = c.getString(c.getColumnIndex("form_key"));
                                    type = c.getString(c.getColumnIndex("type"));
                                }
                            }
                            if (!formFound) {
                                AppUtils.instance.showCustomToast(me, me.getString(R.string.form_not_found_in_project), 17, 0);
                                Log.i(TAG, "openFormFromLink FORM NOT FOUND: ");
                                break;
                            }
                            Log.i(TAG, "openFormFromLink formName =" + name + " formKey =" + form_key + " formPath =" + path + " type = " + type);
                            String action = AppUtils.instance.getFormEntryAction(me);
                            // runs new instance
                            Intent intent = new Intent(action);
                            intent.putExtra("formpath", path);
                            intent.putExtra("project_id", project_id);
                            intent.putExtra("project_name", project);
                            intent.putExtra("form_id", form_id);
                            intent.putExtra("form_name", name);
                            intent.putExtra("form_key", form_key);
                            // The flag is true only when the launching intent carried no extras.
                            intent.putExtra("OPEN_FORM_FROM_LINK", me.getIntent().getExtras() == null);
                            intent.putStringArrayListExtra("KEY_SEND_VALUES", sendValues);
                            OpenFormRunnable r = new OpenFormRunnable(me, intent, project_id, form_id, 0);
                            // The tracker is queried again here. With no form entry activity open,
                            // the new form starts at once; otherwise the open form is saved first.
                            if (ActivityTracker.instance.findFormEntryHSActivity() == null) {
                                Log.i(TAG, "openFormFromLink loadFormRunnable runs");
                                r.run();
                            } else {
                                // save the open form first; the new form is loaded afterwards
                                Log.i("FormEntryActivity", "saveBeforeLoadForm ");
                                // The callback and the save flags are set before saveForm is
                                // called, so they are in place when the save runs.
                                fea.saveCallback = r;
                                Log.i("FormEntryActivity", "saveBeforeCapture due to [AutoSaveBeforeTakingPict]");
                                fea.saveBeforeCapture = true;
                                fea.autoSaving = true;
                                fea.saveForm(false);
                            }
                        } finally {
                            // The nested finally closes the adapter even if closing the cursor
                            // throws.
                            try {
                                if (c != null) c.close();
                            } finally {
                                fda.close2();
                            }
                        }
                    } while (false);
                    com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("openFormFromLink END:"), me.instanceHash, TAG);
                } else {
                    Log.i(TAG, "onCreate post dummy finish");
                    Intent intent = getIntent();
                    String action = AppUtils.instance.getFormEntryAction(DummyFormEntryHSActivity.this);
                    Intent formIntent = new Intent(action);
                    // Extras are copied only when present, so a bare launch opens the form-entry
                    // action with none.
                    if (intent.getExtras() != null) formIntent.putExtras(intent.getExtras());
                    startActivity(formIntent);
                }
                // Reached on every path, including each break, so this activity never stays on
                // screen.
                finish();
            }

        });
        Log.d(TAG, "onCreate dummy");
    }

    /**
     * Logs every key with its value and simple class name, or "null" for a null value. A nested
     * Bundle recurses with two more spaces of prefix and is wrapped in "{" and "}" lines. A null
     * bundle logs the prefix followed by " = null".
     */
    public static void logBundle(Bundle bundle, String pref) {
        if (bundle == null) {
            Log.d(TAG, pref + " = null");
        } else {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof Bundle) {
                    Log.d(TAG, "logBundle " + pref + key + " = Bundle {");
                    logBundle((Bundle) value, pref + "  ");
                    android.device.StringHelpers.logDebugAppended(new StringBuilder("logBundle ").append(pref), "}", TAG);
                } else {
                    Log.d(TAG, new StringBuilder("logBundle ")
                            .append(pref)
                            .append(key)
                            .append(" = ")
                            .append(value)
                            .append(" (")
                            .append(value == null ? "null" : value.getClass().getSimpleName())
                            .append(")")
                            .toString());
                }
            }
        }
    }
}
