/*
 * Background task that downloads either a single form list or a batch of named files. When url
 * ends with the form list endpoint, doInBackground saves that one resource as formlist.xml.
 * Otherwise its arguments are read as alternating url and file name pairs. downloadFile opens each
 * connection with timeouts and picks a target file, refusing any path outside the forms directory
 * and adding a counter until the name is free. It then copies the bytes and records the url in
 * downloaded. Progress and the final list go to the listener, cast to RemoteFileManagerList, under
 * the same lock that setListener takes.
 */
package org.raltalor.collect.android.tasks;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.raltalor.collect.android.activities.RemoteFileManagerList;

import paths.StoragePaths;
import com.renvorio.doforms.android.listeners.DownloadListener;

/**
 * Background task for downloading forms from urls or a formlist from a url.
 */
public final class DownloadFilesTask extends AsyncTask<Object, Integer, ArrayList<String>> {
    /**
     * Selects the mode in doInBackground: an ending of formList or /formList2 switches to the
     * single form list download.
     */
    public String url;
    public DownloadListener listener;

    /**
     * Collects the url of every completed copy and is returned as the task result, so a batch
     * reports only its successes.
     */
    public final ArrayList<String> downloaded = new ArrayList<String>();

    /**
     * Returns true only after the whole body has been written. A bad url, a connection error, a
     * path outside the forms directory or an IO error gives false.
     */
    public final boolean downloadFile(String directUrl, final String fileName) {
		URL u = null;
		try {
			u = new URL(directUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}
			
		// open connection
		URLConnection c;
		try {
			c = u.openConnection();
			// Both limits are 60 * 1000 = 60000 ms.
			c.setConnectTimeout(60 * 1000);
			c.setReadTimeout(60 * 1000);
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}

		try {

			// download file
			final InputStream in = c.getInputStream();
            File fileobj = null;
            if (fileName.equals("formlist.xml")){
                fileobj = new File(StoragePaths.formlistDir + fileName);
            }else{
                String filePathName = StoragePaths.formsDir + fileName;
                // For formsDir plus "sub/survey.xml" this splits into the folder ".../sub", the
                // base name "survey" and the extension "xml".
                int lastslash = filePathName.lastIndexOf("/");
                int lastdot = filePathName.lastIndexOf(".");
                String filePathName2 = filePathName.substring(0, lastslash);
                String fileNameInside = filePathName.substring(lastslash + 1, lastdot);
                String fileExtInside = filePathName.substring(lastdot + 1);
                fileobj = new File(filePathName);
                // A name containing ".." segments could resolve outside the forms directory, so
                // such a target is refused and the input stream is closed before returning.
                if (!isInsideFormsDir(fileobj)) {
                    in.close();
                    return false;
                }
                // append a counter until the name is free
                int i = 2;
                // If survey.xml exists, "survey 2.xml" is tried, then "survey 3.xml" and so on, so
                // earlier downloads are never overwritten.
                while(fileobj.exists()) {
                    String newNamePath = filePathName2 + "/"  + fileNameInside + " " + i + "." + fileExtInside;
                    fileobj = new File(newNamePath);
                    i++;
                }
            }

			final OutputStream out = new FileOutputStream(fileobj);
			final byte buf[] = new byte[1024];
			int len;
			// read returns -1 at end of stream, which ends the loop; each pass copies at most 1024
			// bytes.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.flush();
			out.close();
			in.close();
			downloaded.add(directUrl);
		} catch (final IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

    /**
     * Canonical paths resolve ".." and links before the comparison. The trailing separator keeps a
     * sibling such as ".../forms2" from matching the prefix ".../forms".
     */
    private static boolean isInsideFormsDir(File file) throws IOException {
        String base = new File(StoragePaths.formsDir).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Synchronized so a listener swap cannot interleave with the progress and completion
     * callbacks, which lock the same object.
     */
    public final synchronized void setListener(DownloadListener dl) {
        listener = dl;
    }


    @Override
    public final ArrayList<String> doInBackground(Object... values) {
        // The arguments must be passed as a String array laid out url, name, url, name.
        String[] files = (String[]) values;

        if(url != null && (url.endsWith("formList") || url.endsWith("/formList2"))) {
            if(!downloadFile(url, "formlist.xml")) {
                // A failed form list returns null, while batch mode returns whatever succeeded.
                return null;
            }
        }else {
            int i = 1;
            int count = files.length;
            // Steps by pairs, and a failed file does not stop the loop. Six entries give three
            // downloads with progress 1 of 3, 2 of 3 and 3 of 3.
            for (int j = 0; j < count; j += 2) {
                downloadFile(files[j], files[j + 1]);
                publishProgress(i++, count / 2);
            }
        }
        return downloaded;
    }

    /**
     * The task is finished, call the listener
     */
    @Override
    public final void onPostExecute(ArrayList<String> result) {
        // Runs on the UI thread after doInBackground; result may be null in form list mode.
        synchronized (this) {
            if (listener != null) {
                ((RemoteFileManagerList) listener).downloadComplete(result);
            }
        }
    }

    @Override
    public final void onProgressUpdate(Integer... values) {
        synchronized (this) {
            if (listener != null) {
                // values[0] is the one-based pair just handled, and values[1] is the number of
                // pairs.
                int current = values[0];
                int total = values[1];
                ((RemoteFileManagerList) listener).progressDialog
                        .setMessage("Fetching " + current + " of " + total + " item(s)...");
            }
        }
    }

}
