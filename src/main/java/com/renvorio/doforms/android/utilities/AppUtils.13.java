package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.database.Cursor;
import android.hardware.SensorManager;
import android.util.Log;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.EmailReportData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.database.b_2;

public final class AppUtils {

	public static final AppUtils INSTANCE = new AppUtils();

	public static final Pattern EMAIL_PATTERN = Pattern.compile("([^\\@\\s]+)\\@([^\\@\\s]+)(\\.([^\\@\\s]+))+");

	public static final String logTag;

	public static final String secondaryTag;

	public int count;

	public SensorManager sensorManager;

	public float lastAccuracy;

	public boolean isImmediatelyDownloadDispatch = false;

	public boolean directionReady = false;

	public final CommonUtils$ElapseTime elapsedTimer = new CommonUtils$ElapseTime(this, "");

	public boolean cancelled = false;

	/**
	 * Builds the record title from the answers whose data names are listed in
	 * the stored record-name template; falls back to the default form name.
	 */
	public final String getNewFormName(Context context, FormEntryController controller, String options,
			String queryKey, String queryValue, String queryFilter, boolean visitAllQuestions) {

		Date startTime = new Date();

		String defaultName = controller.getModel().getFormTitle();

		b_2 db = new b_2(context);
		db.R1();

		String recordName = "";
		try {
			Cursor cursor = db.S0(queryKey, queryValue, queryFilter);
			// Only the first row is read. If the query fails or finds nothing, the form title
			// stays the default and the template stays empty.
			if (cursor != null && cursor.getCount() > 0) {
				recordName = cursor.getString(cursor.getColumnIndex("form_record_name"));
				defaultName = cursor.getString(cursor.getColumnIndex("form_name"));
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.q();
		}

		Log.i("CommonUtils", "getNewFormName: " + recordName);

		// data names of the template, mapped to their answers
		Hashtable<String, String> hashtable = new Hashtable<>();
		String[] tokens;
		if (recordName != null) {
			tokens = recordName.split(" ");
			if (tokens.length > 0) {
				for (int i = 0; i < tokens.length; i++) {
					String token = tokens[i];
					if (token != null && !token.trim().equals("")) {
						// The empty placeholder keeps every template name present even if no
						// question matches it. Such a name then adds an empty segment to the
						// result. A name repeated in the template collapses to one key but is
						// still written once per occurrence.
						hashtable.put(token.trim(), "");
					}
				}
			}
		} else {
			tokens = null;
		}

		// With no usable template names the form is not walked at all.
		if (hashtable.size() == 0) {
			android.device.a.v("getNewFormName there is no record list or empty. use default name: ", defaultName,
					"CommonUtils");
			return defaultName;
		}

		FormEntryModel model = controller.getModel();
		FormIndex savedIndex = model.getFormIndex();
		CommonUtils$14 condition = new CommonUtils$14(this, hashtable);

		try {
			// The do-while increments before examining, so the beginning-of-form index itself is
			// never read; the walk ends once the index leaves the form.
			controller.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			FormIndex index = model.getFormIndex();

			do {
				if (!visitAllQuestions && FormOptions.useConditionalIncrement) {
					index = model.getForm().incrementIndexByCondition(index, condition);
				} else {
					index = model.getForm().incrementIndex(index);
				}

				// 4: a question event
				if (model.getEvent(index) == 4) {
					FormEntryPrompt prompt = model.getQuestionPrompt(index);
					String answer = prompt.getAnswerText();
					if (prompt.getDataType() == 15) {
						answer = prompt.d();
					}

					// Answers of these three types are never stored, so a token naming them keeps
					// its empty placeholder.
					if (answer != null && prompt.getDataType() != 12 && prompt.getDataType() != 14
							&& prompt.getDataType() != 16) {

						if (prompt.getDataType() == 1) {
							TreeElement element = prompt.mTreeElement;
							if (element.bCalculate) {
								// Calculated elements of calc type 3 keep their answer text; all
								// others go through calculated-value formatting.
								if (element.getCalcType() == 3) {
									answer = prompt.getAnswerText();
								} else {
									answer = getInstance().getFormattedCalculateValue(prompt);
								}
							}
						}

						if (prompt.getDataType() == 10) {
							if (answer.equals(FormOptions.NO_GPS.getDisplayText())) {
								answer = "no gps";
							} else if (answer.equals(FormOptions.GPS_ERROR.getDisplayText())) {
								answer = "gps error";
							} else if (answer.equals(FormOptions.LAST_LOCATION.getDisplayText())) {
								answer = "last location";
							} else if (answer.split(" ").length == 4) {
								// Locale.ENGLISH keeps '.' as the decimal mark, and grouping is
								// off so no separators appear. For example, 12.3456789 becomes
								// "12.345679" and 5 becomes "5.0". The fourth part is kept as is.
								try {
									String[] parts = answer.split(" ");
									double latitude = Double.parseDouble(parts[0]);
									double longitude = Double.parseDouble(parts[1]);
									double altitude = Double.parseDouble(parts[2]);
									NumberFormat numberInstance = NumberFormat.getNumberInstance(Locale.ENGLISH);
									numberInstance.setMaximumFractionDigits(6);
									numberInstance.setMinimumFractionDigits(1);
									numberInstance.setGroupingUsed(false);
									answer = numberInstance.format(latitude) + " " + numberInstance.format(longitude)
											+ " " + numberInstance.format(altitude) + " " + parts[3];
								} catch (Exception e) {
									// keep the raw answer when it is not a plain coordinate
								}
							}
						}

						if (prompt.getDataType() == 13) {
							EmailReportData data = (EmailReportData) prompt.getAnswerValue();
							// A missing recipient gives an empty answer rather than null.
							if (data.getMailTo() != null) {
								answer = data.getMailTo();
							} else {
								answer = "";
							}
						}

						if (prompt.getDataType() == 6) {
							if (prompt.getAnswerValue() instanceof DateTimeData) {
								answer = formatDateTime((Date) ((DateTimeData) prompt.getAnswerValue()).getValue(),
										prompt, 6);
							}
						}

						if (prompt.getDataType() == 4) {
							if (prompt.getAnswerValue() instanceof DateData) {
								answer = formatDateTime((Date) ((DateData) prompt.getAnswerValue()).getValue(), prompt,
										4);
							}
						}

						if (prompt.getDataType() == 5) {
							if (prompt.getAnswerValue() instanceof TimeData) {
								answer = formatDateTime((Date) ((TimeData) prompt.getAnswerValue()).getValue(), prompt,
										5);
							}
						}

						if (prompt.getDataType() == 3) {
							if (prompt.getAnswerValue() instanceof BigDecimalData && prompt.getAnswerValue() != null) {
								BigDecimal value = (BigDecimal) prompt.getAnswerValue().getValue();
								if (prompt.mTreeElement.isPercent()) {
									// A percent value is scaled before formatting, e.g. 0.25
									// becomes "25%". The scaled value is also the one tested for
									// sign below.
									value = value.multiply(new BigDecimal(100));
									answer = getInstance().formatDecimal(value) + "%";
								} else {
									answer = getInstance().formatDecimal(prompt.getAnswerValue().getValue());
								}
								// negative numbers shown in parentheses
								if (prompt.Z() > 0 && (value.doubleValue() < 0.0 && (prompt.Z() & 1) == 1)) {
									// Existing parentheses are stripped first so they are never
									// doubled. This applies only when the low bit of Z() is set.
									answer = "(" + answer.replace("(", "").replace(")", "") + ")";
								}
							}
						}

						if (prompt.getDataType() == 2) {
							if (prompt.getAnswerValue() instanceof LongData && prompt.getAnswerValue() != null) {
								Long value = (Long) prompt.getAnswerValue().getValue();
								if (prompt.Z() > 0 && (value < 0L && (prompt.Z() & 1) == 1)) {
									answer = "(" + answer.replace("(", "").replace(")", "") + ")";
								}
							}
						}

						if (prompt.getDataType() == 22) {
							if (prompt.getAnswerValue() != null && (prompt.getAnswerValue().getValue() != null
									&& !prompt.getAnswerValue().getValue().toString().equals(""))) {
								answer = AnswerFormatter
										.format(AnswerParser.parse(prompt.getAnswerValue().getValue().toString()));
							}
						}

						// select one: show the caption of the chosen item
						if (prompt.getControlType() == 2) {
							Vector choices = prompt.getSelectChoices();
							if (choices != null) {
								for (int i = 0; i < choices.size(); i++) {
									// When no choice value matches, the raw answer stays.
									if (((SelectChoice) choices.get(i)).getValue().equals(answer)) {
										answer = ((SelectChoice) choices.get(i)).getCaption();
										break;
									}
								}
							}
						}

						// select multiple: comma separated captions of the chosen items
						if (prompt.getControlType() == 3) {
							Vector choices = prompt.getSelectChoices();
							StringBuilder b = new StringBuilder();
							new Vector<>();
							Vector selections = (Vector) prompt.getAnswerValue().getValue();
							if (choices != null) {
								Boolean first = Boolean.TRUE;
								// Captions follow the order of the choice list, not the order of
								// selection. A choice matching no selection is skipped.
								for (int i = 0; i < choices.size(); i++) {
									for (int j = 0; j < selections.size(); j++) {
										if (((SelectChoice) choices.get(i)).getValue()
												.equals(((Selection) selections.elementAt(j)).getValue())) {
											if (!first) {
												b.append(", ");
											} else {
												first = Boolean.FALSE;
											}
											b.append(((SelectChoice) choices.get(i)).getCaption());
											break;
										}
									}
								}
								answer = b.toString();
							}
						}

						String dataName = prompt.M();
						String instanceSuffix = "";
						TreeReference childInstanceRef = model.getForm().getChildInstanceRef(index);
						TreeElement templatePath = model.getForm().getInstance().getTemplatePath(childInstanceRef);
						boolean scoreTable = templatePath.getParent().isScoreTable();
						boolean jllGridTable = templatePath.getParent().isJLLGridTable();
						Log.i("CommonUtils", "getNewFormName bScoreCard: " + scoreTable + ", bGrid: " + jllGridTable
								+ ", template.getName:" + templatePath.getName());

						if (!getInstance().isTableElement(templatePath.getParent())) {
							if (!scoreTable && !jllGridTable) {
								// repeated questions are named with their instance numbers, e.g. name(1)(2)
								FormIndex level = index;
								// Instance indexes are zero-based, hence the +1, and the outer
								// level comes first. The second instance of a group inside the
								// first instance gives "name(1)(2)". The loop stops at the first
								// level without an instance index.
								while (level != null && level.getInstanceIndex() != -1) {
									instanceSuffix = instanceSuffix + "(" + (level.getInstanceIndex() + 1) + ")";
									level = level.getNextLevel();
								}
							} else {
								dataName = templatePath.getName();
							}
						} else if (index.getInstanceIndex() == 0) {
							dataName = templatePath.getName();
						}

						String key = dataName + instanceSuffix;
						Log.i("CommonUtils",
								"getNewFormName dataName: " + key + ", " + index.toString() + ", ans: " + answer);

						// Only names from the template are stored; a later question with the same
						// key overwrites an earlier answer.
						if (hashtable.containsKey(key)) {
							if (answer == null) {
								answer = "";
							}
							if (prompt.mTreeElement.bUseCurrentcySymbol && !answer.trim().equals("")) {
								answer = prompt.mTreeElement.currentcySymbol + answer;
							}
							if (controller.getModel().isIndexRelevant(index)) {
								hashtable.put(key, answer);
							} else {
								Log.i("CommonUtils",
										"getNewFormName remove dataName: " + key + " due to relevant FALSE");
								// An irrelevant question drops its key, so its token is left out
								// of the result entirely rather than written as empty.
								hashtable.remove(key);
							}
						}
					}
				}
			} while (index.isInForm());
		} catch (OutOfMemoryError e) {
			Log.i("CommonUtils", "getNewFormName OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i("CommonUtils", "getNewFormName StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Restores the caller's position after the walk. This sits outside the try, so it also
		// runs after a caught error; without it the form would be left wherever the walk stopped.
		controller.jumpToIndex(savedIndex);

		StringBuffer buffer = new StringBuffer();
		if (tokens != null && tokens.length > 0) {
			for (int i = 0; i < tokens.length; i++) {
				String token = tokens[i];
				if (token != null && !token.trim().equals("") && hashtable.containsKey(token.trim())) {
					String value = hashtable.get(token.trim());

					if (token.equals("Date_Created")) {
						// creation date is the value of the root's "start" element
						TreeElement root = model.getForm().getInstance().getRoot();
						Date created = null;
						for (int j = 0; j < root.getNumChildren(); j++) {
							TreeElement childAt = root.getChildAt(j);
							if (childAt.getName().equals("start")) {
								created = (Date) childAt.getValue().getValue();
								break;
							}
						}
						// The date is written only when the root has a "start" child with a value;
						// otherwise this token adds nothing.
						if (created != null) {
							String text = DateFormatter.format(created, new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z"));
							// The shift uses the current zone and DST offsets, not those at
							// creation time. For example, an offset of -18,000,000 ms moves the
							// time back five hours.
							if (options.contains(TimeMarkers.Keys.LOCAL_TIME)) {
								int zoneOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
								long offset = Calendar.getInstance().get(Calendar.DST_OFFSET) + zoneOffset;
								long shifted = created.getTime() + offset;
								text = DateFormatter.format(new Date(shifted), new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z"));
							}
							buffer.append(text);
							buffer.append(" | ");
						}
						continue;
					}

					// In the customer edition, tokens containing "office_number" are skipped
					// entirely.
					if (!getInstance().isCustomerEdition(context) || !token.toLowerCase().contains("office_number")) {
						if (token.equals("Form_Name")) {
							// In the customer edition, only the first listed title contained in
							// the form title is written. If none match, this token adds nothing.
							if (getInstance().isCustomerEdition(context)) {
								String title = model.getFormTitle();
								String[] knownTitles = { "Nurse's Shift Note", "Care Plan Addendum", "Home Health Aide",
										"Support Request", "User Guide", "Refer an Employee" };
								for (int j = 0; j < 6; j++) {
									String knownTitle = knownTitles[j];
									if (title.contains(knownTitle)) {
										buffer.append(knownTitle);
										buffer.append(" | ");
										break;
									}
								}
								continue;
							}
							buffer.append(model.getFormTitle());
							buffer.append(" | ");
						} else if (token.equals("Mobile_Device")) {
							String deviceModel = getDeviceModel(context);
							buffer.append(deviceModel + "/" + getInstance().getDeviceIdentifier(context));
							buffer.append(" | ");
						} else {
							buffer.append(value);
							buffer.append(" | ");
						}
					}
				}
			}
		}

		String result;
		if (!buffer.toString().equals("")) {
			String text = buffer.toString();
			// drop the trailing " | "
			result = text.substring(0, text.length() - 3);
		} else {
			result = "";
		}

		// A blank result, including one made only of empty segments, falls back to the default
		// name.
		if (result != null && !result.trim().equals("")) {
			Log.i("CommonUtils", "getNewFormName ret: ".concat(result));
		} else {
			result = defaultName;
			android.device.a.v("getNewFormName using default title name due to empty answers ret: ", result,
					"CommonUtils");
		}

		com.obvovan.ptouch.sdk.printdemo.a.l(com.obvovan.ptouch.sdk.printdemo.a.b() - startTime.getTime(), 1000.0F,
				android.device.a.q("ELAPSED TIME: ", "getNewFormName", ": "), " second(s)", "ElapseTime");

		// Newlines are replaced so the title stays on one line.
		return result.replace("\n", " ");
	}

}
