/*
 * Index predicate that is true when the adapter item at that position has an ID equal to targetId,
 * used to search an adapter by ID.
 */
package com.renvorio.doforms.android.activities;

import com.renvorio.doforms.android.utilities.CustomLayoutUtils;

import java.util.function.IntPredicate;

public final class UserVariableIdMatcher implements IntPredicate {
    public final String targetId;
    public final TrackingSettings.UserVariableAdapter adapter;

    public UserVariableIdMatcher(String targetId, TrackingSettings.UserVariableAdapter adapter) {
        this.targetId = targetId;
        this.adapter = adapter;
    }

    @Override
    public final boolean test(int value) {
        // The item must be a CustomLayoutUtils.UserVariables. A null ID gives false.
        String id = adapter.getItem(value).ID;
        // targetId must not be null, or equals throws.
        return targetId.equals(id);
    }
}
