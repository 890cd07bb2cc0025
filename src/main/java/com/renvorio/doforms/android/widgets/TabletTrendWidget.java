/*
 * Numeric form answer widget for tablet form entry that can fetch and display the history
 * ("trend") of the entered value from the data center, as a table or a graph. A shared click
 * listener saves the current answer, builds name/value request pairs from the prompt's
 * trending-date and key-field settings, and starts a background download whose result is cached in
 * trendData and rendered by showTable or showGraph. The integer trendState is shared by the
 * buttons, the input's focus and editor listeners, keyboard navigation in performNextAction and
 * the download task: 0 shows the table and graph buttons, 1 or 2 means a table or graph is open,
 * and 3 means the buttons are hidden and the table is shown directly. resetTrend drops the cached
 * data, rows and bitmap, so callers that must refetch run it before invoking the trend listener.
 * The current data, state and graph width are copied onto the hosting activity's intent after each
 * load or close.
 */
package com.renvorio.doforms.android.widgets;

import com.renvorio.doforms.android.utilities.TextUtils2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.data.Sample;
import com.renvorio.doforms.android.data.TrendGraphHelper;
import com.renvorio.doforms.android.drawable.ShadingShape;
import com.renvorio.doforms.android.drawable.ShadingShape2;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.elrovex.xpath.parser.XPathSyntaxException;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.StringWidget;
import org.raltalor.collect.android.widgets.AnswerWidget;
import org.raltalor.collect.android.widgets.HintSettable;
import org.raltalor.collect.android.widgets.FormWidget;
import org.raltalor.collect.android.widgets.ShadedWidget;

/**
 * Number entry field with optional currency-symbol drawable, a table button, a graph button and a
 * close button, all inflated from the trend layout into this LinearLayout.
 */
public final class TabletTrendWidget extends LinearLayout implements AnswerWidget, FormWidget, HintSettable, ShadedWidget {
  public static final int ZERO = 0;
  public final QuestionView questionView;
  public final OnQuestionViewChangeListener changeListener;
  public final FormEntryPrompt formController;
  public FormEntryActivity formEntryActivity;
  public View focusView;
  
  /**
   * Parses the server reply into samples and draws the graph; its count and label fields are set
   * in the constructor from the answer's data type and the trending-date display format.
   */
  public final TrendGraphHelper trendModel;
  /**
   * Taken from the tree element at construction and sent to the server as the recCount request
   * value.
   */
  public final int numberOfPrior;

  /**
   * Last answer text produced by setAnswer from the stored form value.
   */
  public String formattedValue = "";
  /**
   * Key field filter value captured when the last trend request was built; isValueChanged reports
   * a change when the prompt's current key value differs from it, even if the answer itself is
   * unchanged.
   */
  public String lastKeyValue = "";
  /**
   * Cached graph image, built lazily by showGraph and recycled by resetTrend so a later showGraph
   * redraws it.
   */
  public Bitmap graphBitmap;
  /**
   * Samples from the last successful download; while non-null the download task returns them
   * without contacting the server.
   */
  public Sample[] trendData;
  // 0: none, 1: table, 2: graph, 3: trend buttons hidden
  public int trendState = 0;
  /**
   * Width used to draw the graph, taken from the button group's laid-out width on the first trend
   * request and left unchanged afterwards.
   */
  public int graphWidth;
  
  /**
   * Non-null only when the element has a currency symbol; it then switches setAnswer to grouped
   * number patterns and lets the text watcher show the symbol beside the text.
   */
  public BitmapDrawable symbolDrawable;  

