/*
 * Holds one saved form instance: metadata strings read from a database cursor, plus a table of
 * question names to answers taken from the instance XML file. Setting the instance path triggers
 * parseFormFields, which first tries the ".srch" sidecar cache through restoreQuestionAnswerTable
 * and otherwise parses the XML (decrypting through KeyStoreCrypto when keyFileFlag is set), walks
 * its elements with parseNodes and saves the table back. Instances cross Android Parcels as a
 * fixed-index string array followed by the table, and they sort by a sort string built from chosen
 * cursor columns. importData separately loads a saved instance file into a FormEntryController's
 * model.
 */
package com.renvorio.doforms.android.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.renvorio.doforms.android.utilities.ElapseTime;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.xform.parse.XFormParser;
import paths.StoragePaths;
import org.raltalor.collect.android.utilities.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@SuppressWarnings({ "serial", "rawtypes" })
public class FormInstance implements Comparable<FormInstance>, Parcelable, Serializable {

	// Every string field starts as "" so getters return empty rather than null until set, but the
	// setters store whatever they get, including null from a cursor column holding SQL NULL.
	private String mProjectName = "";
	private String mProjectId = "";
	private String mFormName = "";
	private String mFormId = "";
	private String mInstancePath = "";
	private String mFormKey = "";
	private String mKeyId = "";
	private String mSavedDate = "";
	private String mSortData = "";
	private String mViewData = "";
	// Holds any object alongside the string view data; neither the parcel nor clone carries it.
	private Object mObjectViewData = "";
	private String mRecordKey = "";
	private String mMeta = "";
	private String mBulkSignature = "";
	private String mStatus = "";
	private String mType = "";
	private String mStartTime = "";
	private String mEndTime = "";
	private String mSequence = "";
	private String mScheduleSubmitDateStr = "";
	// These Date fields start null and change only through their own setters; the cursor loader
	// and the parcel code do not touch them.
	private Date mScheduledStartTime = null;
	private Date mScheduledEndTime = null;
	private Date mScheduleSubmitDate = null;
	private String mBayadaEdited = "";

	// Keys are bare element names, not paths, so elements with the same name anywhere in the
	// instance share one entry whose value joins the answers with commas.
	private Hashtable<String, String> mQuestionAnswersTable = new Hashtable<String, String>();

	// parseNodes skips elements with these exact, case-sensitive names along with their whole
	// subtree, so neither they nor their children reach the answer table.
	private final List<String> NOT_QUESTION_LIST = Arrays.asList("start","end","today","deviceid","subscriberid","simid","phonenumber","mobilekey","projectkey","score-data","recordid","Group","repeat_count");

	// Slots in the string array exchanged with a Parcel; writeToParcel and the Parcel constructor
	// must use the same slot for each field. MAX_INDEX is the array length, 17 here, and must be
	// raised whenever a new last index is added.
	public static final int PROJECT_ID_INDEX = 0;
	public static final int PROJECT_NAME_INDEX = 1;
	public static final int FORM_ID_INDEX = 2;
	public static final int FORM_NAME_INDEX = 3;
	public static final int KEY_ID_INDEX = 4;
	public static final int INSTANCE_PATH_INDEX = 5;
	public static final int SAVE_DATE_INDEX = 6;
	public static final int SORT_DATA_INDEX = 7;
	public static final int VIEW_DATA_INDEX = 8;
	public static final int RECORD_KEY_INDEX = 9;
	public static final int META_KEY_INDEX = 10;
	public static final int FORM_KEY_INDEX = 11;
	public static final int BULK_SIGNATURE_INDEX = 12;
	public static final int START_TIME_INDEX = 13;
	public static final int END_TIME_INDEX = 14;
	public static final int SEQUENCE_INDEX = 15;
	public static final int SCHEDULE_SUBMIT_DATE_INDEX = 16;
	public static final int MAX_INDEX = SCHEDULE_SUBMIT_DATE_INDEX + 1;

