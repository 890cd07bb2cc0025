/*
 * Builds a read-only table of per-category scores inside a form question. setAnswer gets a map
 * from category name to a float array from AppUtils.scoreAnswers, keeps it in scores, rebuilds the
 * widget's only child with createScoreView, and then sets the padding and visibility of the
 * enclosing question view's content area by whether any scores came back. createScoreView orders
 * rows by the third number of each array, shows two values and a percentage per row, and adds a
 * totals row only when the prompt has no category. getAnswer returns null and most other interface
 * methods do nothing.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.renvorio.doforms.android.R;

import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import com.renvorio.doforms.android.utilities.AppUtils;

/**
 * Displays a table of the scores per category.
 */
public final class ScoreSummaryWidget extends LinearLayout implements AnswerWidget, FormWidget {
    /**
     * Enclosing question view. It may be null, and then setAnswer leaves the surrounding layout
     * untouched.
     */
    public final QuestionView qv;
    /**
     * Prompt passed to the constructor. createScoreView and the heading-border check always read
     * this one, even when setAnswer is given another prompt.
     */
    public final FormEntryPrompt sfe;
    /**
     * Raw Hashtable from category name to float[]: first value, second value, row index. It is
     * replaced on every setAnswer, and null or empty means there is nothing to show.
     */
    public Hashtable scores;

    /**
     * Both fields are assigned before setAnswer runs, because setAnswer reads qv and this.sfe.
     */
    public ScoreSummaryWidget(Context context, FormEntryPrompt sfe, QuestionView qv) {
        super(context);

        this.qv = qv;
        this.sfe = sfe;

        setAnswer(sfe);
    }

    @Override
    public void setAnswer(FormEntryPrompt sfe) {
        Log.i("ScoreSummaryWidget", "setAnswer questionView:" + qv + "\n" + sfe.getAnswerText() );

        FormEntryController form_controller = FormEntryActivity.mFormEntryController;

        AppUtils app_util=AppUtils.instance;
        String category = sfe.mTreeElement.category;

        scores = app_util.scoreAnswers( category ,form_controller);

        // Clears the old table so that repeated calls replace it instead of stacking a new one
        // below.
        removeAllViews();

        LayoutParams params2 = new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        TableLayout score_table = createScoreView(this.sfe);

        addView(score_table, params2);

        if (qv != null) {
            LinearLayout qc = (LinearLayout) qv.findViewById(R.id.question_view_content);
            if (qc != null) {
                //set padding of question view content.
                if (scores!=null && scores.size() > 0) {
                    // With scores, the content area gets full shading padding on all sides and is
                    // made visible again.
                    int pad = (int) getContext().getResources().getDimension(R.dimen.shading_padding);
                    qc.setPadding(pad, pad, pad, pad);
                    qc.setVisibility(View.VISIBLE);
                }else {
                    // Without scores, only a top border-width padding is kept. The content is
                    // hidden unless the prompt asks for a border around its heading.
                    int pad = (int) getContext().getResources().getDimension(R.dimen.shading_border_width);
                    qc.setPadding(0, pad, 0, 0);
                    // otherwise hide the question view content
                    if (!this.sfe.isBorderAroundHeading(getContext())) {qc.setVisibility(View.GONE);}
                }
            }
        }
    }

