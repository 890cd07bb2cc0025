/*
 * Holds the settings of one lookup: table, field, a comma-separated list of field pairs, an aisle
 * column and value, and an optional Constraint. Pairs of the form left=right are split into two
 * views: getBluetoothFieldList returns pairs whose trimmed right side starts with
 * "__bluetooth_field_", and getFieldList returns every other pair, so each pair appears in exactly
 * one of them. writeExternal and readExternal must keep the same field order, with null strings
 * stored as empty ones.
 */
package org.elrovex.core.model.condition;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import externalizable.ClassWrapper;
import externalizable.DeserializationException;
import externalizable.ExtUtil;
import externalizable.Externalizable;
import externalizable.ExternalizationContext;
import externalizable.NullableWrapper;

/**
 * Encapsulate details of the lookup logic
 *
 */
public class Lookup implements Externalizable {
	public String lookupTable;
	public String lookupField;
	private String fieldList;
	public String aisleColumn;
	public String aisleValue;
	public Constraint lookupCond = null;

	public Lookup() {
	}

	public Lookup(String lookupTable, String lookupField, String fieldList, String aisleColumn, String aisleValue,
			IConditionExpr expression) {
		this.lookupTable = lookupTable;
		this.lookupField = lookupField;
		this.fieldList = fieldList;
		this.aisleColumn = aisleColumn;
		this.aisleValue = aisleValue;

		if (expression != null) {
			this.lookupCond = new Constraint(expression, "");
		}
	}

	/**
	 * Returns the matching pairs untrimmed and in list order, or null when no list is set; a list
	 * with no matches gives an empty array. For example "a=b,c=__bluetooth_field_1" yields only
	 * "c=__bluetooth_field_1".
	 */
	public String[] getBluetoothFieldList() {
		if (this.fieldList != null) {
			String[] fieldArray = this.fieldList.split(",");
			ArrayList<String> l = new ArrayList<String>();
			for (String fieldPair : fieldArray) {
				String[] mappings = fieldPair.split("=");
				if (mappings.length > 1 &&
						mappings[1].trim().startsWith("__bluetooth_field_")) {
					l.add(fieldPair);
				}
			}
			String[] result = new String[l.size()];
			l.toArray(result);
			return result;
		}
		return null;
	}

	public String getFieldList() {
		if (this.fieldList != null) {
			StringBuilder sb = new StringBuilder();
			String[] fieldArray = this.fieldList.split(",");
			String commaSep = "";
			for (String fieldPair : fieldArray) {
				String[] mappings = fieldPair.split("=");
				// Exact complement of the test in getBluetoothFieldList, so a pair with no "=" is
				// kept here. With "a=b,c=__bluetooth_field_1" the result is "a=b".
				if (mappings.length < 2 ||
						!mappings[1].trim().startsWith("__bluetooth_field_")) {
					sb.append(commaSep);
					sb.append(fieldPair);
					commaSep = ",";
				}
			}
			return sb.toString();
		}
		return null;
	}

	public void setFieldList(String fieldList) {
		this.fieldList = fieldList;
	}

	@Override
	public void readExternal(DataInputStream in, ExternalizationContext context) throws IOException, DeserializationException {
		this.lookupTable = ExtUtil.nullIfEmpty(in.readUTF());
		this.lookupField = ExtUtil.nullIfEmpty(in.readUTF());
		this.fieldList = ExtUtil.nullIfEmpty(in.readUTF());
		this.aisleColumn = ExtUtil.nullIfEmpty(in.readUTF());
		this.aisleValue = ExtUtil.nullIfEmpty(in.readUTF());
		// A leading boolean tells whether a Constraint follows; when it is false lookupCond is
		// null. With no context, ExtUtil.defaultContext() supplies one.
		this.lookupCond = (Constraint)
				(in.readBoolean() ? ExtUtil.read(in, new ClassWrapper(Constraint.class),
						(context == null ? ExtUtil.defaultContext() : context)) : null);
	}

	@Override
	public void writeExternal(DataOutputStream out) throws IOException {
		// writeUTF cannot take null, so missing values are written as empty strings; readExternal
		// turns empty back into null, which means a value that was an empty string also reads back
		// as null.
		out.writeUTF(this.lookupTable == null ? "" : this.lookupTable);
		out.writeUTF(this.lookupField == null ? "" : this.lookupField);
		out.writeUTF(this.fieldList == null ? "" : this.fieldList);
		out.writeUTF(this.aisleColumn == null ? "" : this.aisleColumn);
		out.writeUTF(this.aisleValue == null ? "" : this.aisleValue);

		ExtUtil.write(out, new NullableWrapper(lookupCond));
	}
}
