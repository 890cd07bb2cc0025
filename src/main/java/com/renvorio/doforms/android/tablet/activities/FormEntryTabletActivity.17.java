package com.renvorio.doforms.android.tablet.activities;

import SyncContracts.FormEntryCallback;
import android.location.LocationListener;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.DebouncedClickListener;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.HintImageView;
import com.renvorio.doforms.android.views.TabletQuestionView;
import com.renvorio.doforms.android.views.doFormsButton;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.widgets.ActionWidget;
import org.raltalor.collect.android.widgets.PODWidget;
import org.raltalor.collect.android.widgets.QuestionWidget;

/**
 * Tablet form-entry screen; it also receives the clicks of the question views it builds and turns
 * each into a selection, a data retrieval or a form action.
 */
public class FormEntryTabletActivity extends FormEntryActivity implements
		View.OnClickListener, FormEntryCallback, LocationListener {

    public static final int DEFAULT_INDEX;

	public Toast toast;

	public DebouncedClickListener formHelper;

    public boolean printing;

    public View currentView = null;

    // cache all TabletQuestionViews, keyed by FormIndex
	public final Hashtable questionWidgetCache = new Hashtable<>();

	// cache views of fixed tables, keyed by String
	@SuppressWarnings("rawtypes")
	public final Hashtable fixedTableViews = new Hashtable<>();

	public View scoreView;

    public final ArrayList collapsedSectionRefs;

    @Override
	public void onClick(View paramView) {
		Log.i("FormEntryTabletActivity", "onClick: " + paramView.toString());
		FormEntryPrompt currentPrompt = null;
		int action = -1;

		if (paramView instanceof HintImageView) {
			HintImageView hintView = (HintImageView) paramView;
			currentPrompt = hintView.getFormEntryPrompt();
			action = hintView.getFormEntryPrompt().e.getAction();
		} else if (paramView instanceof doFormsButton) {
			doFormsButton smsButton = (doFormsButton) paramView;
			action = smsButton.getFormEntryPrompt().e.getAction();
			currentPrompt = smsButton.getFormEntryPrompt();
			// The hint button first moves the current index to its own question, so the action
			// below runs against that question.
			if (paramView.getId() == R.id.hint_button) {
				action = smsButton.getFormEntryPrompt().e.getAction();
				currentPrompt = smsButton.getFormEntryPrompt();
				if (smsButton.getFormEntryPrompt() != null) {
					mCurrentIndex = smsButton.getFormEntryPrompt().b;
					FormEntryActivity.indexHelper.setCurrentIndex(smsButton.getFormEntryPrompt().b);
				}
			} else if (paramView.getId() == R.id.save_and_send_button) {
				Log.i("FormEntryTabletActivity", "onClick: save_and_send_button");
				sendFormDirectly = true;
				if (smsButton.getFormEntryPrompt() != null) {
					mCurrentIndex = smsButton.getFormEntryPrompt().b;

				} else {
					mCurrentIndex = null;
				}
				Log.i("FormEntryTabletActivity", "onClick: mCurrentIndex: " + mCurrentIndex);
				saveAndSend();
				return;

			}
		} else if (paramView instanceof Button || paramView instanceof ImageView) {
			if (paramView.getId() == R.id.save_and_send_button) {
				Log.i("FormEntryTabletActivity", "onClick: save_and_send_button");
				sendFormDirectly = true;
				// The tag holds the FormEntryPrompt of the button. Without a tag, mCurrentIndex is
				// cleared before saving and sending.
				if (paramView.getTag() != null) {
					mCurrentIndex = ((FormEntryPrompt) paramView.getTag()).b;

				} else {
					mCurrentIndex = null;
				}
				Log.i("FormEntryTabletActivity", "onClick: mCurrentIndex: " + mCurrentIndex);
				saveAndSend();
				return;
			}
			if (paramView.getTag() != null) {
				currentPrompt = (FormEntryPrompt) paramView.getTag();
				action = currentPrompt.e.getAction();
			}

		}

		com.obvovan.ptouch.sdk.printdemo.a.n(action, "onClick: action = ", "FormEntryTabletActivity");
		TreeElement treeElement = currentPrompt.e;
		// Retrieve elements take precedence over any action code or shipment type.
		if (treeElement.isRetrieve()) {
			retrieveData(currentPrompt);
		} else if (treeElement.dataType == 23) {
			// shipment question
            Log.i("FormEntryTabletActivity", "onClick: Shipping = " );
            super.processShipping(currentPrompt);
        } else {
			// With no action, look for the cached question whose intactView was clicked. Make it
			// current, then switch widgets and redraw.
			if (action < 0) {
				Hashtable table = questionWidgetCache;
				Enumeration enumeration = table.keys();
				while (enumeration.hasMoreElements()) {
					FormIndex index = (FormIndex) enumeration.nextElement();
					if ((table.get(index) instanceof TabletQuestionView)
							&& (((TabletQuestionView) table.get(index)).intactView == paramView)) {
						Log.i("FormEntryTabletActivity", "contains intact !!!! ");
						FormEntryActivity.indexHelper.setCurrentIndex(index);
						clearFocusAndHideKeyboard(true, true);
						toggleSingleOrFullWidget(true, false);
                        refreshView();
						break;
					}
				}

				// Only one view is shown as selected. The previous one is deselected and replaced.
				if (paramView != currentView) {

					paramView.setSelected(true);
					if (currentView != null) {
						currentView.setSelected(false);
					}
					currentView = paramView;

				}

			} else {
				currentActionPrompt = currentPrompt;
				Log.i("FormEntryTabletActivity", "onClick: Question: " + currentPrompt.M() +  "Value: "+ (currentPrompt.getAnswerValue() !=null ?currentPrompt.getAnswerValue().getDisplayText() : "null"));
				boolean bHideButtonAfterClick = treeElement.isHideButtonAfterClick();
				FormIndex formIndex = currentPrompt.b;
				if (bHideButtonAfterClick) {
					boolean bAllow = true;

					// action 7 is only hidden when the route check passes and the network is available
					if (treeElement.getAction() == 7) {
						// The route is evaluated against the model's current index, not the index
						// of the clicked button.
						FormDef formDef = mFormEntryModel.a;

						String route = treeElement.getRoute();

						EvaluationContext evaluationContext = new EvaluationContext(
								formDef.exprEvalContext, mFormEntryModel.b.getReference());

						FormInstance formInstance = formDef.getInstance();
						if (!StringUtils.checkRoute(FormEntryTabletActivity.this, route, evaluationContext, formInstance) || !AppUtils.isNetworkAvailable(FormEntryTabletActivity.this)) {
							bAllow = false;
						}
					}

					if (bAllow) {
						// Both the field and the element attribute are set, so code reading either
						// one sees the button as hidden.
						treeElement.hideInMobile = true;
						treeElement.setAttribute(null,"hideInMobile","true");
						// A button outside a fixed table is removed with GONE. Inside a table,
						// only the first matching ActionWidget is made INVISIBLE, so the cell
						// keeps its space.
						TabletQuestionView questionView = (TabletQuestionView) findViewByIndex(formIndex);
						if (questionView != null) {
							questionView.setVisibility(View.GONE);
							com.obvovan.ptouch.sdk.printdemo.a.D(formIndex, new StringBuilder("hideButtonAfterClick hide ActionWidget "), "FormEntryTabletActivity");
						} else {
							Hashtable widgets = fixedTableViews;
							Enumeration enumeration = widgets.keys();
							while (enumeration.hasMoreElements()) {
								FixedTableQuesionView tableView = (FixedTableQuesionView) widgets.get((String) enumeration.nextElement());
								QuestionWidget questionWidget = tableView.findWidget(formIndex);
								if (questionWidget instanceof ActionWidget) {
									((ActionWidget) questionWidget).setVisibility(View.INVISIBLE);
									com.obvovan.ptouch.sdk.printdemo.a.D(formIndex, new StringBuilder("hideButtonAfterClick hide ActionWidget in table: "), "FormEntryTabletActivity");
									break;
								}
							}
						}
					} else {
						Log.i("FormEntryTabletActivity", "hideButtonAfterClick not hide due to no internet/checkRoute failed "
                                + treeElement.getRef());
					}
				}

				clearFocusAndHideKeyboard(true, true);
				// Action 33 is the only action that skips setting destinations.
				if (action != 33) {
					processSetDestinations(currentPrompt);
				}

				// 0 and 5: jump to question or jump to page
				if (action == 0 || action == 5) {
					Log.i("FormEntryTabletActivity", "action: ACTION_JUMP_TO_QUESTION or ACTION_JUMP_TO_PAGE");
    				triggerAutoStampWhenActionButtonClick();
					// While a save runs, the jump is deferred into afterSaveCallback. The prompt
					// is copied into a final local so the callback can use it later.
					if (isSaving) {
						Log.i("FormEntryTabletActivity", "onClick hold on processActionJumpTo due to saving");
						final FormEntryPrompt savedPrompt = currentPrompt;
						afterSaveCallback = new Runnable() {
							@Override
							public void run() {
								com.obvovan.ptouch.sdk.printdemo.a.D(savedPrompt.b, new StringBuilder("afterSaveCallback before: "), "FormEntryTabletActivity");
								FormEntryActivity.indexHelper.setCurrentIndex(savedPrompt.b);
                                handleSavedPrompt(savedPrompt);

								com.obvovan.ptouch.sdk.printdemo.a.D(mFormEntryModel.b, new StringBuilder("afterSaveCallback after: "), "FormEntryTabletActivity");
								jumpToIndexWithFlag(mFormEntryModel.b, 10, true);
							}
						};
					} else {
						FormEntryActivity.indexHelper.setCurrentIndex(formIndex);
						handleSavedPrompt(currentPrompt);

                        Log.i("FormEntryTabletActivity", "onClick current index: " + mFormEntryModel.b.getReference()  + " vs action index: " + formIndex.getReference());
                        // Jump only when handling the prompt moved the model away from the
                        // button's index.
                        if (!mFormEntryModel.b.equals(formIndex)) {
                            jumpToIndexWithFlag(mFormEntryModel.b, 10, true);
                        }
					}
				} else if (action == 6) {
					// save and send
					Log.i("FormEntryTabletActivity", "onClick current index: " + mFormEntryModel.b);
					// With no current reference, the button's own index is used so the send has a
					// position.
					if (mFormEntryModel.b.getReference() == null) {
						FormEntryActivity.indexHelper.setCurrentIndex(formIndex);
					}

					triggerAutoStampWhenActionButtonClick();
					com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder("onClick ACTION_SAVE_AND_SEND bTriggerLocationAutoStamp: "), triggerLocationAutoStamp, "FormEntryTabletActivity");

					// pendingAction and mCurrentIndex are recorded before the location check. When
					// an auto stamp is triggered, the send is held back and can resume from these
					// values.
					pendingAction = 6;
					mCurrentIndex = formIndex;

					if (!triggerLocationAutoStamp) {
						sendFormDirectly = true;
						checkForUpdates = treeElement.isCheckForUpdates();
						ignoreRequiredForward = treeElement.isIgnoreRequiredForward();
						saveAndSend();
					}

				} else if (action == 9) {
					// send and reload form
					triggerAutoStampWhenActionButtonClick();
					IAnswerData answerData = mFormEntryModel.getQuestionPrompt(formIndex).getAnswerValue();
					Log.i("FormEntryTabletActivity", "onClick action's ans:" + (answerData !=null ? answerData.getDisplayText() : "null"));

					com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder("onClick ACTION_SEND_AND_RELOAD_FORM bTriggerLocationAutoStamp: "), triggerLocationAutoStamp, "FormEntryTabletActivity");
					pendingAction = 9;
					mCurrentIndex = formIndex;
					// pendingValue keeps the answer of the button for use once the save or send
					// goes ahead.
					pendingValue = currentPrompt.t();
					if (!triggerLocationAutoStamp) {
						sendFormDirectly = true;
						reloadForm = true;
						checkForUpdates = treeElement.isCheckForUpdates();
						ignoreRequiredForward = treeElement.isIgnoreRequiredForward();
						saveAndSend();
					}
				} else if (action == 13) {
					// save and load selected form
					triggerAutoStampWhenActionButtonClick();
					com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder("onClick ACTION_SAVE_AND_LOAD_SELECTED_FORM bTriggerLocationAutoStamp: "), triggerLocationAutoStamp, "FormEntryTabletActivity");

					pendingAction = 13;
					mCurrentIndex = formIndex;
					pendingValue = currentPrompt.t();
					if (!triggerLocationAutoStamp) {
						sendFormDirectly = true;
						loadSelected = true;
						checkForUpdates = treeElement.isCheckForUpdates();
						ignoreRequiredForward = treeElement.isIgnoreRequiredForward();
						loadSelectedForm(currentPrompt);
					}
				} else if (action == 20) {
					// make delivery
					mCurrentIndex = formIndex;
					// Delivery counts are read from the siblings of the button, matched by the
					// name suffixes __Qty, __Damaged, __Rejected and __Actual. All counts start at
					// zero.
					PODWidget poDWidget = (PODWidget) findPODWidgetByFormIndex(null, formIndex);
					TreeElement dataItem = poDWidget.formEntryModel.a.getInstance().resolveReference(formIndex.getReference()).getParent();
					if (dataItem != null) {
						poDWidget.quantity = 0;
						poDWidget.damaged = 0;
						poDWidget.rejected = 0;
						poDWidget.actual = 0;
						poDWidget.actualEntered = false;

						poDWidget.hasQuantity = false;

						for (int i = 0; i < dataItem.getNumChildren(); ++i) {
							TreeElement child = dataItem.getChildAt(i);
							Log.d("F", "child: " + child.getName());
							IAnswerData value = child.getValue();
							if (child.getName().contains("__Qty")) {
								poDWidget.hasQuantity = true;
								poDWidget.quantity = PODWidget.parseCount(value);
							} else if (child.getName().contains("__Damaged")) {
								// In single mode, damaged and rejected are flags. Any non-null
								// value counts as 1, and a null value leaves the count at 0.
								if (poDWidget.isSingleMode()) {
									if (value == null || value.getValue() == null) {
										continue;
									}
									poDWidget.damaged = 1;
								} else {
									poDWidget.damaged = PODWidget.parseCount(value);
								}
							} else if (child.getName().contains("__Rejected")) {
								if (poDWidget.isSingleMode()) {
									if (value == null || value.getValue() == null) {
										continue;
									}
									poDWidget.rejected = 1;
								} else {
									poDWidget.rejected = PODWidget.parseCount(value);
								}
							} else if (child.getName().contains("__Actual")) {
								// An empty Actual counts as 1 when Actual is required. Otherwise
								// it is treated as not entered.
								if (value == null || value.getValue() == null || value.getValue().toString().trim().equals("")) {
									if (poDWidget.isActualRequired()) {
										poDWidget.actualEntered = true;
										poDWidget.actual = 1;
									}
								} else {
									poDWidget.actualEntered = true;
									poDWidget.actual = PODWidget.parseCount(value);
								}
							}
						}
						// In single mode with no quantity column, the quantity is 1.
						if (!poDWidget.hasQuantity && poDWidget.isSingleMode()) {
							poDWidget.quantity = 1;
						}
						// With no usable Actual, everything is assumed delivered. For example,
						// quantity 5 gives actual 5.
						if (!poDWidget.actualEntered) {
							Log.i("F", "processDelivery: There is no Actual column or Value of Actual column is empty");
							poDWidget.actual = poDWidget.quantity;
						}
						poDWidget.parentElement = dataItem;
						boolean valid = true;
						if (poDWidget.isActualRequired()) {
							// When Actual is required, zero is valid only if every box was
							// rejected, for example quantity 3 and rejected 3.
							if (poDWidget.actual == 0) {
								if (poDWidget.rejected != poDWidget.quantity) {
									poDWidget.showError(poDWidget.getResources().getString(R.string.there_is_no_boxes_msg));
									valid = false;
								}
							} else if (poDWidget.actual < poDWidget.rejected) {
								poDWidget.showError(poDWidget.getResources().getString(R.string.actual_is_less_than_rejeted_msg, poDWidget.rejected));
								valid = false;
							} else if (poDWidget.actual < poDWidget.damaged) {
								poDWidget.showError(poDWidget.getResources().getString(R.string.actual_is_less_than_damaged_msg, Integer.toString(poDWidget.damaged)));
								valid = false;
							}
						} else if (poDWidget.actual != 0) {
							if (poDWidget.actual < poDWidget.rejected) {
								poDWidget.showError(poDWidget.getResources().getString(R.string.there_is_only_x_boxes_available, poDWidget.actual));
								valid = false;
							} else if (poDWidget.actual < poDWidget.damaged) {
								poDWidget.showError(poDWidget.getResources().getString(R.string.actual_is_less_than_damaged_msg, Integer.toString(poDWidget.actual)));
								valid = false;
							} else {
								// rejected boxes are not delivered
								poDWidget.actual = poDWidget.actual - poDWidget.rejected;
							}
						} else if (poDWidget.rejected != poDWidget.quantity) {
							poDWidget.showError(poDWidget.getResources().getString(R.string.there_is_no_boxes_msg));
							valid = false;
						}
						if (valid) {
							// With damage, a single-mode "button" widget needs damagedAllowed.
							// Other widget types complete the delivery, and a multi-mode "button"
							// only saves it.
							if (poDWidget.damaged > 0) {
								if (poDWidget.isSingleMode() && "button".equals(poDWidget.widgetType)) {
									if (poDWidget.damagedAllowed) {
										poDWidget.completeDelivery();
									} else {
										poDWidget.showError(poDWidget.getResources().getString(R.string.not_allowed_to_deliver_damaged));
									}
								} else  if (!"button".equals(poDWidget.widgetType)) {
									poDWidget.completeDelivery();
								} else {
									poDWidget.saveDelivery(dataItem);
								}
							} else {
								poDWidget.saveDelivery(dataItem);
							}
						}
					}
					// The full widget is shown again whether or not the delivery was valid.
					showQuestionsInFullWidget();
				} else if (action == 21) {
					// save as completed

					triggerAutoStampWhenActionButtonClick();

					Log.i("FormEntryTabletActivity", "onClick ACTION_SAVE_AS_COMPLETED bTriggerLocationAutoStamp: " + triggerLocationAutoStamp + "  isIgnoreRequiredForward:" + treeElement.isIgnoreRequiredForward());
					pendingAction = 21;
					mCurrentIndex = formIndex;
					ignoreRequiredForward = treeElement.isIgnoreRequiredForward();
					sendFormDirectly = true;
					// markCompleted is set before the location check, so a deferred save still
					// finishes as completed.
					markCompleted = true;

					if (!triggerLocationAutoStamp) {
						saveAndFinish();
					}
				} else {
					// Any other action code goes to the default handler.
					handleDefaultAction(currentPrompt);
				}
			}
		}
	}
}