    /**
     * Returns an empty TableLayout when scores is null or empty. Otherwise it returns a header
     * row, one row per category, and an optional totals row.
     */
    private TableLayout createScoreView(final FormEntryPrompt sfe) {
        Log.i("ScoreSummaryWidget", "createScoreView scoreSummary:" + scores);

//		results table
        final TableLayout score_table = new TableLayout(getContext());

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int table_rows = 0;
        if ( scores != null && scores.size() > 0) {

            table_rows = scores.size();
            Set set = scores.keySet();
            // Slots are filled by each entry's third value cast to int, not by Hashtable order.
            // Every index must be distinct and within 0..size-1. An out-of-range index throws
            // ArrayIndexOutOfBoundsException. A duplicate leaves a null slot, and
            // Hashtable.get(null) later throws NullPointerException. For example, {"A":[10,7,1],
            // "B":[5,5,0]} gives ["B","A"].
            String[] scoreKeys = new String[table_rows];

            // the third value of each entry is the row index of its category
            for (Iterator i = set.iterator(); i.hasNext(); ) {
                String scorecat = (String) i.next();
                float[] values = (float[]) scores.get(scorecat);
                scoreKeys[(int) values[2]] = scorecat;

            }

//				table header
            LayoutParams catparams = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.FILL_PARENT);
            // Column weights of 2:1:1:1 give the category column twice the share of each number
            // column.
            catparams.weight = 2.0f;

            LayoutParams posparams = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.FILL_PARENT);
            posparams.weight = 1.0f;
            LayoutParams scoreparams = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.FILL_PARENT);
            scoreparams.weight = 1.0f;
            LayoutParams percentparams = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.FILL_PARENT);
            percentparams.weight = 1.0f;
            int midPadding = (int) getContext().getResources().getDimension(R.dimen.question_container_padding_top);
            int bottomPadding = (int) getContext().getResources().getDimension(R.dimen.question_container_padding_bottom);
            // Running sums of the first and second values across all rows, used only by the
            // footer.
            float[] total = new float[]{0.0f, 0.0f};
            TableRow headerrow = new TableRow(getContext());

            TextView scorelabel = (TextView) inflater.inflate(
                    R.layout.score_summary_textview_header, null, true);

            scorelabel.setText(getResources().getString(R.string.score_category));

            TextView possiblelabel = (TextView) inflater.inflate(
                    R.layout.score_summary_textview_header, null, true);
            possiblelabel.setText(getResources().getString(R.string.score_poss));

            TextView valuelabel = (TextView) inflater.inflate(
                    R.layout.score_summary_textview_header, null, true);
            valuelabel.setText(getResources().getString(R.string.score_score));

            TextView percentlable = (TextView) inflater.inflate(
                    R.layout.score_summary_textview_header, null, true);

            possiblelabel.setGravity(Gravity.RIGHT);
            valuelabel.setGravity(Gravity.RIGHT);
            percentlable.setGravity(Gravity.RIGHT);

            headerrow.addView(scorelabel, catparams);
            headerrow.addView(possiblelabel, posparams);
            headerrow.addView(valuelabel, scoreparams);
            headerrow.addView(percentlable, percentparams);
            headerrow.setPadding(0, 0, 0, bottomPadding);
            score_table.addView(headerrow, new TableLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            int marginInPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    1, getResources()
                            .getDisplayMetrics());

            // The default-locale number format, so grouping and decimal separators follow the
            // device locale. With decimals shown, 66.6666 prints as "66.67". Otherwise up to six
            // fraction digits are kept, and whole numbers print without a fraction.
            NumberFormat nf = NumberFormat.getNumberInstance();

            if (sfe.mTreeElement.isShowDecimalValue()) {
                nf.setMaximumFractionDigits(2);
            }else{
                nf.setMaximumFractionDigits(6);
            }
            nf.setMinimumFractionDigits(0);

            // Integer parts longer than 15 digits lose their high-order digits.
            nf.setMaximumIntegerDigits(15);


            // Rows are added in row-index order, using the parameter objects shared with the
            // header so the columns line up.
            for (int z = 0; z < table_rows; z++) {
                String scorecat = scoreKeys[z];
                float[] values = (float[]) scores.get(scorecat);
                total[0] += values[0];
                total[1] += values[1];
                TableRow label_row = new TableRow(getContext());

                label_row.setPadding(0, midPadding, 0, bottomPadding); //inner padding

                TextView c = (TextView) inflater.inflate(
                        R.layout.score_summary_textview_data, null, true);
                c.setText(scoreKeys[z]);

                TextView p = (TextView) inflater.inflate(
                        R.layout.score_summary_textview_data, null, true);
                // The first value goes in the column headed by score_poss, and the second in the
                // one headed by score_score.
                p.setText(String.valueOf(nf.format(values[0])));

                TextView v = (TextView) inflater.inflate(
                        R.layout.score_summary_textview_data, null, true);
                v.setText(String.valueOf(nf.format(values[1])));

                TextView per = (TextView) inflater.inflate(
                        R.layout.score_summary_textview_data, null, true);
                per.setGravity(Gravity.RIGHT);

                // The first value is the divisor. When it is zero the percentage shows "0%"
                // instead of dividing, so a row [10,7] shows 7*100/10 = "70%".
                if( values[0] == 0) {
                    per.setText("0%");
                }
                else
                {
                    per.setText(nf.format((values[1] * 100) / values[0]) + "%");
                }

                p.setGravity(Gravity.RIGHT);
                v.setGravity(Gravity.RIGHT);

                per.setGravity(Gravity.RIGHT);

                label_row.addView(c, catparams);
                label_row.addView(p, posparams);
                label_row.addView(v, scoreparams);
                label_row.addView(per, percentparams);

                score_table.addView(label_row, new TableLayout.LayoutParams(
                        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            }
            // The totals footer appears only for a prompt with no category, that is, a summary of
            // the whole form.
            if (sfe.mTreeElement.category==null || sfe.mTreeElement.category.equals("") ) {
                TableRow footerrow = new TableRow(getContext());
                // Large screens use the dimension paddings. Smaller ones use a fixed 20-pixel top
                // padding.
                if (AppUtils.isLargeScreen(getContext())) {
                    footerrow.setPadding(0, midPadding, 0, bottomPadding);
                } else {
                    footerrow.setPadding(0, 20, 0, 0);
                }

                TextView totalscore = (TextView) inflater.inflate(
                        R.layout.score_summary_textview_header, null, true);
                totalscore.setText(getResources().getString(R.string.score_total));

                TextView totalpossible = (TextView) inflater.inflate(
                        R.layout.score_summary_textview_header, null, true);
                totalpossible.setText(String.valueOf(nf.format(total[0])));

                TextView totalvalues = (TextView) inflater.inflate(
                        R.layout.score_summary_textview_header, null, true);
                totalvalues.setText(String.valueOf(nf.format(total[1])));

                TextView totalpercent = (TextView) inflater.inflate(
                        R.layout.score_summary_textview_header, null, true);
                totalpercent.setPadding(0, 0, 2, 0);//hack right margin
                // Same zero guard for the totals. With rows [10,7] and [5,5], the totals are
                // [15,12] and the footer shows 12*100/15 = "80%".
                if (total[0] != 0.0f)
                    totalpercent.setText(String.valueOf(
                            nf.format((total[1] * 100) / total[0])).concat("%"));
                else
                    totalpercent.setText("0%");  //division by zero precaution

                totalpossible.setGravity(Gravity.RIGHT);
                totalvalues.setGravity(Gravity.RIGHT);
                totalpercent.setGravity(Gravity.RIGHT);
                footerrow.addView(totalscore, catparams);
                footerrow.addView(totalpossible, posparams);
                footerrow.addView(totalvalues, scoreparams);
                footerrow.addView(totalpercent, percentparams);

                score_table.addView(footerrow, new TableLayout.LayoutParams(
                        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            }
            Log.i("ScoreSummaryWidget", "createScoreView score_table.getChildCount: " + score_table.getChildCount());
        }
        return score_table;
    }

    @Override
    public IAnswerData getAnswer() {
        // The widget only displays computed scores, so it supplies no answer data to the form.
        return null;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void setFocus(Context context) {
    }

    @Override
    public void setReadOnly(boolean question) {
    }

    @Override
    public void cleanUp() {
    }

    @Override
    public void clearAnswer() {
    }

    @Override
    public void setPrompt(FormEntryPrompt prompt) {

    }

    @Override
    public QuestionView getQuesionView() {
        // Returns the view given to the constructor, which may be null.
        return qv;
    }

    /** True when the form has scores to show in the summary table. */
    public boolean hasScoreSummary() {
        // Reflects the scores from the most recent setAnswer, which the constructor already calls
        // once.
        return scores != null && scores.size() > 0;
    }
}
