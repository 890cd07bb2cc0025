/*
 * Builds the tablet rows that frame a repeat group in a form: caption rows with indentation,
 * end-of-repeat "add new" rows, and shaded top (header) and bottom (add-another button) section
 * rows. Each constructor inflates one layout, sets its text and calls
 * TabletCommonUtils.addGroupView for indentation, and the shaded constructor also sets colours and
 * a border background. Later, refresh rewrites the caption text, the listener setters wire the
 * add, delete and collapse controls, and the IRemoveSpace methods turn the top and bottom borders
 * on or off. redrawBorder reads mType, mFormEntryCaption and the two border flags, and every
 * invalidate recomputes the row width.
 */
package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.drawable.ShadingShape;
import com.renvorio.doforms.android.tablet.utilities.TabletCommonUtils;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.OnClickSensitive;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.widgets.ITabletQuestionWidget;

import java.util.EnumSet;

import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.StringWidget;

/**
 * This define repeat section view in tablet.
 *
 */

public class TabletRepeatQuesionView extends QuestionView implements IRemoveSpace {
	
	/**
	 * When non-null, setOnClickListener sends clicks here instead of to the whole row, and
	 * getIntactView returns it.
	 */
	LinearLayout mQuestionIntact = null;
	/**
	 * setAnswer forwards to this widget only when it is non-null.
	 */
	ITabletQuestionWidget mTabletQuestionWidget = null;
	/**
	 * Set only by the multiplicity constructor. getFormIndex and getName read it, and getName
	 * returns "null" when it is unset.
	 */
	FormIndex mFormIndex = null;
	/**
	 * Set from the caption in the shaded constructor, or later through setFormIndexForPosition.
	 */
	FormIndex mFormIndexForPosition = null;
	
	/**
	 * Width returned by addGroupView in the multiplicity constructor. setLayoutParamforViewFrame
	 * subtracts it from the caption text width.
	 */
	int mOffsetCntWidth = 0;
	/**
	 * True only for rows built by the shaded constructor. It changes how
	 * setNewRepeatOnClickListener hides or disables the add-new control.
	 */
	boolean bShading = false;
	/**
	 * Holds the most recent wrapper. The delete and collapse setters both overwrite it.
	 */
	OnClickSensitive mOnClickSensitive;
	FormEntryCaption mFormEntryCaption;
	/**
	 * Passed to the shaded constructor. refresh reads the repeat header from the form element at
	 * this index.
	 */
	FormIndex mDeleteIndex;
	String mFormKey;
	
	/**
	 * TOP_SECTION is the header row with the collapse and delete controls. BOTTOM_SECTION is the
	 * add-another button row.
	 */
	static public enum SectionType {TOP_SECTION, BOTTOM_SECTION};
	SectionType mType;
	
	/**
	 * Passed unchanged as the third argument of every OnClickSensitive created here.
	 */
	final int ONCLICK_SENSITIVE = 1000;
	
	/**
	 * isCollapsedSection treats the collapse control as collapsed only when its text equals
	 * COLLAPSE, so callers pass COLLAPSE or OPEN to setCollapseSection.
	 */
	static public String COLLAPSE = "+";
	static public String OPEN = "-";
	
