package com.renvorio.doforms.android.utilities;

import com.renvorio.doforms.android.app.App;

/**
 * The app's background work as one task (AppRunnableDispatcher's default case): the re-sends and
 * services that App.startBackgroundServices starts.
 */
public final class BackgroundTasks {

    public static final BackgroundTasks instance = new BackgroundTasks();

    private BackgroundTasks() {
    }

    public void execute() {
        if (App.instance != null) {
            App.instance.startBackgroundServices();
        }
    }
}
