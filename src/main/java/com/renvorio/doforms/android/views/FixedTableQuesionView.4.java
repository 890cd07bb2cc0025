package com.renvorio.doforms.android.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.drawable.ShadingShape.FillStyle;
import com.renvorio.doforms.android.drawable.ShadingShape2;
import com.renvorio.doforms.android.utilities.AppConstants;
import java.util.EnumSet;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.c_2;
import org.raltalor.collect.android.views.QuestionView;

public final class FixedTableQuesionView extends QuestionView implements FormElementWidget {

    public CaptionBasedGridType gridType;

    public c_2 formController;
    public FormIndex formIndex;
	public boolean fitToWidth;
	public boolean equallySpaceColumns;
	public int columnCount2;
	public TreeElement.ShadedType shadedType;
	public boolean captionVertical;

    public boolean enabled;
	public boolean aboveBorder;
	public boolean belowBorder;
	public boolean answerBordered;

	/**
	 * Sizes the columns of the score card table, then sets each row's visibility, cell sizes, text
	 * colours and background shape, and hides the table when only one row is painted.
	 */
	public final void invalidateScoreCard() {

        final int layoutWidth = this.getLayoutWidth();
        StringBuilder builder = new StringBuilder("invalidateScoreCard: ref: ");
        com.obvovan.ptouch.sdk.printdemo.a.B(builder.append(this.formIndex.getReference()).append(", mFormIndex: ").append(this.formIndex)
                .append(", Build.MODEL:"), Build.MODEL, "FixedTableQuesionView");
        TableLayout scoreCardTable = (TableLayout)findViewById(R.id.table_body);
        // An empty table returns before any width work, so columnWidths is never built.
        if (scoreCardTable.getChildCount() == 0) {
    		return;
    	}
    	
        // When hasFloatWidth(0) is true the widths come from getScoreCardColumnWidthsByWeight and
        // the measuring below is skipped.
        final boolean bFixWidth = hasFloatWidth(0);
	    int[] columnWidths = null;
	    if (bFixWidth) {
	        columnWidths = getScoreCardColumnWidthsByWeight();
	    }
	    else {
	    	// measure every column from the content of the relevant rows
	    	com.obvovan.ptouch.sdk.printdemo.a.n(layoutWidth, "getScoreCardColumnWidthsByRow: fullWidth: ",
	    			"FixedTableQuesionView");
	    	ViewGroup table = (TableLayout)findViewById(R.id.table_body);
	    	int selectButtonHeight = 0;
	    	for (int rowIdx = 0; rowIdx < table.getChildCount(); rowIdx++) {

	    		ViewGroup row = (TableRow)table.getChildAt(rowIdx);
	    		if (row.getChildCount() > 0) {

	    			View captionCell = row.getChildAt(0);
	    			View answerCell = row.getChildAt(1);
	    			if (answerCell instanceof ViewGroup) {

	    				ViewGroup answerGroup = (ViewGroup)answerCell;
	    				if (columnWidths == null) {
	    					// The array is sized from the first row with a grouped answer cell,
	    					// plus one slot for the caption column. A later row with more answer
	    					// children than that row would index past the end.
	    					columnWidths = new int[answerGroup.getChildCount() + 1];
	    				}
	    				// Any answer cell that is a ViewGroup is cast here, so it must be a
	    				// ScoreCardView.
	    				ScoreCardView scoreCardCell = (ScoreCardView)answerCell;
	    				if (selectButtonHeight == 0) {
	    					selectButtonHeight = scoreCardCell.getSelectButtonHeight();
	    				}
	    				if (this.formController.p(scoreCardCell.getFormIndex())) {

	    					if (captionCell instanceof LinearLayout) {

	    						captionCell.setVisibility(View.VISIBLE);
	    						TextView caption = (TextView)captionCell.findViewById(R.id.question_text);
	    						if (caption != null) {

	    							caption.getText().toString();
	    							// The caption column is always a third of the layout width,
	    							// e.g. 900 gives 300. It is set only from a row that passes
	    							// formController.p and has a question_text view; otherwise it
	    							// stays 0.
	    							columnWidths[0] = layoutWidth / 3;
	    							if (AppConstants.isOffline) {
	    								StringBuilder detail = new StringBuilder("getScoreCardColumnWidthsByRow SET fullWidth/3 -> columnWidths[0]: ");
	    								com.obvovan.ptouch.sdk.printdemo.a.o(columnWidths[0], "FixedTableQuesionView", detail);
	    							}
	    						}
	    					}
	    					scoreCardCell.setVisibility(View.VISIBLE);
	    					for (int k = 0; k < answerGroup.getChildCount(); k++) {

	    						View child = answerGroup.getChildAt(k);
	    						if (child != null) {

	    							final int columnIdx = k + 1;
	    							// A column is measured only while its width is still 0, so the
	    							// first row that measures it fixes the width and later rows
	    							// never widen it.
	    							if (columnWidths[columnIdx] == 0 && child instanceof ImageView) {

	    								ImageView img = (ImageView)child;
	    								Log.i("FixedTableQuesionView", "getScoreCardColumnWidthsByRow img.w:" + img.getDrawable().getIntrinsicWidth());
	    								float halfPadding = getContext().getResources().getDimension(R.dimen.shading_half_padding);
	    								int intrinsicWidth = img.getDrawable().getIntrinsicWidth();
	    								// Cell width is the content width plus twice the half
	    								// padding, floored at padding plus the select button
	    								// height and capped at the layout width. Example: half
	    								// padding 4 gives padding 8. With a 40 px button, an image
	    								// 30 px wide becomes 48 and one 60 px wide stays 68.
	    								int padding = (int)(halfPadding * 2.0F);
	    								int cellWidth = intrinsicWidth + padding;
	    								if (cellWidth < layoutWidth) {

	    									int minWidth = padding + selectButtonHeight;
	    									if (cellWidth < minWidth) {
	    										columnWidths[columnIdx] = minWidth;
	    									}
	    									else {
	    										columnWidths[columnIdx] = cellWidth;
	    									}
	    								}
	    								else {
	    									columnWidths[columnIdx] = layoutWidth;
	    								}
	    								StringBuilder detail = android.device.a.m(columnIdx, "getScoreCardColumnWidthsByRow columnWidths[", "]: ");
	    								com.obvovan.ptouch.sdk.printdemo.a.o(columnWidths[columnIdx], "FixedTableQuesionView", detail);
	    							}
	    							if (columnWidths[columnIdx] == 0 && child instanceof TextView) {

	    								TextView option = (TextView)child;
	    								String optionName = option.getText().toString();
	    								float halfPadding = getContext().getResources().getDimension(R.dimen.shading_half_padding);
	    								int textWidth = getTextWidth(option);
	    								int padding = (int)(halfPadding * 2.0F);
	    								int cellWidth = textWidth + padding;
	    								if (cellWidth < layoutWidth) {

	    									int minWidth = padding + selectButtonHeight;
	    									if (cellWidth < minWidth) {
	    										columnWidths[columnIdx] = minWidth;
	    									}
	    									else {
	    										columnWidths[columnIdx] = cellWidth;
	    									}
	    								}
	    								else {
	    									columnWidths[columnIdx] = layoutWidth;
	    								}
	    								if (AppConstants.isOffline) {
	    									StringBuilder detail = new StringBuilder("getScoreCardColumnWidthsByRow SET optionName: ")
	    											.append(optionName).append(", columnWidths[").append(columnIdx).append("]: ");
	    									com.obvovan.ptouch.sdk.printdemo.a.o(columnWidths[columnIdx], "FixedTableQuesionView", detail);
	    								}
	    							}
	    						}
	    					}
	    				}
	    				else if (AppConstants.isOffline) {
	    					Log.i("FixedTableQuesionView", "getScoreCardColumnWidthsByRow omit row[" + rowIdx + "] due to NOT RELEVANT");
	    				}
	    				// When row 0 was skipped above, its TextView answers set their columns
	    				// here without the select-button floor, and later rows then leave those
	    				// widths alone.
	    				if (rowIdx == 0) {

	    					// the first row is always measured, relevant or not
	    					for (int k = 0; k < answerGroup.getChildCount(); k++) {

	    						View child = answerGroup.getChildAt(k);
	    						if (child != null) {

	    							final int columnIdx = k + 1;
	    							if (columnWidths[columnIdx] == 0 && child instanceof TextView) {

	    								TextView option = (TextView)child;
	    								String optionName = option.getText().toString();
	    								float halfPadding = getContext().getResources().getDimension(R.dimen.shading_half_padding);
	    								int cellWidth = getTextWidth(option) + (int)(halfPadding * 2.0F);
	    								if (cellWidth < layoutWidth) {
	    									columnWidths[columnIdx] = cellWidth;
	    								}
	    								else {
	    									columnWidths[columnIdx] = layoutWidth;
	    								}
	    								if (AppConstants.isOffline) {
	    									StringBuilder detail = new StringBuilder("getScoreCardColumnWidthsByRow in row 0 SET optionName: ")
	    											.append(optionName).append(", columnWidths[").append(columnIdx).append("]: ");
	    									com.obvovan.ptouch.sdk.printdemo.a.o(columnWidths[columnIdx], "FixedTableQuesionView", detail);
	    								}
	    							}
	    						}
	    					}
	    				}
	    			}
	    		}
	    	}
	    	if (columnWidths[0] > layoutWidth) {
	    		columnWidths[0] = layoutWidth;
	    	}
	    }
	    
	    // Every answer column takes the widest answer width; index 0, the caption column, keeps
	    // its own. Example: 48, 68 and 55 all become 68.
	    if (this.equallySpaceColumns) {
	    	
	    	int maxWidth = 0;
			for (int columnIdx = 0; columnIdx < columnWidths.length; columnIdx++) {

				if (columnIdx == 0) {
					
					continue;
				}
	    		final int cellWidth = columnWidths[columnIdx]; 
	    		if (maxWidth < cellWidth) {
	    			
	    			maxWidth = cellWidth;
	    		}
	    	}
	    	for (int columnIdx = 0; columnIdx < columnWidths.length; columnIdx++) {
	    		
				if (columnIdx == 0) {
					
					continue;
				}
				columnWidths[columnIdx] = maxWidth;
	    	}
	    }
	    
	    // This runs after equal spacing, so equal columns stay equal, up to truncation, when
	    // stretched.
	    if (this.fitToWidth) {

	        final int fullWidth = this.getLayoutWidth();
	    	
    		com.obvovan.ptouch.sdk.printdemo.a.o(fullWidth, "FixedTableQuesionView", new StringBuilder("utilizingFullScreenWidthForScoreCard ")
    				.append(" bEquallySpaceColumns:").append(this.equallySpaceColumns)
    				.append(", bUtilizingFullScreenWidth:").append(this.fitToWidth)
    				.append(", newWidth: ")
    				);
	    	int totalShowed = 0;
	    	int newWidth = 0;
			for (int columnIdx = 0; columnIdx < columnWidths.length; columnIdx++) {
				
				if (columnIdx == 0) {
					
					newWidth = columnWidths[columnIdx];
				}
				else {
					
					totalShowed += columnWidths[columnIdx];
				}
			}
			newWidth = fullWidth - newWidth;

			// Columns are only stretched, never shrunk. When the answer columns already fill or
			// exceed the space beside the caption, their widths stay as measured.
			boolean bNeedToChange = totalShowed < newWidth;
    		com.obvovan.ptouch.sdk.printdemo.a.C(android.device.a.o("utilizingFullScreenWidthForScoreCard totalShowed: ",
    				totalShowed, newWidth, ", newWidth without first column: ", ", bNeedToChange: "),
    				bNeedToChange, "FixedTableQuesionView");
			if (bNeedToChange) {
				
				int totalProcessedWidth = 0;
				for (int columnIdx = 0; columnIdx < columnWidths.length; columnIdx++) {

					if (columnIdx == 0) {
						
						continue;
					}
			        float width = 0;
			        final int showedColWidth = columnWidths[columnIdx]; 
					// The product and division run in int arithmetic, so each share is truncated
					// before the float conversion. Example: full width 900 and caption 300 give
					// newWidth 600. Answer columns 100, 100 and 50 (total 250) become 240, 240 and
					// then the remainder.
					width = showedColWidth * newWidth / totalShowed;
			        Log.i("FixedTableQuesionView", android.device.a.m(columnIdx, "utilizingFullScreenWidthForScoreCard Bef showedColWidth[", "]:")
			            	.append(columnWidths[columnIdx])
			            	.append(", width:").append(width)
			            	.toString());
			        // The last column takes whatever is left, so truncation never leaves the row
			        // short of newWidth. In the example it gets 600 - 480 = 120.
			        if (columnIdx == columnWidths.length - 1) {
			    		columnWidths[columnIdx] = newWidth - totalProcessedWidth;
			        }
			        else {
		                columnWidths[columnIdx] = Float.valueOf(width).intValue();
		                totalProcessedWidth += columnWidths[columnIdx];
			        }
			        Log.i("FixedTableQuesionView", android.device.a.m(columnIdx, "utilizingFullScreenWidthForScoreCard Aft showedColWidth[", "]:")
			            	.append(columnWidths[columnIdx])
			            	.append(" by SRC ")
			            	.toString());
				}
			}
	    	
	    }

    	final float cellPadding_Width = this.getResources().getDimension(R.dimen.shading_border_width);

        // the last painted row gets its closing borders after the loop
        View prevBottom = null;
        // visibleStep counts painted rows and is passed to the colour and shading lookups in place
        // of rowIndex, so rows set to GONE do not shift the pattern.
        int visibleStep = 0;
        for (int rowIndex = 0; rowIndex < scoreCardTable.getChildCount(); rowIndex++) {

            TableRow scoreCardRow = (TableRow)scoreCardTable.getChildAt(rowIndex);
            // The background is cleared first so a row that ends up hidden or unpainted does not
            // keep a shape from an earlier pass.
            scoreCardRow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            boolean rowVisible = false;
            for (int j = 0; j < scoreCardRow.getChildCount(); j++) {

                View cell1 = scoreCardRow.getChildAt(0);
                View cell = scoreCardRow.getChildAt(j);
                final boolean isScoreCardCell = cell instanceof ScoreCardView;
                
                if (isScoreCardCell) {
                    ScoreCardView scoreCardCell = (ScoreCardView) cell;
                    FormIndex fi = scoreCardCell.getFormIndex();
                    if (this.formController.p(fi)) {
                    	scoreCardRow.setVisibility(View.VISIBLE);
                    	rowVisible = true;
                    }
                    else {
                    	// the header row stays visible
                    	if (rowIndex > 0) {
                    		scoreCardRow.setVisibility(View.GONE);
                    	}
                    	if (rowIndex == 0) {
                    		rowVisible = true;
                    	}
                    }

                    if (cell1 instanceof LinearLayout) {

                        if (isCellShaded(visibleStep, 0)) {
	                        TableTextView caption = (TableTextView)cell1.findViewById(R.id.question_text);
	                        if (caption != null) {
	                            caption.setTextColor(this.getTextColor(visibleStep, 0, true));
	                        }
	                        TableTextView hint = (TableTextView)cell1.findViewById(R.id.help_text);
	                        if (hint != null) {
	                            hint.setTextColor(this.getTextColor(visibleStep, 0, false));
	                        }
                        }
                        else {
	                        TableTextView caption = (TableTextView)cell1.findViewById(R.id.question_text);
                            if (caption != null) {
	                            // ColorStateList picks the first matching state set, so selected
	                            // must come before the enabled entries or a selected caption would
	                            // take the enabled colour.
	                            final int[][] states = new int[][] {
		                        		new int[]{android.R.attr.state_selected},
		                        		new int[]{-android.R.attr.state_enabled},
		                        		new int[]{android.R.attr.state_enabled}
	                            };
	                            final int[] colors = new int[3];
	                            colors[0] = getContext().getResources().getColor(R.color.shading_selected_text_color);
	                            colors[1] = getContext().getResources().getColor(R.color.shading_disable_text_color);
	                            colors[2] = Color.BLACK;
	                      		caption.setTextColor(new ColorStateList(states, colors));
	                        }
                        }
                        {
	                        TableRow.LayoutParams params = new TableRow.LayoutParams(columnWidths[0], TableLayout.LayoutParams.WRAP_CONTENT );
	                        params.gravity = Gravity.CENTER_VERTICAL;
	                        cell1.setLayoutParams(params);
                            TreeElement element = formController.l(scoreCardCell.getFormIndex()).e;
                            if (element.hasJustification()) {

                                TableTextView caption = (TableTextView)cell1.findViewById(R.id.question_text);
                                if (caption != null) {
	                                LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams)caption.getLayoutParams();
                                	// The text view must fill the caption cell for left, centre or
                                	// right gravity to move the text. Justification values other
                                	// than 0, 1 and 2 keep the current gravity.
                                	textParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                                	if (element.getCaptionJustification() == 0) {

	                                	caption.setGravity(Gravity.LEFT);
                                	}
                                	else if (element.getCaptionJustification() == 1) {

	                                	caption.setGravity(Gravity.CENTER_HORIZONTAL);
                                	}
                                	else if (element.getCaptionJustification() == 2) {

	                                	caption.setGravity(Gravity.RIGHT);
                                	}
                                }
                                TableTextView hint = (TableTextView)cell1.findViewById(R.id.help_text);
                                if (hint != null) {
	                                LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams)hint.getLayoutParams();
                                	textParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                                	if (element.getHintJustification() == 0) {

	                                	hint.setGravity(Gravity.LEFT);
                                	}
                                	else if (element.getHintJustification() == 1) {

	                                	hint.setGravity(Gravity.CENTER_HORIZONTAL);
                                	}
                                	else if (element.getHintJustification() == 2) {

	                                	hint.setGravity(Gravity.RIGHT);
                                	}
                                }
                            }
                        }
                    }

                    // answer k of the cell takes the width of column k + 1
                    int k = 0;
                    while (k < scoreCardCell.getChildCount()) {
                        View child = scoreCardCell.getChildAt(k);
                        // The increment has to stay before the lookup. Index 0 of columnWidths
                        // belongs to the caption column, so the first answer reads index 1.
                        k++;
                    	int width = columnWidths[k];
                        // Android treats -1 and -2 as MATCH_PARENT and WRAP_CONTENT. A zero or
                        // negative computed width is raised to 1 px so it is never passed on as
                        // one of those special sizes.
                        if (width < 1) {
                        	
	                        if (AppConstants.isOffline) {
	
	                        	Log.i("FixedTableQuesionView", "invalidateScoreCard REPLACE expectedWidth: " + width + " WITH : 1");
	                        }
	
                        	width = 1;
                        }
                        if (child != null) {
                        	
	                        TableRow.LayoutParams params = new TableRow.LayoutParams(width, TableLayout.LayoutParams.MATCH_PARENT );
                            if (AppConstants.isOffline) {
                            	
	                        	StringBuilder detail = android.device.a.m(width, "invalidateScoreCard , expectedWidth:", ", Build.MODEL:")
                                	.append(Build.MODEL)
                                	.append(", getScreenLayout:");
	                        	com.obvovan.ptouch.sdk.printdemo.a.o(this.getContext().getResources().getConfiguration().screenLayout
	                        			& Configuration.SCREENLAYOUT_SIZE_MASK, "FixedTableQuesionView", detail);
                            }
                            if (child instanceof EditText) {
                            	
		                        // The EditText is 5 px narrower with a 5 px right margin, so it
		                        // still occupies the full column width.
		                        params = new TableRow.LayoutParams(width - 5, TableLayout.LayoutParams.WRAP_CONTENT );
		                        params.setMargins(0, 0, 5, 0);
		                        params.gravity = Gravity.CENTER_VERTICAL;
                            	if (isCellShaded(visibleStep, 2)) {
		                            ((EditText)child).setTextColor(this.getTextColor(visibleStep, 2, false));
                            	}
                            }
                            if (child instanceof RadioButton || child instanceof CheckBox) {

		                        params.gravity = Gravity.CENTER_VERTICAL;
                            }
                            if (child instanceof ImageView) {
                            	
                            	ImageView img = (ImageView)child;
                            	int intrinsicWidth = img.getDrawable().getIntrinsicWidth();
                            	int intrinsicHeight = img.getDrawable().getIntrinsicHeight();

                            	final int boundWidth = width;
                            	com.obvovan.ptouch.sdk.printdemo.a.t("invalidateScoreCard , expectedWidth:", width,
                                        intrinsicWidth, ", boundWidth:", "FixedTableQuesionView");
                        		
                            	// Images wider than the column get a height scaled by the same
                            	// ratio, keeping the aspect. For example, 200 x 100 in a 150 px
                            	// column gets height 75. Narrower images keep their own height.
                            	if (intrinsicWidth > boundWidth) {

                            		float rate = (float)boundWidth / (float)intrinsicWidth;
                                    params.height = (int)(intrinsicHeight * rate);
                            	}
                            	else {
                            		
                                    params.height = intrinsicHeight;
                            	}
                            	params.gravity = Gravity.CENTER_VERTICAL;
                            }
                            child.setLayoutParams(params);
                        }
                    }
                }

                // This runs inside the cell loop. With one caption cell followed by one score card
                // cell it runs once per visible row, but each further cell after the first
                // ScoreCardView would paint and count the row again.
                if (rowVisible) {
                	EnumSet<FillStyle> style = EnumSet.of(FillStyle.FILL, FillStyle.BORDER_LEFT, FillStyle.BORDER_RIGHT);
                	if (rowIndex == 0) {
                		// In the header row, side borders depend on hasRightBorder, and a top
                		// border is added only when side borders stay and aboveBorder is set.
                		if (!hasRightBorder()) {
                			style.remove(FillStyle.BORDER_LEFT);
                			style.remove(FillStyle.BORDER_RIGHT);
                		}
                		else if (this.aboveBorder) {
                			style.add(FillStyle.BORDER_TOP);
                		}
                	}
                	else if (isScoreCardCell && !(this.answerBordered = this.formController.l(((ScoreCardView)cell).getFormIndex()).w0(getContext()))) {
                		style = EnumSet.of(FillStyle.FILL);
                	}
	                Context context = this.getContext();
	                int color2 = getCellBackgroundColor(visibleStep, 0);
	                int color3 = this.getResources().getColor(R.color.table_grid_line_color);
	                ShadingShape2 shape = new ShadingShape2(color2, color3, cellPadding_Width, style);
	                scoreCardRow.setBackgroundDrawable(new ShapeDrawable(shape));
	                visibleStep ++;
	                prevBottom = scoreCardRow;
                }
            }
        }
        com.obvovan.ptouch.sdk.printdemo.a.n(visibleStep, "invalidateScoreCard , visibleStep:", "FixedTableQuesionView");
        // The header row is painted whenever it holds a score card cell, so a count of 1 means
        // every other row was hidden; the table and the question text are then hidden too.
        if (visibleStep == 1) {

            scoreCardTable.setVisibility(View.GONE);
            findViewById(R.id.question_text).setVisibility(View.GONE);
        }
        else {
            scoreCardTable.setVisibility(View.VISIBLE);
        	TextView questionText = (TextView)findViewById(R.id.question_text);

            final String newQuestionText = questionText.getText().toString().trim();
            // Whitespace-only question text counts as empty and is hidden.
            if (newQuestionText.equals("")) {
                questionText.setVisibility(View.GONE);
            }
            else {
                questionText.setVisibility(View.VISIBLE);
            }
	        // prevBottom is repainted with the colour of its own step (visibleStep - 1), so only
	        // its borders change. Side and bottom borders appear only when answerBordered is true,
	        // the bottom one only with belowBorder set.
	        if (prevBottom != null) {

				EnumSet<FillStyle> borderedStyle = EnumSet.of(FillStyle.FILL, FillStyle.BORDER_LEFT, FillStyle.BORDER_RIGHT);
				if (this.belowBorder) {
					borderedStyle.add(FillStyle.BORDER_BOTTOM);
				}
				EnumSet<FillStyle> style = !this.answerBordered ? EnumSet.of(FillStyle.FILL) : borderedStyle;
				
	            Context context = this.getContext();
	            int color2 = getCellBackgroundColor(visibleStep - 1, 0);
	            int color3 = this.getResources().getColor(R.color.table_grid_line_color);
	            ShadingShape2 shape = new ShadingShape2(color2, color3, cellPadding_Width, style);
	            prevBottom.setBackgroundDrawable(new ShapeDrawable(shape));
	        }
        }
        if (AppConstants.isOffline) {
        	
        	com.obvovan.ptouch.sdk.printdemo.a.n(visibleStep, "invalidateScoreCard: end visibleStep:", "FixedTableQuesionView");
        }
    }
}
