/*
 * Static helpers that build strings from prefixes, numbers and suffixes, append to caller-owned
 * builders, vectors and hashtables, and print to a PrintStream. Each helper is independent and
 * keeps no state.
 */
package com.renvorio.doforms.android.utilities;

import android.app.AlertDialog;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.raltalor.collect.android.activities.FormEntryActivity;

public abstract class TextUtils2 {
	/**
	 * The dialog is created with no title, message or buttons; the caller sets them before showing
	 * it.
	 */
	public static AlertDialog createDialog(FormEntryActivity cxt) {
		return new AlertDialog.Builder(cxt).create();
	}

	/**
	 * The COSString built from first is discarded; only the one for last is returned.
	 */
	public static com.tom_roush.pdfbox.cos.COSString toCosName(String first, String last) {
		new com.tom_roush.pdfbox.cos.COSString(first);
		return new com.tom_roush.pdfbox.cos.COSString(last);
	}

	/**
	 * The first three COSString objects are discarded, so only the one for state is returned.
	 */
	public static com.tom_roush.pdfbox.cos.COSString toCosNames(String firstName, String lastName, String city, String state) {
		new com.tom_roush.pdfbox.cos.COSString(firstName);
		new com.tom_roush.pdfbox.cos.COSString(lastName);
		new com.tom_roush.pdfbox.cos.COSString(city);
		return new com.tom_roush.pdfbox.cos.COSString(state);
	}

	/**
	 * For example, joinWithNumber(3, "Item ", "x") returns Item 3x.
	 */
	public static String joinWithNumber(int number, String prefix, String suffix) {
		return new StringBuilder(prefix).append(number).append(suffix).toString();
	}

	public static String prependToString(Object content, String prefix) {
		return new StringBuilder(prefix).append(content).toString().toString();
	}

	/**
	 * The suffix goes between the two numbers, so ("p", 1, 5, "-") gives p1-5.
	 */
	public static String concatNumbers(String prefix, int start, int end, String suffix) {
		return new StringBuilder(prefix).append(start).append(suffix).append(end).toString();
	}

	/**
	 * Appends to the caller's builder and returns its entire contents, including text that was
	 * there before.
	 */
	public static String appendReplaced(String input, String oldValue, String newValue, String suffix, StringBuilder sb) {
		sb.append(input.replace(oldValue, newValue));
		sb.append(suffix);
		return sb.toString();
	}

	/**
	 * The date is boxed as a Long, which DateFormat.format accepts as a Number of milliseconds.
	 */
	public static String formatDate(Date date, SimpleDateFormat format) {
		return format.format(Long.valueOf(date.getTime()));
	}

	public static StringBuilder buildString(String prefix, String appended, String next, String str1, String str2) {
		return new StringBuilder(prefix).append(appended).append(next).append(str1).append(str2);
	}

	/**
	 * The flag is written as true or false between prefix and suffix.
	 */
	public static StringBuilder buildStringWithFlag(String prefix, String suffix, boolean flag) {
		return new StringBuilder(prefix).append(flag).append(suffix);
	}

	public static Vector toVector(String value) {
		Vector v = new Vector();
		v.addElement(value);
		return v;
	}

	/**
	 * An invalid start or end makes substring throw before anything is appended.
	 */
	public static void appendSubstring(int start, int end, String source, String newValue, StringBuilder builder) {
		builder.append(source.substring(start, end));
		builder.append(newValue);
	}

	/**
	 * Hashtable rejects a null key with a NullPointerException.
	 */
	public static void putInt(int value, Hashtable localHashtable, String key) {
		localHashtable.put(key, new Integer(value));
	}

	public static void printlnConcat(String prefix, String suffix, PrintStream stream) {
		stream.println(new StringBuilder(prefix).append(suffix).toString());
	}

	public static void printlnConcat4(String str1, String str2, String str3, String str4, PrintStream printer) {
		printer.println(new StringBuilder(str1).append(str2).append(str3).append(str4).toString());
	}

	/**
	 * add and addElement both append at the end, so this and addFourElements have the same effect.
	 */
	public static void addFourToList(Vector listA, String mapping1, String mapping2, String mapping3, String mapping4) {
		listA.add(mapping1);
		listA.add(mapping2);
		listA.add(mapping3);
		listA.add(mapping4);

	}

	public static void addFourElements(Vector listA, String mapping1, String mapping2, String mapping3, String mapping4) {
		listA.addElement(mapping1);
		listA.addElement(mapping2);
		listA.addElement(mapping3);
		listA.addElement(mapping4);
	}

}
