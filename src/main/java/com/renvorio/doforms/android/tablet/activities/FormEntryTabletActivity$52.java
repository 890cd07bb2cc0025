package com.renvorio.doforms.android.tablet.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.LoadingTaskRunner;
import com.renvorio.doforms.android.views.doFormsLinearLayout;
import com.renvorio.doforms.android.views.ScoreCardView;
import com.renvorio.doforms.android.widgets.TabletAudioWidget;
import com.renvorio.doforms.android.widgets.TabletImageWidget;
import com.renvorio.doforms.android.widgets.TabletSignatureWidget;
import com.renvorio.doforms.android.widgets.TabletSketchWidget;
import com.renvorio.doforms.android.widgets.TabletTrendWidget;
import com.renvorio.doforms.android.widgets.TabletVideoWidget;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView$OnQuestionViewChangeListener;
import org.raltalor.collect.android.widgets.ActionWidget;
import org.raltalor.collect.android.widgets.AnswerWidget;
import org.raltalor.collect.android.widgets.BarcodeWidget;
import org.raltalor.collect.android.widgets.BlankWidget;
import org.raltalor.collect.android.widgets.CounterWidget;
import org.raltalor.collect.android.widgets.EmailReportWidget;
import org.raltalor.collect.android.widgets.GeoPointWidget2;
import org.raltalor.collect.android.widgets.GridWidget;
import org.raltalor.collect.android.widgets.ImageViewerWidget;
import org.raltalor.collect.android.widgets.LookupWidget;
import org.raltalor.collect.android.widgets.NfcWidget;
import org.raltalor.collect.android.widgets.PODWidget;
import org.raltalor.collect.android.widgets.ComboWidget;
import org.raltalor.collect.android.widgets.ScoreSummaryWidget;
import org.raltalor.collect.android.widgets.SelectMultiWidget;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.TableDateTimeWidget;
import org.raltalor.collect.android.widgets.TableImageWidget;
import org.raltalor.collect.android.widgets.WidgetMarker;
import org.raltalor.collect.android.widgets.doFormsAutoCompleteTextView;

/**
 * This routes question-view events to the tablet activity. bEnable gates the focus and edit
 * handling, but not button clicks or checked changes.
 */
class FormEntryTabletActivity$52 implements QuestionView$OnQuestionViewChangeListener {

	final FormEntryTabletActivity tabletActivity;
	private boolean bEnable = true;

	public FormEntryTabletActivity$52(FormEntryTabletActivity formEntryActivity) {
		tabletActivity = formEntryActivity;
	}

	@Override
	public boolean onButtonClicked(QuestionView questionView) {
		com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder("OnQuestionViewChangeListener onButtonClicked , questionView ref:")
				.append(questionView.getFormIndex().getReference()).append(", index:").append(questionView.getFormIndex())
				.append(", class:").append(questionView.getWidgetClass()).append(", mCurrentView: ")
				.append(this.tabletActivity.mCurrentView).append(", mCurrentView != questionView: ")
				.append(this.tabletActivity.mCurrentView != questionView).append(", mbSingleWidget: "),
				this.tabletActivity.mbSingleWidget, "FormEntryTabletActivity");
		boolean ret = false;

		// In single-widget mode no switching happens and the method returns false.
		if (!this.tabletActivity.mbSingleWidget) {
			boolean changeWidget = false;
			if (this.tabletActivity.mCurrentView != null && this.tabletActivity.mCurrentView != questionView) {
				changeWidget = true;
			}

			// With no tracked view, the current view is recovered from the container using the
			// model's current index. A score card found there always counts as a change, because
			// it has no question view to compare.
			if (this.tabletActivity.mCurrentView == null) {
				// Resolve the view
				doFormsLinearLayout wrapper = (doFormsLinearLayout) this.tabletActivity
						.findViewById(R.id.inside_widget_container);
				View view = this.tabletActivity.resolveView(wrapper, this.tabletActivity.mFormEntryModel.currentFormIndex);

				if (view instanceof AnswerWidget) {
					this.tabletActivity.mCurrentView = ((AnswerWidget) view).getQuesionView();
					com.obvovan.ptouch.sdk.printdemo.a.z(new StringBuilder("OnQuestionViewChangeListener onButtonClicked set mCurrentView:"),
							this.tabletActivity.mCurrentView, "FormEntryTabletActivity");
					if (questionView != this.tabletActivity.mCurrentView) {
						changeWidget = true;
					} else {
						changeWidget = false;
					}

				} else if (view instanceof ScoreCardView) {
					changeWidget = true;
					Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onButtonClicked set bChangeWidget=" + changeWidget
							+ " due to " + view);
				}
			}

