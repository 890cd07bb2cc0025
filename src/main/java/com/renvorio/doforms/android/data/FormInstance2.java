/*
 * Holds one filled-in form: identifying and scheduling fields from a database row, plus a table of
 * answers keyed by XML element name. loadFromCursor copies the known columns, builds summary from
 * the given question columns, and can call parseForm. parseForm takes the answers from a
 * serialized .srch cache beside the form file, or else parses the form XML and writes that cache
 * through saveAnswers. When KeyStoreCrypto.keyFileFlag is set, the XML file, its text values and
 * the cache are all read and written through KeyStoreCrypto. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.renvorio.doforms.android.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import paths.StoragePaths;

public final class FormInstance2 implements Comparable, Parcelable, Serializable {
	/**
	 * Rebuilds instances from parcels written by writeToParcel.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public FormInstance2 createFromParcel(Parcel in) {
			return new FormInstance2(in);
		}

		@Override
		public FormInstance2[] newArray(int size) {
			return new FormInstance2[size];
		}
	};
	public String projectName = "";
	public String projectId = "";
	public String formName = "";
	public String formId = "";
	public String bulkSignature = "";
	/**
	 * Maps element name to text value; writeToParcel casts each value to String, so only strings
	 * may be stored here.
	 */
	public Hashtable answers;
	public String status = "";
	public String type = "";
	public String startTime = "";
	public String endTime = "";
	public String sequence = "";
	public String scheduleSubmitDate = "";
	public Date dueDate = null;
	public Date sentDate = null;
	public Date receivedDate = null;
	/**
	 * Element names that are skipped, together with their whole subtree, when answers are
	 * collected.
	 */
	public final List reservedNames;
	public String path = "";
	public Object value = "";
	public String formKey = "";
	public String createDate = "";
	public String smsKey = "";
	public String meta = "";
	public String extraInfo = "";
	public String summary = "";
	public String rowId = "";
	
	public FormInstance2() {
		answers = new Hashtable();
		reservedNames = Arrays.asList(new String[] { "start", "end", "today", "deviceid", "subscriberid", "simid", "phonenumber", "mobilekey", "projectkey", "score-data", "recordid", "Group", "repeat_count" });
	}

	public FormInstance2(Parcel aParcel) {
		this();
		// readStringArray needs an array of exactly the written length, 17 here. The indices
		// follow writeToParcel, so formKey is at 11 and rowId at 4.
		String[] stringParams = new String[17];
		aParcel.readStringArray(stringParams);
		this.projectId = stringParams[0];
		this.projectName = stringParams[1];
		this.formId = stringParams[2];
		this.formName = stringParams[3];
		this.formKey = stringParams[11];
		this.rowId = stringParams[4];
		this.path = stringParams[5];
		// parseForm is skipped when path is null or has no dot, because it calls substring on it
		// outside any try. The answers it loads are replaced by the parcelled ones below, but it may
		// still write the .srch cache.
		if (this.path != null && this.path.lastIndexOf(".") >= 0) {
			this.parseForm(this.path, false);
		}
		this.createDate = stringParams[6];
		this.summary = stringParams[7];
		this.extraInfo = stringParams[8];
		this.smsKey = stringParams[9];
		this.meta = stringParams[10];
		this.bulkSignature = stringParams[12];
		this.startTime = stringParams[13];
		this.endTime = stringParams[14];
		this.sequence = stringParams[15];
		this.scheduleSubmitDate = stringParams[16];
		int size = aParcel.readInt();
		String[] keys = new String[size];
		String[] values = new String[size];
		aParcel.readStringArray(keys);
		aParcel.readStringArray(values);
		// clear drops any answers that parseForm loaded, leaving exactly the parcelled pairs.
		this.answers.clear();
		for (int index = 0; index < size; index++) {
			this.answers.put(keys[index], values[index]);
		}
	}

	@Override
	public final FormInstance2 clone() {
		// Copies only the identity, text and time fields; status, type, sequence,
		// scheduleSubmitDate, the dates and value keep their defaults in the copy. answers is the
		// same table object, so a change made through either instance shows in both.
		FormInstance2 aFormInstance = new FormInstance2();
		aFormInstance.projectId = this.projectId;
		aFormInstance.projectName = this.projectName;
		aFormInstance.formId = this.formId;
		aFormInstance.formName = this.formName;
		aFormInstance.formKey = this.formKey;
		aFormInstance.rowId = this.rowId;
		aFormInstance.path = this.path;
		aFormInstance.createDate = this.createDate;
		aFormInstance.summary = this.summary;
		aFormInstance.extraInfo = this.extraInfo;
		aFormInstance.smsKey = this.smsKey;
		aFormInstance.meta = this.meta;
		aFormInstance.bulkSignature = this.bulkSignature;
		aFormInstance.answers = this.answers;
		aFormInstance.startTime = this.startTime;
		aFormInstance.endTime = this.endTime;
		return aFormInstance;
	}

	/**
	 * Null when the answers hold no Record_Name element.
	 */
	public final String getRecordName() {
		return (String) answers.get("Record_Name");
	}

	public final String[] getAnswerKeys() {
		String[] keys = new String[answers.size()];
		Iterator it = answers.keySet().iterator();
		int cnt = 0;
		while (it.hasNext()) {
			String key = (String) it.next();
			keys[cnt] = key;
			cnt++;
		}
		// Sorts with String.compareTo, which is case-sensitive, so 'Zip' sorts before 'age'.
		Arrays.sort(keys, new Comparator<String>() {
			@Override
			public int compare(String first, String second) {
				return first.compareTo(second);
			}
		});
		return keys;
	}

	/**
	 * Orders by summary text only; both summaries must be non-null.
	 */
	@Override
	public final int compareTo(Object foreignObject) {
		FormInstance2 target = (FormInstance2) foreignObject;
		return this.summary.compareTo(target.summary);
	}

	public final boolean hasStartTime() {
		return !StringUtils.isNullOrEmpty(this.startTime);
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	/**
	 * Example: sequence '2' with an empty startTime gives true, while sequence '0', an empty
	 * sequence or any startTime gives false.
	 */
	public final boolean isSequenced() {
		return !StringUtils.isNullOrEmpty(this.sequence) && !"0".equals(this.sequence) && !this.hasStartTime();
	}

	/**
	 * Returns true when the answers came from the cache or from a complete XML parse, and false
	 * when decryption returns nothing or parsing fails. ignoreSrchFile forces a fresh parse, which
	 * rewrites the cache. xmlFilePath must contain a dot: the cache name uses the text before the
	 * last dot, e.g. 'forms/f1' from 'forms/f1.xml', passed with '.srch' to suffixed.
	 */
	public final boolean parseForm(String xmlFilePath, boolean ignoreSrchFile) {
		Date date = new Date();
		String srchFilePath = android.device.StringHelpers.suffixed(xmlFilePath.substring(0, xmlFilePath.lastIndexOf(".")), ".srch");
		// Set when the answer table was taken from the cached .srch file
		boolean restored = false;
		
		if (!ignoreSrchFile) {
			try {
				if (new File(srchFilePath).exists()) {
					if (KeyStoreCrypto.keyFileFlag) {
						this.answers = (Hashtable) KeyStoreCrypto.getInstance().readEncryptedObject(srchFilePath);
						Log.i("FormInstance", "restoreQuestionAnswerTable bTestCO8415 mQuestionAnswersTable size: " + (this.answers == null ? 0 : this.answers.size()));
					} else {
						this.answers = (Hashtable) org.raltalor.collect.android.utilities.FileUtils.readObjectFromStream(new FileInputStream(srchFilePath));
						Log.i("FormInstance", "restoreQuestionAnswerTable mQuestionAnswersTable size: " + (this.answers == null ? 0 : this.answers.size()));
					}
					// A cache that deserializes to null falls through to the XML parse; a read
					// error is only printed and also falls through.
					restored = this.answers != null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!restored) {
			try {
				DocumentBuilderFactory factory = org.elrovex.xform.parse.XFormParser.noExternalEntities(DocumentBuilderFactory.newInstance());
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc;
				if (KeyStoreCrypto.keyFileFlag) {
					byte[] dataEnc = KeyStoreCrypto.getInstance().decryptXmlFileBytes(xmlFilePath);
					if (dataEnc == null) {
						Log.e("FormInstance", "parseFormFields dataEnc=NULL");
						return false;
					}
					doc = builder.parse(new ByteArrayInputStream(dataEnc));
					Log.i("FormInstance", "parseFormFields dataEnc:" + dataEnc.length);
				} else {
					doc = builder.parse(new File(xmlFilePath));
				}

				// Only the first 'data' element is used. Without one, item(0) is null, the loop
				// throws, and the method returns false.
				NodeList nodeList = doc.getElementsByTagName("data");
				Node dataNode = nodeList.item(0);
				this.answers = new Hashtable();
				for (int i = 0; i < dataNode.getChildNodes().getLength(); i++) {
					Node child = dataNode.getChildNodes().item(i);
					// Type 1 is Node.ELEMENT_NODE, so text and comments directly under data are
					// ignored.
					if (child.getNodeType() == 1) {
						collectNodeValues(child, "Node[" + i + "] ", this.answers);
					}
				}
				// Saved as soon as the table is complete, so the next call without ignoreSrchFile
				// skips the XML.
				this.saveAnswers(srchFilePath);

				// Logs the names of answers that are not blank and not made only of commas; e.g.
				// ',,' from empty repeated nodes is not logged.
				Set keys = answers.keySet();
				Iterator it = keys.iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					String value = ((String) answers.get(key)).trim();
					if (!value.equals("") && !value.replace(",", "").equals("")) {
						Log.i("FormInstance", String.format("parseFormFields %s", key));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoDivided(com.obvovan.ptouch.sdk.printdemo.SharedHelpers.currentTimeMillis() - date.getTime(), 1000.0F, android.device.StringHelpers.newBuilder("ELAPSED TIME: ", "parseFormFields", ": "), " second(s)", "ElapseTime");
		return true;
	}

	/**
	 * Every element that is not reserved gets an entry keyed by its own name, even one that holds
	 * only child elements, which stores ''. Its value is the concatenation of its non-blank text
	 * children, each decrypted first when keyFileFlag is set. Keys ignore nesting, so same-named
	 * elements anywhere share one entry; e.g. two color elements holding 'red' and 'blue' end up
	 * as 'red,blue'.
	 */
	public final void collectNodeValues(Node node, String prefix, Hashtable hashtable) {
		if (node.getNodeType() == 1 && !this.reservedNames.contains(node.getNodeName())) {
			String value = "";
			if (node.getChildNodes().getLength() > 0) {
				for (int i = 0; i < node.getChildNodes().getLength(); i++) {
					Node cNode = node.getChildNodes().item(i);
					if (cNode.getNodeType() == 1) {
						collectNodeValues(cNode, String.valueOf(prefix) + "[" + i + "] ", hashtable);
					} else {
						if (cNode.getNodeValue() != null && !cNode.getNodeValue().trim().equals("")) {
							if (KeyStoreCrypto.keyFileFlag) {
								value = android.device.StringHelpers.newBuilder(value).append(KeyStoreCrypto.getInstance().decryptHexString(cNode.getNodeValue())).toString();
							} else {
								value = android.device.StringHelpers.newBuilder(value).append(cNode.getNodeValue()).toString();
							}
						}
					} 
				}
			}

			// Repeated node names are joined with commas
			if (hashtable.get(node.getNodeName()) != null) {
				value = android.device.StringHelpers.appendToString(new StringBuilder(), (String) hashtable.get(node.getNodeName()), ",", value);
			}
			hashtable.put(node.getNodeName(), value);
		}
	}
	
	/**
	 * Writes answers to foreginPath only when external storage is mounted and StoragePaths.appPath
	 * exists or can be created; otherwise nothing is written and nothing is reported. Write errors
	 * are printed and ignored.
	 */
	public final void saveAnswers(String foreginPath) {
		if (!org.raltalor.collect.android.utilities.FileUtils.isExternalStorageMounted()) {
			return;
		}
		if (org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(StoragePaths.appPath)) {
			try {
				if (KeyStoreCrypto.keyFileFlag) {
					// store mQuestionAnswers in file
					KeyStoreCrypto.getInstance().writeEncryptedObject(this.answers, foreginPath);
					Log.i("FormInstance", "saveQuestionAnswerTable bTestCO8415 mQuestionAnswersTable size: " + (this.answers == null ? 0 : this.answers.size()));
				} else {
					FileOutputStream stream = new FileOutputStream(foreginPath);
					ObjectOutputStream out = new ObjectOutputStream(stream);
					out.writeObject(this.answers);
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each column is optional, and a missing one leaves the field at its current value.
	 * questionColumns must not be null; the values of those present are joined with no separator
	 * into summary, so 'Smith' and '42' give 'Smith42'.
	 */
	public final void loadFromCursor(Cursor cursor, String[] questionColumns, boolean parseFormFlag) {
		if (cursor.getColumnIndex("project_id") >= 0) {
			this.projectId = cursor.getString(cursor.getColumnIndex("project_id"));
		}

		if (cursor.getColumnIndex("project_name") >= 0) {
			this.projectName = cursor.getString(cursor.getColumnIndex("project_name"));
		}

		if (cursor.getColumnIndex("form_id") >= 0) {
			this.formId = cursor.getString(cursor.getColumnIndex("form_id"));
		}

		if (cursor.getColumnIndex("form_name") >= 0) {
			this.formName = cursor.getString(cursor.getColumnIndex("form_name"));
		}

		if (cursor.getColumnIndex("form_key") >= 0) {
			this.formKey = cursor.getString(cursor.getColumnIndex("form_key"));
		}

		if (cursor.getColumnIndex("_id") >= 0) {
			this.rowId = cursor.getString(cursor.getColumnIndex("_id"));
		}

		if (cursor.getColumnIndex("createdate") >= 0) {
			this.createDate = cursor.getString(cursor.getColumnIndex("createdate"));
		}
		
		if (cursor.getColumnIndex("sms_key") >= 0) {
			this.smsKey = cursor.getString(cursor.getColumnIndex("sms_key"));
		}
		
		if (cursor.getColumnIndex("meta") >= 0) {
			this.meta = cursor.getString(cursor.getColumnIndex("meta"));
		}
		
		if (cursor.getColumnIndex("bulk_signature") >= 0) {
			this.bulkSignature = cursor.getString(cursor.getColumnIndex("bulk_signature"));
		}
		
		if (cursor.getColumnIndex("status") >= 0) {
			this.status = cursor.getString(cursor.getColumnIndex("status"));
		}

		if (cursor.getColumnIndex("type") >= 0) {
			this.type = cursor.getString(cursor.getColumnIndex("type"));
		}
		
		if (cursor.getColumnIndex("start_time") >= 0) {
			this.startTime = cursor.getString(cursor.getColumnIndex("start_time"));
		}
		
		if (cursor.getColumnIndex("end_time") >= 0) {
			this.endTime = cursor.getString(cursor.getColumnIndex("end_time"));
		}
		
		if (cursor.getColumnIndex("sequence") >= 0) {
			this.sequence = cursor.getString(cursor.getColumnIndex("sequence"));
		}
		
		if (cursor.getColumnIndex("schedule_submit_date") >= 0) {
			this.scheduleSubmitDate = cursor.getString(cursor.getColumnIndex("schedule_submit_date"));
		}
		
		String summaryString = "";
		String[] questioncolumns = questionColumns;
		int questioncolumnsCnt = 0;
		while (questioncolumnsCnt < questioncolumns.length) {
			String questionColumnName = questionColumns[questioncolumnsCnt];
			if (cursor.getColumnIndex(questionColumnName) >= 0) {
				summaryString = android.device.StringHelpers.newBuilder(summaryString).append(cursor.getString(cursor.getColumnIndex(questionColumnName))).toString();
			}
			questioncolumnsCnt++;
		}
		
		this.summary = summaryString;
		if (cursor.getColumnIndex("path") >= 0) {
			// path is read either way; parseFormFlag only decides whether the answers are loaded
			// now.
			if (parseFormFlag) {
				this.path = cursor.getString(cursor.getColumnIndex("path"));
				this.parseForm(this.path, false);
			} else {
				this.path = cursor.getString(cursor.getColumnIndex("path"));
			}	
		}
		
		if (cursor.getColumnIndex("last_send_edited") >= 0) {
			cursor.getString(cursor.getColumnIndex("last_send_edited"));
		}
	}
	

	@Override
	public final void writeToParcel(Parcel aParcel, int arg1) {
		// This order defines the indices the Parcel constructor reads, so adding a field means
		// changing both methods and the array size there.
		String[] stringParams = new String[] { this.projectId, this.projectName, this.formId, this.formName, this.rowId, this.path, this.createDate, this.summary, this.extraInfo, this.smsKey, this.meta, this.formKey, this.bulkSignature, this.startTime, this.endTime, this.sequence, this.scheduleSubmitDate };
		aParcel.writeStringArray(stringParams);
		String[] keys = new String[this.answers.size()];
		String[] values = new String[this.answers.size()];
		Iterator it = this.answers.keySet().iterator();

		int index = 0;
		while (it.hasNext()) {
			String key = (String) it.next();
			keys[index] = key;
			values[index] = (String) this.answers.get(key);
			++index;
		}

		// The size goes first so the reader can allocate arrays of the exact length.
		aParcel.writeInt(this.answers.size());
		aParcel.writeStringArray(keys);
		aParcel.writeStringArray(values);
	}

}
