package com.renvorio.doforms.android.listeners;

import android.os.AsyncTask;

import org.elrovex.core.model.FormIndex;

import java.util.ArrayList;

/** Result of a retrieve-data request for the retrieve button at buttonIndex (RetrieveDataTask). */
public interface RetrieveCallback {
    void retrieveDataComplete(ArrayList<String> result, FormIndex buttonIndex, AsyncTask task);
}
