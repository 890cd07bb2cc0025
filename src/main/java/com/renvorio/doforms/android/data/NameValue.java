/*
 * A key-value pair whose equality compares only the key.
 */
package com.renvorio.doforms.android.data;

public final class NameValue {
	public String key;
	public String value;

	@Override
	public final boolean equals(Object obj) {
		return obj instanceof NameValue && ((NameValue) obj).key.equals(this.key);
	}
}