  /**
   * Builds the view, styles the input and buttons, wires the listeners, derives the trend date
   * format and fills in any stored answer; setupInput runs before setAnswer so symbolDrawable
   * already decides which number pattern is used.
   */
  public TabletTrendWidget(Context context, FormEntryPrompt fep, QuestionView view, OnQuestionViewChangeListener listener) {
    super(context);
    
      LayoutInflater.from(context).inflate(R.layout.trend, this);

      this.questionView = view;
      this.changeListener = listener;
      this.formController = fep;

      Context internalContext = this.getContext();

      TextView tv = (TextView) findViewById(R.id.input_vi);

      StateListDrawable bg_selector = new StateListDrawable();
      Resources r = internalContext.getResources();
      float borderWidth = r.getDimension(R.dimen.shading_border_width);

      // A StateListDrawable uses the first state set that matches, so the focused border is added
      // before the empty catch-all; read-only prompts get only the plain grid-colored border.
      if (!fep.isReadOnly()) {
        bg_selector.addState(new int[] { android.R.attr.state_focused },
            new ShapeDrawable(new ShadingShape2(r.getColor(R.color.transparent), fep.getBorderAnswerColor(internalContext), borderWidth * 2.0f,
                EnumSet.of(ShadingShape.FillStyle.FILL, ShadingShape.FillStyle.BORDER_ALL))));
      }
      bg_selector.addState(new int[] {},
          new ShapeDrawable(new ShadingShape2(r.getColor(R.color.transparent), r.getColor(R.color.table_grid_line_color), borderWidth,
              EnumSet.of(ShadingShape.FillStyle.FILL, ShadingShape.FillStyle.BORDER_ALL))));
      tv.setBackgroundDrawable(bg_selector);
      StringWidget.setShadingPadding(getContext(), (TextView) findViewById(R.id.input_vi));

      this.trendModel = new TrendGraphHelper();
      this.numberOfPrior = fep.mTreeElement.getNumberOfPrior();
      
      if (getContext() instanceof FormEntryActivity) {
        formEntryActivity = (FormEntryActivity) getContext();
      }

      final Button tblBtn = (Button) findViewById(R.id.trendTbl);
      tblBtn.setText(R.string.trend_table);

      final Button graphBtn = (Button) findViewById(R.id.trendGraph);
      graphBtn.setText(R.string.trend_graph);

      final Button closeBtn = (Button) findViewById(R.id.close);

      // Extra margins are applied only when a question-view listener is present, that is, when the
      // widget is hosted in a question view.
      if (changeListener != null) {
        int m4 = (int) getContext().getResources().getDimension(R.dimen.shading_half_padding);
        int m16 = (int) getContext().getResources().getDimension(R.dimen.shading_padding);

        TextView tvView = (TextView) findViewById(R.id.input_vi);
        ((android.widget.LinearLayout.LayoutParams) tvView.getLayoutParams()).topMargin = m4;
        ((android.widget.LinearLayout.LayoutParams) tvView.getLayoutParams()).leftMargin = m16;
        ((android.widget.LinearLayout.LayoutParams) tvView.getLayoutParams()).rightMargin = m16;

        // add margin for first button
        ((android.widget.LinearLayout.LayoutParams) tblBtn.getLayoutParams()).rightMargin = m4;
      }

      if (fep.isShadedButton(getContext())) {
        ColorStateList buttonsTextColorList = fep.getShadedButtonTextColor(getContext());

        tblBtn.setBackgroundDrawable(fep.getShadedButtonDrawable(getContext()));
        tblBtn.setTextColor(buttonsTextColorList);

        graphBtn.setBackgroundDrawable(fep.getShadedButtonDrawable(getContext()));
        graphBtn.setTextColor(buttonsTextColorList);

        closeBtn.setBackgroundDrawable(fep.getShadedButtonDrawable(getContext()));
        closeBtn.setTextColor(buttonsTextColorList);
      }

      // Shared by the table and graph buttons and called with a null view for programmatic
      // reloads; it saves the answer, validates preconditions, builds the request pairs and starts
      // the download.
      trendClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
          boolean isCurrentValueChanged = isValueChanged();
          
          // force save current data before opening trend windows
          boolean bSaveSuccessful = true;
          // A null view (programmatic reload) skips the save step, so bSaveSuccessful stays true.
          if (v != null && changeListener != null && questionView != null) {
            bSaveSuccessful = changeListener.onButtonClicked(questionView);
            if (isCurrentValueChanged) {
              changeListener.onEditTextChanged(questionView);
            }
          }          
          if (!bSaveSuccessful) {
            Log.d("TabletTrendWidget", "onClick not act due to saving current answer not valid!");
            return;
          }
          
          // Network, host activity and a non-empty value are checked in this order; each failure
          // stops here without changing trendState.
          if (!AppUtils.isNetworkAvailable(getContext())) {
            new AlertDialog.Builder(getContext()).setMessage(R.string.trend_no_network).setPositiveButton(R.string.ok, null).show();
            return;
          }

          if (formEntryActivity == null) {
            Log.d("TabletTrendWidget", "Application is null!!!!");
            return;
          }

          // The value sent is the normalized text from getCurrentValue, with commas removed and
          // "0" for unparsable input.
          String val = currentValueOf(TabletTrendWidget.this);

          if (!(formEntryActivity instanceof FormEntryTabletActivity)) {
            Log.d("TabletTrendWidget", "This is not a form entry tablet activity, skip it!");
          } else if (((FormEntryTabletActivity) (formEntryActivity)).mbSingleWidget) {
            Log.d("TabletTrendWidget", "This is a question view, skip it!");
          }

          // After the no-value alert is dismissed the input regains focus, and when the trend
          // buttons are hidden (state 3) the form moves on through the skip action.
          if (StringUtils.isNullOrEmpty(val)) {
            AlertDialog alertDialog = new AlertDialog.Builder(getContext()).setMessage(R.string.trend_no_value)
                .setPositiveButton(R.string.ok, null).show();
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialog) {
                setFocus(formEntryActivity);
                if (trendState == 3) {
                  startSkipAction();
                }
              }
            });

            return;
          }

          // Only a fresh request picks the mode: the table button gives 1, any other view,
          // including null, gives 2; states 1, 2 and 3 are kept.
          if (trendState == 0) {
            trendState = v == tblBtn ? 1 : 2;
            findViewById(R.id.btnGrp).setVisibility(VISIBLE);
          }

          // The width is read on the first click because before layout getWidth returns 0.
          if (graphWidth <= 0) {
            graphWidth = findViewById(R.id.btnGrp).getWidth();
          }

          lastKeyValue = formController.getKeyFieldFilterValue();

          ArrayList<String[]> postData = new ArrayList<String[]>();

          // Offset in milliseconds including daylight saving, sent in minutes: for example
          // 19,800,000 ms divided by 60,000 gives "330", and -18,000,000 plus a 3,600,000 DST
          // offset gives "-240".
          int offset = Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET);
          
          String[] pair = { "timezone", offset/(1000*60) + "" };
          postData.add(pair);

          pair = new String[] { "id", formEntryActivity.formId };
          postData.add(pair);

          pair = new String[] { "trendsField", formController.getDataName() };
          postData.add(pair);

          pair = new String[] { "trendsFieldVal", val };
          postData.add(pair);

          // name of the field holding the trending date
          TreeElement promptElement = formController.mTreeElement;
          String dateFieldName;
          try {
            // The literal "Date_Created" is passed through unchanged; otherwise the trending-date
            // expression must be a plain path, whose template node name becomes the field name,
            // and any other expression or a syntax error yields an empty name.
            if (promptElement.getTrendingDate() != null && promptElement.getTrendingDate().equals("Date_Created")) {
              dateFieldName = "Date_Created";
            } else {
              XPathConditional condition = new XPathConditional(promptElement.getTrendingDate());
              if (condition.getExpr() instanceof XPathPathExpr) {
                XPathPathExpr path = (XPathPathExpr) condition.getExpr();
                dateFieldName = formController.form.getInstance().getTemplatePath(path.getReference()).getName();
              } else {
                dateFieldName = "";
              }
            }
          } catch (XPathSyntaxException e) {
            e.printStackTrace();
            dateFieldName = "";
          }
          PrintStream out = System.out;
          TextUtils2.printlnConcat("getTrendingDateDataName: ", dateFieldName, out);

          pair = new String[] { "trendingDateField", dateFieldName };
          postData.add(pair);

          // value of the trending date, split by the date field's data type
          FormDef formDef = formController.form;
          FormIndex formIndex = formController.index;
          TreeReference childRef = formDef.getChildInstanceRef(formIndex);
          TreeElement templateElement = formDef.getInstance().getTemplatePath(childRef);
          String dateValue;
          try {
            // For "Date_Created" no local value is sent; otherwise the expression is evaluated
            // against the instance in the context of the current question, and only a Date result
            // from a path expression produces a value.
            if (promptElement.getTrendingDate() != null && promptElement.getTrendingDate().equals("Date_Created")) {
              out.println("getTrendingDateValue not get value due to Date_Created");
              dateValue = "";
            } else {
              XPathConditional condition = new XPathConditional(templateElement.getTrendingDate());
              EvaluationContext evalContext = new EvaluationContext(formDef.exprEvalContext, formIndex.getReference());
              evalContext.isConstraint = true;
              evalContext.candidateValue = new StringData("");
              Object rawValue = condition.evalRaw(formDef.getInstance(), evalContext);
              out.println("getTrendingDateValue value: " + (rawValue != null ? rawValue.getClass() : "null"));
              if (rawValue instanceof Date && condition.getExpr() instanceof XPathPathExpr) {
                TreeReference dateRef = ((XPathPathExpr) condition.getExpr()).getReference()
                    .contextualize(evalContext.getContextRef());
                TreeElement dateNode = formDef.getInstance().resolveReference(dateRef);
                out.println("getTrendingDateValue node.dataType: " + dateNode.dataType);
                // Formatting gives "MM/dd/yyyy HH:mm:ss", so splitting on the space leaves the
                // date part in parts[0] and the time part in parts[1]; the node's data type (as
                // labelled below) chooses which parts are sent.
                String[] parts = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault()).format(rawValue).split(" ");
                switch (dateNode.dataType) {
                  case 4: // date
                    dateValue = parts[0];
                    break;
                  case 5: // time
                    dateValue = parts[1];
                    break;
                  case 6: // date and time
                    dateValue = parts[0] + " " + parts[1];
                    break;
                  default:
                    dateValue = "";
                    break;
                }
              } else {
                dateValue = "";
              }
            }
          } catch (XPathSyntaxException e) {
            e.printStackTrace();
            dateValue = "";
          }
          TextUtils2.printlnConcat("getTrendingDateValue ret: ", dateValue, System.out);

          // The date value is URL-encoded before it goes into the pair, so its space and slashes
          // travel as %20 and %2F.
          String encodedDateValue;
          try {
            encodedDateValue = URLEncoder.encode(dateValue, "utf-8");
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            encodedDateValue = "";
          }

          pair = new String[] { "trendingDateFieldVal", encodedDateValue };
          postData.add(pair);

          String keyFieldName;
          try {
            // Key field name is resolved the same way as the trending-date field: a path
            // expression gives its template node name, anything else gives an empty name.
            XPathConditional condition = new XPathConditional(formController.mTreeElement.getKeyFieldFilter());
            if (condition.getExpr() instanceof XPathPathExpr) {
              XPathPathExpr path = (XPathPathExpr) condition.getExpr();
              keyFieldName = formController.form.getInstance().getTemplatePath(path.getReference()).getName();
            } else {
              keyFieldName = "";
            }
          } catch (XPathSyntaxException e) {
            e.printStackTrace();
            keyFieldName = "";
          }
          TextUtils2.printlnConcat("getTrendingDateDataName: ", keyFieldName, System.out);

          pair = new String[] { "keyField", keyFieldName };
          postData.add(pair);

          String encodedKeyValue;
          try {
            encodedKeyValue = URLEncoder.encode(lastKeyValue, "utf-8");
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            encodedKeyValue = "";
          }

          pair = new String[] { "keyFieldVal", encodedKeyValue };
          postData.add(pair);

          pair = new String[] { "projectKey", formEntryActivity.projectId };
          postData.add(pair);

          // The number of prior records to request is converted to text through the helper before
          // being added as recCount.
          pair = new String[] { "recCount", android.device.StringHelpers.appendWithSuffix(numberOfPrior, "", new StringBuilder()) };
          postData.add(pair);

          StringBuilder sb = new StringBuilder();
          for (String[] strArray : postData) {
            sb.append(strArray[0]).append(" ").append(strArray[1]);
          }
          Log.d("TabletTrendWidget", sb.toString());

          // Pairs are handed to the task as a String[][] varargs array; the download and the UI
          // update continue in TrendDownloadTask.
          new TrendDownloadTask().execute(postData.toArray(new String[0][]));
        }
      };

      // Also called by clearAnswer and performNextAction; a null view skips restoring the buttons
      // and state, so only the reset and the intent update happen.
      closeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
          boolean bSaveSuccessful = true;
          if (changeListener != null && questionView != null) {
            bSaveSuccessful = changeListener.onButtonClicked(questionView);
          }
          
          if (!bSaveSuccessful) {
            Log.d("TabletTrendWidget", "onClick not act due to saving current answer not valid!");
            return;
          }
          
          // focusView is the input, so focus returns to it before the close button is hidden and
          // both trend buttons are shown again with state 0.
          if (v != null) {
            findFocus().requestFocus();
            v.setVisibility(GONE);

            tblBtn.setVisibility(VISIBLE);
            graphBtn.setVisibility(VISIBLE);
            trendState = 0;
          }
          // Dropping cached data and the bitmap here means the next open refetches, and the
          // cleared state is then copied to the intent.
          resetTrend();
          putTrendExtras(TabletTrendWidget.this);
        }
      };

      tblBtn.setOnClickListener(this.trendClickListener);
      graphBtn.setOnClickListener(this.trendClickListener);
      closeBtn.setOnClickListener(closeClickListener);

      // Header cells that are TextViews get the trend header style and, for the four known ids,
      // their column titles; other children are left alone.
      LinearLayout header = (LinearLayout) findViewById(R.id.header);
      for (int i = 0; i < header.getChildCount(); i++) {
        View child = header.getChildAt(i);
        if (!(child instanceof TextView)) {
          continue;
        }

        int id2 = child.getId();

        TextView tv2 = (TextView) child;
        tv2.setTextAppearance(getContext(), R.style.TrendHeaderCell);
        tv2.setBackgroundResource(R.drawable.table_trend_header);

        if (id2 == R.id.date) {
          tv2.setText(getContext().getString(R.string.trend_date));
        } else if (id2 == R.id.prior) {
          tv2.setText(getContext().getString(R.string.trend_prior));
        } else if (id2 == R.id.diff) {
          tv2.setText(getContext().getString(R.string.trend_diff));
        } else if (id2 == R.id.per_diff) {
          tv2.setText("% " + getContext().getString(R.string.trend_diff));
        }
      }

      TreeElement element = fep.mTreeElement;
      this.trendModel.count = element.dataType;
      // Default display format for trend dates; only time (5) and date-time (6) trending fields
      // replace it, with the 24-hour or 12-hour variant chosen by the field's military-time
      // setting.
      String dtTrendFormat = "MM/dd/yyyy";
      setupInput(tv);

      String trendingDate = element.getTrendingDate();
      // Loads the stored answer after setupInput has decided whether a currency symbol is present.
      setAnswer(fep);
      
      try {
        // "Date_Created" keeps the date-only default; otherwise a non-path expression leaves the
        // default, and a syntax error is only printed.
        if (trendingDate == null || !trendingDate.equals("Date_Created")) {
          XPathConditional condition = new XPathConditional(trendingDate);
          if (condition.getExpr() instanceof XPathPathExpr) {
            XPathPathExpr path = (XPathPathExpr) (condition.getExpr());
            TreeReference dataRef = path.getReference();
            TreeElement child = fep.form.getInstance().getTemplatePath(dataRef);
            switch (child.dataType) {
              case 5: // time
                dtTrendFormat = child.isMilitaryTime() ?  DateUtils.TIME_FORMAT_24H  : DateUtils.TIME_FORMAT_12H;
                break;
              case 6: // date and time
                dtTrendFormat = child.isMilitaryTime() ? DateUtils.DATE_TIME_FORMAT_24H : DateUtils.DATE_TIME_FORMAT_12H;
                break;
            }

          }
        }
        
      } catch (XPathSyntaxException e) {
        e.printStackTrace();
      }
      
      Log.d("d",trendingDate+":"+dtTrendFormat);
      this.trendModel.label = dtTrendFormat;

      
      // INVISIBLE hides the buttons but keeps their space, and state 3 makes later downloads show
      // the table directly.
      if (!element.isDisplayTrendButtons()) {
        findViewById(R.id.btnGrp).setVisibility(View.INVISIBLE);
        this.trendState = 3;
      }

      if (element.hasJustification()) {
        // 0: left, 1: center, 2: right
        if (element.getAnswerJustification() == 0)
          ((TextView) findViewById(R.id.input_vi)).setGravity(Gravity.LEFT);
        if (element.getAnswerJustification() == 1)
          ((TextView) findViewById(R.id.input_vi)).setGravity(Gravity.CENTER);
        if (element.getAnswerJustification() == 2)
          ((TextView) findViewById(R.id.input_vi)).setGravity(Gravity.RIGHT);
      }      
    
  }

  public final OnClickListener trendClickListener;
  public final OnClickListener closeClickListener;

  /**
   * Fetches trend samples off the UI thread, showing a non-cancelable progress dialog meanwhile,
   * then updates the buttons and views according to trendState.
   */
  class TrendDownloadTask extends AsyncTask<String[], Void, Sample[]> {
    private Dialog progressDialog;
    private String trendUrl;

    @Override
    public Sample[] doInBackground(String[]... aPostData) {
      // Cached data from an earlier load is returned without a request, so switching between table
      // and graph does not refetch until resetTrend clears it.
      if (trendData != null) {
        return trendData;
      }

      try {
        // An empty reply or an IOException both yield null, which onPostExecute treats as no data.
        String resultString = AppUtils.queryJson(trendUrl, aPostData);
        if (StringUtils.isNullOrEmpty(resultString)) {
          return null;
        }
        return trendModel.parseTrends(resultString);
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      }
    }

    @Override
    public void onPostExecute(Sample[] result) {
      // The dialog shown in onPreExecute is dismissed first, before any alert, on every outcome.
      progressDialog.dismiss();
      
      final TabletTrendWidget widget = TabletTrendWidget.this;
      
      if (result == null || result.length == 0) {
        new AlertDialog.Builder(getContext()).setMessage(R.string.trend_no_data)
            .setPositiveButton(R.string.ok, null).show();
      }

      final Button closeBtn = (Button) widget.findViewById(R.id.close);
      final View tblBtn = widget.findViewById(R.id.trendTbl);
      final View graphBtn = widget.findViewById(R.id.trendGraph);

      // With no data the widget returns to state 0 with both buttons shown, except in state 3
      // where the buttons remain hidden.
      if (result == null || result.length == 0) {
        if (trendState != 3) {
          closeBtn.setVisibility(View.GONE);
          tblBtn.setVisibility(View.VISIBLE);
          graphBtn.setVisibility(View.VISIBLE);
          trendState = 0;
        }
      } else {
        closeBtn.setVisibility(View.VISIBLE);
        tblBtn.setVisibility(View.GONE);
        graphBtn.setVisibility(View.GONE);
        trendData = result;

        switch (widget.trendState) {
        case 1:
          closeBtn.setText(R.string.close_table);
          widget.showTable(widget.trendData);
          break;

        case 2:
          closeBtn.setText(R.string.close_graph);
          widget.showGraph(widget.trendData);
          break;

        // With buttons hidden, the table opens at once and the group becomes visible with only the
        // graph button; that button and close are rewired to show and hide the graph alone,
        // leaving the table open.
        case 3:
          findViewById(R.id.btnGrp).setVisibility(View.VISIBLE);
          widget.showTable(widget.trendData);

          final View graphView = widget.findViewById(R.id.graph);
          closeBtn.setVisibility(View.GONE);
          closeBtn.setText(R.string.close_graph);
          graphBtn.setVisibility(View.VISIBLE);
          graphBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              widget.showGraph(widget.trendData);
              v.setVisibility(View.GONE);
              closeBtn.setVisibility(View.VISIBLE);
            }
          });

          closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              v.setVisibility(View.GONE);
              graphBtn.setVisibility(View.VISIBLE);
              graphView.setVisibility(View.GONE);
            }
          });
          break;
        }
      }
      // Runs for every outcome, so the intent always holds the latest data, state and width.
      putTrendExtras(TabletTrendWidget.this);
    }
    
    @Override
    public void onPreExecute() {
      // The URL is built on the UI thread before the download starts; the keyboard and any popup
      // menu are hidden so the progress dialog is not covered.
      trendUrl = AppUtils.getDataCenterUrl(getContext()) + "/formview/TrendsServlet";
      progressDialog = ProgressDialog.show(getContext(), "", getContext().getString(R.string.please_wait), true, false);
      // hide keyboard while loading
      InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
      // hide popup menu
      if (changeListener != null) {
        changeListener.hideMenuPopup();
      }
    }
    
  }

  @Override
  public final void setHint(String text) {
    View tblBtn = findViewById(R.id.trendTbl);
    View graphBtn = findViewById(R.id.trendGraph);
    View closeBtn = findViewById(R.id.close);

    if (tblBtn != null) {
      tblBtn.setVisibility(View.GONE);
    }
    if (graphBtn != null) {
      graphBtn.setVisibility(View.GONE);
    }
    if (closeBtn != null) {
      closeBtn.setVisibility(View.GONE);
    }
  }

  @Override
  public final void clearAnswer() {
    setValue("");
    closeClickListener.onClick(findViewById(R.id.close));

    if (formEntryActivity != null) {
      Intent intent = formEntryActivity.getIntent();
      intent.removeExtra("trend-data");
      intent.removeExtra("trend-state");
      intent.removeExtra("trend-graph-width");
    }
  }

  @Override
  public final void setPrompt(FormEntryPrompt prompt) {
    LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) findViewById(R.id.btnGrp).getLayoutParams();
    lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.formview_button_margin);

    TextView tv = (TextView) findViewById(R.id.input_vi);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);

    StringWidget.setMinHeight(getContext(), tv);
    StringWidget.setShadingPadding(getContext(), tv);
  }

  @Override
  public final void cleanUp() {
  }

  @Override
  public final View findFocus() {
    if (focusView == null) {
      focusView = findViewById(R.id.input_vi);
    }

    int viewId = focusView.getId();
    if (viewId == R.id.input_hidden) {
      Log.i("TabletTrendWidget", "findFocus: hidden");
    } else if (viewId == R.id.input_vi) {
      Log.i("TabletTrendWidget", "findFocus: vi");
    }

    return focusView;
  }

  @Override
  public IAnswerData getAnswer() {
    String ret = getCurrentValue();
    Log.d("TabletTrendWidget", "getAnswer : " + ret);

    if (StringUtils.isNullOrEmpty(ret)) {
      return null;
    } else { 
       return new StringData(ret); 
    }
  }

  public static String currentValueOf(TabletTrendWidget aWidget) {
    return aWidget.getCurrentValue();
  }

  public static void clearButtonSelection(TabletTrendWidget aWidget) {
    aWidget.setButtonsSelected(0);
  }

  /**
   * Reads the input without commas or surrounding spaces and normalizes it through
   * TrendGraphHelper.formatDouble; for example " 1,234.5 " is parsed as 1234.5 before formatting.
   */
  private String getCurrentValue() {
    String text = ((TextView) findViewById(R.id.input_vi)).getText() + "";
    text = text.trim();
    text = text.replace(",", "");

    if (StringUtils.isNullOrEmpty(text)) {
      return "";
    }

    try {
      double val = Double.parseDouble(text);

      text = TrendGraphHelper.formatDouble(val);
      Log.d("TabletTrendWidget", "getCurrentValue fep.getDataType():" + formController.mTreeElement.dataType + " ret: " + text);
    } catch (NumberFormatException e) {
      // Text that does not parse, such as a lone "-" allowed by the signed key listener, is turned
      // into "0" instead of being rejected.
      Log.d("TabletTrendWidget", "Input error, 0 returned!");
      text = "0";
    }

    return text;
  }

  @Override
  public QuestionView getQuesionView() {
    return questionView;
  }

  /**
   * Marks only the button whose id matches as selected; passing 0 matches none of the three ids
   * and clears them all.
   */
  private void setButtonsSelected(int aBtnId) {
    int[] ids = { R.id.trendTbl, R.id.trendGraph, R.id.close };
    for (int id : ids) {
      if (aBtnId == id) {
        TabletTrendWidget.this.findViewById(id).setSelected(true);
      } else {
        TabletTrendWidget.this.findViewById(id).setSelected(false);
      }
    }
  }

  @Override
  public void setFocus(Context context) {
    TextView tv = (TextView) findViewById(R.id.input_vi);
    boolean isFocused = tv.isFocused();
    android.device.StringHelpers.logInfoValueLast("setFocus isFocused:", "TabletTrendWidget", isFocused);

    if (!isFocused) {
      // Put focus on text input field and display soft keyboard.
      tv.requestFocus();
      InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
      imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
    }
  }

  @Override
  public final void refresh() {
    if (trendState == 0) {
      trendState = 1;
    }

    if (focusView == null) {
      focusView = findViewById(R.id.input_vi);
    }
    if (focusView.isFocused()) {
      resetTrend();
      trendClickListener.onClick(null);
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public void setSelected(boolean selected) {
    if (!selected) {
      super.setSelected(selected);
    }

    setButtonsSelected(0);
  }

  @Override
  public void setShadedTextColor(ColorStateList aColors) {
    ((TextView) findViewById(R.id.input_vi)).setTextColor(aColors);
  }

  @Override
  public void setAnswer(FormEntryPrompt fep) {
    if (fep == null) {
      return;
    }

    IAnswerData data = fep.getAnswerValue();
    
    String answer = data == null ? null : data.getDisplayText();
    if (data == null || StringUtils.isNullOrEmpty(answer)) {
      return;
    } else {
      int dt = fep.mTreeElement.dataType;
      
      // 3: decimal
      String pattern = dt == 3 ? "#0.0#####" : "#";

      // With a symbol the patterns add grouping and padding: 1234.5 as a decimal shows "1,234.50"
      // instead of "1234.5", and as a whole number shows "1,234" instead of "1234".
      if (symbolDrawable != null) { 
        pattern = dt == 3 ? "#,##0.00####" : "#,##0"; 
      } 

      double val = Double.parseDouble(answer);
      DecimalFormat df = new DecimalFormat(pattern);

      formattedValue = df.format(val);
      android.device.StringHelpers.logDebugAppended(new StringBuilder("setAnswer : "), formattedValue, "TabletTrendWidget");
      setValue(formattedValue);
    }
  }
  
  @Override
  public void setReadOnly(boolean aIsEdit) {
    
  }
  
  /**
   * A null value leaves the text unchanged, while an empty string clears it.
   */
  private void setValue(String aValue) {
    if (aValue != null)
      ((TextView) findViewById(R.id.input_vi)).setText(aValue);
  }

  /**
   * Sets the input's text style, builds the currency-symbol drawable when a symbol is configured,
   * and attaches the key, focus, editor, text and click listeners that drive trend reloads.
   */
  private void setupInput(final TextView aTv) {
    if (changeListener == null)
      aTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
    else {
      aTv.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
      aTv.setTextColor(formController.getAnswerTextColor(getContext(), aTv.getTextColors()));
    }
    String symbol = formController.mTreeElement.currentcySymbol;
    if (!StringUtils.isNullOrEmpty(symbol)) {
        // The symbol is drawn on a transparent square whose side is the larger of its width and
        // the text size; for example with text size 30 and width 18 the side is 30, x is 6 and the
        // baseline is at 30.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); 
        int origin = (int) aTv.getTextSize();
        paint.setTextSize(origin); 
        int textW = (int) paint.measureText(symbol); 
        int targetSize = Math.max(textW, origin); 
        Bitmap bg = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_4444); 
        Canvas canvas = new Canvas(bg); 
        canvas.drawColor(0xFF000000 & 0); 
        canvas.drawText(symbol, (targetSize-textW)/2, (targetSize+origin)/2, paint); 
        symbolDrawable = new BitmapDrawable(getResources(), bg); 
        symbolDrawable.setBounds(0, 0, targetSize, targetSize); 
        
        StringBuilder builder = android.device.StringHelpers.newBuilder("Symbol:", symbol, " rownum:");
        android.device.StringHelpers.appendPair(numberOfPrior, textW, " textW:", " textH:", builder);
        android.device.StringHelpers.logDebugAppendedValueFirst(origin, "TabletTrendWidget", builder);
    } 
    
    // Signed input is always allowed, and a decimal point only when the data type stored in count
    // is 3.
    aTv.setKeyListener(new DigitsKeyListener(true, this.trendModel.count == 3)); // signed, decimal
    aTv.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // On losing focus the change is reported to the question view unless focusView still has
        // focus, and the trend is then cleared or reloaded to match the new value.
        if (!hasFocus) {
          boolean isCurrentValueChanged = isValueChanged();
          if ((focusView == null || !focusView.isFocused()) && isCurrentValueChanged){
            if (changeListener != null && questionView != null) {
              changeListener.onEditTextChanged(questionView);
            }
          }
          
          if(!(formEntryActivity instanceof FormEntryTabletActivity)) {
            Log.d("TabletTrendWidget", "This is not a form entry tablet activity, skip it!");
          } else if(((FormEntryTabletActivity) (formEntryActivity)).mbSingleWidget){
            Log.d("TabletTrendWidget", "This is a question view, skip it!");
          }           
          
          // An empty field closes the trend; the buttons are restored only when they are meant to
          // be displayed, so state 3 is kept otherwise.
          if (StringUtils.isNullOrEmpty(currentValueOf(TabletTrendWidget.this))) {
            if (formController.mTreeElement.isDisplayTrendButtons()) {
              // Hide close button when nothing was in the field
              findViewById(R.id.close).setVisibility(View.GONE);
              findViewById(R.id.trendTbl).setVisibility(View.VISIBLE);
              findViewById(R.id.trendGraph).setVisibility(View.VISIBLE);
              trendState = 0;
            }
            resetTrend();
          } else if (isCurrentValueChanged && trendState != 0) {
            resetTrend();
            trendClickListener.onClick(null);
          }
        } else {
          // On gaining focus the listener is told first and button selection is cleared, so
          // keyboard navigation starts again from the input.
          if (changeListener != null && questionView != null) {
            changeListener.onFocusChanged(questionView, hasFocus);
            
            clearButtonSelection(TabletTrendWidget.this);
          }
        }
      }
    });

    aTv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView aTextView, int aActionId, KeyEvent aArg2) {
        // Only the Done action reloads an open trend; returning false lets the default IME
        // handling go on.
        if (aActionId != EditorInfo.IME_ACTION_DONE) {
          return false;
        }
        if (trendState != 0) {
          resetTrend();
          trendClickListener.onClick(null);
        }
        return false;
      }
    });

    aTv.addTextChangedListener(new TextWatcher() {
      private boolean changeFromEmpty = true;
      private boolean logShowed = false;
      @Override
      public void afterTextChanged(Editable s) {}
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Records whether the text was empty before this edit, so the symbol drawable is attached
        // only on the change from empty to non-empty.
        changeFromEmpty = s.length() == 0;        
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (symbolDrawable == null) { // do nothing for non-symbol widget
          if (!logShowed){
            logShowed = true;
            Log.d("TabletTrendWidget", "Do nothing for non-symbol widget!");
          }
        } else if (s.length() == 0) {
          aTv.setCompoundDrawables(null, null, null, null);
        } else if (changeFromEmpty) {
          aTv.setCompoundDrawables(symbolDrawable, null, null, null);
        }
      }      
    });
    
    aTv.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.i("TabletTrendWidget", "onClick, isFocused()" + v.isFocused());
        if(changeListener != null)
          changeListener.onClick(questionView, v);          
      }
    });
  }

  /**
   * Hides the table and graph, resets the helper's range so min starts above max, drops cached
   * samples and the bitmap, and removes all table rows, so the next show builds everything again.
   */
  public final void resetTrend() {
    findViewById(R.id.table).setVisibility(View.GONE);
    findViewById(R.id.graph).setVisibility(View.GONE);

    trendModel.minValue = Integer.MAX_VALUE;
    trendModel.maxValue = Integer.MIN_VALUE;

    trendData = null;

    // The bitmap is recycled only once; the null check in showGraph then makes it redraw.
    if (graphBitmap != null && !graphBitmap.isRecycled()) {
      graphBitmap.recycle();
      graphBitmap = null;
    }

    ((LinearLayout) findViewById(R.id.data)).removeAllViews();
  }

  /**
   * True when exactly one of the stored and current answers is null, or both exist and differ in
   * both value and display text; otherwise true if the key field value differs from the one used
   * for the last request.
   */
  public final boolean isValueChanged() {
    IAnswerData oldValue = formController.getAnswerValue();
    IAnswerData data = getAnswer();
    
    boolean bRet = (oldValue != null && data == null) 
                    || (data != null && oldValue == null) 
                    || (data != null && oldValue != null && !oldValue.getValue().equals(data.getValue())
                        && !oldValue.getDisplayText().equals(data.getDisplayText()));
    String keyVal = formController.getKeyFieldFilterValue();
    
    if (!bRet) {
      bRet = !lastKeyValue.equals(keyVal);
    }
    
    StringBuilder builder = new StringBuilder("isValueChanged oldValue:");
    builder.append(oldValue);
    builder.append(", answer:");
    builder.append(data);
    builder.append(", lastKeyVal:");
    com.obvovan.ptouch.sdk.printdemo.SharedHelpers.appendAll(lastKeyValue, ", keyVal:", keyVal, ", ret: ", builder);
    com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(builder, bRet, "TabletTrendWidget");
    return bRet;
  }

  /**
   * Moves keyboard focus through input, table button, graph button and then the next question;
   * returns true when the skip action was started, after selection has been cleared.
   */
  public final boolean performNextAction(boolean aBNeedLoadTrend) {
    View input = (TextView) findViewById(R.id.input_vi);
    View trendTbl = (Button) findViewById(R.id.trendTbl);
    View trendGraph = (Button) findViewById(R.id.trendGraph);
    View close = (Button) findViewById(R.id.close);
    boolean bStartSkip = false;
    
    Log.i("TabletTrendWidget", "performNextAction state: " +this.trendState
      + ", input.isFocused()"+input.isFocused()
      + ", trendTbl.isSelected()" + trendTbl.isSelected()
      + ", bValueChanged:" + aBNeedLoadTrend + ", trendGraph.isSelected()" + trendGraph.isSelected());
    
    // From the input, an empty value closes the trend (passing null when buttons are hidden so
    // state 3 stays) and selects the table button when the buttons are shown.
    if (input.isFocused()) {
      if (StringUtils.isNullOrEmpty(getCurrentValue())) {
        close = formController.mTreeElement.isDisplayTrendButtons() ? close : null;
        closeClickListener.onClick(close);
        
        if (close != null) {
          setButtonsSelected(trendTbl.getId());
        }
      } else {
        // A forced or detected change reloads as a table from state 0 and selects the graph button
        // in state 3 or close otherwise; an unchanged value only moves selection to the button
        // matching the state.
        if (aBNeedLoadTrend || isValueChanged()) {
          if (trendState == 0) {
            trendState = 1;
          }

          resetTrend();
          trendClickListener.onClick(null);

          if (trendState == 3) {
            setButtonsSelected(trendGraph.getId());
          } else {
            setButtonsSelected(close.getId());
          }
        } else {
          if (trendState == 3) {
            setButtonsSelected(trendGraph.getId());
          } else if (trendState == 0) {
            setButtonsSelected(trendTbl.getId());
          } else {
            setButtonsSelected(close.getId());
          }
        }
      }
    } else if (trendTbl.isSelected()) {
      // From the table button selection moves to the graph; from the graph, close or nothing
      // selected, selection is cleared and the form skips onward.
      setButtonsSelected(trendGraph.getId());
    } else if (trendGraph.isSelected() || close.isSelected()) {
      bStartSkip = true;
      setButtonsSelected(0);
    } else {
      bStartSkip = true;
      setButtonsSelected(0);
    }
    
    if (bStartSkip) {
      startSkipAction();
    }
    return bStartSkip;
  }

  /**
   * Draws the graph once per data set from graphWidth, the samples and the current value, and
   * keeps it until resetTrend; with an empty value nothing is shown.
   */
  public final void showGraph(Sample[] aTrendData) {
    if (graphBitmap == null || graphBitmap.isRecycled()) {
      String currText = getCurrentValue();
      if (StringUtils.isNullOrEmpty(currText)) {
        return;
      }
      double curr = Double.parseDouble(currText);
      graphBitmap = trendModel.createGraph(graphWidth, aTrendData, getResources(), curr);
    }

    ImageView graph = (ImageView) findViewById(R.id.graph);
    graph.setVisibility(View.VISIBLE);

    graph.setImageBitmap(graphBitmap);
  }

  /**
   * Rows are added only while the table is empty, so repeated calls do not duplicate them; each
   * sample fills the date, prior, diff and percent columns.
   */
  public final void showTable(Sample[] aTrendData) {
    findViewById(R.id.table).setVisibility(View.VISIBLE);

    LinearLayout table = (LinearLayout) findViewById(R.id.data);
    if (table != null && table.getChildCount() <= 0) {
      for (Sample sample : aTrendData) {
        View item = LayoutInflater.from(getContext()).inflate(R.layout.trend_item, null);

        ((TextView) item.findViewById(R.id.date)).setText(sample.formattedDate);
        ((TextView) item.findViewById(R.id.prior)).setText(TrendGraphHelper.formatDouble(sample.value));
        ((TextView) item.findViewById(R.id.diff)).setText(sample.pattern);
        ((TextView) item.findViewById(R.id.per_diff)).setText(sample.rawValue);
        table.addView(item);
      }
    }
  }
  
  /**
   * Writes the cached samples, state and graph width to the host activity's intent under fixed
   * keys; without a host activity nothing is stored.
   */
  public static void putTrendExtras(TabletTrendWidget trendWidget) {
    if (trendWidget.formEntryActivity != null) {
      Intent intent = trendWidget.formEntryActivity.getIntent();
      intent.putExtra("trend-data", trendWidget.trendData);
      intent.putExtra("trend-state", trendWidget.trendState);
      intent.putExtra("trend-graph-width", trendWidget.graphWidth);
    }
  }

  /**
   * Only a tablet form entry host can process the skip for this prompt; other hosts just log.
   */
  public final void startSkipAction() {
    if (formEntryActivity != null && formEntryActivity instanceof FormEntryTabletActivity) {
      Log.d("TabletTrendWidget", "startSkipAction : START");
      ((FormEntryTabletActivity) formEntryActivity).processSkipAction(formController);
      
    } else {
      Log.d("TabletTrendWidget", "Invalid param...don't start skip action");
    }
  }

}