	public String getBayadaEdited() {
		return mBayadaEdited;
	}

	public void setBayadaEdited(String mBayadaEdited) {
		this.mBayadaEdited = mBayadaEdited;
	}

	public Hashtable<String, String> getQuestionAnswersTable() {
		return mQuestionAnswersTable;
	}

	public void setQuestionAnswersTable(Hashtable<String, String> mQuestionAnswersTable) {
		this.mQuestionAnswersTable = mQuestionAnswersTable;
	}

	public FormInstance() {

	}

	// Reads in exactly the order writeToParcel writes: the 17-slot string array, then the entry
	// count, then the keys array, then the values array.
	private FormInstance(Parcel in) {
		String[] stringData = new String[MAX_INDEX];
		// The array passed in must have the same length as the one written, which is why both
		// sides size it with MAX_INDEX.
		in.readStringArray(stringData);

		setProjectId(stringData[PROJECT_ID_INDEX]);
		setProjectName(stringData[PROJECT_NAME_INDEX]);
		setFormId(stringData[FORM_ID_INDEX]);
		setFormName(stringData[FORM_NAME_INDEX]);
		setFormKey(stringData[FORM_KEY_INDEX]);
		setKeyId(stringData[KEY_ID_INDEX]);
		// This setter parses or restores the instance file and may replace mQuestionAnswersTable,
		// so the table is cleared and refilled from the parcel afterwards; the parcelled answers
		// therefore win over whatever the file held.
		setInstancePath(stringData[INSTANCE_PATH_INDEX]);
		setSavedDate(stringData[SAVE_DATE_INDEX]);
		setSortData(stringData[SORT_DATA_INDEX]);
		setViewData(stringData[VIEW_DATA_INDEX]);
		setRecordKey(stringData[RECORD_KEY_INDEX]);
		setMeta(stringData[META_KEY_INDEX]);
		setBulkSignature(stringData[BULK_SIGNATURE_INDEX]);
		setStartTime(stringData[START_TIME_INDEX]);
		setEndTime(stringData[END_TIME_INDEX]);
		setSequence(stringData[SEQUENCE_INDEX]);
		setScheduleSubmitDateStr(stringData[SCHEDULE_SUBMIT_DATE_INDEX]);

		int count = in.readInt();
		String[] questionStrings = new String[count];
		String[] answerSrtings = new String[count];
		in.readStringArray(questionStrings);
		in.readStringArray(answerSrtings);
		mQuestionAnswersTable.clear();
		for (int i = 0; i < count; i++) {
			mQuestionAnswersTable.put(questionStrings[i], answerSrtings[i]);
		}
	}

	public String getProjectName() {
		return mProjectName;
	}

	public void setProjectName(String projectName) {
		this.mProjectName = projectName;
	}

	public void setRecordKey(String mRecordKey) {
		this.mRecordKey = mRecordKey;
	}

	public String getRecordKey() {
		return mRecordKey;
	}

	public String getProjectId() {
		return mProjectId;
	}

	public void setProjectId(String projectId) {
		this.mProjectId = projectId;
	}

	public String getFormName() {
		return mFormName;
	}

	public void setFormName(String formName) {
		this.mFormName = formName;
	}

	public String getFormId() {
		return mFormId;
	}

	public void setFormId(String formId) {
		this.mFormId = formId;
	}

	// Every call reloads the question table from the sidecar or the XML, and the boolean result is
	// ignored; code that only needs the path assigns mInstancePath directly, as clone and the
	// cursor loader with isSetter false do.
	public void setInstancePath(String instancePath) {
		mInstancePath = instancePath;
		parseFormFields(mInstancePath, false);
	}

	public String getInstancePath() {
		return mInstancePath;
	}

	public void setFormKey(String mFormKey) {
		this.mFormKey = mFormKey;
	}

	public String getFormKey() {
		return mFormKey;
	}

