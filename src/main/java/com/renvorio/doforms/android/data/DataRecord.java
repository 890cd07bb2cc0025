/*
 * Base for records whose data moves between Java objects, maps, JSON and Android cursors by
 * reflection. Each conversion walks the non-static fields declared by the runtime subclass and
 * reaches them through public getX/isX and setX accessors named after the field, so a field
 * without matching accessors is skipped. Strings are URL-encoded by toMap and toJson and decoded
 * again by the copyData methods, so clone and other round trips restore them, and nested
 * DataRecord fields become nested JSON. A failure on one field is printed and the loop moves on to
 * the next field.
 */
package com.renvorio.doforms.android.data;

import android.database.Cursor;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public abstract class DataRecord implements Serializable {

	/**
	 * Charset name used to URL-encode string values in toMap and to decode them in the copyData
	 * methods.
	 */
	private static final String URL_FORMAT = "utf-8";

	protected final String TAG = getClass().getSimpleName();

	/**
	 * Set to -1 by the constructor until setId is called; it is declared here, and the reflective
	 * conversions read only the subclass's own fields, so they never carry it.
	 */
	protected long id;
	/**
	 * Lazily filled cache for getAllColumns; null until the first call.
	 */
	private List<String> allDeclaredNames;

	public DataRecord() {
		id = -1;
	}

	/**
	 * Clone this description, does NOT copy ID
	 */
	@Override
	public DataRecord clone() {
		try {
			// The subclass needs a public no-argument constructor, and any failure returns null.
			// Copying goes through toMap(false), so null fields stay at the new instance's
			// defaults, and strings are encoded, decoded and trimmed on the way.
			DataRecord newRecord = (DataRecord) this.getClass().newInstance();
			newRecord.copyData(this.toMap(false), false);
			return newRecord;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Null-aware comparison of two getter results: both null counts as equal, different classes as
	 * unequal, and Dates compare by getTime().
	 */
	public boolean equals(Object obj, Object other) {
		if (obj == null && other == null) {
			return true;
		} else if (obj == null || other == null) {
			return false;
		} else if (!obj.getClass().equals(other.getClass())) {
			return false;
		} else {
			if (obj.getClass().equals(Date.class)) {
				return ((Date) obj).getTime() == ((Date) other).getTime();
			} else {
				return obj.equals(other);
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		// isInstance lets obj be a subclass of this record's class; only this class's declared
		// getters are compared, so fields added by the subclass are ignored.
		if (obj == null || !getClass().isInstance(obj)) {
			return false;
		}
		Class<?> clazz = this.getClass();
		for (final Field field : clazz.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			final Class<?> type = field.getType();
			final String fieldName = field.getName();
			// The getter name starts with 'is' for primitive boolean fields and 'get' otherwise,
			// followed by the upper-cased first letter; appendSubstring receives the field name
			// and that builder.
			String getterName = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.appendSubstring(1, fieldName, new StringBuilder().append(type.equals(Boolean.TYPE) ? "is" : "get").append(fieldName.substring(0, 1).toUpperCase(Locale.getDefault())));
			try {
				// getDeclaredMethod finds only getters declared on this exact class; a field
				// without one is reported and skipped, so it does not affect equality.
				Method getterMethod = clazz.getDeclaredMethod(getterName);
				Object myValue = getterMethod.invoke(this);
				Object otherValue = getterMethod.invoke(obj);
				if (!equals(myValue, otherValue)) {
					return false;
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		// True when every field that has a getter matched; a record with no such getters equals
		// any instance of its class.
		return true;
	}

	public JSONObject toJson(boolean includeNull) {
		return toJson(includeNull, true);
	}

	/**
	 * Nested DataRecord values become nested JSONObjects built with the same flags. String values
	 * stay URL-encoded from toMap, e.g. 'a b' is written as 'a+b'. With includeNull, null getter
	 * results are written as JSONObject.NULL.
	 */
	public JSONObject toJson(boolean includeNull, boolean includeRawTypes) {
		Map<String, Object> map = toMap(includeNull, includeRawTypes);
		JSONObject json = new JSONObject();
		for (String key : map.keySet()) {
			try {
				Object value = map.get(key);
				if (value == null) {
					if (includeNull) {
						json.put(key, JSONObject.NULL);
					}
				} else if (value instanceof DataRecord) {
					json.put(key, ((DataRecord) value).toJson(includeNull, includeRawTypes));
				} else {
					json.put(key, value);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	public JSONObject toJson() {
		return toJson(false);
	}

	public Map<String, Object> toMap(boolean includeNull) {
		return toMap(includeNull, true);
	}

	/**
	 * With includeRawTypes false, every primitive-typed field is dropped and only object fields
	 * remain. Each field is read through a public getter found with getMethod, so inherited
	 * getters also count; a field whose getter is missing or throws is left out of the map.
	 */
	public Map<String, Object> toMap(boolean includeNull, boolean includeRawTypes) {
		Map<String, Object> map = new HashMap<String, Object>();
		Class<?> clazz = this.getClass();
		for (final Field field : clazz.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			try {
				final String fieldName = field.getName();
				final Class<?> type = field.getType();
				if (!includeRawTypes && type.isPrimitive()) {
					continue;
				}
				// 1. Get
				final String capFieldName = fieldName.substring(0, 1).toUpperCase(Locale.getDefault()) + fieldName.substring(1);
				String getterName = (type.equals(Boolean.TYPE) ? "is" : "get") + capFieldName;
				Method getterMethod = clazz.getMethod(getterName);
				Object value = getterMethod.invoke(this);
				// 2. Put
				if (includeNull || value != null) {
					if (value instanceof String) {
						// This encoding pairs with the decode in copyData; e.g. 'x&y=z' becomes
						// 'x%26y%3Dz' and decodes back.
						value = URLEncoder.encode((String) value, URL_FORMAT);
					}
					map.put(fieldName, value);
				}

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Sets each declared field whose name is a key in map, through a public setX that takes the
	 * field's exact type. Strings are URL-decoded and trimmed first, and other values are passed
	 * unchanged, so their runtime type must fit the parameter or the call fails and that field is
	 * skipped. Keys that match no field are ignored.
	 */
	public DataRecord copyData(Map<String, Object> map, boolean includeNull) {
		Class<?> clazz = this.getClass();
		for (final Field field : clazz.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()))
				continue;
			try {
				final Class<?> type = field.getType();
				final String capFieldName;
				final String fieldName = field.getName();
				if (map.containsKey(fieldName)) {
					Object value = map.get(fieldName);
					// With includeNull the null is passed to the setter; for a primitive parameter
					// the reflective call rejects null, and the field keeps its value.
					if (!includeNull && value == null) {
						continue;
					}
					if (value != null && value instanceof String) {
						value = URLDecoder.decode((String) value, URL_FORMAT).trim();
					}
					// setter
					capFieldName = fieldName.substring(0, 1).toUpperCase(Locale.getDefault()) + fieldName.substring(1);
					Method setterMethod = clazz.getMethod("set" + capFieldName, type);
					setterMethod.invoke(this, value);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return this;
	}

	/**
	 * Unlike the map version, this converts values to the field type. Primitive fields are parsed
	 * from the value's text, so JSON 42 or '42' into an int field gives 42, and DataRecord-typed
	 * fields are filled recursively.
	 */
	public DataRecord copyData(JSONObject json, boolean includeNull) {
		Class<?> clazz = this.getClass();
		for (final Field field : clazz.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()))
				continue;
			try {
				final Class<?> type = field.getType();
				final String fieldName = field.getName();
				if (!json.has(fieldName)) {
					continue;
				}
				boolean isNull = json.isNull(fieldName);
				if (!includeNull && isNull) {
					continue;
				}
				Object value = isNull ? null : json.get(fieldName);
				if (value != null) {
					if (value instanceof String) {
						try {
							value = URLDecoder.decode((String) value, URL_FORMAT).trim();
						} catch (IllegalArgumentException e) {
							// Not URL-encoded, keep the raw string
						}
					}
					if (!type.isPrimitive()) {
						// Nested records may come as JSON objects or JSON strings
						Object fieldObj = DataRecord.class.isAssignableFrom(type) ? type.newInstance() : null;
						if (fieldObj instanceof DataRecord) {
							if (value instanceof String) {
								value = new JSONObject((String) value);
							}
							// A value that is neither a JSON string nor a JSONObject fails this
							// cast, and the field is skipped.
							value = ((DataRecord) fieldObj).copyData((JSONObject) value);
						}
					} else if (type.equals(Boolean.TYPE)) {
						value = Boolean.parseBoolean(value.toString());
					} else if (type.equals(Integer.TYPE)) {
						value = Integer.parseInt(value.toString());
					} else if (type.equals(Long.TYPE)) {
						value = Long.parseLong(value.toString());
					} else if (type.equals(Float.TYPE)) {
						value = Float.parseFloat(value.toString());
					} else if (type.equals(Double.TYPE)) {
						value = Double.parseDouble(value.toString());
					}
				}
				// Capitalize field name
				String capField = fieldName.substring(0, 1).toUpperCase(Locale.getDefault()) + fieldName.substring(1);
				Method mutator = clazz.getMethod("set" + capField, type);
				mutator.invoke(this, value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return this;
	}

	public DataRecord copyData(JSONObject json) {
		return copyData(json, false);
	}

	/**
	 * Columns must be named exactly like fields. For a column missing from the cursor,
	 * getColumnIndex returns -1, the read fails and that field is skipped. Values are read as text
	 * and converted to the field type.
	 */
	public DataRecord copyData(Cursor cursor, String[] columns) {
		Class<?> clazz = this.getClass();
		if (columns == null) {
			columns = getAllColumns().toArray(new String[0]);
		}
		for (String column : columns) {
			try {
				Field field = clazz.getDeclaredField(column);
				if (Modifier.isStatic(field.getModifiers()))
					continue;
				Method mutator = clazz.getMethod("set" + column.substring(0, 1).toUpperCase(Locale.getDefault()) + column.substring(1), field.getType());
				String what = cursor.getString(cursor.getColumnIndex(column));
				Object value = what;
				// The text 'null', in any case, counts as absent; absent values never reach the
				// setter, so the field keeps its current value.
				if ("null".equalsIgnoreCase(what)) {
					what = null;
					value = null;
				}
				if (value != null) {
					Class<?> clz = field.getType();
					// Raw types first
					if (clz.equals(Boolean.TYPE)) {
						// Booleans are stored as integers: '1' gives true, '0' or any negative
						// number gives false, and non-numeric text throws, which skips the field.
						value = (Integer.parseInt(what) > 0);
					} else if (clz.equals(Integer.TYPE) || clz.equals(Integer.class)) {
						value = Integer.parseInt(what);
					} else if (clz.equals(Long.TYPE) || clz.equals(Long.class)) {
						value = Long.parseLong(what);
					} else if (clz.equals(Float.TYPE) || clz.equals(Float.class)) {
						value = Float.parseFloat(what);
					} else if (clz.equals(Double.TYPE) || clz.equals(Double.class)) {
						value = Double.parseDouble(what);
					} else if (clz.equals(String.class)) {
						// Strings are URL-decoded but, unlike on the map and JSON paths, not
						// trimmed.
						value = URLDecoder.decode(what, URL_FORMAT);
					} else {
						// We assume that all other types are JSON-format
						Object fieldObj = clz.newInstance();
						if (fieldObj instanceof DataRecord) {
							JSONObject json = new JSONObject(what);
							((DataRecord) fieldObj).copyData(json);
							value = fieldObj;
						}
					}
					mutator.invoke(this, value);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return this;
	}

	/**
	 * Fill attributes from a cursor using reflection.
	 * 
	 * @param record
	 *            Data auto copy from cursor
	 * @param cursor
	 *            Database cursor to be used.
	 * @param columns
	 *            Array of columns to read from cursor. If null, use all
	 */
	public static void copyData(DataRecord record, Cursor cursor, String[] columns) {
		record.copyData(cursor, columns);
	}

	/**
	 * Names of all non-static fields declared by the runtime subclass, in reflection order. The
	 * list is built on the first call and the same list is returned afterwards, so changes to it
	 * affect later calls, including copyData with null columns.
	 */
	public List<String> getAllColumns() {
		if (allDeclaredNames == null) {
			allDeclaredNames = new ArrayList<String>();
			for (Field f : getClass().getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				allDeclaredNames.add(f.getName());
			}
		}
		return allDeclaredNames;
	}

	/**
	 * Gets ID of the record
	 * 
	 * @return id
	 */
	public long getId() {
		return id;
	}

	/**
	 * Sets ID of the record
	 * 
	 * @param id
	 *            Value of the id column
	 */
	public void setId(long id) {
		this.id = id;
	}

	@Override
	public String toString() {
		// Gives JSON without null fields but with primitive fields, with strings URL-encoded.
		return toJson().toString();
	}

}
