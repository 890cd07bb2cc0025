/*
 * Shows a table of shipping rates for a form question and lets the user confirm buying one of
 * them. buildView wires the table's purchase buttons so that each click first lets the listener
 * check the current answer, then takes the Rate stored on the button and opens a confirmation
 * dialog. The dialog's OK button hands that rate and the prompt to FormEntryActivity. The
 * one-argument setAnswer shows or hides the rate container and fills the table from the prompt's
 * answer text, and it also stores that text in mAnswer, which getAnswer returns.
 */
package org.raltalor.collect.android.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.gson.internal.LinkedTreeMap;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.ShippingRateTable;
import com.shippo.model.Rate;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;

public class ShippingWidget extends ActionWidget {
    private static final String TAG = ShippingWidget.class.getSimpleName();

    /**
     * Built on the first purchase request and reused after that; title and cancel settings are set
     * only when it is built, while buttons and message are replaced on every call.
     */
    AlertDialog mShippingRateDialog;
    /**
     * An empty string means no answer, and getAnswer then returns null; only the one-argument
     * setAnswer writes it.
     */
    String mAnswer = "";

    public ShippingWidget(Context context) {
        super(context);
    }
    public ShippingWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShippingWidget(Context context, final FormEntryPrompt prompt, final QuestionView qv,
                          final QuestionView.OnQuestionViewChangeListener listener) {
        super(context, prompt, qv, listener);
        buildView(context, prompt, qv, listener, "");
    }

    public ShippingWidget(Context context, final FormEntryPrompt prompt, final QuestionView qv,
                          final QuestionView.OnQuestionViewChangeListener listener, String groupRef, boolean forceCollapsed) {
        super(context, prompt, qv, listener, forceCollapsed);
        buildView(context, prompt, qv, listener, "");
    }

    public void showPurchaseItemDialog(final Context ctx, final Rate rate) {
        // A dialog that is already visible is dismissed before it is refilled, so the show() at
        // the end displays it with the new rate; a failing dismiss is only logged.
        if(mShippingRateDialog != null && mShippingRateDialog.isShowing()) {
            try {
                mShippingRateDialog.dismiss();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        android.content.DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // BUTTON1 is the OK button set below, and the cancel button shares this listener
                // but does nothing; the purchase runs only when the context is a
                // FormEntryActivity.
                if (which == DialogInterface.BUTTON1) {
                    if (ctx instanceof FormEntryActivity) {
                        ((FormEntryActivity) ctx).purchaseRate(rate, prompt);
                    }
                }
            }
        };
        if(mShippingRateDialog == null) {
            mShippingRateDialog = new AlertDialog.Builder(ctx).create();
            // The prompt's own purchase label is used, falling back to the string resource when it
            // is null or empty.
            String purchaseLbl = getQuesionView().getFormEntryPrompt().getPurchaseBtnText();
            if(StringUtils.isNullOrEmpty(purchaseLbl)) {
                purchaseLbl = getResources().getString(R.string.shipping_purchase);
            }
            mShippingRateDialog.setTitle(purchaseLbl);
            mShippingRateDialog.setCanceledOnTouchOutside(true);
            mShippingRateDialog.setCancelable(false);
        }
        mShippingRateDialog.setButton(context.getResources().getString(R.string.ok), actionListener);
        mShippingRateDialog.setButton2(context.getResources().getString(R.string.cancel), actionListener);
        // The message joins provider, service level name, amount and currency with spaces; the
        // service level must be a Gson LinkedTreeMap with a "name" entry, or this line throws.
        mShippingRateDialog.setMessage(String.format("%s %s %s %s                         ",
                rate.getProvider(), ((LinkedTreeMap) rate.getServicelevel()).get("name").toString(),
                rate.getAmount().toString(),
                rate.getCurrency().toString()));
        mShippingRateDialog.show();
    }

    public void buildView(Context context, final FormEntryPrompt prompt, final QuestionView qv,
                          final QuestionView.OnQuestionViewChangeListener listener, String groupRef) {
        ShippingRateTable rateTable = (ShippingRateTable)findViewById(R.id.rate_table);
        rateTable.form = prompt;
        rateTable.setPurchaseButonOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener == null || listener.onButtonClicked(qv)) {//return true mean the current answer is validated!
                    // Each purchase button carries its Rate as the view tag, which is how the
                    // table tells the widget which row was chosen.
                    final Rate rate = (Rate)((Button)v).getTag();
                    showPurchaseItemDialog(context, rate);
                } else {
                    Log.d(TAG, "onClick not act due to saving current answer not valid!");
                }
            }
        });
        // Fills the table from any answer already saved when the view is built.
        setAnswer(prompt);
    }

    @Override
    public void setAnswer(FormEntryPrompt prompt) {
        ShippingRateTable rateTable = (ShippingRateTable)findViewById(R.id.rate_table);
        // With answer text the container is shown and the table loads from the prompt, passing
        // null as the answer; without it the container is hidden and mAnswer keeps its previous
        // value.
        if(!StringUtils.isNullOrEmpty(prompt.getAnswerText())) {
            this.findViewById(R.id.rate_container).setVisibility(View.VISIBLE);
            mAnswer = prompt.getAnswerText();
            rateTable.loadRates(null, prompt);
        } else {
            this.findViewById(R.id.rate_container).setVisibility(View.GONE);
        }
    }

    /**
     * Loads the given answer string into the table instead of the prompt's; mAnswer is left
     * unchanged, so getAnswer still returns the earlier value.
     */
    public void setAnswer(FormEntryPrompt prompt, String answer) {
        ShippingRateTable rateTable = (ShippingRateTable)findViewById(R.id.rate_table);
        if(!StringUtils.isNullOrEmpty(answer)) {
            this.findViewById(R.id.rate_container).setVisibility(View.VISIBLE);
            rateTable.loadRates(answer, prompt);
        } else {
            this.findViewById(R.id.rate_container).setVisibility(View.GONE);
        }
    }

    @Override
    public IAnswerData getAnswer() {
        if (!StringUtils.isNullOrEmpty(mAnswer))
            return new StringData(mAnswer);
        else
            return null;
    }
}