	public void setKeyId(String keyId) {
		this.mKeyId = keyId;
	}

	public String getKeyId() {
		return mKeyId;
	}

	public void setSavedDate(String savedDate) {
		this.mSavedDate = savedDate;
	}

	public String getSavedDate() {
		return mSavedDate;
	}

	public String getStartTime() {
		return mStartTime;
	}

	public void setStartTime(String startTime) {
		this.mStartTime = startTime;
	}

	public String getEndTime() {
		return mEndTime;
	}

	public void setEndTime(String endTime) {
		this.mEndTime = endTime;
	}

	// Any non-empty start time marks the instance as scheduled.
	public boolean isScheduledInstance() {
		return !StringUtils.isNullOrEmpty(mStartTime);
	}

	public String getSequence() {
		return mSequence;
	}

	public void setSequence(String sequence) {
		this.mSequence = sequence;
	}

	public String getScheduleSubmitDateStr() {
		return mScheduleSubmitDateStr;
	}

	public void setScheduleSubmitDateStr(String scheduleSubmitDateStr) {
		this.mScheduleSubmitDateStr = scheduleSubmitDateStr;
	}

	// A scheduled instance is never treated as sequenced. For example, sequence "2" with an empty
	// start time gives true, sequence "2" with a start time gives false, and sequence "0" always
	// gives false.
	public boolean isSequencedInstance() {
		return (!StringUtils.isNullOrEmpty(mSequence) && !"0".equals(mSequence) && !isScheduledInstance());
	}

	@Override
	public int compareTo(FormInstance another) {
		// Plain lexicographic comparison of the sort strings, so "10" sorts before "9" and case
		// matters.
		return getSortData().compareTo(another.getSortData());
	}

	// Defaults to the path setter, so the question table is parsed from the instance file.
	public void setDataByCursor(Cursor cursor, String[] sortByColumnNames) {
		setDataByCursor(cursor, sortByColumnNames, true);
	}

	// The cursor must already be on a row. Each field is copied only when its column exists in the
	// cursor, so an absent column leaves the current value in place; sortByColumnNames must not be
	// null.
	public void setDataByCursor(Cursor cursor, String[] sortByColumnNames,
			boolean isSetter) {
		if (cursor == null) {
			return;
		}

		if (cursor.getColumnIndex("project_id") >= 0) {
			setProjectId(cursor.getString(cursor.getColumnIndex("project_id")));
		}
		if (cursor.getColumnIndex("project_name") >= 0) {
			setProjectName(cursor.getString(cursor.getColumnIndex("project_name")));
		}
		if (cursor.getColumnIndex("form_id") >= 0) {
			setFormId(cursor.getString(cursor.getColumnIndex("form_id")));
		}
		if (cursor.getColumnIndex("form_name") >= 0) {
			setFormName(cursor.getString(cursor.getColumnIndex("form_name")));
		}
		if (cursor.getColumnIndex("form_key") >= 0) {
			setFormKey(cursor.getString(cursor.getColumnIndex("form_key")));
		}
		if (cursor.getColumnIndex("_id") >= 0) {
			setKeyId(cursor.getString(cursor.getColumnIndex("_id")));
		}
		if (cursor.getColumnIndex("createdate") >= 0) {
			setSavedDate(cursor.getString(cursor.getColumnIndex("createdate")));
		}
		if (cursor.getColumnIndex("sms_key") >= 0) {
			setRecordKey(cursor.getString(cursor.getColumnIndex("sms_key")));
		}
		if (cursor.getColumnIndex("meta") >= 0) {
			setMeta(cursor.getString(cursor.getColumnIndex("meta")));
		}
		if (cursor.getColumnIndex("bulk_signature") >= 0) {
			setBulkSignature(cursor.getString(cursor.getColumnIndex("bulk_signature")));
		}
		if (cursor.getColumnIndex("status") >= 0) {
			setStatus(cursor.getString(cursor.getColumnIndex("status")));
		}
		if (cursor.getColumnIndex("type") >= 0) {
			setType(cursor.getString(cursor.getColumnIndex("type")));
		}
		if (cursor.getColumnIndex("start_time") >= 0) {
			setStartTime(cursor.getString(cursor.getColumnIndex("start_time")));
		}
		if (cursor.getColumnIndex("end_time") >= 0) {
			setEndTime(cursor.getString(cursor.getColumnIndex("end_time")));
		}
		if (cursor.getColumnIndex("sequence") >= 0) {
			setSequence(cursor.getString(cursor.getColumnIndex("sequence")));
		}
		if (cursor.getColumnIndex("schedule_submit_date") >= 0) {
			setScheduleSubmitDateStr(cursor.getString(cursor.getColumnIndex("schedule_submit_date")));
		}

		// Values are concatenated with no separator in the given column order, and a null column
		// value adds the text "null". For example, columns {"form_name", "sequence"} holding
		// "Visit" and "3" give "Visit3".
		String sortData = "";
		for (String columnName : sortByColumnNames) {
			if (cursor.getColumnIndex(columnName) >= 0) {
				sortData += cursor.getString(cursor.getColumnIndex(columnName));
			}
		}
		setSortData(sortData);

		if (cursor.getColumnIndex("path") >= 0) {
			// With isSetter false the path is stored without calling parseFormFields, so no file
			// is read and the question table keeps its previous contents.
			if (isSetter) {
				setInstancePath(cursor.getString(cursor
					.getColumnIndex("path")));
			} else {
				mInstancePath = cursor.getString(cursor
						.getColumnIndex("path"));
			}
		}
		if (cursor.getColumnIndex("last_send_edited") >= 0) {
			setBayadaEdited(cursor.getString(cursor.getColumnIndex("last_send_edited")));
		}
	}