			// The switch happens only if the outgoing answer validates. If it fails, focus goes
			// back to the current question and the method returns false.
			if (changeWidget) {
				ret = this.tabletActivity.validateCurrentAnswer();
				if (ret) {
					// 4 is the question event
					if (this.tabletActivity.mFormEntryModel.getEvent(this.tabletActivity.mFormEntryModel.currentFormIndex) == 4) {
						IAnswerData oldAns = this.tabletActivity.mFormEntryModel
								.getQuestionPrompt(this.tabletActivity.mFormEntryModel.currentFormIndex).getAnswerValue();
						// With no tracked view the current answer falls back to the stored one, so
						// the comparison finds them equal and nothing is saved.
						IAnswerData curAns = (this.tabletActivity.mCurrentView != null) ? ((QuestionView) this.tabletActivity.mCurrentView).getAnswer() : oldAns;
						Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onButtonClicked oldAns:" + oldAns + ", curAns: " + curAns);
						if (!FormEntryActivity.isValueEqual(oldAns, curAns, true)) {
							this.tabletActivity.saveCurrentAnswer(false);
							FormIndex ref = questionView.getFormIndex();
							Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onButtonClicked ref:" + ref + ", questionView:" + questionView);
							// This returns before the old view is removed, so mCurrentView and the
							// controller index stay on the previous question.
							if (ref == null) {
								Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onButtonClicked index turns null END false");
								return false;
							}

						}

						// Refresh runs only when refresh-on-change is on and not suppressed. The
						// index is evaluated first here, while onCheckedChanged only refreshes.
						if (this.tabletActivity.mRefreshOnChange && !this.tabletActivity.mSuppressRefresh) {
							this.tabletActivity.evaluateIndex(this.tabletActivity.mFormEntryModel.currentFormIndex);
							this.tabletActivity.refreshView();
						}
					}

					// On Samsung devices the keyboard is hidden before the old view is removed.
					if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
						this.tabletActivity.hideKeyboard(false, true);
					}

					// The steps run in this order: remove the old view, track the new one, move
					// the controller to its index, then select it. selectQuestionView therefore
					// sees the new current view.
					this.tabletActivity.mWidgetContainer.removeView(this.tabletActivity.mCurrentView);
					this.tabletActivity.mCurrentView = questionView;
					FormIndex ref = questionView.getFormIndex();
					FormEntryActivity.mFormEntryController.e(ref);

					// These widget types get the keyboard hidden before the new question is
					// selected.
					if (changeWidget && (questionView.getWidgetClass() instanceof TableImageWidget
							|| questionView.getWidgetClass() instanceof TabletSketchWidget
							|| questionView.getWidgetClass() instanceof TabletSignatureWidget
							|| questionView.getWidgetClass() instanceof NfcWidget
							|| questionView.getWidgetClass() instanceof CounterWidget
							|| questionView.getWidgetClass() instanceof TableDateTimeWidget
							|| questionView.getWidgetClass() instanceof BarcodeWidget
							|| questionView.getWidgetClass() instanceof ActionWidget
							|| questionView.getWidgetClass() instanceof GridWidget
							|| questionView instanceof PODWidget)) {
						this.tabletActivity.hideKeyboard(true, true);
					}
					this.tabletActivity.selectQuestionView(questionView);
				} else {
					this.tabletActivity.focusQuestion(this.tabletActivity.mFormEntryModel.currentFormIndex, 100, true);
				}
			} else {
				ret = true;
			}

			// On the first interaction, when no view is tracked, questionView becomes current
			// without any validation. This also covers the case where the resolved view was
			// neither an answer widget nor a score card.
			if (ret && this.tabletActivity.mCurrentView == null) {
				Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onButtonClicked SET mCurrentView = questionView ");
				FormEntryActivity.mFormEntryController.e(questionView.getFormIndex());
				this.tabletActivity.selectQuestionView(questionView);
				this.tabletActivity.mCurrentView = questionView;
			}
		}

		if (this.tabletActivity.mCurrentView instanceof QuestionView)
			Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onButtonClicked: "
					+ ((QuestionView) this.tabletActivity.mCurrentView).getWidgetClass());
		else
			com.obvovan.ptouch.sdk.printdemo.a.z(new StringBuilder("OnQuestionViewChangeListener onButtonClicked:"),
					this.tabletActivity.mCurrentView, "FormEntryTabletActivity");
		android.device.a.x("OnQuestionViewChangeListener END ret:", "FormEntryTabletActivity", ret);
		return ret;
	}

	@Override
	public boolean onClick(QuestionView questionView, View v) {
		Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onClick , questionView ref:"
				+ questionView.getFormIndex().getReference() + ", index:" + questionView.getFormIndex() + ", class:"
				+ questionView.getWidgetClass() + ", v: " + v + ", isFocused: " + v.isFocused());
		// The keyboard is forced open only in multi-widget mode, when the prompt does not ask to
		// hide it, and only for the view that has focus. The result is always true.
		if (!this.tabletActivity.mbSingleWidget && !questionView.getFormEntryPrompt().e.isHideKeyboard() && v.isFocused()) {

			this.showMenuPopup();
			Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onClick force show keyboard");

			try {
				InputMethodManager inputMethodManager = (InputMethodManager) this.tabletActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The second argument is the hide flag value matching HIDE_IMPLICIT_ONLY. Any
				// failure to get or use the input service is only logged.
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
			} catch (Exception ex) {
				Log.e("FormEntryTabletActivity", "OnQuestionViewChangeListener onClick exception:" + ex.getMessage());

			}

		}
		return true;
	}

	@Override
	public boolean onFocusChanged(QuestionView questionView, boolean bFocus) {
		return onFocusChanged(questionView, bFocus, false);
	}

	@Override
	public boolean onCheckedChanged(QuestionView questionView) {
		com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder("OnQuestionViewChangeListener onCheckedChanged , questionView ref:")
				.append(questionView.getFormIndex().getReference()).append(", index:").append(questionView.getFormIndex())
				.append(", class:").append(questionView.getWidgetClass()).append(", questionView: ").append(questionView)
				.append(", mCurrentView : ").append(this.tabletActivity.mCurrentView).append(", mbSingleWidget: "),
				this.tabletActivity.mbSingleWidget, "FormEntryTabletActivity");

		boolean ret = true;
		if (!this.tabletActivity.mbSingleWidget) {
			boolean changeWidget = false;
			if (this.tabletActivity.mCurrentView != null && this.tabletActivity.mCurrentView != questionView) {
				changeWidget = true;
			}

			if (this.tabletActivity.mCurrentView == null) {
				// Resolve the view
				doFormsLinearLayout wrapper = (doFormsLinearLayout) (this.tabletActivity
						.findViewById(R.id.inside_widget_container));
				View view = this.tabletActivity.resolveView(wrapper, this.tabletActivity.mFormEntryModel.currentFormIndex);

				if (view instanceof AnswerWidget) {

					this.tabletActivity.mCurrentView = ((AnswerWidget) view).getQuesionView();
					com.obvovan.ptouch.sdk.printdemo.a.z(new StringBuilder("OnQuestionViewChangeListener onCheckedChanged set mCurrentView:"),
							this.tabletActivity.mCurrentView, "FormEntryTabletActivity");
					if (questionView != this.tabletActivity.mCurrentView) {
						changeWidget = true;
					} else {
						changeWidget = false;
					}
				} else if (view instanceof ScoreCardView) {
					// The score card's comment and score are saved before the outgoing answer is
					// validated.
					this.tabletActivity.saveComment(false);
					this.tabletActivity.saveScoreCard(false);
					Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onCheckedChanged save comment for: " + view);
					changeWidget = true;
				}
			}

			if (changeWidget) {
				ret = this.tabletActivity.validateCurrentAnswer();
				if (ret) {
					// 4 is the question event
					if (this.tabletActivity.mFormEntryModel.getEvent(this.tabletActivity.mFormEntryModel.currentFormIndex) == 4) {

						IAnswerData oldAns = this.tabletActivity.mFormEntryModel
								.getQuestionPrompt(this.tabletActivity.mFormEntryModel.currentFormIndex).getAnswerValue();
						IAnswerData curAns = (this.tabletActivity.mCurrentView != null) ? ((QuestionView) this.tabletActivity.mCurrentView).getAnswer() : oldAns;
						StringBuilder builder = new StringBuilder("OnQuestionViewChangeListener onCheckedChanged oldAns:")
								.append(oldAns != null ? oldAns.getDisplayText() : "null").append(", curAns: ")
								.append(curAns != null ? curAns.getDisplayText() : "null").append(", ");
						com.obvovan.ptouch.sdk.printdemo.a.D(this.tabletActivity.mFormEntryModel.currentFormIndex, builder,
								"FormEntryTabletActivity");
						if (!FormEntryActivity.isValueEqual(oldAns, curAns, true)) {
							this.tabletActivity.saveCurrentAnswer(false);
							FormIndex ref = questionView.getFormIndex();
							Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onCheckedChanged ref:" + ref + ", q"
									+ questionView);
							if (ref == null) {
								Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onCheckedChanged index turns null END false");
								return false;
							}
						}

						if (this.tabletActivity.mRefreshOnChange && !this.tabletActivity.mSuppressRefresh) {
							this.tabletActivity.refreshView();
						}
					}

					// The view swap runs blocking on the UI thread, so mCurrentView is already set
					// to questionView when the check below runs.
					LoadingTaskRunner.runOnUiThreadBlocking(() -> handleCheckedChanged(questionView));
				} else {
					this.tabletActivity.focusQuestion(this.tabletActivity.mFormEntryModel.currentFormIndex, 100, true);
				}
			} else {
				ret = true;
			}

			if (ret && this.tabletActivity.mCurrentView == null) {
				Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onCheckedChanged SET mCurrentView = questionView ");

				FormEntryActivity.mFormEntryController.e(questionView.getFormIndex());
				this.tabletActivity.selectQuestionView(questionView);
				this.tabletActivity.mCurrentView = questionView;

			}
		}
		android.device.a.x("OnQuestionViewChangeListener onCheckedChanged END ", "FormEntryTabletActivity", ret);
		return ret;
	}

	@Override
	public boolean onFocusChanged(QuestionView questionView, boolean bFocus, boolean bIsClicked) {
		AppUtils.logCall("onFocusChanged");

		com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder("OnQuestionViewChangeListener onFocusChanged , questionView ref:")
				.append(questionView.getFormIndex().getReference()).append(", index:").append(questionView.getFormIndex())
				.append(", class:").append(questionView.getWidgetClass()).append(", bFocus: ").append(bFocus)
				.append(", isKeyBoardShowing: ").append(this.tabletActivity.isKeyBoardShowing())
				.append(", mCurrentView != questionView: ").append(this.tabletActivity.mCurrentView != questionView)
				.append(", questionViewClicked: ").append(bIsClicked).append(", isFinishing():")
				.append(this.tabletActivity.isFinishing()).append(", mbSingleWidget: "),
				this.tabletActivity.mbSingleWidget, "FormEntryTabletActivity");

		// This runs before the single-widget and enabled checks, so a gained focus can trigger a
		// refresh even when the rest of the method does nothing.
		if (bFocus && this.tabletActivity.evaluateIndex(questionView.getFormIndex())) {
			this.tabletActivity.refreshView();
		}

		if (!this.tabletActivity.mbSingleWidget) {
			if (!bIsClicked) {
				if (bFocus) {
					boolean tmpChange = false;
					// Validation runs here only when the focus moves to another view while the
					// listener is enabled, and it only decides whether the menu is shown. The
					// switch below validates again.
					if (this.tabletActivity.mCurrentView != questionView && isEnabled()) {
						tmpChange = this.tabletActivity.validateCurrentAnswer();
					} else {
						tmpChange = true;
					}

					// focus change between widgets in a question
					if (questionView.getWidgetClass() instanceof LookupWidget
							|| (questionView.getWidgetClass() instanceof TableDateTimeWidget) || !tmpChange) {
						hideMenuPopup();
					} else {
						showMenuPopup();
					}
				} else {
					hideMenuPopup();
				}
			}
		}

		boolean ret = false;

		// When disabled, the method returns true after the menu handling but before any switching
		// or keyboard change.
		if (!isEnabled()) {
			com.obvovan.ptouch.sdk.printdemo.a.C(
					new StringBuilder("OnQuestionViewChangeListener onFocusChanged END isEnalbled():"), isEnabled(),
					"FormEntryTabletActivity");
			return true;
		}

		// The keyboard is hidden at the end only when ret is true and this flag is still set. Each
		// branch below decides whether to keep the keyboard.
		boolean bClearFocusAndHideKeyboard = true;
		if (!this.tabletActivity.mbSingleWidget) {
			if (bFocus) {
				if (this.tabletActivity.mCurrentView == questionView) {
					if (questionView.getFormEntryPrompt().e.isHideKeyboard()) {
						this.tabletActivity.hideKeyboard(false, true);
						bClearFocusAndHideKeyboard = true;
					} else {
						if (bIsClicked) {
							this.tabletActivity.focusQuestion(questionView.getFormEntryPrompt().index, 100, true);
						}
						bClearFocusAndHideKeyboard = false;
					}
					// When the model's current index has no reference, the controller is moved to
					// this question's index.
					if (this.tabletActivity.mFormEntryModel.currentFormIndex.getReference() == null) {
						FormEntryActivity.mFormEntryController.e(questionView.getFormIndex());
					}
					ret = true;
				} else {
					ret = this.tabletActivity.validateCurrentAnswer();

					if (ret) {
						boolean bIsValueEqual = false;

						if (this.tabletActivity.isAutoSkipEnabled() && this.tabletActivity.mCurrentView != null) {
							IAnswerData answer = ((QuestionView) (this.tabletActivity.mCurrentView)).getAnswer();
							IAnswerData oldAnswer = this.tabletActivity.mFormEntryModel
									.getQuestionPrompt(this.tabletActivity.mFormEntryModel.currentFormIndex).getAnswerValue();
							bIsValueEqual = FormEntryActivity.isValueEqual(oldAnswer, answer, true);
							android.device.a.x("OnQuestionViewChangeListener isValueEqual:", "FormEntryTabletActivity", bIsValueEqual);

						}

						// Auto-skip needs four things: it is enabled, the answer is unchanged, the
						// prompt's flag is set, and a skip target exists. In that case performSkip
						// runs instead of switching, and mCurrentView is not updated.
						if (this.tabletActivity.isAutoSkipEnabled() && bIsValueEqual
								&& this.tabletActivity.mFormEntryModel.getQuestionPrompt(this.tabletActivity.mFormEntryModel.currentFormIndex).Y0()
								&& (this.tabletActivity.getSkipTarget(this.tabletActivity.mFormEntryModel
										.getQuestionPrompt(this.tabletActivity.mFormEntryModel.currentFormIndex)) != null)) {
							Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onFocusChanged current question has a SKIP");

							this.tabletActivity.performSkip(this.tabletActivity.mFormEntryModel
									.getQuestionPrompt(this.tabletActivity.mFormEntryModel.currentFormIndex));
							bClearFocusAndHideKeyboard = true;
						} else {
							// A focus change that is not a click picks the keyboard handling by
							// the first matching rule. If none matches and the keyboard is hidden,
							// the flag stays true.
							if (!bIsClicked) {
								this.tabletActivity.mWidgetContainer.removeView(this.tabletActivity.mCurrentView);
								this.tabletActivity.mCurrentView = questionView;
								FormIndex ref = questionView.getFormIndex();
								FormEntryActivity.mFormEntryController.e(ref);
								if (questionView.getFormEntryPrompt().N0() && !questionView.getFormEntryPrompt().e.getParent().isPOD())
								{
									this.tabletActivity.hideKeyboard(true, false);
									bClearFocusAndHideKeyboard = true;
								} else if (questionView.getFormEntryPrompt().e.isHideKeyboard()) {
									this.tabletActivity.hideKeyboard(false, true);
									bClearFocusAndHideKeyboard = true;
								} else if (isNeedToHideKeyboard(questionView.getWidgetClass())) {
									this.tabletActivity.hideKeyboard(true, true);
									bClearFocusAndHideKeyboard = true;
								} else if (this.tabletActivity.isKeyBoardShowing()) {
									bClearFocusAndHideKeyboard = false;
								}
							} else {
								// 4 is the question event
								if (this.tabletActivity.mFormEntryModel.getEvent(this.tabletActivity.mFormEntryModel.currentFormIndex) == 4) {
									IAnswerData oldAns = this.tabletActivity.mFormEntryModel
											.getQuestionPrompt(this.tabletActivity.mFormEntryModel.currentFormIndex).getAnswerValue();
									IAnswerData curAns = (this.tabletActivity.mCurrentView != null) ? ((QuestionView) this.tabletActivity.mCurrentView)
											.getAnswer() : oldAns;
									Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onFocusChanged oldAns:" + oldAns
											+ ", curAns: " + curAns);
									if (!FormEntryActivity.isValueEqual(oldAns, curAns, true)) {
										this.tabletActivity.saveCurrentAnswer(false);

										FormIndex ref = questionView.getFormIndex();
										Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onFocusChanged ref:" + ref + ", q"
												+ questionView);
										if (ref == null) {
											Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onFocusChanged index turns null END false");
											return false;
										}
									}

									if (this.tabletActivity.mRefreshOnChange && !this.tabletActivity.mSuppressRefresh) {
										this.tabletActivity.refreshView();
									}
								}

								this.tabletActivity.mWidgetContainer.removeView(this.tabletActivity.mCurrentView);
								this.tabletActivity.mCurrentView = questionView;
								FormIndex ref = questionView.getFormIndex();
								FormEntryActivity.mFormEntryController.e(ref);

								// Select widgets are not given programmatic focus after a clicked
								// switch.
								if (!(questionView.getWidgetClass() instanceof SelectMultiWidget)
										&& !(questionView.getWidgetClass() instanceof SelectOneWidget)) {
									this.tabletActivity.focusQuestion(this.tabletActivity.mFormEntryModel.currentFormIndex, 100, true);
								}
								bClearFocusAndHideKeyboard = false;
							}
							this.tabletActivity.selectQuestionView(questionView);
							// mPreviousIndex records the index after the controller has moved to
							// questionView.
							this.tabletActivity.mPreviousIndex = this.tabletActivity.mFormEntryModel.currentFormIndex;

						}
					} else {
						this.tabletActivity.focusQuestion(this.tabletActivity.mFormEntryModel.currentFormIndex, 100, true);

						// clear a duplicate answer unless the question allows duplicates
						if (!this.tabletActivity.mFormEntryModel.form.getInstance()
								.resolveReference(this.tabletActivity.mFormEntryModel.currentFormIndex.getReference())
								.isDuplicateCheck()
								&& AppUtils.isDuplicateAnswer(this.tabletActivity.mFormEntryModel,
										this.tabletActivity.mFormEntryModel.currentFormIndex, null,
										((QuestionView) this.tabletActivity.mCurrentView).getAnswer())
								&& !AppUtils.isUniqueReference(this.tabletActivity.mFormEntryModel,
										this.tabletActivity.mFormEntryModel.currentFormIndex.getReference())) {
							Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onFocusChanged clearAnswer due to duplicate");
							((QuestionView) this.tabletActivity.mCurrentView).clearAnswer();
						}
						bClearFocusAndHideKeyboard = true;
					}
				}
			} else {
				bClearFocusAndHideKeyboard = true;
			}
		} else {
			// In single-widget mode focus events never report a handled switch.
			ret = false;
		}

		Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onFocusChanged ret:" + ret + ", bClearFocusAndHideKeyboard:"
				+ bClearFocusAndHideKeyboard);

		if (ret && bClearFocusAndHideKeyboard)
			this.tabletActivity.hideKeyboard(false, true);

		return ret;
	}

	@Override
	public boolean onEditTextChanged(QuestionView questionView) {
		boolean ret = true;
		AppUtils.logCall("onEditTextChanged");
		Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onEditTextChanged Start");
		com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder("OnQuestionViewChangeListener onEditTextChanged , questionView ref:")
				.append(questionView.getFormIndex().getReference()).append(", index:").append(questionView.getFormIndex())
				.append(", class:").append(questionView.getWidgetClass()).append(", bIsFlipping: ")
				.append(this.tabletActivity.hasError).append(", mCurrentView: ").append(this.tabletActivity.mCurrentView)
				.append(", mCurrentView != questionView: ").append(this.tabletActivity.mCurrentView != questionView)
				.append(", bNeedToSaveOnFocusChanged: ").append(this.tabletActivity.isAnswerChanged)
				.append(", mbSingleWidget: "), this.tabletActivity.mbSingleWidget, "FormEntryTabletActivity");

		if (!isEnabled()) {
			com.obvovan.ptouch.sdk.printdemo.a.C(
					new StringBuilder("OnQuestionViewChangeListener onEditTextChanged END isEnalbled():"), isEnabled(),
					"FormEntryTabletActivity");
			return true;
		}

		// The answer is saved only when the activity has flagged a change. Otherwise the event is
		// treated as handled.
		if (!this.tabletActivity.isAnswerChanged) {
			Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onEditTextChanged Not save due to bNeedToSaveOnFocusChanged = false");
			return true;
		}

		if (!this.tabletActivity.mbSingleWidget) {
			boolean bIgnoreAction = false;
			// Edits reported by a view other than the tracked current one are ignored.
			if (this.tabletActivity.mCurrentView != null && this.tabletActivity.mCurrentView != questionView) {
				bIgnoreAction = true;
			}

			if (!bIgnoreAction) {
				if (questionView.getWidgetClass() instanceof EmailReportWidget
						&& ((EmailReportWidget) (questionView.getWidgetClass())).mailToField.isFocused()) {
					Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onEditTextChanged mail content focusing ");
					bIgnoreAction = true;
				} else if (questionView.getWidgetClass() instanceof SelectMultiWidget) {
					Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onEditTextChanged SelectMultiWidget");
					this.tabletActivity.saveCurrentAnswer(false);
					if (this.tabletActivity.mRefreshOnChange) {
						this.tabletActivity.evaluateIndex(this.tabletActivity.mFormEntryModel.currentFormIndex);
						this.tabletActivity.refreshView();
					}
					bIgnoreAction = true;

				}

			}

			if (!bIgnoreAction) {
				ret = this.tabletActivity.validateCurrentAnswer();

				if (ret) {
					// This question is made current only while its answer is saved: the previous
					// view and index are stored here and put back after the save, whether or not
					// the save succeeded.
					View tmp = this.tabletActivity.mCurrentView;
					final FormIndex savedIndex = this.tabletActivity.mFormEntryModel.currentFormIndex;
					this.tabletActivity.mCurrentView = questionView;
					FormIndex ref = questionView.getFormIndex();
					FormEntryActivity.mFormEntryController.e(ref);
					Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onEditTextChanged getTriggerTriggerables: "
							+ (this.tabletActivity.mFormEntryModel.form.getInstance().getRoot().model = this.tabletActivity.mFormEntryModel)
									.form.getTriggerTriggerables(ref.getReference()));
					IAnswerData oldAns = null;
					if (questionView.getFormEntryPrompt() != null) {
						oldAns = questionView.getFormEntryPrompt().getAnswerValue();
					}

					// The reentrancy setting is kept so it can be restored straight after the
					// save. Reentrancy is turned off only for a TabletTrendWidget save.
					boolean saveMethodReEntryable = this.tabletActivity.isSaveReentrant();
					if (questionView.getWidgetClass() instanceof TabletTrendWidget) {
						this.tabletActivity.setSaveReentrant(false);
					}

					boolean saved = this.tabletActivity.saveCurrentAnswer(false);
					this.tabletActivity.setSaveReentrant(saveMethodReEntryable);

					// Dependent recalculation runs only when the save succeeded and the activity
					// reports no error.
					if (saved && !this.tabletActivity.hasError) {
						boolean bChanged = false;
						boolean bLimitToList = false;
						if (questionView.getFormEntryPrompt() != null) {
							final IAnswerData newAnswer = questionView.getFormEntryPrompt().getAnswerValue();
							bChanged = !FormEntryActivity.isValueEqual(oldAns, newAnswer, true);

							if (questionView.getWidgetClass() instanceof WidgetMarker)
								bLimitToList = questionView.getFormEntryPrompt().e.isLimitToList();
						}
						Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onEditTextChanged bChanged: " + bChanged + " ; bLimitToList: " + bLimitToList);

						// A limit-to-list widget forces the refresh even when the value is
						// unchanged, unless refresh is suppressed.
						if (bChanged || (bLimitToList && !this.tabletActivity.mSuppressRefresh)) {
							// The evaluation uses savedIndex, the index that was current before
							// this event, not this question's index. It blocks on the UI thread,
							// so recalculation, refresh and navigation run only after it finishes.
							LoadingTaskRunner.runOnUiThreadBlocking(() -> handleEditTextChanged(savedIndex));
							this.tabletActivity.recalculateForm();
							this.tabletActivity.refreshView();
							this.tabletActivity.refreshNavigation();
							Log.i("FormEntryTabletActivity", "onEditTextChanged RUNNING");

							Log.i("FormEntryTabletActivity", "onEditTextChanged END");
						}
					}
					// The controller and mCurrentView are put back in this order so the tracked
					// view and the controller index match again before the method returns.
					FormEntryActivity.mFormEntryController.e(savedIndex);
					this.tabletActivity.mCurrentView = tmp;
				}
			}
		}

		if (this.tabletActivity.mCurrentView instanceof QuestionView)
			Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onEditTextChanged: "
					+ ((QuestionView) this.tabletActivity.mCurrentView).getWidgetClass());
		else
			com.obvovan.ptouch.sdk.printdemo.a.z(new StringBuilder("OnQuestionViewChangeListener onEditTextChanged:mCurrentView:"),
					this.tabletActivity.mCurrentView, "FormEntryTabletActivity");
		android.device.a.x("OnQuestionViewChangeListener onEditTextChanged End ret:", "FormEntryTabletActivity", ret);

		return ret;
	}

	@Override
	@SuppressLint("NewApi")
	public void setOnEditorActionListener(final QuestionView questionView, TextView view) {
		if (view == null) {
			Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener setOnEditorActionListener view = null");
		} else {
			if (AppConstants.isOffline)
				Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener setOnEditorActionListener questionView:"
						+ questionView + ", view:" + view);

			// Each bound text field gets a Next action. The listener returns false, so the default
			// editor-action handling still runs.
			view.setImeOptions(EditorInfo.IME_ACTION_NEXT);

			view.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onEditTextChanged setOnEditorActionListener onEditorAction: "
							+ v + ", actionId: " + actionId + " ; event: " + event);

					return false;
				}

			});
		}
	}

	@Override
	public void resizeDropDownHeight(doFormsAutoCompleteTextView view) {
		tabletActivity.resizeDropDownHeight(view);
	}

	@Override
	public void setEnable(boolean b) {
		android.device.a.x("OnQuestionViewChangeListener setEnable bEnable:", "FormEntryTabletActivity", b);
		this.bEnable = b;
	}

	@Override
	public LoadingTaskRunner getLoadingExecutor() {
		// The executor is created lazily on the activity and shared by every caller.
		if (tabletActivity.mLoadingExecutor == null) {
			tabletActivity.mLoadingExecutor = new LoadingTaskRunner(tabletActivity);
		}
		return tabletActivity.mLoadingExecutor;
	}

	@Override
	public boolean isKeyboardShowing() {
		return tabletActivity.isKeyBoardShowing();
	}

	@Override
	public void showMenuPopup() {
		tabletActivity.showMenu();
	}

	@Override
	public void hideMenuPopup() {
		tabletActivity.hideMenu();
	}

	@Override
	public boolean isEnabled() {
		return bEnable;
	}

	/**
	 * TableDateTimeWidget counts only when its prompt is not keyboard-only. Every other listed
	 * type always counts.
	 */
	private boolean isNeedToHideKeyboard(Object widget) {
		Log.i("FormEntryTabletActivity", "isNeedToHideKeyboard widget:" + widget.getClass().getName());

		boolean ret = false;
		if ((widget instanceof TabletImageWidget)
				|| (widget instanceof TabletSketchWidget)
				|| (widget instanceof TabletSignatureWidget)
				|| (widget instanceof TabletAudioWidget)
				|| (widget instanceof TabletVideoWidget)
				|| (widget instanceof GeoPointWidget2)
				|| ((widget instanceof TableDateTimeWidget) && !((TableDateTimeWidget) widget).getQuesionView().getFormEntryPrompt().e
						.isKeyboardOnly())
				|| (widget instanceof ComboWidget) || (widget instanceof BlankWidget) || (widget instanceof ActionWidget)
				|| (widget instanceof ScoreSummaryWidget) || (widget instanceof SelectMultiWidget) || (widget instanceof SelectOneWidget)
				|| (widget instanceof TableImageWidget) || (widget instanceof GridWidget) || (widget instanceof ImageViewerWidget)) {

			ret = true;
		}

		android.device.a.x("isNeedToHideKeyboard ret:", "FormEntryTabletActivity", ret);
		return ret;
	}

	private void handleCheckedChanged(QuestionView questionView) {
		this.tabletActivity.mWidgetContainer.removeView(this.tabletActivity.mCurrentView);
		this.tabletActivity.mCurrentView = questionView;
		FormIndex ref = questionView.getFormIndex();
		FormEntryActivity.mFormEntryController.e(ref);
		// SDK is the string form of the API level, so it is parsed before the comparison. The
		// scroll offsets are captured before the keyboard is hidden and the question is selected.
		if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.N) {
			// keep the scroll position while the keyboard is hidden
			ScrollView s = (ScrollView) this.tabletActivity.findViewById(R.id.widget_full_view);
			final int x = s.getScrollX();
			final int y = s.getScrollY();

			this.tabletActivity.hideKeyboard(true, true);
			this.tabletActivity.selectQuestionView(questionView);
			// The saved offsets are reapplied 10 ms later on the main looper, and the scroll view
			// is looked up again at that point.
			new Handler(tabletActivity.getMainLooper()).postDelayed(new Runnable() {

				@Override
				public void run() {
					View s = tabletActivity.findViewById(R.id.widget_full_view);
					((ScrollView) s).scrollTo(x, y);
				}

			}, 10);
		} else {
			this.tabletActivity.hideKeyboard(true, true);
			this.tabletActivity.selectQuestionView(questionView);
		}
	}

	private void handleEditTextChanged(FormIndex index) {
		this.tabletActivity.evaluateIndex(index);
	}

}
