package com.renvorio.doforms.android.activities;

import java.util.Comparator;

import com.renvorio.doforms.android.data.FormInstance2;

/**
 * Orders instances oldest first by createDate, which FileDbAdapter writes as yyyyMMddHHmmss, so
 * the text order is the time order.
 */
class ComparatorCreatedDateAsc implements Comparator<FormInstance2> {
    @Override
    public int compare(FormInstance2 arg1, FormInstance2 arg2) {
        return arg1.createDate.compareTo(arg2.createDate);
    }
}
