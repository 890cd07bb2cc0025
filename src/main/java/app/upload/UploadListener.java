package app.upload;

import java.util.ArrayList;

public interface UploadListener
{
	public void progressUpdate(int index, int progress);
	/**
	 * One String[] per record the upload handled.
	 */
	public void uploadingComplete(ArrayList<String[]> result);
}
