/*
 * Stand-in for Firebase's traced component factory (Firebase internals, not served): makes the
 * component through its own factory inside a system trace section named after it.
 */
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.os.Trace;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class k_2 implements ComponentFactory {
    private final String name;
    private final Component component;

    public k_2(String name, Component component, int kind) {
        this.name = name;
        this.component = component;
    }

    @Override
    public Object create(ComponentContainer container) {
        Trace.beginSection(name);
        try {
            return component.getFactory().create(container);
        } finally {
            Trace.endSection();
        }
    }
}
