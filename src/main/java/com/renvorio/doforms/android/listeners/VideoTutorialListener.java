package com.renvorio.doforms.android.listeners;

import java.util.ArrayList;

/** The tutorial videos the server listed (VideoTutorialTask). */
public interface VideoTutorialListener {
    void loadComplete(ArrayList result);
}
