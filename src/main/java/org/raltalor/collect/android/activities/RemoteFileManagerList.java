package org.raltalor.collect.android.activities;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.renvorio.doforms.android.listeners.DownloadListener;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.raltalor.collect.android.tasks.DownloadFilesTask;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import paths.StoragePaths;

/**
 * Lists the forms of the server's form list (the "url" extra, ending in formList) and downloads
 * the one tapped into the forms folder, through DownloadFilesTask. The form list is read as
 * <form url="...">name</form> elements.
 */
public class RemoteFileManagerList extends ListActivity implements DownloadListener {
    private static final String t = "RemoteFileManagerList";

    public ProgressDialog progressDialog;
    public DownloadFilesTask downloadTask;
    private boolean formListShown;
    private final ArrayList<String> formNames = new ArrayList<String>();
    private final ArrayList<String> formUrls = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        startDownload(url, new String[0]);
    }

    private void startDownload(String url, String[] files) {
        progressDialog = ProgressDialog.show(this, null, "Fetching...", true, false);
        downloadTask = new DownloadFilesTask();
        downloadTask.url = url;
        downloadTask.setListener(this);
        downloadTask.execute((Object[]) files);
    }

    /**
     * The first result is the form list, which is then shown; a later one reports the forms
     * that were downloaded.
     */
    public void downloadComplete(ArrayList<String> result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        downloadTask = null;
        if (!formListShown) {
            formListShown = true;
            if (result == null) {
                Toast.makeText(this, "The form list could not be fetched", Toast.LENGTH_LONG).show();
                return;
            }
            readFormList(new File(StoragePaths.formlistDir + "formlist.xml"));
            setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, formNames));
        } else if (result == null) {
            Toast.makeText(this, "The form could not be downloaded", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, result.size() + " form(s) downloaded", Toast.LENGTH_LONG).show();
        }
    }

    private void readFormList(File file) {
        formNames.clear();
        formUrls.clear();
        try (FileInputStream in = new FileInputStream(file)) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            NodeList forms = doc.getElementsByTagName("form");
            for (int i = 0; i < forms.getLength(); i++) {
                Element form = (Element) forms.item(i);
                formNames.add(form.getTextContent().trim());
                formUrls.add(form.getAttribute("url"));
            }
        } catch (Exception e) {
            Log.e(t, "readFormList " + e);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (downloadTask != null) {
            return;
        }
        String name = formNames.get(position);
        startDownload(null, new String[] {formUrls.get(position), name.endsWith(".xml") ? name : name + ".xml"});
    }

    @Override
    public boolean isDownloadCancelled() {
        return isFinishing();
    }

    @Override
    public void setHeader(Map<String, List<String>> headers) {
        Log.i(t, "headers " + headers);
    }

    @Override
    public void setResponseCode(int code) {
        Log.i(t, "response " + code);
    }

    @Override
    public void onDestroy() {
        if (downloadTask != null) {
            downloadTask.setListener(null);
            downloadTask.cancel(true);
        }
        super.onDestroy();
    }
}
