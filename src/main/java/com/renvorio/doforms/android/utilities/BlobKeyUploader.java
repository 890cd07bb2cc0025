/*
 * Uploads a form record's files to storage in two HTTP steps and keeps per-record blob keys in
 * SharedPreferences named "blobkeys_" plus the record key, keyed by file name. uploadFile first
 * POSTs JSON metadata, including any blob key saved by an earlier failed attempt, to the data
 * center's imageLabel endpoint, which answers with a file name, blob key and upload URL; it then
 * sends the file bytes to that URL. A failed second step saves the blob key so the next attempt
 * sends it again, and a successful one removes it. updateBlobKeys rewrites a record XML file,
 * adding a blobKey attribute to each node whose text names a file in the given map, and replaces
 * the file through a synced temporary copy.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.device.DeviceStringUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import org.elrovex.xform.parse.XFormParser;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class BlobKeyUploader {
    public static final BlobKeyUploader instance = new BlobKeyUploader();

    // Logs long text in chunks of 2000 characters
    public static void logLong(String TAG, String str) {
        // Recurses on the remainder, so a 4500-character string logs as lines of 2000, 2000 and
        // 500 characters, each prefixed with TAG and a space.
        if (str.length() > 2000) {
            Log.d("J", TAG + " " + str.substring(0, 2000));
            logLong(TAG, str.substring(2000));
            return;
        }
        Log.d("J", TAG + " " + str);
    }

    public static void removeBlobKey(Context context, String smsKey, String fileName) {
        try {
            // Each record has its own preferences file; commit() writes synchronously, and any
            // exception here is only printed.
            SharedPreferences.Editor mapEditor = context.getSharedPreferences("blobkeys_" + smsKey, Context.MODE_PRIVATE).edit();
            Log.i("J", "removeBlobkey smsKey:" + smsKey + " fileName: " + fileName);
            mapEditor.remove(fileName);
            mapEditor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveBlobKey(Context context, String smsKey, String fileName, String blobKey) {
        // Unlike removeBlobKey, exceptions from here propagate to the caller.
        SharedPreferences.Editor mapEditor = context.getSharedPreferences("blobkeys_" + smsKey, Context.MODE_PRIVATE).edit();
        Log.i("J", "saveBlobkey smsKey:" + smsKey + " fileName: " + fileName);
        DeviceStringUtils.logInfoConcat("saveBlobkey blobkey:", blobKey, "J");
        mapEditor.putString(fileName, blobKey);
        mapEditor.commit();
    }

    public static void updateBlobKeysRecursively(Node node, HashMap<String, String> mapFileNameBlobKey) {
        NodeList nodeValues = node.getChildNodes();
        for (int i = 0; i < nodeValues.getLength(); i++) {
            Node mainNode = nodeValues.item(i);
            // The candidate file name is the concatenated values of the node's direct children, so
            // an element holding one text node yields that text.
            String nodeName = "";
            for (int j = 0; j < mainNode.getChildNodes().getLength(); j++) {
                nodeName = DeviceStringUtils.newBuilderWith(nodeName).append(mainNode.getChildNodes().item(j).getNodeValue()).toString();
            }
            String markerFileName = nodeName;
            String blobKey = mapFileNameBlobKey.get(markerFileName);
            if (StringUtils.isNullOrEmpty(blobKey) && !StringUtils.isNullOrEmpty(markerFileName)) {
                // Fall back to the "<first>_<second>.gps" key built from the node text
                String[] markerNames = markerFileName.split(" ");
                // Only the first two space-separated parts are used, so "Point 7 north" is looked
                // up as "Point_7.gps"; text without a space gets no fallback lookup.
                if (markerNames.length >= 2) {
                    markerFileName = markerNames[0] + "_" + markerNames[1] + ".gps";
                    blobKey = mapFileNameBlobKey.get(markerFileName);
                }
            }
            if (!StringUtils.isNullOrEmpty(blobKey)) {
                Log.d("J", DeviceStringUtils.newBuilderTriple("updateBlobKeyRecursively fileName: ", nodeName, ", Node: ").append(mainNode.getNodeName()).append(", BlobKey: ").append(blobKey).toString());
                Node blobKeyAttr = null;
                if (mainNode.hasAttributes()) {
                    blobKeyAttr = mainNode.getAttributes().getNamedItem("blobKey");
                }
                // The key is escaped with the XML 1.0 rules before it is stored, so "&" becomes
                // "&amp;".
                String blobKey2 = org.apache.commons.text.StringEscapeUtils.ESCAPE_XML10.translate(blobKey);
                // An existing blobKey attribute is overwritten in place; otherwise one is added,
                // which requires the node to be an Element.
                if (blobKeyAttr != null) {
                    blobKeyAttr.setNodeValue(blobKey2);
                } else {
                    ((Element) mainNode).setAttribute("blobKey", blobKey2);
                }
            }
            // Recursion runs on every child whether or not it matched, so nested elements at any
            // depth are visited; nodes without children end the descent.
            updateBlobKeysRecursively(mainNode, mapFileNameBlobKey);
        }
    }

    /**
     * A parse failure is only printed and leaves the file untouched, while a failure after parsing
     * is printed and rethrown to the caller.
     */
    public static void updateBlobKeys(File markerXmlFile, HashMap<String, String> mapFileNameBlobKey) throws Exception {
        Document xmlDocument = null;
        try {
            // keyFileFlag selects encrypted handling for both reading the file here and writing it
            // back below.
            if (KeyStoreCrypto.keyFileFlag) {
                // the record is kept encrypted, as the uploader reads it
                xmlDocument = XFormParser.noExternalEntities(DocumentBuilderFactory.newInstance()).newDocumentBuilder().parse(
                        new ByteArrayInputStream(KeyStoreCrypto.getInstance().decryptXmlFileBytes(markerXmlFile.getAbsolutePath())));
            } else {
                xmlDocument = XFormParser.noExternalEntities(DocumentBuilderFactory.newInstance()).newDocumentBuilder().parse(markerXmlFile);
            }
        } catch (Exception e0) {
            e0.printStackTrace();
        }
        if (xmlDocument != null) {
            try {
                updateBlobKeysRecursively(xmlDocument, mapFileNameBlobKey);
                String str = AppUtils.nodeToXmlString(xmlDocument.getDocumentElement());
                // Adds a declaration when the serialized string lacks one.
                if (str.indexOf("<?xml") < 0) {
                    str = "<?xml version=\"1.0\"?>" + str;
                }
                logLong("updateBlobKeys", str);
                // When the file is not writable, the updated document is logged but not saved.
                if (markerXmlFile.canWrite()) {
                    // Writing to a ".tmp" sibling first means the original is replaced only after
                    // the new content is fully written, synced and checked.
                    File tmpFile = new File(markerXmlFile.getAbsolutePath() + ".tmp");
                    FileOutputStream fos = new FileOutputStream(tmpFile);
                    // written back encrypted, as the form screen saves the record (writeHexFile)
                    fos.write(KeyStoreCrypto.keyFileFlag ? KeyStoreCrypto.getInstance().encryptBytesToHex(str.getBytes()).getBytes() : str.getBytes());
                    fos.flush();
                    // sync() forces the bytes to storage before the rename makes the new file
                    // visible under the original name.
                    fos.getFD().sync();
                    fos.close();
                    // If the temporary file's end fails this check, the exception aborts before
                    // the original is replaced.
                    if (org.raltalor.collect.android.utilities.FileUtils.tailLooksCorrupt(tmpFile)) {
                        throw new Exception("updateBlobKeys save failed!");
                    }
                    // renameTo returns false instead of throwing, in which case the content is
                    // copied over the original and the temporary file deleted.
                    if (!tmpFile.renameTo(markerXmlFile)) {
                        org.raltalor.collect.android.utilities.FileUtils.copyFile(tmpFile, markerXmlFile);
                        tmpFile.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * The result keeps responseCode -1 and an empty blobkey unless the first request returns 200;
     * any exception is printed and the result returned as it stands.
     */
    public final UploadFileToStorageUtils.UploadResult uploadFile(Context context, String smsKey, File uploadFile) {
        UploadFileToStorageUtils.UploadResult uploadResult = new UploadFileToStorageUtils.UploadResult();
        uploadResult.responseCode = -1;
        uploadResult.blobkey = "";
        String uploadGetUrl = AppUtils.getDataCenterUrl(context) + "/dataview/imageLabel";
        try {
            String fileName = uploadFile.getName();
            long fileSize = uploadFile.length();
            String customerKey = CustomLayoutUtils.getCustomText(context, "CustomerKey", "");
            String mobileKey = AppUtils.getMobileKey(context);
            // Takes the text after the last dot, so "photo.jpg" gives "jpg", while a name without
            // a dot gives the whole name because lastIndexOf returns -1.
            String fileExt = uploadFile.getName().substring(uploadFile.getName().lastIndexOf(".") + 1);
            String mimeType = org.raltalor.collect.android.utilities.FileUtils.getMimeType(fileExt);
            // Missing or plain-text types are sent as a generic binary type.
            if (StringUtils.isNullOrEmpty(mimeType) || mimeType.equals("text/plain") || mimeType.equals("text/*")) {
                mimeType = "application/octet-stream";
            }
            uploadGetUrl = uploadGetUrl + "?resourcesData=UPLOAD_USE_BUCKET&label=1";
            Log.i("J", "Upload file: mimeType=" + mimeType + " file: " + uploadFile.getName());
            String blobKey = "";
            // Mode 0 equals MODE_PRIVATE, so this reads the same preferences file that saveBlobKey
            // writes.
            SharedPreferences blobKeys = context.getSharedPreferences("blobkeys_" + smsKey, 0);
            if (blobKeys.contains(fileName)) {
                blobKey = blobKeys.getString(fileName, "");
            }
            DeviceStringUtils.logInfoJoined("getBlobKey smsKey: ", smsKey, "blobkey: ", blobKey, "J");
            // File names containing "$$M" add an extra type parameter to the request URL.
            if (uploadFile.getName().contains("$$M")) {
                uploadGetUrl = uploadGetUrl + "&type=inputAttachment_Uploaded";
                Log.d("J", "Uploading file for attachment");
            }
            Log.d("J", "URL: " + uploadGetUrl);
            JSONObject jsonResponse = new JSONObject();
            MultipartRequest request = new MultipartRequest(uploadGetUrl, HttpConnUtil.METHOD.POST, 0);
            jsonResponse.put("fileName", fileName);
            jsonResponse.put("fileSize", String.valueOf(fileSize));
            jsonResponse.put("contentType", mimeType);
            jsonResponse.put("type", mimeType);
            jsonResponse.put("customerKey", customerKey);
            jsonResponse.put("recordKey", smsKey);
            jsonResponse.put("mobileKey", mobileKey);
            // Empty unless an earlier upload of this file for this record failed and saved its
            // key.
            jsonResponse.put("blobKey", blobKey);
            Log.d("J", "uploadFileToStorage: " + jsonResponse);
            request.writeRawBody(jsonResponse.toString());
            request.execute();
            int responseCode = request.responseCode;
            Log.d("J", "Get Access Token response code: " + responseCode);
            // Any other code leaves the default result, with nothing saved or removed.
            if (responseCode == 200) {
                String jsonResponseStr = request.getResponseText();
                Log.d("J", "Get Access Token response received");
                JSONObject jsonResponse2 = new JSONObject(jsonResponseStr);
                // The server's FileName goes into the Content-Disposition header, while the result
                // keeps the local file name.
                String fileName2 = jsonResponse2.getString("FileName");
                String blobkey = jsonResponse2.getString("BlobKey");
                uploadResult.blobkey = blobkey;
                uploadResult.fileName = fileName;
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", mimeType);
                headers.put("Content-Disposition", "filename=\"" + fileName2 + "\"");
                String uploadURL = jsonResponse2.getString("UploadUrl");
                MultipartRequest upload = new MultipartRequest(uploadURL, headers);
                upload.writeFile(uploadFile);
                upload.execute();
                int responseCode2 = upload.responseCode;
                // The returned code comes from this second request, so a caller sees 200 only when
                // both steps returned 200.
                uploadResult.responseCode = responseCode2;
                String uploadResponseStr = upload.getResponseText();
                Log.i("J", "uploadFileToStorage: uploadResponse Code: " + responseCode2 + " Upload Response:" + uploadResponseStr);
                // Saving the key makes the next attempt send the same blob key; success removes it
                // so later uploads start fresh.
                if (responseCode2 != 200) {
                    Log.i("J", "uploadFileToStorage: Upload failed");
                    saveBlobKey(context, smsKey, fileName, blobkey);
                } else {
                    removeBlobKey(context, smsKey, fileName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uploadResult;
    }
}
