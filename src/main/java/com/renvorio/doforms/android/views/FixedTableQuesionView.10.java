package com.renvorio.doforms.android.views;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.drawable.SelectedShadingShape;
import com.renvorio.doforms.android.drawable.ShadingShape.FillStyle;
import com.renvorio.doforms.android.drawable.ShadingShape2;
import com.renvorio.doforms.android.utilities.AppUtils;
import java.util.EnumSet;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.c_2;
import org.elrovex.form.api.d_2;
import org.raltalor.collect.android.widgets.AnswerWidget;
import org.raltalor.collect.android.widgets.AttachFormWidget;
import org.raltalor.collect.android.widgets.AttachmentWidget;
import org.raltalor.collect.android.widgets.GeoPointWidget2;
import org.raltalor.collect.android.widgets.ShadedWidget;
import org.raltalor.collect.android.widgets.StringWidget;
import org.raltalor.collect.android.widgets.TableImageWidget;
import org.raltalor.collect.android.widgets.TableLabelWidget;
import org.raltalor.collect.android.widgets.TableSignatureWidget;

/**
 * Question view shown as a fixed table. Its cells are bordered and shaded by
 * setTableBackgroundDrawable.
 */
public final class FixedTableQuesionView extends QuestionView implements BorderedCell {

  public int lastVisibleColumn;
  public boolean shaded;
  public FormIndex formIndex;
  public c_2 formController;
  public TreeElement.ShadedType shadedType;
  public boolean alternateShading;
  public int shadingColor;
  public CaptionBasedGridType gridType;
  public boolean gridMode;
  public boolean buttonGrid;
  public boolean answerBorderCached;
  public boolean aboveBorder;
  public boolean belowBorder;

