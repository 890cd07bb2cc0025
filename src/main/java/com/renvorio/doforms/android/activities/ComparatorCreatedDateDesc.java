package com.renvorio.doforms.android.activities;

import java.util.Comparator;

import com.renvorio.doforms.android.data.FormInstance2;

/**
 * Orders instances newest first by createDate (yyyyMMddHHmmss text, see ComparatorCreatedDateAsc).
 */
class ComparatorCreatedDateDesc implements Comparator<FormInstance2> {
    @Override
    public int compare(FormInstance2 arg1, FormInstance2 arg2) {
        return arg2.createDate.compareTo(arg1.createDate);
    }
}
