package com.renvorio.doforms.android;

import android.view.View;
import android.widget.TabHost;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's tab host for the start command and the tests (robolectric.properties names it): clearAllTabs
 * drops the tabs and their buttons, as Android's does, so a tab screen can set its tabs up again (the main
 * screen's refreshAllTabs). Robolectric's TabHost keeps its tabs in a list of its own, which the platform's
 * clearAllTabs does not reach (it throws on the tab widget Robolectric's host never sets up).
 */
@Implements(TabHost.class)
public class ClearingTabHost extends ShadowTabHost {
    @RealObject
    private TabHost host;

    @Implementation
    protected void clearAllTabs() {
        List<TabHost.TabSpec> tabs = ReflectionHelpers.getField(this, "tabSpecs");
        for (TabHost.TabSpec tab : tabs) {
            View button = Shadow.<ShadowTabSpec>extract(tab).getIndicatorAsView();
            if (button != null) host.removeView(button);
        }
        tabs.clear();
        ReflectionHelpers.setField(this, "currentTab", -1);
    }
}