  /**
   * Draws cell borders, fill and padding for the table body. ALL covers every row, and ABOVE and
   * BELOW only the first or last row. Cached borders and button grids take their own shorter
   * paths.
   */
  public void setTableBackgroundDrawable(BorderStyle borders){

    TableLayout answerView = (TableLayout) findViewById(R.id.table_body);
    //gets the line width
    float borderWidth = getResources().getDimension(R.dimen.shading_border_width);
    // set the grid color
    int borderColor = R.color.table_grid_line_color;

    // For printing, the width is truncated to whole pixels and doubled when a print paper is set,
    // and the grid colour becomes black.
    if(AppUtils.isPrinting(getContext())) {
      borderWidth = (int) getContext().getResources().getDimension(R.dimen.shading_border_width);
      if(ZebraPrintTableView.printPaper != null) {
        borderWidth *= 2;
      }
      com.obvovan.ptouch.sdk.printdemo.a.n((int)borderWidth, "getBorderLineWidth ", "q");
      // borderColor holds a resource id. It is resolved with getColor only when the shapes are
      // built.
      borderColor = R.drawable.black;
      Log.i("FixedTableQuesionView", "setTableBackgroundDrawable change lineWidth "+borderWidth + ", borderColor "+borderColor+" for PRINTING");
    }

    // With cached borders, only ABOVE and BELOW do anything, through invalidateScoreCard. ALL
    // leaves the existing cell backgrounds in place.
    if (answerBorderCached) {
      if (borders.equals(BorderStyle.ABOVE) || borders.equals(BorderStyle.BELOW) ) {
        invalidateScoreCard();
      }
    } else if(buttonGrid) {
      // correct the line widths in the inner-most tables
      float padding = getContext().getResources().getDimension(R.dimen.shading_half_padding);

      for (int rowIndex = 0; rowIndex < answerView.getChildCount(); rowIndex++){

        TableRow answerRowView = (TableRow) answerView.getChildAt(rowIndex);

        // Half padding on inner edges and none on outer edges, so two neighbouring cells together
        // make one full padding gap. With a half padding of 2px, inner gaps are 4px and the outer
        // edges are 0.
        final float paddingT = (rowIndex == 0) ? 0 : padding;
        final float paddingB = (rowIndex == answerView.getChildCount() - 1) ? 0 : padding;
        Drawable backgroundTransparent = new ColorDrawable(0);
        answerRowView.setBackgroundDrawable(backgroundTransparent);
        for (int columnIndex = 0; columnIndex < answerRowView.getChildCount(); columnIndex++){

          final float paddingL = (columnIndex == 0) ? 0 : padding;
          final float paddingR = (columnIndex == answerRowView.getChildCount() - 1) ? 0 : padding;
          answerRowView.getChildAt(columnIndex).setPadding((int)paddingL,(int)paddingT,(int)paddingR,(int)paddingB);
        }
      }
    } else {
      // Alternate shading only clears the row backgrounds here. Cell backgrounds are left
      // unchanged.
      if (alternateShading) {
        for (int rowIndex = 0; rowIndex < answerView.getChildCount(); rowIndex++){
          TableRow answerRowView = (TableRow) answerView.getChildAt(rowIndex);
          Drawable backgroundTransparent = new ColorDrawable(Color.TRANSPARENT);
          answerRowView.setBackgroundDrawable(backgroundTransparent);
        }
      } else {

        // Counts rows for the shading pattern. GONE rows are skipped before the increment at the
        // end of the loop, so hidden rows don't shift the alternating colours. In BELOW mode the
        // skipped rows are counted here only when VISIBLE.
        int visibleRowIndex = 0;
        // background color of the current cell; kept for the next cell where it is not reassigned
        int bgColor = -1;

        //iterate over the elements in the table
        for (int rowIndex = 0; rowIndex < answerView.getChildCount(); rowIndex++){

          TableRow answerRowView = (TableRow) answerView.getChildAt(rowIndex);
          // ABOVE touches only row 0 and BELOW only the last row. ALL touches every row.
          if (borders.equals(BorderStyle.ABOVE) && rowIndex > 0) {
            break;
          }
          if (borders.equals(BorderStyle.BELOW) && rowIndex < answerView.getChildCount() - 1) {
            if (answerRowView.getVisibility() == View.VISIBLE) {
              visibleRowIndex++;
            }
            continue;
          }


          if (answerRowView.getVisibility() == View.GONE) {
            continue;
          }
          // A transparent row background lets only the cell shapes show, so row and cell colours
          // don't stack.
          Drawable backgroundTransparent = new ColorDrawable(0);
          answerRowView.setBackgroundDrawable(backgroundTransparent);


          //iterate over the inner elements for each row

          for (int columnIndex = 0; columnIndex < answerRowView.getChildCount(); columnIndex++){
            // Each cell draws its west edge and only the last visible column adds an east edge, so
            // shared lines are drawn once. With a 1px width, an inner line stays 1px instead of
            // 2px.
            int westBorder = (int)borderWidth;
            EnumSet<FillStyle> shadeStyle = EnumSet.of(FillStyle.BORDER_LEFT);
            if (borders.equals(BorderStyle.ALL) || aboveBorder) {
              shadeStyle.add(FillStyle.BORDER_TOP);
            }
            if (borders.equals(BorderStyle.BELOW) && rowIndex == answerView.getChildCount() - 1) {
              shadeStyle.add(FillStyle.BORDER_TOP);
            }
            int eastBorder = 0;
            if (lastVisibleColumn == columnIndex) {
              eastBorder = (int)borderWidth;
              shadeStyle.add(FillStyle.BORDER_RIGHT);
            }
            int southBorder = 0;

            // the bottom border goes on the last visible row
            boolean visible = false;
            // A row gets the bottom border only if no later row is VISIBLE. GONE and INVISIBLE
            // rows after it both count as absent. The scan runs again for every cell of the row.
            if (rowIndex != answerView.getChildCount() - 1) {
              TableLayout tv1 = (TableLayout) findViewById(R.id.table_body);
              for (int i = rowIndex + 1; i < tv1.getChildCount(); i++) {
                TableRow trv = (TableRow)tv1.getChildAt(i);
                if (trv.getVisibility() == View.VISIBLE) {
                  visible = true;
                  break;
                }
              }
            }
            if (!visible) {
              if (borders.equals(BorderStyle.ALL) || belowBorder) {
                southBorder = (int)borderWidth;
                shadeStyle.add(FillStyle.BORDER_BOTTOM);
                // COLUMN and ROW grids also close the top edge on the last visible row.
                if (gridType == CaptionBasedGridType.COLUMN || gridType == CaptionBasedGridType.ROW) {
                  shadeStyle.add(FillStyle.BORDER_TOP);
                }
              }
            }

            View answerView2 = (View)answerRowView.getChildAt(columnIndex);


            if (gridMode) {
              //question mode
              if (answerView2 instanceof QuestionView) {
                QuestionView qv = (QuestionView) answerView2;
                if(gridType == CaptionBasedGridType.NONE) {
                  d_2 colPrompt = formController.l(qv.getFormIndex());
                  isLegacyFormVersion();
                  boolean needBorder;

                  if(qv.getWidgetClass() instanceof TableLabelWidget ){
                    if (colPrompt.R0(getContext())) {
                      bgColor = colPrompt.S(getContext());
                    } else if (isLegacyFormVersion()) {
                      //handling of labels:
                      //need to add default shading to label and add border to make table consistent.
                      bgColor = this.getContext().getResources().getColor(R.color.shading_fill_color);
                    }
                    shadeStyle.add(FillStyle.FILL);
                    TableLabelWidget tbw = (TableLabelWidget)qv.getWidgetClass();

                    TextView questionTextView = (TextView)tbw.findViewById(R.id.label_question_text);
                    questionTextView.setTextColor(colPrompt.T(getContext(), true));

                    TextView helpTextView = (TextView)tbw.findViewById(R.id.label_help_text);
                    helpTextView.setTextColor(colPrompt.T(getContext(), false));
                    needBorder = colPrompt.y0(getContext());
                  } else {
                    needBorder = colPrompt.w0(getContext());
                    // default color -1 is used for cell border-only-case
                    bgColor = -1;
                  }

                  // With no border, every edge is cleared and then re-added only where a neighbour
                  // wants one. Cells draw their left and top edges (right only in the last visible
                  // column), so this cell has to draw the left neighbour's right edge and the
                  // upper neighbour's bottom edge, or those boxes would be left open.
                  if (!needBorder) {
                    // turn off table border lines for simple column mode
                    shadeStyle = EnumSet.of(FillStyle.NONE);
                    int ix = columnIndex - 1;
                    if (ix >= 0) {
                      View answerView3 = (View)answerRowView.getChildAt(ix);
                      if (answerView3 instanceof QuestionView) {
                        QuestionView qv3 = (QuestionView) answerView3;
                        d_2 ci = formController.l(qv3.getFormIndex());
                        if (qv3.getWidgetClass() instanceof TableLabelWidget) {
                          if (ci.y0(getContext())) {
                            shadeStyle.add(FillStyle.BORDER_LEFT);
                          }
                        } else if (ci.w0(getContext())) {
                          shadeStyle.add(FillStyle.BORDER_LEFT);
                        }
                      }
                    }
                    // For an ABOVE pass with aboveBorder set, the top edge is kept whatever the
                    // row above needs.
                    if (borders.equals(BorderStyle.ABOVE) && aboveBorder) {
                      shadeStyle.add(FillStyle.BORDER_TOP);
                    } else {
                      int iy = rowIndex - 1;
                      if (iy >= 0) {
                        TableRow answerRowView2 = (TableRow)answerView.getChildAt(iy);
                        View answerView3 = (View)answerRowView2.getChildAt(columnIndex);
                        if (answerView3 instanceof QuestionView) {
                          QuestionView qv3 = (QuestionView) answerView3;
                          d_2 ci = formController.l(qv3.getFormIndex());
                          if (qv3.getWidgetClass() instanceof TableLabelWidget) {
                            if (ci.y0(getContext())) {
                              shadeStyle.add(FillStyle.BORDER_TOP);
                            }
                          } else if (ci.w0(getContext())) {
                            shadeStyle.add(FillStyle.BORDER_TOP);
                          }
                        }
                      }
                    }
                    // Borderless cells never pad on the east. They pad on the south only in a
                    // BELOW pass with belowBorder set.
                    if (borders.equals(BorderStyle.BELOW) && belowBorder) {
                      shadeStyle.add(FillStyle.BORDER_BOTTOM);
                      southBorder = (int)borderWidth;
                      eastBorder = 0;
                    } else {
                      eastBorder = 0;
                      southBorder = 0;
                    }
                  }

                  if (qv.getWidgetClass() instanceof TableLabelWidget) {
                    // A label with no fill (-1 or 0) and no border loses its left padding, so its
                    // text lines up with the unboxed cells around it.
                    if ((bgColor == -1 || bgColor == 0) && !needBorder) {
                      TableLabelWidget tlw = (TableLabelWidget)qv.getWidgetClass();
                      tlw.setPadding(0, tlw.getPaddingTop(), tlw.getPaddingRight(), tlw.getPaddingBottom());
                    }
                  }

                  // FILL is always set here. A bgColor of -1 marks the border-only case.
                  shadeStyle.add(FillStyle.FILL);

                } else {
                  boolean needBorder = true;

                  d_2 colPrompt = formController.l(qv.getFormIndex());

                  // Table-mode cells take their border flag and colour from y0 and S. Other cells
                  // take the border flag from w0 and get no fill colour.
                  if (qv.tableMode) {
                    needBorder = colPrompt.y0(getContext());
                    bgColor = colPrompt.S(getContext());
                  } else {
                    needBorder = colPrompt.w0(getContext());
                    // default color -1 is used for cell border-only-case
                    bgColor = -1;
                  }

                  if (!needBorder) {
                    // turn off table border lines for simple column mode
                    shadeStyle = EnumSet.of(FillStyle.NONE);
                    int ix = columnIndex - 1;
                    if (ix >= 0) {
                      View answerView3 = (View)answerRowView.getChildAt(ix);
                      if (answerView3 instanceof QuestionView) {
                        QuestionView qv3 = (QuestionView) answerView3;
                        d_2 ci = formController.l(qv3.getFormIndex());
                        if (qv3.tableMode) {
                          if (ci.y0(getContext())) {
                            shadeStyle.add(FillStyle.BORDER_LEFT);
                          }
                        } else if (ci.w0(getContext())) {
                          shadeStyle.add(FillStyle.BORDER_LEFT);
                        }
                      }
                    }
                    if (borders.equals(BorderStyle.ABOVE) && aboveBorder) {
                      shadeStyle.add(FillStyle.BORDER_TOP);
                    } else {
                      int iy = rowIndex - 1;
                      if (iy >= 0) {
                        TableRow answerRowView2 = (TableRow)answerView.getChildAt(iy);
                        View answerView3 = (View)answerRowView2.getChildAt(columnIndex);
                        if (answerView3 instanceof QuestionView) {
                          QuestionView qv3 = (QuestionView) answerView3;
                          d_2 ci = formController.l(qv3.getFormIndex());
                          if (qv3.tableMode) {
                            if (ci.y0(getContext())) {
                              shadeStyle.add(FillStyle.BORDER_TOP);
                            }
                          } else if (ci.w0(getContext())) {
                            shadeStyle.add(FillStyle.BORDER_TOP);
                          }
                        }
                      }
                    }
                    if (borders.equals(BorderStyle.BELOW) && belowBorder) {
                      shadeStyle.add(FillStyle.BORDER_BOTTOM);
                      southBorder = (int)borderWidth;
                      eastBorder = 0;
                    } else {
                      eastBorder = 0;
                      southBorder = 0;
                    }
                  }

                  shadeStyle.add(FillStyle.FILL);

                  if (qv.tableMode) {
                    TableLabelWidget tbw = (TableLabelWidget)qv.getWidgetClass();
                    TextView questionTextView = (TextView)tbw.findViewById(R.id.label_question_text);
                    questionTextView.setTextColor(colPrompt.T(getContext(), true));

                    if (qv.getWidgetClass() instanceof TableLabelWidget) {

                      if (bgColor == -1 || bgColor == 0) {
                        if (!needBorder) {
                          tbw.setPadding(0, tbw.getPaddingTop(), tbw.getPaddingRight(), tbw.getPaddingBottom());
                        }
                      }
                    }
                    TextView helpTextView = (TextView)tbw.findViewById(R.id.label_help_text);
                    helpTextView.setTextColor(colPrompt.T(getContext(), false));
                  }
                }
              }
            } else {
              // In the header row of a table without a right border, all edges are dropped. Fill
              // may still be added below if the cell is shaded.
              if (!hasRightBorder() && rowIndex == 0) {
                shadeStyle = EnumSet.of(FillStyle.NONE);
                southBorder = 0;
                eastBorder = 0;
              }

              // Colour and shading are looked up by visible row, not raw row index, so they match
              // what is on screen.
              bgColor = getCellBackgroundColor(visibleRowIndex, columnIndex);
              if (isCellShaded(visibleRowIndex, columnIndex)) {
                shadeStyle.add(FillStyle.FILL);
              } else {
                shadeStyle.remove(FillStyle.FILL);
              }

              String dStr = String.format("[%d:%d] BG:%x",
                      visibleRowIndex, columnIndex, bgColor);
              if (answerView2 instanceof QuestionView) {
                QuestionView qv = (QuestionView) answerView2;
                d_2 colPrompt = formController.c(formIndex).m();
                d_2 colPrompt2 = formController.l(qv.getFormIndex());
                // use shading color from the widget, if specified
                if (isCellShaded(visibleRowIndex, columnIndex)) {
                  // The widget's own shading colour replaces the table colour on a shaded cell
                  // only when the table prompt's v0 check fails. On an unshaded cell it applies
                  // whenever u0 holds.
                  if (!colPrompt.v0(getContext())) {
                    if (colPrompt2.u0(getContext())) {
                      bgColor = colPrompt2.y(getContext(), bgColor);
                      shadeStyle.add(FillStyle.FILL);
                      dStr += String.format(" -> %x #1", bgColor);
                    }
                  }
                } else {
                  if (colPrompt2.u0(getContext())) {
                    bgColor = colPrompt2.y(getContext(), bgColor);
                    shadeStyle.add(FillStyle.FILL);
                    dStr += String.format(" -> %x #2", bgColor);
                  }
                }

              } else if (answerView2 instanceof TextView) {
                TextView tvw = (TextView) answerView2;
                // Header text cells take their colours from the cell in row 1 of the same column.
                // This needs a second row with at least this many children.
                TableRow answerRowView3 = (TableRow)answerView.getChildAt(1);
                View answerView3 = (View)answerRowView3.getChildAt(columnIndex);
                if (answerView3 instanceof QuestionView) {
                  QuestionView qv3 = (QuestionView) answerView3;
                  d_2 ci = formController.l(qv3.getFormIndex());
                  if (ci.B0() && ci.A0()) {
                    tvw.setTextColor(ci.s0(getContext()));
                    bgColor = ci.S(getContext());
                    shadeStyle.add(FillStyle.FILL);
                    dStr += String.format(" -> %x", bgColor);
                    dStr += ", TXT:"+String.format("%x", ci.s0(getContext()));
                  }
                }
              }
              // Only the first two rows are logged, to keep the log short.
              if (rowIndex <= 1) {
                android.device.a.v(
                        "setTableBackgroundDrawable ", dStr, "FixedTableQuesionView");
              }
            }

            if (answerView2 != null) {
              ShadingShape2 shadingDrawable = new ShadingShape2(bgColor, getContext().getResources().getColor(borderColor), borderWidth, shadeStyle);
              answerView2.setBackgroundDrawable(new ShapeDrawable(shadingDrawable));

              // Content is pushed down by one border width only when a top edge is drawn, so text
              // never overlaps the line.
              int northPad = (shadeStyle.contains(FillStyle.BORDER_ALL) || shadeStyle.contains(FillStyle.BORDER_TOP)) ? (int)borderWidth : 0;

              if (answerView2 instanceof TextView) {
                Context cntx = getContext();
                TextView tv = (TextView)answerView2;
                // Text cells first get the standard table padding and then the border widths added
                // on top. Other views get only the border widths as padding.
                StringWidget.setTablePadding(cntx, tv);
                answerView2.setPadding(answerView2.getPaddingLeft() + westBorder, answerView2.getPaddingTop() + northPad, answerView2.getPaddingRight() + eastBorder, answerView2.getPaddingBottom() + southBorder);
                Log.i("FixedTableQuesionView", "setTableBackgroundDrawable "+tv.getText()+", L:"+answerView2.getPaddingLeft()+", R:"+answerView2.getPaddingRight());
              } else {
                answerView2.setPadding(westBorder, northPad, eastBorder, southBorder);
              }

              // put shaded borders on the widget with text box
              if (answerView2 instanceof QuestionView) {
                QuestionView qv = (QuestionView) answerView2;
                if (!qv.tableMode) {

                  // These widget types are tested on this view's questionWidget field and keep the
                  // single ShadingShape2 background.
                  if (!(questionWidget instanceof AttachFormWidget)
                          && !(questionWidget instanceof AttachmentWidget)
                          && !(questionWidget instanceof TableImageWidget)
                          && !(questionWidget instanceof TableSignatureWidget)
                          && !(questionWidget instanceof GeoPointWidget2)) {
                    StateListDrawable bg = new StateListDrawable();
                    // The selected-state outline is 1.5 times the border width, so a 2px border
                    // gives a 3px outline.
                    float bw1 = borderWidth * 1.5f;
                    d_2 colPrompt = formController.l(qv.getFormIndex());

                    // When the outline is turned off, only the default state is added, so
                    // selection shows no change.
                    if (!colPrompt.e.isTurnOffOutline()) {
                      SelectedShadingShape shadingDrawable1 = new SelectedShadingShape(bgColor, getContext().getResources().getColor(borderColor), colPrompt.C(getContext()), borderWidth, shadeStyle, bw1);
                      bg.addState(new int[]{android.R.attr.state_selected}, new ShapeDrawable(shadingDrawable1));
                    }

                    ShadingShape2 shadingDrawable2 = new ShadingShape2(bgColor, getContext().getResources().getColor(borderColor), borderWidth, shadeStyle);
                    bg.addState(new int[] {}, new ShapeDrawable(shadingDrawable2));

                    // Setting a background drawable can reset a view's padding. The border padding
                    // computed above is saved here and restored afterwards.
                    int left = answerView2.getPaddingLeft();
                    int top = answerView2.getPaddingTop();
                    int right = answerView2.getPaddingRight();
                    int bottom = answerView2.getPaddingBottom();

                    answerView2.setBackgroundDrawable(bg);

                    answerView2.setPadding(left, top, right, bottom);
                  }
                }

                // Outside grid mode, a shaded cell of a ShadedWidget gets the table text colour
                // only when the table prompt's v0 check holds.
                if (!gridMode) {
                  AnswerWidget aw = (AnswerWidget) qv.getWidgetClass();
                  d_2 colPrompt1 = formController.c(formIndex).m();
                  formController.l(qv.getFormIndex());
                  if (aw instanceof ShadedWidget) {
                    ShadedWidget sw = (ShadedWidget) aw;
                    if (isCellShaded(visibleRowIndex, columnIndex)) {
                      if (colPrompt1.v0(getContext())) {
                        sw.setShadedTextColor(getTextColor(visibleRowIndex, columnIndex, false));
                      }
                    }
                  }
                }
                // The final edge set is kept on the view for later reads.
                answerView2.setTag(shadeStyle);
              }
            }
          }
          visibleRowIndex++;

        }

      }
    }
  }
}