	public void setSortData(String sortData) {
		this.mSortData = sortData;
	}

	public String getSortData() {
		return mSortData;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void writeToParcel(Parcel dest, int flags) {
		// The string slots must be filled to match the indices the Parcel constructor reads.
		String[] stringData = new String[MAX_INDEX];
		stringData[PROJECT_ID_INDEX] = getProjectId();
		stringData[PROJECT_NAME_INDEX] = getProjectName();
		stringData[FORM_ID_INDEX] = getFormId();
		stringData[FORM_NAME_INDEX] = getFormName();
		stringData[FORM_KEY_INDEX] = getFormKey();
		stringData[KEY_ID_INDEX] = getKeyId();
		stringData[INSTANCE_PATH_INDEX] = getInstancePath();
		stringData[SAVE_DATE_INDEX] = getSavedDate();
		stringData[SORT_DATA_INDEX] = getSortData();
		stringData[VIEW_DATA_INDEX] = getViewData();
		stringData[RECORD_KEY_INDEX] = getRecordKey();
		stringData[META_KEY_INDEX] = getMeta();
		stringData[BULK_SIGNATURE_INDEX] = getBulkSignature();
		stringData[START_TIME_INDEX] = getStartTime();
		stringData[END_TIME_INDEX] = getEndTime();
		stringData[SEQUENCE_INDEX] = getSequence();
		stringData[SCHEDULE_SUBMIT_DATE_INDEX] = getScheduleSubmitDateStr();
		dest.writeStringArray(stringData);

		// Keys and values are filled in one pass over the key set, so keys[i] and values[i] always
		// belong to the same entry.
		int index = 0;
		String[] keys = new String[mQuestionAnswersTable.size()];
		String[] values = new String[mQuestionAnswersTable.size()];
		for (Iterator iterator = mQuestionAnswersTable.keySet().iterator(); iterator.hasNext(); ) {
			String key = (String) iterator.next();
			keys[index] = key;
			values[index] = mQuestionAnswersTable.get(key);
			index++;
		}
		// The count goes first because the reader needs it to size its arrays before reading them.
		dest.writeInt(mQuestionAnswersTable.size());
		dest.writeStringArray(keys);
		dest.writeStringArray(values);
	}

	public static final Parcelable.Creator<FormInstance> CREATOR
			= new Parcelable.Creator<FormInstance>() {
		public FormInstance createFromParcel(Parcel in) {
			return new FormInstance(in);
		}

		public FormInstance[] newArray(int size) {
			return new FormInstance[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	// Returns the question names sorted without regard to case, so "age" and "Age" compare as
	// equal and their order is left to the sort.
	public String[] getQuestionsArray() {
		String[] questions = new String[mQuestionAnswersTable.size()];
		int index = 0;
		for (Iterator iterator = mQuestionAnswersTable.keySet().iterator(); iterator.hasNext(); ) {
			String key = (String) iterator.next();
			questions[index] = key;
			index++;
		}
		// sort array
		Arrays.sort(questions, new Comparator<String>() {
			@Override
			public int compare(String object1, String object2) {
				return object1.toLowerCase().compareTo(object2.toLowerCase());
			}
		});
		return questions;
	}

	// The list comes from Arrays.asList, so it is fixed-size and cannot be added to or removed
	// from.
	public List<String> getQuestionsList() {
		return Arrays.asList(getQuestionsArray());
	}

	// Returns null when the question name is not in the table.
	public String getAnswerByQuestion(String question) {
		return mQuestionAnswersTable.get(question);
	}

	@Override
	public FormInstance clone() {
		FormInstance clone = new FormInstance();
		clone.setProjectId(getProjectId());
		clone.setProjectName(getProjectName());
		clone.setFormId(getFormId());
		clone.setFormName(getFormName());
		clone.setFormKey(getFormKey());
		clone.setKeyId(getKeyId());
		clone.mInstancePath = getInstancePath();
		clone.setSavedDate(getSavedDate());
		clone.setSortData(getSortData());
		clone.setViewData(getViewData());
		clone.setRecordKey(getRecordKey());
		clone.setMeta(getMeta());
		clone.setBulkSignature(getBulkSignature());
		clone.setQuestionAnswersTable(getQuestionAnswersTable());
		clone.setStartTime(getStartTime());
		clone.setEndTime(getEndTime());
	    return clone;  	
	}

	public void setViewData(String viewData) {
		this.mViewData = viewData;
	}

	public String getViewData() {
		return mViewData;
	}

	// Returns false only on a decryption failure or an exception while parsing; a successful cache
	// restore or parse returns true. The sidecar path swaps the extension after the last dot:
	// "/x/inst.xml" becomes "/x/inst.srch".
	public boolean parseFormFields(String instanceXmlPath, boolean forceRefreshTable) {
		ElapseTime smndTime = new ElapseTime("parseFormFields");
		String backupPath = instanceXmlPath.substring(0, instanceXmlPath.lastIndexOf(".")) + ".srch";
		// With forceRefreshTable false, the XML is parsed only when the sidecar is missing or
		// cannot be read.
		if (forceRefreshTable || !restoreQuestionAnswerTable(backupPath)) {
			try {
				DocumentBuilderFactory docBuilderFactory = XFormParser.noExternalEntities(DocumentBuilderFactory.newInstance());
				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
				Document doc;
				if (KeyStoreCrypto.keyFileFlag) {
					byte[] dataEnc = KeyStoreCrypto.getInstance().decryptXmlFileBytes(instanceXmlPath);
					if (dataEnc == null) {
						Log.e("FormInstance", "parseFormFields dataEnc=NULL");
						return false;
					}
					doc = docBuilder.parse(new ByteArrayInputStream(dataEnc));
					Log.i("FormInstance", "parseFormFields dataEnc:" + (dataEnc != null ? dataEnc.length : ""));
				} else {
					doc = docBuilder.parse(new File(instanceXmlPath));
				}
				// Only the first element named "data" is walked, and each of its element children
				// starts a parseNodes recursion into a fresh table.
				Node rootNode = doc.getElementsByTagName("data").item(0);
				mQuestionAnswersTable = new Hashtable<String, String>();
				for (int i = 0; i < rootNode.getChildNodes().getLength(); i++) {
					Node child = rootNode.getChildNodes().item(i);
					if (child.getNodeType() == Node.ELEMENT_NODE) {
						parseNodes(child, "Node[" + i + "] ", mQuestionAnswersTable);
					}
				}
				// The freshly parsed table is cached so later loads of this instance can skip XML
				// parsing.
				saveQuestionAnswerTable(backupPath);

				for (String key : mQuestionAnswersTable.keySet()) {
					// Logging is skipped when encryption is on and for values that are blank or
					// only commas, such as ",," from empty repeated answers.
					String strNotEmpty = mQuestionAnswersTable.get(key).trim();
					if (!KeyStoreCrypto.keyFileFlag && !strNotEmpty.equals("") && !strNotEmpty.replace(",", "").equals("")) {
						Log.i("FormInstance", String.format("parseFormFields %s:%s", key, mQuestionAnswersTable.get(key)));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		smndTime.end();
		return true;
	}

	@SuppressWarnings("unchecked")
	public void saveQuestionAnswerTable(String path) {

		// Without mounted external storage nothing is written and no error is reported; write
		// errors are also only printed.
		if (!FileUtils.isExternalStorageMounted()) {
			return;
		}
		// The file is written only if FileUtils.ensureDirectory reports that
		// StoragePaths.formDefDir is available, even though it goes to the given path.
		if (FileUtils.ensureDirectory(StoragePaths.formDefDir)) {
			try {
				if (KeyStoreCrypto.keyFileFlag) {
					KeyStoreCrypto.getInstance().writeEncryptedObject(mQuestionAnswersTable, path);
				} else {
					FileOutputStream fos = new FileOutputStream(path);
					ObjectOutputStream out = new ObjectOutputStream(fos);
					out.writeObject(mQuestionAnswersTable);
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressWarnings("unchecked")
	public boolean restoreQuestionAnswerTable(String path) {
		try {
			File backupFile = new File(path);
			if (!backupFile.exists()) {
				return false;
			}
			if (KeyStoreCrypto.keyFileFlag) {
				mQuestionAnswersTable = (Hashtable<String, String>) KeyStoreCrypto.getInstance().readEncryptedObject(path);
			} else {
				FileInputStream fis = new FileInputStream(path);
				ObjectInputStream in = new ObjectInputStream(fis);
				mQuestionAnswersTable = (Hashtable<String, String>) in.readObject();
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return mQuestionAnswersTable != null;
	}

	// Child elements are handled before the parent's own entry is written, so every element not in
	// NOT_QUESTION_LIST gets an entry, including groups whose value is "" when they hold only
	// elements and whitespace. Text from non-blank text nodes is concatenated untrimmed, and when
	// keyFileFlag is set each text node is decrypted from hex on its own before joining.
	void parseNodes(Node parentNode, String prefix, Hashtable<String, String> answerTable) {
		if (parentNode.getNodeType() != Node.ELEMENT_NODE || NOT_QUESTION_LIST.contains(parentNode.getNodeName())) {
			return;
		}
		String nodeValue = "";
		if (parentNode.getChildNodes().getLength() > 0) {
			for (int i = 0; i < parentNode.getChildNodes().getLength(); i++) {
				Node node = parentNode.getChildNodes().item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					parseNodes(node, prefix + "[" + i + "] ", answerTable);
				} else {
					if (node.getNodeValue() != null && !node.getNodeValue().trim().equals("")) {
						if (KeyStoreCrypto.keyFileFlag) {
							String decryptValue = KeyStoreCrypto.getInstance().decryptHexString(node.getNodeValue());
							nodeValue += decryptValue;
						} else {
							nodeValue += node.getNodeValue();
						}
					}
				}
			}
		}
		// append values for question names that appear multiple times
		String newValue = nodeValue;
		// For example, three "name" elements holding "Ann", "Bob" and nothing store "Ann", then
		// "Ann,Bob", then "Ann,Bob,".
		if (answerTable.get(parentNode.getNodeName()) != null) {
			newValue = answerTable.get(parentNode.getNodeName()) + "," + nodeValue;
		}
		answerTable.put(parentNode.getNodeName(), newValue);
	}

	/**
	 * Import xml data into the existing data model
	 * @param instanceSource Xml file path
	 * @param formController Parsed model
	 * @return true if the saved instance matches the form definition and was imported
	 */
	public boolean importData(String instanceSource, FormEntryController formController) {
		// Nothing here catches exceptions, so failures while reading the file or restoring its
		// model reach the caller.
		Log.e("FormInstance", "importData start"); // No I18N
		File instance = new File(instanceSource);

		// convert files into a byte array
		byte[] fileBytes = FileUtils.readFileBytes(instance);

		// get the root of the saved and template instances
		TreeElement savedRoot = XFormParser.restoreDataModel(fileBytes, null).getRoot();
		// A deep copy of the form's current instance is populated, so the live model is untouched
		// until setRoot swaps the copy in.
		TreeElement templateRoot = formController.getModel().getFormDef().getInstance().getRoot().deepCopy(true);

		// weak check for matching forms
		if (!savedRoot.getName().equals(templateRoot.getName()) || savedRoot.getMult() != 0) {
			Log.e("FormInstance", "importData end - Saved form instance does not match template form definition"); // No I18N
			return false;
		} else {
			// populate the data model
			TreeReference tr = TreeReference.rootRef();
			tr.add(templateRoot.getName(), TreeReference.INDEX_UNBOUND);
			// The saved values are copied into the template copy, using the form definition for
			// the structure.
			templateRoot.populate(savedRoot, formController.getModel().getFormDef());

			// populated model to current form
			formController.getModel().getFormDef().getInstance().setRoot(templateRoot);

			// fix any language issues
			if (formController.getModel().getLanguages() != null) {
				// Re-applies the model's current language so localized text in the new tree
				// matches it; this runs only when the model reports languages.
				formController.getModel().getFormDef().localeChanged(formController.getModel().getLanguage(), formController.getModel().getFormDef().getLocalizer());
			}
		}

		Log.e("FormInstance", "importData end"); // No I18N
		return true;
	}

	public void setObjectViewData(Object object) {
		this.mObjectViewData = object;
	}

	public Object getObjectViewData() {
		return mObjectViewData;
	}

	public void setMeta(String meta) {
		this.mMeta = meta;
	}

	public String getMeta() {
		return mMeta;
	}

	public String getBulkSignature() {
		return mBulkSignature;
	}

	public void setBulkSignature(String bulkSignature) {
		this.mBulkSignature = bulkSignature;
	}

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String status) {
		this.mStatus = status;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		this.mType = type;
	}

	// These Date values are not read from a cursor and not sent through a parcel, so they stay
	// null unless these setters are called.
	public Date getScheduledStartTime() {
		return mScheduledStartTime;
	}

	public Date getScheduledEndTime() {
		return mScheduledEndTime;
	}

	public void setScheduledStartTime(Date scheduledStartTime) {
		this.mScheduledStartTime = scheduledStartTime;
	}

	public void setScheduledEndTime(Date scheduledEndTime) {
		this.mScheduledEndTime = scheduledEndTime;
	}

	public Date getScheduleSubmitDate() {
		return mScheduleSubmitDate;
	}

	public void setScheduleSubmitDate(Date scheduleSubmitDate) {
		this.mScheduleSubmitDate = scheduleSubmitDate;
	}

}
