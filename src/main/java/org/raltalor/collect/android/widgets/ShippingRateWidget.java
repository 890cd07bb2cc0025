/*
 * Shows a table of shipping rates for a question and lets the user buy one. setupRateTable binds
 * the table to the prompt, gives it a purchase click handler and then calls setAnswer. setAnswer
 * shows the rate container and loads rates only when the prompt's answer text is non-empty.
 * getAnswer hands back that saved text as string data, or null when none was saved. The purchase
 * handler keeps one dialog on the widget and refreshes its buttons and message on each click; its
 * OK button passes the chosen rate to the form screen.
 */
package org.raltalor.collect.android.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import com.shippo.model.Rate;
import org.raltalor.collect.android.activities.FormEntryActivity;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.ShippingRateTable;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

public final class ShippingRateWidget extends ActionWidget {
    public static final int DEFAULT_VALUE = 0;
    public String answerText;
    /**
     * Created on the first purchase click and reused after that, so its title comes from the
     * prompt at that first click.
     */
    public AlertDialog dialog;

    public ShippingRateWidget(Context context, FormEntryPrompt styledFormEntryPrompt, QuestionView questionView, OnQuestionViewChangeListener onQuestionViewChangeListener, boolean wide) {
        super(context, styledFormEntryPrompt, questionView, onQuestionViewChangeListener, wide);
    }

    @Override
    public IAnswerData getAnswer() {
        // Null or empty text gives null, which reads as no answer.
        if (!StringUtils.isNullOrEmpty(this.answerText)) {
            return new StringData(this.answerText);
        }
        return null;
    }

    public final void setupRateTable(Context context, FormEntryPrompt styledFormEntryPrompt, QuestionView questionView, OnQuestionViewChangeListener onQuestionViewChangeListener) {
        ShippingRateTable shippingRateTable = (ShippingRateTable) findViewById(R.id.rate_table);
        shippingRateTable.form = styledFormEntryPrompt;
        shippingRateTable.setPurchaseButonOnClickListener(new PurchaseClickListener(this, onQuestionViewChangeListener, questionView, context));
        setAnswer(styledFormEntryPrompt);
    }

    @Override
    public void setAnswer(FormEntryPrompt styledFormEntryPrompt) {
        ShippingRateTable shippingRateTable = (ShippingRateTable) findViewById(R.id.rate_table);
        // Container shown and rates loaded only when z() is non-empty; otherwise it
        // is hidden and answerText keeps its earlier value.
        if (!StringUtils.isNullOrEmpty(styledFormEntryPrompt.getAnswerText())) {
            findViewById(R.id.rate_container).setVisibility(View.VISIBLE);
            this.answerText = styledFormEntryPrompt.getAnswerText();
            // Rates are loaded from the prompt alone; the first argument is passed as null.
            shippingRateTable.loadRates(null, styledFormEntryPrompt);
            return;
        }
        findViewById(R.id.rate_container).setVisibility(View.GONE);
    }

    public ShippingRateWidget(Context context) {
        super(context);
    }

    /**
     * A purchase button (tagged with its Rate) asks to confirm that rate and then buys it through
     * the form screen, when the question view listener accepts the current answer.
     */
    public static final class PurchaseClickListener implements View.OnClickListener {
        final ShippingRateWidget widget;
        final OnQuestionViewChangeListener listener;
        final QuestionView questionView;
        final Context context;

        public PurchaseClickListener(ShippingRateWidget widget, OnQuestionViewChangeListener listener, QuestionView questionView, Context context) {
            this.widget = widget;
            this.listener = listener;
            this.questionView = questionView;
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            // With no listener the click always goes on; a listener returning false stops it
            // before any dialog is shown.
            if (listener != null && !listener.onButtonClicked(questionView)) {
                return;
            }
            // Each purchase button must carry its Rate as its tag, or this cast throws.
            final Rate rate = (Rate) v.getTag();
            // as ShippingWidget's: the rate is bought once the user confirms it in the purchase dialog
            if (widget.dialog == null) {
                widget.dialog = new AlertDialog.Builder(context).create();
                String purchaseLbl = widget.prompt.getPurchaseBtnText();
                widget.dialog.setTitle(StringUtils.isNullOrEmpty(purchaseLbl) ? context.getString(R.string.shipping_purchase) : purchaseLbl);
                widget.dialog.setCancelable(false);
            }
            // Buttons are set again on every click, so OK buys the rate of the latest click and
            // not the one that first made the dialog.
            widget.dialog.setButton(context.getString(R.string.ok), (dialog, which) -> {
                // Any other context makes OK only close the dialog.
                if (context instanceof FormEntryActivity) {
                    ((FormEntryActivity) context).purchaseRate(rate, widget.prompt);
                }
            });
            // Cancel does nothing but close; the dialog cannot be dismissed any other way, since
            // it is not cancelable.
            widget.dialog.setButton2(context.getString(R.string.cancel), (dialog, which) -> { });
            // The service level is read as a map holding a name; a provider P, level name N,
            // amount 12.50 and currency USD give "P N 12.50 USD".
            widget.dialog.setMessage(String.format("%s %s %s %s", rate.getProvider(),
                    ((com.google.gson.internal.LinkedTreeMap) rate.getServicelevel()).get("name"), rate.getAmount(), rate.getCurrency()));
            widget.dialog.show();
        }
    }
}
