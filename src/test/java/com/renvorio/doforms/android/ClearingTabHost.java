package com.renvorio.doforms.android;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's tab host for the start command and the tests (robolectric.properties names it): clearAllTabs
 * drops the tabs and their buttons, as Android's does, so a tab screen can set its tabs up again (the main
 * screen's refreshAllTabs); a tab shown by its label has its button in the tab bar, the label in its title, as
 * Android's TabHost draws it (Robolectric's keeps the label only): drawn when the bar is asked for. Robolectric's TabHost keeps its tabs in a list of its own, which the platform's
 * clearAllTabs does not reach (it throws on the tab widget Robolectric's host never sets up).
 */
@Implements(TabHost.class)
public class ClearingTabHost extends ShadowTabHost {
    static final Map<TabHost.TabSpec, TextView> BUTTONS = new WeakHashMap<>();
    @RealObject
    private TabHost host;

    @Implementation
    @Override
    protected TabWidget getTabWidget() {
        TabWidget bar = super.getTabWidget();
        List<TabHost.TabSpec> tabs = ReflectionHelpers.getField(this, "tabSpecs");
        for (TabHost.TabSpec tab : tabs) {
            CharSequence label = ReflectionHelpers.getField(Shadow.<ShadowTabSpec>extract(tab), "label");
            if (bar != null && Shadow.<ShadowTabSpec>extract(tab).getIndicatorAsView() == null && label != null && !BUTTONS.containsKey(tab)) {
                // Android's label indicator: a RelativeLayout holding the icon and the title
                RelativeLayout button = new RelativeLayout(bar.getContext());
                ImageView icon = new ImageView(bar.getContext());
                icon.setId(android.R.id.icon);
                TextView title = new TextView(bar.getContext());
                title.setId(android.R.id.title);
                title.setText(label);
                button.addView(icon);
                button.addView(title);
                bar.addView(button);
                button.setOnClickListener(v -> host.setCurrentTab(tabs.indexOf(tab))); // a tap opens its tab
                BUTTONS.put(tab, title);
            }
        }
        return bar;
    }

    /** A tab's own button (or its label's) goes into the tab bar, as Android's TabHost puts it (Robolectric's lays it over the host); a tap on it opens its tab. */
    @Implementation
    @Override
    protected void addTab(TabHost.TabSpec tab) {
        List<TabHost.TabSpec> tabs = ReflectionHelpers.getField(this, "tabSpecs");
        View button = Shadow.<ShadowTabSpec>extract(tab).getIndicatorAsView();
        TabWidget bar = super.getTabWidget();
        if (button == null || bar == null) {
            super.addTab(tab);
            getTabWidget(); // a tab shown by its label gets its button
        } else {
            tabs.add(tab);
            bar.addView(button);
            button.setOnClickListener(v -> host.setCurrentTab(tabs.indexOf(tab)));
        }
        if (bar != null) bar.setCurrentTab(Math.max(getCurrentTab(), 0)); // the bar marks the tab shown, the first if none is
    }

    /** The tab bar marks the tab shown, as Android's TabHost has it do. */
    @Implementation
    @Override
    protected void setCurrentTab(int index) {
        super.setCurrentTab(index);
        if (super.getTabWidget() != null) super.getTabWidget().setCurrentTab(index);
    }

    @Implementation
    @Override
    protected void setCurrentTabByTag(String tag) {
        super.setCurrentTabByTag(tag);
        if (super.getTabWidget() != null) super.getTabWidget().setCurrentTab(getCurrentTab());
    }

    @Implementation
    protected void clearAllTabs() {
        List<TabHost.TabSpec> tabs = ReflectionHelpers.getField(this, "tabSpecs");
        for (TabHost.TabSpec tab : tabs) {
            View button = Shadow.<ShadowTabSpec>extract(tab).getIndicatorAsView();
            if (button != null && button.getParent() != null) ((android.view.ViewGroup) button.getParent()).removeView(button);
            TextView drawn = BUTTONS.remove(tab);
            if (drawn != null && drawn.getParent() != null && drawn.getParent().getParent() != null) {
                ((android.view.ViewGroup) drawn.getParent().getParent()).removeView((View) drawn.getParent());
            }
        }
        tabs.clear();
        if (super.getTabWidget() != null) super.getTabWidget().removeAllViews(); // no tab marked shown
        ReflectionHelpers.setField(this, "currentTab", -1);
    }

    /** A tab screen's TabHost is the one in its window, as Android's TabActivity gives it (Robolectric's makes a detached one). */
    @Implements(android.app.TabActivity.class)
    public static class WindowTabActivity extends org.robolectric.shadows.ShadowTabActivity {
        @RealObject
        private android.app.TabActivity activity;

        @Implementation
        @Override
        protected TabHost getTabHost() {
            ReflectionHelpers.callInstanceMethod(android.app.TabActivity.class, activity, "ensureTabHost");
            return ReflectionHelpers.getField(activity, "mTabHost");
        }
    }
}
