/*
 * Abstract ArrayAdapter base constructed with a null context and resource id 0.
 */
package org.raltalor.collect.android.adapters;

import android.widget.ArrayAdapter;

public abstract class ArrayAdapterBase extends ArrayAdapter {
    protected ArrayAdapterBase() {
        super(null, 0);
    }
    public static final int DEFAULT_VALUE = 0;
}