    /**
     * Picks the layout from the caption text. Text containing "End of repeatable section" gets the
     * add-new layout; any other text gets the question layout with its text blanked, so only the
     * indentation shows.
     */
    public TabletRepeatQuesionView(Context context, String questionText, int level) {
        super(context, "");
        TextView tv = null;

	    LayoutInflater inflater = (LayoutInflater) context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    if (questionText.contains("End of repeatable section")) {
	    	inflater.inflate(R.layout.tablet_repeat_add_new_view, this, true);
	    	tv = (TextView) findViewById(R.id.add_new_text);
	    } else {
	    	inflater.inflate(R.layout.tablet_repeat_question_view,this, true);
	    	tv = (TextView) findViewById(R.id.question_text);
	    }
	    
        Activity activity = (Activity) context;
        float paddingWidthLeft = activity.getResources().getDimension(
                R.dimen.inside_widget_container_padding_left);
        float paddingWidthRight = activity.getResources().getDimension(
                R.dimen.inside_widget_container_padding_right);
        int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();

        LinearLayout offsetView = (LinearLayout)findViewById(R.id.offset_container);
        // The two kinds of row pass different group-view arguments (4 versus 0) to addGroupView
        // for the same level.
        if (questionText.contains("End of repeatable section")) {
        	// end of repeat section
        	TabletCommonUtils.getInstance().addGroupView(getContext(), offsetView, 4, level);
        } else {
        	// repeat caption
        	tv.setText("");
        	// A zero height collapses the caption text so the row is reduced to its offset bars.
        	tv.setHeight(0);
        	TabletCommonUtils.getInstance().addGroupView(getContext(), offsetView, 0, level);
        }
    }
    
