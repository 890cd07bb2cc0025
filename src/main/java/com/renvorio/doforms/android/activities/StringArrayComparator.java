/*
 * Orders string arrays by their first element in natural String order; for example, {"a"} sorts
 * before {"b"}. An empty array or a null first element throws.
 */
package com.renvorio.doforms.android.activities;

import java.util.Comparator;

final class StringArrayComparator implements Comparator<String[]> {
	final StartUpSignUpActivity outer;
	public StringArrayComparator( StartUpSignUpActivity outer ) { this.outer = outer; }
    @Override
    public int compare(String[] array1, String[] array2) {
        return array1[0].compareTo(array2[0]);
    }
}
