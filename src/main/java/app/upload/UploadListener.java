package app.upload;

import java.util.ArrayList;

public interface UploadListener
{
	public void progressUpdate(int index, int progress);
	/**
	 * Raw ArrayList leaves the element type unchecked, so listeners must cast each entry.
	 */
	public void uploadingComplete(ArrayList result);
}
