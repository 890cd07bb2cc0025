package com.renvorio.doforms.android.listeners;

import java.util.ArrayList;

/** Result of sending the support log (SupportLogSendTask). */
public interface SupportLogSendListener {
    void sendComplete(ArrayList<String> result);
}
