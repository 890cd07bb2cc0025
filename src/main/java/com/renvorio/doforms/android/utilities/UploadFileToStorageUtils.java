package com.renvorio.doforms.android.utilities;

/** The answer of a media upload to storage (BlobKeyUploader.uploadFile). */
public final class UploadFileToStorageUtils {

    private UploadFileToStorageUtils() {
    }

    /** responseCode is -1 until the server answered; blobkey names the stored file. */
    public static final class UploadResult {
        public int responseCode = -1;
        public String blobkey = "";
        public String fileName;
    }
}
