package com.renvorio.doforms.android.tablet.activities;

import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.views.FormEntryBottomMenu;
import com.renvorio.doforms.android.views.QuestionNavigation;
import com.renvorio.doforms.android.views.ScoreCardView;
import com.renvorio.doforms.android.views.doFormsLinearLayout;

import org.elrovex.core.model.data.IAnswerData;
import org.raltalor.collect.android.views.QuestionView;

/**
 * In bottom-menu mode, swaps the bottom menu with the question navigation bar. Otherwise rebuilds
 * menuItems and shows dialog 19.
 */
class FormEntryTabletActivity$82 implements View.OnClickListener 
{
    final FormEntryTabletActivity owner;

    public FormEntryTabletActivity$82(FormEntryTabletActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if(owner.bottomMenuMode==true)
        {
            Log.i("FormEntryTabletActivity", "toggle menu/navigation bar");
            View linearQuestionNavigation = (QuestionNavigation) owner.findViewById(R.id.question_navigation);
            FormEntryBottomMenu linearMenu = (FormEntryBottomMenu) owner.findViewById(R.id.bottom_menu_container);

            // Exactly one bar stays visible. The navigation bar may be absent from the layout,
            // hence the null checks.
            if (linearMenu.isShown())
            {
                linearMenu.setVisibility(View.GONE);
                if(linearQuestionNavigation!=null)
                    linearQuestionNavigation.setVisibility(View.VISIBLE);
            }
            else
            {
                linearMenu.setVisibility(View.VISIBLE);
                if(linearQuestionNavigation!=null)
                    linearQuestionNavigation.setVisibility(View.GONE);
            }
            linearMenu = (FormEntryBottomMenu) owner.findViewById(R.id.bottom_menu_container);
            owner.updateBottomMenu(linearMenu);
            
        }
        else
        {
            owner.clearFocusAndHideKeyboard(false, true);
            // Always true here, since this is the branch where bottomMenuMode is false.
            if(!owner.bottomMenuMode)
            {
                // No menu is built while auto-save runs.
                if(owner.autoSaving)
                {
                    Log.e("FormEntryTabletActivity", "toggleMenu return due to auto-save");
                    return; //ignore if it's autoSaving
                }
                
                // attempt to remove the menu dialog... if it's been shown 
                if (owner.menuDialog != null && Integer.valueOf(Build.VERSION.SDK)<14) {
                    owner.removeDialog(19);
                    Log.e("FormEntryTabletActivity", "toggleMenu remove MENU_DIALOG");
                }
    
                owner.getResources();
    
                // menuItems is rebuilt on every press. Each entry is a string resource plus an
                // icon picked by background brightness.
                owner.menuItems.clear();
    
                
                
                // Save-and-continue is added outside the hubtruck package, and only when
                // AppUtils.canSave returns false.
                if (!owner.getPackageName().equals("com.renvorio.hubtruck.android")
                        && (!AppUtils.canSave(owner) || !AppUtils.canSave(owner))) {
                    owner.menuItems.add(new int[]{R.string.save_and_continue,
                            owner.chooseByBackgroundBrightness(R.drawable.save_cont, R.drawable.save_cont_black)});
                }
    
                owner.menuItems.add(new int[]{R.string.exit_without_saving,
                        owner.chooseByBackgroundBrightness(R.drawable.exit_not_saving, R.drawable.exit_not_saving_black)});
    
    
                
                View currentFocus = null;
    
                // Without a current view, one is built for the current form index. It only serves
                // the checks below.
                if (owner.currentView == null) {
                    currentFocus = owner.createWidgetView(
                            (doFormsLinearLayout) owner.findViewById(R.id.inside_widget_container), owner.formEntryModel.b);
                }
                com.obvovan.ptouch.sdk.printdemo.a.B(new StringBuilder("toggleMenu mCurrentView: ")
                        .append(owner.currentView).append(", currentFocus:"),
                        currentFocus != null ? currentFocus.getClass().getSimpleName() : "null", "FormEntryTabletActivity");
                
                // Answer-related items need a selected question view or a ScoreCardView.
                if ((owner.currentView != null && owner.currentView.isSelected())
                        || currentFocus instanceof ScoreCardView) {
                    IAnswerData initialAnswer = null ;
                    if (currentFocus instanceof ScoreCardView) {
                        //ScoreCardView might have comment 
                        ScoreCardView scoreCardView = (ScoreCardView) currentFocus;
                        // A ScoreCardView gives its comment's answer when the comment belongs to
                        // the current index. Otherwise it gives the card's own answer.
                        if (scoreCardView.getCommentEditText() != null
                                && scoreCardView.getCommentEditText().getFormIndex().equals(owner.formEntryModel.b)) {
                            Log.i("FormEntryTabletActivity", "toggleMenu ScoreCardView's comment");
                            initialAnswer  =  scoreCardView.getCommentEditText().getAnswer();
                        } else {
                            //point to select-one/select
                            Log.i("FormEntryTabletActivity", "toggleMenu ScoreCardView's select-one/multi");
                            initialAnswer = scoreCardView.getAnswer();
                        }
                    } else {
                        initialAnswer = ((QuestionView) owner.currentView).getAnswer();
                    }
                    
                    // Remember, forget and copy items are considered only when the event at the
                    // current index is 4.
                    if (owner.formEntryModel.getEvent(owner.formEntryModel.b) == 4) {
                        
                        if (!owner.formEntryModel.o()) {
                            // Forget is for remembered answers and Remember for non-null values.
                            // Both need remembering enabled and are skipped when
                            // formEntryModel.o() is true.
                            if (owner.isAnswerRemembered(owner.formEntryModel.b)) {
                                if (AppUtils.isRememberEnabled(owner)) {
                                    owner.menuItems.add(new int[]{R.string.forget_answer,
                                            owner.chooseByBackgroundBrightness(R.drawable.forget, R.drawable.forget_black)});
                                }
                            } else if (initialAnswer != null
                                    && initialAnswer.getValue() != null) {
                                if (AppUtils.isRememberEnabled(owner)) {
                                    owner.menuItems.add(new int[]{R.string.remember_answer,
                                            owner.chooseByBackgroundBrightness(R.drawable.remember, R.drawable.remember_black)});
                                }
                            }
                        }
    
                        int controlType= owner.formEntryModel.getQuestionPrompt(owner.formEntryModel.b).getControlType();
                        // Copy is excluded for these five control types. It also needs a non-null
                        // answer value and "copy_mode", which defaults to true.
                        if (controlType != 10 && 
                                controlType != 14 &&
                        controlType != 15 &&
                        controlType != 12 &&
                        controlType != 13 &&
                        initialAnswer != null && initialAnswer.getValue() != null
                                && PreferenceManager.getDefaultSharedPreferences(owner).getBoolean("copy_mode", true)) {
                            owner.menuItems.add(new int[]{R.string.copy_answer,
                                    owner.chooseByBackgroundBrightness(R.drawable.copy, R.drawable.copy_black)});
                        }
                    }
                }
    
    
                // "questionview_mode" defaults to true.
                if (PreferenceManager.getDefaultSharedPreferences(owner).getBoolean("questionview_mode", true)) {
                    owner.menuItems.add(new int[]{R.string.bottom_menu_question_view,
                            owner.chooseByBackgroundBrightness(R.drawable.question_view, R.drawable.question_view_black)});
                }
    
                // show the menu dialog
                owner.showDialog(19);
                
                
            }
            
        }
        
        
    }
}