    /**
     * Builds a numbered repeat caption row, such as "Visit (2/4)", and stores the caption's index
     * for getFormIndex.
     */
    public TabletRepeatQuesionView(Context context, FormEntryCaption fc, int level) {
    	super(context, "");
    	mQuestionIntact = null;
        // Multiplicity is zero-based, so it is shifted for display. A multiplicity of 1 shows as
        // instance 2.
        int multiplicityFixedBase1 = fc.getMultiplicity() + 1;
    	
	    LayoutInflater inflater = (LayoutInflater) context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    inflater.inflate(R.layout.tablet_repeat_section_view,this, true);
	    
	    TextView tv = (TextView) findViewById(R.id.question_text);
	    
        Activity activity = (Activity) context;
        float paddingWidthLeft = activity.getResources().getDimension(
                R.dimen.inside_widget_container_padding_left);
        float paddingWidthRight = activity.getResources().getDimension(
                R.dimen.inside_widget_container_padding_right);
        int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        String displayText = fc.getLongText() +  " (" + multiplicityFixedBase1;
        String repeat_suffix = "";
        // With the count shown and getVariableCountRepeat returning 4, "Visit (2" becomes "Visit
        // (2/4)". A count of 0 is shown as "/1". Without the count display the text is "Visit
        // (2)".
        if (fc.isRepCountDisplay()) {
	        FormEntryController mFormEntryController = FormEntryActivity.mFormEntryController;
	        FormEntryModel model = mFormEntryController.getModel();
        	int repeat_count = com.renvorio.doforms.android.utilities.AppUtils.getInstance()
        			.getVariableCountRepeat(model, fc.getIndex());
        	int repeat_count_fixedBase1 = repeat_count == 0? 1 : repeat_count; 
        	repeat_suffix = "/" + String.valueOf(repeat_count_fixedBase1);  
        }
        displayText += repeat_suffix + ")";
        tv.setText(com.renvorio.doforms.android.utilities.AppUtils.getInstance().toSpanned(displayText));
        
        LinearLayout offsetView = (LinearLayout)findViewById(R.id.offset_container);
        // The first instance (display number 1) uses a different group-view argument (3) from
        // later instances (1).
        if (multiplicityFixedBase1 == 1) {
        	// first repeat caption
        	mOffsetCntWidth = TabletCommonUtils.getInstance().addGroupView(getContext(), offsetView, 3, level);	
        } else {
        	// repeat caption
        	mOffsetCntWidth = TabletCommonUtils.getInstance().addGroupView(getContext(), offsetView, 1, level);	
        }
        // Nested rows drop the offset width, so setLayoutParamforViewFrame does not shrink their
        // text for it.
        if (level > 0)
        	mOffsetCntWidth = 0;
    	// This reads only views in the inflated layout, so it can run before mFormIndex is
    	// assigned.
    	setLayoutParamforViewFrame();
    	mFormIndex = fc.getIndex();
	    
    }
    /**
     * Builds a shaded section row. TOP_SECTION is a bordered heading with delete and collapse
     * controls; BOTTOM_SECTION is an add-another button. It keeps the caption, delete index and
     * form key for later calls.
     */
    public TabletRepeatQuesionView(Context context, FormEntryCaption fc, String formKey, FormIndex deleteIndex, SectionType type) {
        super(context, "");
    	mQuestionIntact = null;
    	LinearLayout q = null;
        bShading = true;
        mFormEntryCaption  = fc;
        mFormIndexForPosition = fc.getIndex();
	    mDeleteIndex = deleteIndex;
	    Log.i("", "TabletRepeatQuesionView " + (mDeleteIndex != null? mDeleteIndex.getReference() : "null"));
	    
	    LayoutInflater inflater = (LayoutInflater) context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // mType must be set before redrawBorder runs below, because redrawBorder chooses what to
	    // paint by section type.
	    mType = type;
	    mFormKey = formKey;
	    // In printing mode a top section gets the heading layout without margins, padding, the
	    // collapse control or the delete control, plus a print text style. A bottom section
	    // inflates nothing. No border or width is applied on this path until invalidate runs.
	    if (AppUtils.getInstance().isZebraPrinting(getContext())) {
		    if (type == SectionType.TOP_SECTION) {
			    inflater.inflate(R.layout.shading_tablet_repeat_question_view, this, true);
			    LinearLayout container = (LinearLayout)findViewById(R.id.add_new_container);
			    container.setPadding(0, 0, 0, 0);
			    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)container.getLayoutParams();
			    lp.setMargins(0, 0, 0, 0);
			    View textV = (View)findViewById(R.id.collapse_section_text);
			    textV.setVisibility(View.GONE);
			    View textV2 = (View)findViewById(R.id.delete_section_text);
			    textV2.setVisibility(View.GONE);			    TextView tv = (TextView)findViewById(R.id.question_text);
			    tv.setTextAppearance(context, R.style.TabletQuestionPrintingText);		    
		    } else if (type == SectionType.BOTTOM_SECTION) {
		    }
	    } else {
		    if (type == SectionType.TOP_SECTION) {
			    inflater.inflate(R.layout.shading_tablet_repeat_question_view, this, true);
			    TextView tv = (TextView)findViewById(R.id.question_text);
			    // The heading text colour comes from the prompt only when the heading is shaded,
			    // and is black otherwise.
			    tv.setTextColor(getHeadingTextColor());
			    int minHeight = (int)getContext().getResources().getDimension(R.dimen.formview_edit_text_min_height);
			    // A single space plus padding keeps the heading at the minimum edit-text height
			    // even though it shows no caption.
			    tv.setText(" ");
			    StringWidget.makeHeightByPadding(minHeight, tv);

			    q = (LinearLayout)findViewById(R.id.add_new_container);
			    
	    		// ALL leaves both border flags at their default true, so the first paint draws
	    		// top, bottom, left and right borders.
	    		redrawBorder(BorderStyle.ALL, true);
	    		
	    		TextView deleteBtn = (TextView)findViewById(R.id.delete_section_text);
				// The first matching state wins: pressed, then disabled, then enabled. The delete
				// and collapse controls share one list.
				ColorStateList mColorList = new ColorStateList(
		        		new int[][]{
							{android.R.attr.state_pressed},//press 有效
							{-android.R.attr.state_enabled},//disable 无效
							{android.R.attr.state_enabled},
	                    },
	                    new int[]{
	                    		getContext().getResources().getColor(R.color.shading_button_pressed_color), //pressed text
	                    		getContext().getResources().getColor(R.color.shading_disable_text_color), //disable text
	                    		getHeadingTextColor(), //enable text 
	                    });
				deleteBtn.setTextColor(mColorList);

			    TextView collapseBtn = (TextView)findViewById(R.id.collapse_section_text);
			    collapseBtn.setTextColor(mColorList);

   
		    } else if (type == SectionType.BOTTOM_SECTION) {
			    inflater.inflate(R.layout.shading_tablet_repeat_add_new_view, this, true);
			    q = (LinearLayout)findViewById(R.id.add_new_container);
			    Button b = (Button)findViewById(R.id.add_new_text);
			    String btnTxt = mFormEntryCaption.getRepeateTransitionText();
			    // An empty or missing transition text falls back to the default add-another string
			    // resource.
			    if (btnTxt == null || btnTxt.equals(""))
			    	btnTxt = context.getResources().getString(R.string.add_new_add_another_repeat);
			    b.setText(btnTxt);
			    redrawBorder(BorderStyle.ALL, true);
				b.setTextColor(mFormEntryCaption.toEntryPrompt().getShadedButtonTextColor(getContext()));
				int minHeight = (int)getContext().getResources().getDimension(R.dimen.formview_edit_text_min_height);
				StringWidget.makeHeightByPadding(minHeight, b);
		    }
	    	
	    	// Read-only add-new hides the button. The null check covers top-section layouts that
	    	// have no add_new_text view.
	    	if (mFormEntryCaption != null) {
	    		FormEntryPrompt fep = mFormEntryCaption.toEntryPrompt();
	    		if (fep.isReadonlyAddNew() && findViewById(R.id.add_new_text) != null)
	    			findViewById(R.id.add_new_text).setVisibility(View.GONE);
	    	}
	    	
	    	// The caption's remove-space flags clear the container's top and bottom margins, so
	    	// adjacent rows can sit flush.
	    	if (q != null) {
	    		boolean isRemovingSpaceAbove = mFormEntryCaption.isRemovingSpaveAbove();
	    		if (isRemovingSpaceAbove) {
	    			MarginLayoutParams ml = (MarginLayoutParams)q.getLayoutParams();
					ml.topMargin = 0;
	    		}
	    		boolean isRemovingSpaceBelow = mFormEntryCaption.isRemovingSpaveBelow();
	    		if (isRemovingSpaceBelow) {
	    			MarginLayoutParams ml = (MarginLayoutParams)q.getLayoutParams();
	    			ml.bottomMargin = 0;
	    		}
	    	}
	    	
	    	setLayoutParamforViewFrame();
	    }
    }
    
    /**
     * Plain caption row with no indentation. Section rows get " ( section )" appended to their
     * text.
     */
    public TabletRepeatQuesionView(String questionText, Context context, boolean bSection) {
        super(context, "");
        TextView tv = null;
        mQuestionIntact = null;

	    LayoutInflater inflater = (LayoutInflater) context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    if (bSection) {
		    inflater.inflate(R.layout.tablet_repeat_section_view, this ,true);
		    tv = (TextView) findViewById(R.id.question_text);
		    tv.setText(questionText + " ( section )");
	    } else {
	    	inflater.inflate(R.layout.tablet_repeat_question_view, this ,true);
	    	tv = (TextView) findViewById(R.id.question_text);
	        tv.setText(questionText);
	    }
    }

    /**
     * Same as the three-argument form but adds indentation: sections pass 1 and plain questions
     * pass 0 to addGroupView.
     */
    public TabletRepeatQuesionView(String questionText, Context context, boolean bSection, int level) {
        super(context, "");
        TextView tv = null;
        mQuestionIntact = null;

	    LayoutInflater inflater = (LayoutInflater) context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    if (bSection) {
		    inflater.inflate(R.layout.tablet_repeat_section_view, this ,true);
		    tv = (TextView) findViewById(R.id.question_text);
		    tv.setText(questionText + " ( section )");
	        LinearLayout offsetView = (LinearLayout)findViewById(R.id.offset_container);
	        TabletCommonUtils.getInstance().addGroupView(getContext(), offsetView, 1, level);
	    } else {
	    	inflater.inflate(R.layout.tablet_repeat_question_view, this ,true);
	    	tv = (TextView) findViewById(R.id.question_text);
	        tv.setText(questionText);
	        LinearLayout offsetView = (LinearLayout)findViewById(R.id.offset_container);
	        TabletCommonUtils.getInstance().addGroupView(getContext(), offsetView, 0, level);
	    }
    }

    @Override
    public FormIndex getFormIndex() {
        return mFormIndex;
    }
    
    public void setFormIndexForPosition(FormIndex fi) {
    	mFormIndexForPosition = fi;
    }
    
    public FormIndex getFormIndexForPosition() {
        return mFormIndexForPosition;
    }

	/**
	 * Rebuilds the caption text the same way as the multiplicity constructor. If the element at
	 * mDeleteIndex has a repeat header, it uses that header instead. With header "North", instance
	 * 2 and count 5, the text becomes "Visit (North 2/5)", or "Visit (North)" when the count is
	 * not displayed. It needs mDeleteIndex, which only the shaded constructor sets, and the static
	 * FormEntryActivity controller.
	 */
	public void refresh(FormEntryCaption fc) {
        TextView tv = (TextView) findViewById(R.id.question_text);
        int multiplicityFixedBase1 = fc.getMultiplicity() + 1;
        String displayText = fc.getLongText() +  " (" + multiplicityFixedBase1;
        String repeat_suffix = "";
        if (fc.isRepCountDisplay()) {
	        FormEntryController mFormEntryController = FormEntryActivity.mFormEntryController;
	        FormEntryModel model = mFormEntryController.getModel();
        	int repeat_count = com.renvorio.doforms.android.utilities.AppUtils.getInstance()
        			.getVariableCountRepeat(model, fc.getIndex());
        	int repeat_count_fixedBase1 = repeat_count == 0? 1 : repeat_count; 
        	repeat_suffix = "/" + String.valueOf(repeat_count_fixedBase1);  
        }
        displayText += repeat_suffix + ")";
        Log.i("TabletRepeatQuesionView", "refresh: " + displayText);
        tv.setText(com.renvorio.doforms.android.utilities.AppUtils.getInstance().toSpanned(displayText));
        
        String caption = FormEntryActivity.mFormEntryController.getModel().getElement(mDeleteIndex).toEntryPrompt().getRepeatHeader();
        
        if (!StringUtils.isNullOrEmpty(caption)) {
        	String suffix = "";
        	// The number and count are kept only when the count suffix was built, so a header
        	// without a count display shows alone.
        	if (!"".equals(repeat_suffix))
        		suffix = " " + multiplicityFixedBase1 + repeat_suffix; 
        	displayText = fc.getLongText() + " (" + caption +  suffix + ")";
            tv.setText(com.renvorio.doforms.android.utilities.AppUtils.getInstance().toSpanned(displayText));
        }
        
	}
	
	/**
	 * The width is reapplied on every invalidate, so it follows the current display width and
	 * print mode.
	 */
	@Override
	public void invalidate() {
		super.invalidate();

		setLayoutParamforViewFrame();
	}

	/**
	 * If the layout has add_new_container, its width becomes the screen width minus left and right
	 * container padding, or the print width in printing mode. Otherwise the caption text width
	 * also loses the offset, the group bar width and 30: with a 1280 screen, 20+20 padding, offset
	 * 0 and a bar of 10, the result is 1280-40-0-10-30 = 1200.
	 */
	private void setLayoutParamforViewFrame() {
		TextView tv = (TextView) findViewById(R.id.question_text);
		LinearLayout q = (LinearLayout)findViewById(R.id.add_new_container);
		if (q != null) {
			int containerPaddingHorizontal = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_left)
	                + (int)getResources().getDimension(R.dimen.inside_widget_container_padding_right);
		    Activity activity = (Activity) getContext();
		    int newWidth = activity.getWindowManager().getDefaultDisplay().getWidth() - containerPaddingHorizontal;		
			LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) q.getLayoutParams();
			layoutParams2.width = AppUtils.getInstance().isZebraPrinting(getContext()) ? 
						AppUtils.getInstance().getPrintWidth(getContext()) : newWidth;
			q.setLayoutParams(layoutParams2);	
		} else  if (tv != null) {
			int containerPaddingHorizontal = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_left)
	                + (int)getResources().getDimension(R.dimen.inside_widget_container_padding_right);
		    Activity activity = (Activity) getContext();
		    int newWidth = activity.getWindowManager().getDefaultDisplay().getWidth() - containerPaddingHorizontal;		
			int linearLayout3Width = (int) getResources().getDimension(R.dimen.tablet_group_hor_bar_width);
            Log.i("TabletRepeatQuesionView", "buildView newWidth:" + newWidth + ", mOffsetCntWidth:" + mOffsetCntWidth + ", linearLayout3Width:" + linearLayout3Width);	
            tv.setWidth(newWidth - mOffsetCntWidth - linearLayout3Width - 30);
		}
	}
	
	public FormIndex getDeleteIndex() {
		return mDeleteIndex;
	}
	
	public SectionType getSectionType() {
		return mType;
	}
	
    /**
     * Requires mFormEntryCaption, which only the shaded constructor sets.
     */
    int getHeadingTextColor() {
    	FormEntryPrompt fp = mFormEntryCaption.toEntryPrompt();
	    if (fp.isShadedHeading(getContext()))
			return fp.getTextColor(getContext());
    	return Color.BLACK;
    }

    /**
     * The fill starts as the resource shading colour and is replaced by the prompt's heading
     * colour when the heading is shaded.
     */
    int getHeadingColor() {
    	int color = getContext().getResources().getColor(R.color.shading_fill_color);
    	FormEntryPrompt fp = mFormEntryCaption.toEntryPrompt();
	    if (fp.isShadedHeading(getContext()))
			 color = fp.getHeadingColor(getContext());
	    return color;
    }
    
	/**
	 * Assumes the inflated layout contains help_text, which is hidden so only the caption shows.
	 */
	public void buildView(FormEntryCaption repeatCaption) {
        TextView tv = (TextView) findViewById(R.id.question_text);
        tv.setText(repeatCaption.getLongText());
        
        TextView help_tv = (TextView) findViewById(R.id.help_text);
        help_tv.setVisibility(GONE);
        
	}

	public ViewGroup getQuestionContents() {
		return (ViewGroup)findViewById(R.id.question_view_content);
	}	

	@Override
	public void setOnClickListener(OnClickListener listener) {
		if (mQuestionIntact != null)
			mQuestionIntact.setOnClickListener(listener);
		else
			super.setOnClickListener(listener);
	}
	
	public View getIntactView() {
		return mQuestionIntact;
	}
	
	public void setAnswer(FormEntryPrompt fep) {
		if (mTabletQuestionWidget != null)
			mTabletQuestionWidget.setAnswer(fep);
	}
	
	/**
	 * Restores only this view's own saved state and not its children's. Child text set by the
	 * constructors or refresh is not overwritten from the saved container.
	 */
	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container)
	{
		dispatchThawSelfOnly(container);
	}

	/**
	 * With a listener, a shaded button is enabled and any other control is made visible, then it
	 * is made clickable and focusable. With null, a shaded button is disabled but stays visible,
	 * while other controls are hidden.
	 */
	public void setNewRepeatOnClickListener(OnClickListener listener, boolean isButton) {
    	View tv = findViewById(R.id.add_new_text);
    	if (tv != null){
    		if (listener != null) {
    			if (bShading) { 
        			if (isButton)
        				tv.setEnabled(true);
        			else
        				tv.setVisibility(View.VISIBLE);
    			} else 
    				tv.setVisibility(View.VISIBLE);

    			tv.setClickable(true);
    			tv.setFocusable(true);
    			tv.setOnClickListener(listener);
    		} else {
    			if (bShading) { 
    				if (isButton)
    					tv.setEnabled(false);
    				else
    					tv.setVisibility(View.GONE);
    			} else 
	    			tv.setVisibility(View.GONE);
    		}
    	}
	}
	
	/**
	 * In printing mode the delete control is left untouched. Otherwise a listener wraps it and
	 * shows it, and null hides it.
	 */
	public void setDeleteSectionOnClickListener(OnClickListener listener) {
		if (!AppUtils.getInstance().isZebraPrinting(getContext())) {
	    	View tv = findViewById(R.id.delete_section_text);
	    	if (tv != null){
	    		if (listener != null) {
	    			mOnClickSensitive = new OnClickSensitive(tv,listener, ONCLICK_SENSITIVE);
	    			tv.setVisibility(View.VISIBLE);
	    		} else {
	    			tv.setVisibility(View.GONE);
	    		}
	    	}
		}			
	}
	
	/**
	 * The listener is wrapped even when null. Visibility is left to setCollapseVisible.
	 */
	public void setCollapseSectionOnClickListener(OnClickListener listener) {
    	TextView tv = (TextView) findViewById(R.id.collapse_section_text);
    	if (tv != null) {
    		mOnClickSensitive = new OnClickSensitive(tv,listener,ONCLICK_SENSITIVE);
    	}
	}
	
	
	public void setCollapseSection(String text) {
    	TextView tv = (TextView) findViewById(R.id.collapse_section_text);
    	if (tv != null) {
    		tv.setText(text);
    	}
	}
	
	public void setCollapseVisible(int visibility) {
    	TextView tv = (TextView) findViewById(R.id.collapse_section_text);
    	if (tv != null) {
    		tv.setVisibility(visibility);
    	}
	}

	/**
	 * Returns false when the layout has no collapse control.
	 */
	public boolean isCollapsedSection() {
    	TextView tv = (TextView) findViewById(R.id.collapse_section_text);
    	if (tv != null) {
    		String text = tv.getText().toString();
    		return COLLAPSE.equals(text);
    	}
    	return false;
	}

	/**
	 * Deselecting copies the default colours of a fresh TextView, so it replaces any heading
	 * colour set by the shaded constructor.
	 */
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
        final TextView tv = (TextView) findViewById(R.id.question_text);
		if (!selected) {
			tv.setTextColor(new TextView(getContext()).getTextColors());
		} else {
			tv.setTextColor(getContext().getResources().getColor(R.color.cell_border_selected_color));
		}
	}
	
	/**
	 * Rows without a caption (non-shaded constructors) never request space removal.
	 */
	@Override
	public boolean isRemovingSpaceAbove() {
		if (mFormEntryCaption != null) {
			Log.i("TabletRepeatQuesionView", "isRemovingSpaceAbove " + mFormEntryCaption.isRemovingSpaveAbove());
			return mFormEntryCaption.isRemovingSpaveAbove();
		}
		return false;
	}
	
	@Override
	public boolean isRemovingSpaceBelow() {
		if (mFormEntryCaption != null) {
			Log.i("TabletRepeatQuesionView", "isRemovingSpaceBelow " + mFormEntryCaption.isRemovingSpaveBelow());
			return mFormEntryCaption.isRemovingSpaveBelow();
		}
		return false;
	}
	
	/**
	 * Both flags start true, and only redrawBorderAbove and redrawBorderBelow change them.
	 */
	public enum BorderStyle {ALL, ABOVE, BELOW};
	boolean bBorderAboveDrawn = true;
	boolean bBorderBelowDrawn = true;
	
	/**
	 * ABOVE and BELOW update their flag and return early when it is unchanged. ALL skips that
	 * check and repaints with the current flags. Fill, left and right borders are always included.
	 * A top section gets a ShadingShape background whose border colour equals the fill when the
	 * prompt has no border around the heading. A bottom section always gets the prompt's shaded
	 * button drawable, whatever the flags.
	 */
	void redrawBorder(BorderStyle aboveBorder, boolean bBorderDrawn) {
		if (aboveBorder.equals(BorderStyle.ABOVE)) {
			if (bBorderAboveDrawn == bBorderDrawn) {
				Log.i("TabletRepeatQuesionView", "redrawBorder " + aboveBorder + " return due to no change:" + bBorderAboveDrawn);	
				return;
			}
			
			bBorderAboveDrawn = bBorderDrawn;
		} else if (aboveBorder.equals(BorderStyle.BELOW)) {
			if (bBorderBelowDrawn == bBorderDrawn) {
				Log.i("TabletRepeatQuesionView", "redrawBorder " + aboveBorder + " return due to no change:" + bBorderBelowDrawn);	
			    return;
			}
			
			bBorderBelowDrawn = bBorderDrawn;
		}
		
		EnumSet<ShadingShape.FillStyle> fill = EnumSet.of(ShadingShape.FillStyle.FILL,
				ShadingShape.FillStyle.BORDER_LEFT , ShadingShape.FillStyle.BORDER_RIGHT);
		if (bBorderAboveDrawn)
			fill.add(ShadingShape.FillStyle.BORDER_TOP);
		if (bBorderBelowDrawn)
			fill.add(ShadingShape.FillStyle.BORDER_BOTTOM);
		
        if (mType == SectionType.TOP_SECTION) {
        	int color = getHeadingColor();
    	    float width = getContext().getResources().getDimension(R.dimen.shading_border_width);
		    int border_color = getContext().getResources().getColor(R.color.table_grid_line_color);
		    int rect_color = color;
		    boolean boolAroundHeading = mFormEntryCaption.toEntryPrompt().isBorderAroundHeading(getContext());
		    if (!boolAroundHeading)
			    border_color = rect_color;
		    
		    LinearLayout q = (LinearLayout)findViewById(R.id.add_new_container);
		    ShapeDrawable dr = new ShapeDrawable(new ShadingShape(getContext(), rect_color, border_color, width, fill));

		    q.setBackgroundDrawable(dr);
        } else 	if (mType == SectionType.BOTTOM_SECTION) {
		    Button b = (Button)findViewById(R.id.add_new_text);
		    Drawable bg = mFormEntryCaption.toEntryPrompt().getShadedButtonDrawable(getContext());
		    b.setBackgroundDrawable(bg);
        }
	}
	
	@Override
	public void redrawBorderAbove(boolean b) {
		redrawBorder(BorderStyle.ABOVE, b);
	}
	
	@Override
	public void redrawBorderBelow(boolean b) {
		redrawBorder(BorderStyle.BELOW, b);
	}
	
	/**
	 * For a top section this reports the same width as the above border. For a bottom section it
	 * reports 0.
	 */
	@Override
	public int getBelowBorderWidth() {
		// to consitent getAboveBorderWidth
		int size = 0;
		if (getSectionType() == SectionType.TOP_SECTION)
			size =  getAboveBorderWidth();
		else {
			Log.i("TabletRepeatQuesionView", "getBelowBorderWidth return " + size + " due to BOTTOM_SECTION");
		}
		return size;
	}
	
	/**
	 * Prefers the container's layout width, set by setLayoutParamforViewFrame, over the text
	 * view's measured width. The measured width is 0 before layout.
	 */
	@Override
	public int getAboveBorderWidth() {
		// return the widget width;
		int size = 0;
		if (getSectionType() == SectionType.TOP_SECTION) {
	        TextView tv = (TextView) findViewById(R.id.question_text);
			LinearLayout q = (LinearLayout)findViewById(R.id.add_new_container);
			if (q != null) {
				size = q.getLayoutParams().width;
			} else if (tv != null)
			    size = tv.getWidth();
			Log.i("TabletRepeatQuesionView", "getAboveBorderWidth " + size);
		} else {
			Log.i("TabletRepeatQuesionView", "getAboveBorderWidth return " + size + " due to BOTTOM_SECTION");			
		}
		return size;
	}

	@Override
	public boolean hasCaptionText() {
		return true;
	}
	
	/**
	 * Only a top section whose prompt asks for a border around the heading reports true.
	 */
	@Override
	public boolean isBorderAroundHeading() {
		if (mType == SectionType.TOP_SECTION) {
			boolean boolAroundHeading = mFormEntryCaption.toEntryPrompt().isBorderAroundHeading(getContext());
			if (boolAroundHeading)
				return true;
		}
		return false;
	}
	
	@Override
	public String getName() {
		return mFormIndex != null? mFormIndex.getReference().toString() : "null";
	}

	@Override
	public boolean isBorderAroundAnswer() {
		return true;
	}
	
}
