/*
 * Uploads finished form instances from the device to a server in an Android background task. For
 * each instance path it gathers the instance XML and its sibling files from the external folder
 * and a mirrored internal folder, and sorts them by extension, size limit and corruption checks.
 * It then posts the XML in a multipart request to get a record key, uploads the media files one at
 * a time, writes the returned blob keys into the XML and posts that XML again marked completed.
 * SharedPreferences files named after the record key remember which media were sent and keep a
 * backup of the blob keys, so an interrupted run can resume. Result rows gather in one shared
 * list, which the listener receives on the UI thread from onPostExecute or onCancelled; the
 * response-code and record-key fields are shared between the background loop and the cancel path.
 */
package org.raltalor.collect.android.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import app.upload.UploadListener;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.StripeStatusSyncActivity;
import com.renvorio.doforms.android.listeners.ProgressListener;
import com.renvorio.doforms.android.listeners.SupportLogSendListener;
import com.renvorio.doforms.android.tasks.SupportLogSendTask;
import com.renvorio.doforms.android.tasks.UpdateDispatchStatusTask;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.BlobKeyUploader;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.DispatchStatusSender;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;
import com.renvorio.doforms.android.utilities.MultipartRequest;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.utilities.StripePaymentUtils;
import com.renvorio.doforms.android.utilities.UploadFileToStorageUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.elrovex.xform.parse.XFormParser;

import multipart.FilePart;
import multipart.StringPart;

import org.json.JSONObject;
import org.raltalor.collect.android.activities.InstanceUploaderActivity;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import paths.StoragePaths;

/**
 * Background task whose input is instance file paths, whose progress values are (current, total)
 * pairs and whose output is a list of String arrays. Each array starts with the instance path,
 * then a status such as "upload_failed" or "big_file", then a detail, and sometimes a response
 * code.
 */
public final class InstanceUploaderTask extends AsyncTask<String, Integer, ArrayList> {

	public static final int      DEFAULT_FLAGS  = 0;
	private static final String  t              = "InstanceUploaderTask";
	/**
	 * When false, media files that pass the checks are not queued, and a successful instance gets
	 * "non-media sent" as its status field instead of an empty string.
	 */
	public boolean               sendMedia;
	/**
	 * Endpoint for both the first XML post and the completing post of every instance; it must be
	 * set before the task is executed.
	 */
	public String                sUrl;
	/**
	 * Path of the instance currently being processed; onCancelled uses it to build the row for the
	 * interrupted instance.
	 */
	public String                mCurrentPath   = "";
	/**
	 * Record key of the current instance. It is read from the database, blanked when unusable,
	 * replaced by the key in the server reply, and used as the SharedPreferences file name for
	 * sent-media markers and the blob-key backup.
	 */
	public String                smsKey  = "";
	/**
	 * Receiver of progress and completion callbacks; every access is inside synchronized(this) so
	 * the setter and the UI-thread callbacks agree on it.
	 */
	public UploadListener        mStateListener;
	/**
	 * -1 means no usable response yet. It holds the first post's code, is reset to -1 after that
	 * post and then takes the completing post's code; 201 together with a media code of 200 marks
	 * success.
	 */
	public int                   mResponseCode  = -1;
	/**
	 * Code of the last media upload. Each instance starts with 200 so that an instance with no
	 * media can still count as a success in the final check.
	 */
	public int                   mResponseCodeMedia = -1;
	public ArrayList             results;
	/**
	 * Reset to true for each instance, set to false just before the first post when no record key
	 * is known, and set true again once the server returns a key.
	 */
	public boolean               isNeedUpload = true;
	/**
	 * With "check_big_file", files above the size limit are held back and reported as "big_file";
	 * any other value sends them regardless of size. It is forced to "ok_all_big_file" when the
	 * task does not run from the uploader activity, and "check_first_big_file" reverts to
	 * "check_big_file" after an instance finishes.
	 */
	public String 				action = "check_big_file";
	/**
	 * Used for preferences, database access and string resources; it must be set before any method
	 * that touches those runs.
	 */
	public Context context;
	/**
	 * Serializes the whole map as JSON into the "BlobKeys" entry of the preferences file named by
	 * the record key, replacing the earlier backup. commit writes synchronously, so the backup is
	 * on disk before the next media upload starts.
	 */
	public final void saveBlobKeys( String smsKey_, HashMap<String, String> blobKeys )
	{
		SharedPreferences sharedPref =
				context.getSharedPreferences( smsKey_,
				                              Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = sharedPref.edit();
		Gson gson = new Gson();
		String hashMapString = gson.toJson( blobKeys );
		Log.i( t, "backupBlobKeys smsKey:" + smsKey_ + ", size:"
		          + blobKeys.size() + ", " + hashMapString );
		editor.putString( "BlobKeys", hashMapString );
		editor.commit();

	}

	/**
	 * Stores an empty string rather than removing the entry. restorePreviousBlobKeys only acts on
	 * a non-empty map, so it then sees no backup.
	 */
	public final void clearBlobKeys( String smsKey_ )
	{
		SharedPreferences sharedPref =
				context.getSharedPreferences( smsKey_,
				                              Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = sharedPref.edit();
		Log.i( t, "clearBlobKeys smsKey:" + smsKey_ );
		editor.putString( "BlobKeys", "" );
		editor.commit();
	}

	/**
	 * Walks the DOM recursively. For each child it joins the values of the child's direct children
	 * into a file name, resolves that name in the XML's folder, and checks whether the name
	 * contains formId or has a media extension. If so and the file is missing or empty, it blanks
	 * the node text, records the name when the node has required="true", and deletes the empty
	 * file. It returns true if any node at or below this one was blanked. Example: xmlFile
	 * "/a/b/f.xml" and node text "img1.jpg" lead to a check of "/a/b/img1.jpg".
	 */
	public static boolean clearInvalidNodes( Node node, String xmlFile, String formId, Vector<String> requiredNodes ) {
		boolean ret = false;
		NodeList nodeList = null;
		// xmlFile must contain a '/'; otherwise lastIndexOf returns -1 and substring throws.
		String currentFolder = xmlFile.substring(0,xmlFile.lastIndexOf("/"));
		nodeList = node.getChildNodes();
		for ( int i = 0; i < nodeList.getLength(); ++i )
		{
			Node child = nodeList.item( i );
			String fileName = "";
			for(int ii=0;ii<child.getChildNodes().getLength();ii++){
				fileName = fileName + child.getChildNodes().item( ii).getNodeValue();
			}
			if ( !StringUtils.isNullOrEmpty( fileName ) )
			{
				String reqStr = "";
				Node reqNode = null;
				if(child.hasAttributes()) {
					reqNode = child.getAttributes().getNamedItem("required");
				}
				File file = new File(currentFolder + "/" + fileName);
				boolean bExistedFile = file.exists();
				if(reqNode != null) {
					reqStr = reqNode.getNodeValue();
				}
				if ( fileName.contains( formId ) || isMediaFile( file ) ) {
					Log.d(t, "clearInvalidImage fileName: " + file.getAbsolutePath() + ", size:" + file.length() + ", bExistedFile:" + bExistedFile +", reqStr:" + reqStr + ", Node: "  + child.getNodeName());
					
					// File.length() returns 0 for a missing file as well, so both cases reach this
					// branch.
					if( !bExistedFile || file.length() == 0 ) {
						// add to requiredFileList if ref is required
						child.getChildNodes().item( 0 ).setNodeValue( "" );
						if("true".equals(reqStr)) {
							requiredNodes.add(fileName);
						}
						// This also runs for a missing file, where delete simply returns false and
						// the log shows that.
						if(file.length() == 0) {
							Log.d(t, "clearInvalidImage fileName: " + file.getAbsolutePath() + ", delete: " + file.delete());
						}
						ret = true;
					}
				}
			}
			// The non-short-circuit | makes the recursion run even after a match. It has side
			// effects (blanking, collecting names, deleting), so every subtree must be visited.
			ret = ret | clearInvalidNodes( child, xmlFile, formId, requiredNodes );
		}
		return ret;
	}

	/**
	 * Depth-first search for the element whose text equals mediaFile; it returns that element's
	 * name. Text that differs from mediaFile and contains a space is rewritten as its first two
	 * words joined by "_" plus ".gps". Example: text "12.3 45.6" becomes "12.3_45.6.gps" and so
	 * matches a media file of that name.
	 */
	public static String findDataNameInNode( Node node, String mediaFile )
	{
		// The child count is read once before the loop, which is fine because the tree is not
		// changed during the search.
		for ( int i = 0, childCnt = node.getChildNodes().getLength(); i < childCnt; ++i )
		{
			Node child = node.getChildNodes().item( i );
			
			String fileName = "";
			for( int ii = 0; ii < child.getChildNodes().getLength(); ii++ )
				fileName += child.getChildNodes().item(ii).getNodeValue();
			if( !mediaFile.equals( fileName ) && !StringUtils.isNullOrEmpty( fileName ) )
			{
				final String[] fileNameSplit =
						fileName.split( " " );
				if ( fileNameSplit.length >= 2 )
				{
					fileName =
							fileNameSplit[0] + "_"
							+ fileNameSplit[1]
							+ ".gps";
				}
			}
			
			// A match returns at once. Otherwise the search descends into this child, and the
			// first non-null hit from any subtree is returned unchanged.
			if ( mediaFile.equals( fileName ) )
			{
				android.util.Log.d( t,
			                        "getDataNameByMediaFile fileName: " + fileName + ", Node: "
			                        + child.getNodeName() );
			    return child.getNodeName();
			}
			else
			{
				String childValue =
						findDataNameInNode( child,
						                    mediaFile );
				if ( childValue != null )
				{
					return childValue;
				}
			}
		}

		// null when no element in this subtree holds mediaFile; callers then add nothing to their
		// list of required names.
		return null;
	}

	/**
	 * Takes the text after the last dot as the extension; a name with no dot yields the whole
	 * name, because lastIndexOf returns -1 and substring(0) follows. Names containing "$$M" count
	 * as media regardless of extension. Otherwise the lower-cased extension is checked against the
	 * image list, then the audio list, then the video list, and the first hit gives true. Example:
	 * "photo.JPG" gives "jpg", found in the image list, so true; "notes.txt" matches no list, so
	 * false.
	 */
	public static boolean isMediaFile(File file){
		int iStart = file.getName().lastIndexOf( "." );
		String fileExt = file.getName().substring(iStart+1);
		boolean bRet = true;
		// The empty branch keeps the initial true.
		if ( file.getName().contains( "$$M" ) ) {
			
		} else
		{
			// The lists are rebuilt on every call, and Vector.contains scans them linearly;
			// repeated entries do not change the outcome.
			Vector<String> imageExtList = new Vector<String>();
			imageExtList.add("gps");
			imageExtList.add("001");
			imageExtList.add("2bp");
			imageExtList.add("411");
			imageExtList.add("8pbs");
			imageExtList.add("8xi");
			imageExtList.add("abm");
			imageExtList.add("acr");
			imageExtList.add("adc");
			imageExtList.add("afx");
			imageExtList.add("agif");
			imageExtList.add("agp");
			imageExtList.add("aic");
			imageExtList.add("ais");
			imageExtList.add("albm");
			imageExtList.add("apd");
			imageExtList.add("apm");
			imageExtList.add("apng");
			imageExtList.add("arr");
			imageExtList.add("art");
			imageExtList.add("artwork");
			imageExtList.add("arw");
			imageExtList.add("arw");
			imageExtList.add("asw");
			imageExtList.add("avatar");
			imageExtList.add("awd");
			imageExtList.add("awd");
			imageExtList.add("blkrt");
			imageExtList.add("blz");
			imageExtList.add("bm2");
			imageExtList.add("bmc");
			imageExtList.add("bmf");
			imageExtList.add("bmp");
			imageExtList.add("brk");
			imageExtList.add("brt");
			imageExtList.add("c4");
			imageExtList.add("cal");
			imageExtList.add("cals");
			imageExtList.add("cam");
			imageExtList.add("can");
			imageExtList.add("cd5");
			imageExtList.add("cdc");
			imageExtList.add("cdg");
			imageExtList.add("ce");
			imageExtList.add("cimg");
			imageExtList.add("cin");
			imageExtList.add("cit");
			imageExtList.add("cpc");
			imageExtList.add("cpd");
			imageExtList.add("cpg");
			imageExtList.add("cps");
			imageExtList.add("cpt");
			imageExtList.add("cpx");
			imageExtList.add("cr2");
			imageExtList.add("crw");
			imageExtList.add("csf");
			imageExtList.add("ct");
			imageExtList.add("cut");
			imageExtList.add("dcm");
			imageExtList.add("dcr");
			imageExtList.add("dcx");
			imageExtList.add("ddb");
			imageExtList.add("dds");
			imageExtList.add("dib");
			imageExtList.add("djv");
			imageExtList.add("djvu");
			imageExtList.add("dng");
			imageExtList.add("dpx");
			imageExtList.add("dt2");
			imageExtList.add("dtw");
			imageExtList.add("dvl");
			imageExtList.add("ecw");
			imageExtList.add("erf");
			imageExtList.add("exr");
			imageExtList.add("fac");
			imageExtList.add("face");
			imageExtList.add("fal");
			imageExtList.add("fax");
			imageExtList.add("fbm");
			imageExtList.add("fil");
			imageExtList.add("fits");
			imageExtList.add("fpg");
			imageExtList.add("fpx");
			imageExtList.add("frm");
			imageExtList.add("gbr");
			imageExtList.add("gfb");
			imageExtList.add("gif");
			imageExtList.add("gih");
			imageExtList.add("gim");
			imageExtList.add("gmbck");
			imageExtList.add("gp4");
			imageExtList.add("gpd");
			imageExtList.add("gro");
			imageExtList.add("grob");
			imageExtList.add("gry");
			imageExtList.add("hdp");
			imageExtList.add("hdr");
			imageExtList.add("hf");
			imageExtList.add("hpi");
			imageExtList.add("hr");
			imageExtList.add("hrf");
			imageExtList.add("ic1");
			imageExtList.add("ic2");
			imageExtList.add("ic3");
			imageExtList.add("ica");
			imageExtList.add("icb");
			imageExtList.add("icn");
			imageExtList.add("icon");
			imageExtList.add("ilbm");
			imageExtList.add("img");
			imageExtList.add("imj");
			imageExtList.add("info");
			imageExtList.add("ink");
			imageExtList.add("int");
			imageExtList.add("ipx");
			imageExtList.add("itc2");
			imageExtList.add("ithmb");
			imageExtList.add("ivr");
			imageExtList.add("j");
			imageExtList.add("j2c");
			imageExtList.add("j2k");
			imageExtList.add("jas");
			imageExtList.add("jb2");
			imageExtList.add("jbf");
			imageExtList.add("jbig");
			imageExtList.add("jbmp");
			imageExtList.add("jbr");
			imageExtList.add("jfi");
			imageExtList.add("jfif");
			imageExtList.add("jia");
			imageExtList.add("jif");
			imageExtList.add("jiff");
			imageExtList.add("jng");
			imageExtList.add("jp2");
			imageExtList.add("jpc");
			imageExtList.add("jpd");
			imageExtList.add("jpe");
			imageExtList.add("jpeg");
			imageExtList.add("jpf");
			imageExtList.add("jpg");
			imageExtList.add("jps");
			imageExtList.add("jpx");
			imageExtList.add("jtf");
			imageExtList.add("jwl");
			imageExtList.add("jxr");
			imageExtList.add("kdc");
			imageExtList.add("kdk");
			imageExtList.add("kfx");
			imageExtList.add("kic");
			imageExtList.add("kodak");
			imageExtList.add("kpg");
			imageExtList.add("lbm");
			imageExtList.add("mac");
			imageExtList.add("mat");
			imageExtList.add("max");
			imageExtList.add("mbm");
			imageExtList.add("mcs");
			imageExtList.add("mef");
			imageExtList.add("met");
			imageExtList.add("mic");
			imageExtList.add("mip");
			imageExtList.add("mix");
			imageExtList.add("mng");
			imageExtList.add("mnr");
			imageExtList.add("mos");
			imageExtList.add("mpf");
			imageExtList.add("mrb");
			imageExtList.add("mrw");
			imageExtList.add("msk");
			imageExtList.add("msp");
			imageExtList.add("ncd");
			imageExtList.add("ncr");
			imageExtList.add("nct");
			imageExtList.add("nef");
			imageExtList.add("neo");
			imageExtList.add("nrw");
			imageExtList.add("odi");
			imageExtList.add("omf");
			imageExtList.add("orf");
			imageExtList.add("ota");
			imageExtList.add("otb");
			imageExtList.add("oti");
			imageExtList.add("pac");
			imageExtList.add("pal");
			imageExtList.add("pap");
			imageExtList.add("pat");
			imageExtList.add("pbm");
			imageExtList.add("pc1");
			imageExtList.add("pc2");
			imageExtList.add("pc3");
			imageExtList.add("pcd");
			imageExtList.add("pcx");
			imageExtList.add("pdd");
			imageExtList.add("pdn");
			imageExtList.add("pe4");
			imageExtList.add("pe4");
			imageExtList.add("pef");
			imageExtList.add("pfr");
			imageExtList.add("pgm");
			imageExtList.add("pi1");
			imageExtList.add("pi2");
			imageExtList.add("pi2");
			imageExtList.add("pi3");
			imageExtList.add("pi4");
			imageExtList.add("pi5");
			imageExtList.add("pi6");
			imageExtList.add("pic");
			imageExtList.add("pic");
			imageExtList.add("pic");
			imageExtList.add("picnc");
			imageExtList.add("pict");
			imageExtList.add("pictclippi");
			imageExtList.add("pix");
			imageExtList.add("pix");
			imageExtList.add("pm");
			imageExtList.add("pm3");
			imageExtList.add("pmg");
			imageExtList.add("png");
			imageExtList.add("pni");
			imageExtList.add("pnm");
			imageExtList.add("pnt");
			imageExtList.add("pntg");
			imageExtList.add("pov");
			imageExtList.add("pov");
			imageExtList.add("pp4");
			imageExtList.add("pp5");
			imageExtList.add("ppf");
			imageExtList.add("ppm");
			imageExtList.add("prw");
			imageExtList.add("psb");
			imageExtList.add("psd");
			imageExtList.add("psf");
			imageExtList.add("psp");
			imageExtList.add("pspbrush");
			imageExtList.add("pspimage");
			imageExtList.add("ptg");
			imageExtList.add("ptx");
			imageExtList.add("ptx");
			imageExtList.add("pvr");
			imageExtList.add("pwp");
			imageExtList.add("px");
			imageExtList.add("pxm");
			imageExtList.add("pxr");
			imageExtList.add("pzp");
			imageExtList.add("qif");
			imageExtList.add("qti");
			imageExtList.add("qtif");
			imageExtList.add("raf");
			imageExtList.add("ras");
			imageExtList.add("raw");
			imageExtList.add("rgb");
			imageExtList.add("rgb");
			imageExtList.add("ric");
			imageExtList.add("rif");
			imageExtList.add("riff");
			imageExtList.add("rix");
			imageExtList.add("rle");
			imageExtList.add("rsb");
			imageExtList.add("rsr");
			imageExtList.add("rw2");
			imageExtList.add("s2mv");
			imageExtList.add("sar");
			imageExtList.add("scg");
			imageExtList.add("sci");
			imageExtList.add("scp");
			imageExtList.add("sct");
			imageExtList.add("scu");
			imageExtList.add("sdr");
			imageExtList.add("sff");
			imageExtList.add("sfw");
			imageExtList.add("sgi");
			imageExtList.add("shg");
			imageExtList.add("sid");
			imageExtList.add("sig");
			imageExtList.add("sim");
			imageExtList.add("skitch");
			imageExtList.add("sld");
			imageExtList.add("smp");
			imageExtList.add("spc");
			imageExtList.add("spe");
			imageExtList.add("spiff");
			imageExtList.add("spp");
			imageExtList.add("spr");
			imageExtList.add("spu");
			imageExtList.add("sr");
			imageExtList.add("sr2");
			imageExtList.add("srf");
			imageExtList.add("ste");
			imageExtList.add("sumo");
			imageExtList.add("sun");
			imageExtList.add("suniff");
			imageExtList.add("sup");
			imageExtList.add("sva");
			imageExtList.add("t2b");
			imageExtList.add("taac");
			imageExtList.add("tb0");
			imageExtList.add("tex");
			imageExtList.add("tg4");
			imageExtList.add("tga");
			imageExtList.add("thm");
			imageExtList.add("thm");
			imageExtList.add("tif");
			imageExtList.add("tif");
			imageExtList.add("tiff");
			imageExtList.add("tjp");
			imageExtList.add("tn1");
			imageExtList.add("tn2");
			imageExtList.add("tn3");
			imageExtList.add("tny");
			imageExtList.add("tpi");
			imageExtList.add("trif");
			imageExtList.add("u");
			imageExtList.add("ufo");
			imageExtList.add("urt");
			imageExtList.add("v");
			imageExtList.add("vda");
			imageExtList.add("vff");
			imageExtList.add("vic");
			imageExtList.add("viff");
			imageExtList.add("vna");
			imageExtList.add("vss");
			imageExtList.add("vst");
			imageExtList.add("wb1");
			imageExtList.add("wbc");
			imageExtList.add("wbd");
			imageExtList.add("wbm");
			imageExtList.add("wbmp");
			imageExtList.add("wbz");
			imageExtList.add("wdp");
			imageExtList.add("web");
			imageExtList.add("wi");
			imageExtList.add("wic");
			imageExtList.add("wmp");
			imageExtList.add("wvl");
			imageExtList.add("x3f");
			imageExtList.add("xbm");
			imageExtList.add("xcf");
			imageExtList.add("xpm");
			imageExtList.add("xwd");
			imageExtList.add("y");
			imageExtList.add("yuv");
			imageExtList.add("zif");
			
			// An image hit returns true without building the audio and video lists.
			if(imageExtList.contains(fileExt.toLowerCase())) {
				bRet = true;
			} else {
				bRet = false;
				
				Vector<String> audioExtList = new Vector<String>();
				audioExtList.add("3ga");
				audioExtList.add("3gpp");
				audioExtList.add("4mp");
				audioExtList.add("669");
				audioExtList.add("6cm");
				audioExtList.add("8cm");
				audioExtList.add("8med");
				audioExtList.add("8svx");
				audioExtList.add("a2m");
				audioExtList.add("aa");
				audioExtList.add("aa3");
				audioExtList.add("aac");
				audioExtList.add("aax");
				audioExtList.add("abc");
				audioExtList.add("abm");
				audioExtList.add("ac3");
				audioExtList.add("acd");
				audioExtList.add("acd-bak");
				audioExtList.add("acd-zip");
				audioExtList.add("acm");
				audioExtList.add("act");
				audioExtList.add("adg");
				audioExtList.add("afc");
				audioExtList.add("agm");
				audioExtList.add("ahx");
				audioExtList.add("aif");
				audioExtList.add("aifc");
				audioExtList.add("aiff");
				audioExtList.add("ais");
				audioExtList.add("akp");
				audioExtList.add("al");
				audioExtList.add("alaw");
				audioExtList.add("all");
				audioExtList.add("amf");
				audioExtList.add("amr");
				audioExtList.add("ams");
				audioExtList.add("ams");
				audioExtList.add("aob");
				audioExtList.add("ape");
				audioExtList.add("apf");
				audioExtList.add("apl");
				audioExtList.add("ase");
				audioExtList.add("at3");
				audioExtList.add("atrac");
				audioExtList.add("au");
				audioExtList.add("aud");
				audioExtList.add("aup");
				audioExtList.add("avr");
				audioExtList.add("awb");
				audioExtList.add("ay");
				audioExtList.add("band");
				audioExtList.add("bap");
				audioExtList.add("bdd");
				audioExtList.add("box");
				audioExtList.add("bun");
				audioExtList.add("bwf");
				audioExtList.add("c01");
				audioExtList.add("caf");
				audioExtList.add("cda");
				audioExtList.add("cdda");
				audioExtList.add("cdr");
				audioExtList.add("cel");
				audioExtList.add("cfa");
				audioExtList.add("cidb");
				audioExtList.add("cmf");
				audioExtList.add("copy");
				audioExtList.add("cpr");
				audioExtList.add("cpt");
				audioExtList.add("csh");
				audioExtList.add("cwp");
				audioExtList.add("d00");
				audioExtList.add("d01");
				audioExtList.add("dcf");
				audioExtList.add("dcm");
				audioExtList.add("dct");
				audioExtList.add("ddt");
				audioExtList.add("dewf");
				audioExtList.add("df2");
				audioExtList.add("dfc");
				audioExtList.add("dig");
				audioExtList.add("dig");
				audioExtList.add("dls");
				audioExtList.add("dm");
				audioExtList.add("dmf");
				audioExtList.add("dmsa");
				audioExtList.add("dmse");
				audioExtList.add("drg");
				audioExtList.add("dsf");
				audioExtList.add("dsm");
				audioExtList.add("dsp");
				audioExtList.add("dss");
				audioExtList.add("dtm");
				audioExtList.add("dts");
				audioExtList.add("dtshd");
				audioExtList.add("dvf");
				audioExtList.add("dwd");
				audioExtList.add("ear");
				audioExtList.add("efa");
				audioExtList.add("efe");
				audioExtList.add("efk");
				audioExtList.add("efq");
				audioExtList.add("efs");
				audioExtList.add("efv");
				audioExtList.add("emd");
				audioExtList.add("emp");
				audioExtList.add("emx");
				audioExtList.add("esps");
				audioExtList.add("expression");
				audioExtList.add("f2r");
				audioExtList.add("f32");
				audioExtList.add("f3r");
				audioExtList.add("f4a");
				audioExtList.add("f64");
				audioExtList.add("far");
				audioExtList.add("fff");
				audioExtList.add("flac");
				audioExtList.add("flp");
				audioExtList.add("fls");
				audioExtList.add("frg");
				audioExtList.add("fsm");
				audioExtList.add("fzb");
				audioExtList.add("fzf");
				audioExtList.add("fzv");
				audioExtList.add("g721");
				audioExtList.add("g723");
				audioExtList.add("g726");
				audioExtList.add("gig");
				audioExtList.add("gp5");
				audioExtList.add("gpk");
				audioExtList.add("groove");
				audioExtList.add("gsm");
				audioExtList.add("gsm");
				audioExtList.add("h0");
				audioExtList.add("hdp");
				audioExtList.add("hma");
				audioExtList.add("hsb");
				audioExtList.add("ics");
				audioExtList.add("iff");
				audioExtList.add("imf");
				audioExtList.add("imp");
				audioExtList.add("ins");
				audioExtList.add("ins");
				audioExtList.add("it");
				audioExtList.add("iti");
				audioExtList.add("its");
				audioExtList.add("jam");
				audioExtList.add("jam");
				audioExtList.add("k25");
				audioExtList.add("k26");
				audioExtList.add("kar");
				audioExtList.add("kin");
				audioExtList.add("kit");
				audioExtList.add("kmp");
				audioExtList.add("koz");
				audioExtList.add("koz");
				audioExtList.add("kpl");
				audioExtList.add("krz");
				audioExtList.add("ksc");
				audioExtList.add("ksf");
				audioExtList.add("kt2");
				audioExtList.add("kt3");
				audioExtList.add("ktp");
				audioExtList.add("l");
				audioExtList.add("la");
				audioExtList.add("lqt");
				audioExtList.add("lso");
				audioExtList.add("lvp");
				audioExtList.add("lwv");
				audioExtList.add("m1a");
				audioExtList.add("m3u");
				audioExtList.add("m4a");
				audioExtList.add("m4b");
				audioExtList.add("m4p");
				audioExtList.add("m4r");
				audioExtList.add("ma1");
				audioExtList.add("mdl");
				audioExtList.add("med");
				audioExtList.add("mgv");
				audioExtList.add("mid");
				audioExtList.add("midi");
				audioExtList.add("miniusf");
				audioExtList.add("mka");
				audioExtList.add("mlp");
				audioExtList.add("mmf");
				audioExtList.add("mmm");
				audioExtList.add("mmp");
				audioExtList.add("mo3");
				audioExtList.add("mod");
				audioExtList.add("mp1");
				audioExtList.add("mp2");
				audioExtList.add("mp3");
				audioExtList.add("mpa");
				audioExtList.add("mpc");
				audioExtList.add("mpga");
				audioExtList.add("mpu");
				audioExtList.add("mp_");
				audioExtList.add("mscx");
				audioExtList.add("mscz");
				audioExtList.add("msv");
				audioExtList.add("mt2");
				audioExtList.add("mt9");
				audioExtList.add("mte");
				audioExtList.add("mti");
				audioExtList.add("mtm");
				audioExtList.add("mtp");
				audioExtList.add("mts");
				audioExtList.add("mus");
				audioExtList.add("mws");
				audioExtList.add("mxl");
				audioExtList.add("mzp");
				audioExtList.add("nap");
				audioExtList.add("nki");
				audioExtList.add("nra");
				audioExtList.add("nrt");
				audioExtList.add("nsa");
				audioExtList.add("nsf");
				audioExtList.add("nst");
				audioExtList.add("ntn");
				audioExtList.add("nvf");
				audioExtList.add("nwc");
				audioExtList.add("odm");
				audioExtList.add("oga");
				audioExtList.add("ogg");
				audioExtList.add("okt");
				audioExtList.add("oma");
				audioExtList.add("omf");
				audioExtList.add("omg");
				audioExtList.add("omx");
				audioExtList.add("ots");
				audioExtList.add("ove");
				audioExtList.add("ovw");
				audioExtList.add("ovw");
				audioExtList.add("pac");
				audioExtList.add("pat");
				audioExtList.add("pbf");
				audioExtList.add("pca");
				audioExtList.add("pcast");
				audioExtList.add("pcg");
				audioExtList.add("pcm");
				audioExtList.add("peak");
				audioExtList.add("phy");
				audioExtList.add("pk");
				audioExtList.add("pla");
				audioExtList.add("pls");
				audioExtList.add("pna");
				audioExtList.add("ppc");
				audioExtList.add("ppcx");
				audioExtList.add("prg");
				audioExtList.add("prg");
				audioExtList.add("psf");
				audioExtList.add("psm");
				audioExtList.add("ptf");
				audioExtList.add("ptm");
				audioExtList.add("pts");
				audioExtList.add("pvc");
				audioExtList.add("qcp");
				audioExtList.add("r");
				audioExtList.add("r1m");
				audioExtList.add("ra");
				audioExtList.add("ram");
				audioExtList.add("raw");
				audioExtList.add("rax");
				audioExtList.add("rbs");
				audioExtList.add("rbs");
				audioExtList.add("rcy");
				audioExtList.add("rex");
				audioExtList.add("rfl");
				audioExtList.add("rip");
				audioExtList.add("rmf");
				audioExtList.add("rmi");
				audioExtList.add("rmj");
				audioExtList.add("rmm");
				audioExtList.add("rmx");
				audioExtList.add("rng");
				audioExtList.add("rns");
				audioExtList.add("rol");
				audioExtList.add("rsn");
				audioExtList.add("rso");
				audioExtList.add("rti");
				audioExtList.add("rtm");
				audioExtList.add("rts");
				audioExtList.add("rvx");
				audioExtList.add("rx2");
				audioExtList.add("s3i");
				audioExtList.add("s3m");
				audioExtList.add("s3z");
				audioExtList.add("saf");
				audioExtList.add("sam");
				audioExtList.add("sap");
				audioExtList.add("sb");
				audioExtList.add("sbg");
				audioExtList.add("sbi");
				audioExtList.add("sbk");
				audioExtList.add("sc2");
				audioExtList.add("sd");
				audioExtList.add("sd");
				audioExtList.add("sd2");
				audioExtList.add("sd2f");
				audioExtList.add("sdat");
				audioExtList.add("sdii");
				audioExtList.add("sds");
				audioExtList.add("sdt");
				audioExtList.add("sdx");
				audioExtList.add("seg");
				audioExtList.add("seq");
				audioExtList.add("ses");
				audioExtList.add("sf");
				audioExtList.add("sf2");
				audioExtList.add("sfk");
				audioExtList.add("sfl");
				audioExtList.add("shn");
				audioExtList.add("sib");
				audioExtList.add("sid");
				audioExtList.add("sid");
				audioExtList.add("smf");
				audioExtList.add("smp");
				audioExtList.add("snd");
				audioExtList.add("snd");
				audioExtList.add("snd");
				audioExtList.add("sng");
				audioExtList.add("sng");
				audioExtList.add("sou");
				audioExtList.add("sppack");
				audioExtList.add("sprg");
				audioExtList.add("spx");
				audioExtList.add("sseq");
				audioExtList.add("sseq");
				audioExtList.add("ssnd");
				audioExtList.add("stm");
				audioExtList.add("stx");
				audioExtList.add("sty");
				audioExtList.add("svx");
				audioExtList.add("sw");
				audioExtList.add("swa");
				audioExtList.add("syh");
				audioExtList.add("syn");
				audioExtList.add("syw");
				audioExtList.add("syx");
				audioExtList.add("td0");
				audioExtList.add("tfmx");
				audioExtList.add("thx");
				audioExtList.add("toc");
				audioExtList.add("tsp");
				audioExtList.add("txw");
				audioExtList.add("u");
				audioExtList.add("ub");
				audioExtList.add("ulaw");
				audioExtList.add("ult");
				audioExtList.add("ulw");
				audioExtList.add("uni");
				audioExtList.add("usf");
				audioExtList.add("usflib");
				audioExtList.add("uw");
				audioExtList.add("uwf");
				audioExtList.add("vag");
				audioExtList.add("val");
				audioExtList.add("vap");
				audioExtList.add("vc3");
				audioExtList.add("vgm");
				audioExtList.add("vgz");
				audioExtList.add("vmd");
				audioExtList.add("vmf");
				audioExtList.add("vmf");
				audioExtList.add("voc");
				audioExtList.add("voi");
				audioExtList.add("vox");
				audioExtList.add("vpm");
				audioExtList.add("vqf");
				audioExtList.add("vrf");
				audioExtList.add("vtx");
				audioExtList.add("vyf");
				audioExtList.add("w01");
				audioExtList.add("wav");
				audioExtList.add("wav");
				audioExtList.add("wave");
				audioExtList.add("wax");
				audioExtList.add("wfb");
				audioExtList.add("wfd");
				audioExtList.add("wfp");
				audioExtList.add("wma");
				audioExtList.add("wow");
				audioExtList.add("wpk");
				audioExtList.add("wproj");
				audioExtList.add("wrk");
				audioExtList.add("wus");
				audioExtList.add("wut");
				audioExtList.add("wv");
				audioExtList.add("wvc");
				audioExtList.add("wve");
				audioExtList.add("wwu");
				audioExtList.add("wyz");
				audioExtList.add("xa");
				audioExtList.add("xa");
				audioExtList.add("xfs");
				audioExtList.add("xi");
				audioExtList.add("xm");
				audioExtList.add("xmf");
				audioExtList.add("xmi");
				audioExtList.add("xmz");
				audioExtList.add("xp");
				audioExtList.add("xrns");
				audioExtList.add("xsb");
				audioExtList.add("xspf");
				audioExtList.add("xt");
				audioExtList.add("xwb");
				audioExtList.add("ym");
				audioExtList.add("zvd");
				audioExtList.add("zvr");
				// Reached only when the extension is not an image type.
				if(audioExtList.contains(fileExt.toLowerCase())) {
					bRet = true;
				} else {
					bRet = false;
					
					Vector<String> videoExtList = new Vector<String>();
					videoExtList.add("264");
					videoExtList.add("3g2");
					videoExtList.add("3gp");
					videoExtList.add("3gp2");
					videoExtList.add("3gpp2");
					videoExtList.add("3mm");
					videoExtList.add("3p2");
					videoExtList.add("60d");
					videoExtList.add("787");
					videoExtList.add("aep");
					videoExtList.add("aepx");
					videoExtList.add("aet");
					videoExtList.add("aetx");
					videoExtList.add("ajp");
					videoExtList.add("amv");
					videoExtList.add("amx");
					videoExtList.add("arf");
					videoExtList.add("asf");
					videoExtList.add("asx");
					videoExtList.add("avb");
					videoExtList.add("avd");
					videoExtList.add("avi");
					videoExtList.add("avs");
					videoExtList.add("avs");
					videoExtList.add("axm");
					videoExtList.add("bdm");
					videoExtList.add("bdmv");
					videoExtList.add("bik");
					videoExtList.add("bin");
					videoExtList.add("bix");
					videoExtList.add("bmk");
					videoExtList.add("box");
					videoExtList.add("bs4");
					videoExtList.add("bsf");
					videoExtList.add("byu");
					videoExtList.add("camproj");
					videoExtList.add("camrec");
					videoExtList.add("clpi");
					videoExtList.add("cmmp");
					videoExtList.add("cmmtpl");
					videoExtList.add("cmproj");
					videoExtList.add("cmrec");
					videoExtList.add("cpi");
					videoExtList.add("cvc");
					videoExtList.add("d2v");
					videoExtList.add("d3v");
					videoExtList.add("dat");
					videoExtList.add("dav");
					videoExtList.add("dce");
					videoExtList.add("dck");
					videoExtList.add("ddat");
					videoExtList.add("dif");
					videoExtList.add("dir");
					videoExtList.add("divx");
					videoExtList.add("dlx");
					videoExtList.add("dmb");
					videoExtList.add("dmsm");
					videoExtList.add("dmsm3d");
					videoExtList.add("dmss");
					videoExtList.add("dnc");
					videoExtList.add("dpg");
					videoExtList.add("dream");
					videoExtList.add("dsy");
					videoExtList.add("dv");
					videoExtList.add("dv-avi");
					videoExtList.add("dv4");
					videoExtList.add("dvdmedia");
					videoExtList.add("dvr-ms");
					videoExtList.add("dvx");
					videoExtList.add("dxr");
					videoExtList.add("dzm");
					videoExtList.add("dzp");
					videoExtList.add("dzt");
					videoExtList.add("evo");
					videoExtList.add("eye");
					videoExtList.add("f4p");
					videoExtList.add("f4v");
					videoExtList.add("fbr");
					videoExtList.add("fbr");
					videoExtList.add("fbz");
					videoExtList.add("fcp");
					videoExtList.add("flc");
					videoExtList.add("flh");
					videoExtList.add("fli");
					videoExtList.add("flv");
					videoExtList.add("flx");
					videoExtList.add("gl");
					videoExtList.add("grasp");
					videoExtList.add("gts");
					videoExtList.add("gvi");
					videoExtList.add("gvp");
					videoExtList.add("hdmov");
					videoExtList.add("hkm");
					videoExtList.add("ifo");
					videoExtList.add("imovieproj");
					videoExtList.add("imovieproj");
					videoExtList.add("iva");
					videoExtList.add("ivf");
					videoExtList.add("ivr");
					videoExtList.add("ivs");
					videoExtList.add("izz");
					videoExtList.add("izzy");
					videoExtList.add("jts");
					videoExtList.add("lsf");
					videoExtList.add("lsx");
					videoExtList.add("m15");
					videoExtList.add("m1pg");
					videoExtList.add("m1v");
					videoExtList.add("m21");
					videoExtList.add("m21");
					videoExtList.add("m2a");
					videoExtList.add("m2p");
					videoExtList.add("m2t");
					videoExtList.add("m2ts");
					videoExtList.add("m2v");
					videoExtList.add("m4e");
					videoExtList.add("m4u");
					videoExtList.add("m4v");
					videoExtList.add("m75");
					videoExtList.add("meta");
					videoExtList.add("mgv");
					videoExtList.add("mj2");
					videoExtList.add("mjp");
					videoExtList.add("mjpg");
					videoExtList.add("mkv");
					videoExtList.add("mmv");
					videoExtList.add("mnv");
					videoExtList.add("mod");
					videoExtList.add("modd");
					videoExtList.add("moff");
					videoExtList.add("moi");
					videoExtList.add("moov");
					videoExtList.add("mov");
					videoExtList.add("movie");
					videoExtList.add("mp21");
					videoExtList.add("mp21");
					videoExtList.add("mp2v");
					videoExtList.add("mp4");
					videoExtList.add("mp4v");
					videoExtList.add("mpe");
					videoExtList.add("mpeg");
					videoExtList.add("mpeg4");
					videoExtList.add("mpf");
					videoExtList.add("mpg");
					videoExtList.add("mpg2");
					videoExtList.add("mpgindex");
					videoExtList.add("mpl");
					videoExtList.add("mpls");
					videoExtList.add("mpsub");
					videoExtList.add("mpv");
					videoExtList.add("mpv2");
					videoExtList.add("mqv");
					videoExtList.add("msdvd");
					videoExtList.add("msh");
					videoExtList.add("mswmm");
					videoExtList.add("mts");
					videoExtList.add("mtv");
					videoExtList.add("mvb");
					videoExtList.add("mvc");
					videoExtList.add("mvd");
					videoExtList.add("mve");
					videoExtList.add("mvp");
					videoExtList.add("mvy");
					videoExtList.add("mxf");
					videoExtList.add("mys");
					videoExtList.add("ncor");
					videoExtList.add("nsv");
					videoExtList.add("nuv");
					videoExtList.add("nvc");
					videoExtList.add("ogm");
					videoExtList.add("ogv");
					videoExtList.add("ogx");
					videoExtList.add("osp");
					videoExtList.add("par");
					videoExtList.add("pds");
					videoExtList.add("pgi");
					videoExtList.add("piv");
					videoExtList.add("playlist");
					videoExtList.add("pmf");
					videoExtList.add("prel");
					videoExtList.add("pro");
					videoExtList.add("prproj");
					videoExtList.add("psh");
					videoExtList.add("pssd");
					videoExtList.add("pva");
					videoExtList.add("pvr");
					videoExtList.add("pxv");
					videoExtList.add("qt");
					videoExtList.add("qtch");
					videoExtList.add("qtl");
					videoExtList.add("qtm");
					videoExtList.add("qtz");
					videoExtList.add("r3d");
					videoExtList.add("rcproject");
					videoExtList.add("rdb");
					videoExtList.add("rec");
					videoExtList.add("rm");
					videoExtList.add("rmd");
					videoExtList.add("rmp");
					videoExtList.add("rms");
					videoExtList.add("rmvb");
					videoExtList.add("roq");
					videoExtList.add("rp");
					videoExtList.add("rts");
					videoExtList.add("rts");
					videoExtList.add("rum");
					videoExtList.add("rv");
					videoExtList.add("sbk");
					videoExtList.add("sbt");
					videoExtList.add("scm");
					videoExtList.add("scm");
					videoExtList.add("scn");
					videoExtList.add("sec");
					videoExtList.add("seq");
					videoExtList.add("sfvidcap");
					videoExtList.add("smi");
					videoExtList.add("smil");
					videoExtList.add("smk");
					videoExtList.add("sml");
					videoExtList.add("smv");
					videoExtList.add("spl");
					videoExtList.add("srt");
					videoExtList.add("ssm");
					videoExtList.add("str");
					videoExtList.add("stx");
					videoExtList.add("svi");
					videoExtList.add("swf");
					videoExtList.add("swi");
					videoExtList.add("swt");
					videoExtList.add("tda3mt");
					videoExtList.add("tivo");
					videoExtList.add("tix");
					videoExtList.add("tod");
					videoExtList.add("tp");
					videoExtList.add("tp0");
					videoExtList.add("tpd");
					videoExtList.add("tpr");
					videoExtList.add("trp");
					videoExtList.add("ts");
					videoExtList.add("tvs");
					videoExtList.add("vc1");
					videoExtList.add("vcpf");
					videoExtList.add("vcr");
					videoExtList.add("vcv");
					videoExtList.add("vdo");
					videoExtList.add("vdr");
					videoExtList.add("veg");
					videoExtList.add("vem");
					videoExtList.add("vf");
					videoExtList.add("vfw");
					videoExtList.add("vfz");
					videoExtList.add("vgz");
					videoExtList.add("vid");
					videoExtList.add("viewlet");
					videoExtList.add("viv");
					videoExtList.add("vivo");
					videoExtList.add("vlab");
					videoExtList.add("vob");
					videoExtList.add("vp3");
					videoExtList.add("vp6");
					videoExtList.add("vp7");
					videoExtList.add("vpj");
					videoExtList.add("vro");
					videoExtList.add("vs4");
					videoExtList.add("vse");
					videoExtList.add("vsp");
					videoExtList.add("w32");
					videoExtList.add("wcp");
					videoExtList.add("webm");
					videoExtList.add("wlmp");
					videoExtList.add("wm");
					videoExtList.add("wmd");
					videoExtList.add("wmmp");
					videoExtList.add("wmv");
					videoExtList.add("wmx");
					videoExtList.add("wp3");
					videoExtList.add("wpl");
					videoExtList.add("wtv");
					videoExtList.add("wvx");
					videoExtList.add("xfl");
					videoExtList.add("xvid");
					videoExtList.add("yuv");
					videoExtList.add("zm1");
					videoExtList.add("zm2");
					videoExtList.add("zm3");
					videoExtList.add("zmv");
					
					// Last chance; an extension in none of the three lists gives false.
					if(videoExtList.contains(fileExt.toLowerCase())) {
						bRet = true;
					} else {
						bRet = false;
					}
				}
			}
		}
		return bRet;
	}
	
	/**
	 * Parses the instance XML with external entities disabled and searches it for the element
	 * holding mediaFile. A parse or search failure is printed and gives null, so the caller
	 * records no required name for that file.
	 */
	public static String findDataNameInXml( File xmlFile, String mediaFile ) {
		Document doc = null;
		String dataName = null;
		try
		{
			DocumentBuilderFactory dbf =
					XFormParser.noExternalEntities(DocumentBuilderFactory.newInstance());
			DocumentBuilder db =
					dbf.newDocumentBuilder();
			doc =
					db.parse( xmlFile );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		if ( doc != null )
		{
			try
			{
				dataName = findDataNameInNode( doc, mediaFile );
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
		return dataName;
	}

	/**
	 * Returns a two-element array: index 0 holds the text of the first "mobilekey" element, and
	 * index 1 holds the "encrypt" attribute of the first "data" element, filled only when
	 * KeyStoreCrypto.keyFileFlag is set. With the flag set, the file bytes are decrypted before
	 * parsing; a null result leaves doc null and both entries null.
	 */
	public static String[] readMobileKeyFromXml( File xmlFile ){
		Document doc = null;
		String[] ret = new String[2];
		try
		{
			DocumentBuilderFactory dbf =
					XFormParser.noExternalEntities(DocumentBuilderFactory.newInstance());
			DocumentBuilder db =
					dbf.newDocumentBuilder();
			if ( KeyStoreCrypto.keyFileFlag )
			{
				byte[] dataEnc = KeyStoreCrypto.getInstance().decryptXmlFileBytes(xmlFile.getAbsolutePath());
				if(dataEnc != null) {
					doc =
							db.parse( new ByteArrayInputStream( dataEnc ));
				}
				// Logs the decrypted length, or an empty string when decryption returned nothing.
				Log.i( t, "getMobileKeyFromXml crypto dataEnc:" + (dataEnc != null ? (Object) dataEnc.length : ""));
			}
			else
			{
				doc =
						db.parse( xmlFile );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		if ( doc != null )
		{
			// A document without a "mobilekey" element makes item(0) null, and the
			// NullPointerException leaves this method; the caller turns it into "Form is not the
			// current version."
			Node mobilekeyNode =
					doc.getElementsByTagName( "mobilekey" ).item( 0 );
			// An empty mobilekey element leaves ret[0] null, and the caller then falls back to the
			// device's current mobile key.
			if ( mobilekeyNode.getChildNodes().getLength() > 0 )
			{
				ret[0] =
						mobilekeyNode.getChildNodes().item( 0 ).getNodeValue();
			}
			if ( KeyStoreCrypto.keyFileFlag )
			{
				// With encryption on, a missing "data" element or "encrypt" attribute throws out
				// of this method as well.
				ret[1] =
						doc.getElementsByTagName( "data" ).item( 0 ).getAttributes()
								.getNamedItem( "encrypt" ).getNodeValue();
			}
			
		}
		return ret;
	}

	/**
	 * Reparses the instance, blanks references to missing or empty media through
	 * clearInvalidNodes, and rewrites the file when anything changed. It then marks the database
	 * row "incomplete". It returns true only when at least one blanked reference was marked
	 * required. Parse and write failures are rethrown to the caller.
	 */
	public final boolean clearInvalidFile( File xmlFile, String formId ) throws Exception {
		DocumentBuilderFactory dbf = null;
		DocumentBuilder db = null;
		Document doc = null;
		try {
			dbf = XFormParser.noExternalEntities(DocumentBuilderFactory.newInstance());
			db = dbf.newDocumentBuilder();
			doc = db.parse( xmlFile );
			
		} catch ( Exception ex ) {
			ex.printStackTrace();
			throw ex;
		}
		boolean bRet = false;
		Vector<String> requiredNodes = new Vector<String>();
		if ( doc != null ) {
			// The adapter is opened before any change and closed by close2 in the finally block,
			// whether the rewrite succeeds or throws.
			FileDbAdapter fda = new FileDbAdapter( context );
			fda.open();
			try {
				// With nothing blanked, the file, the status and the return value all stay as they
				// are.
				if( clearInvalidNodes( doc, xmlFile.getAbsolutePath(), formId, requiredNodes ) ) {
					String xml = AppUtils.instance.nodeToXmlString(doc.getDocumentElement());
					// Adds an XML declaration when the serializer left it out, so the rewritten
					// file starts like a normal XML document.
					if(xml.indexOf("<?xml") < 0) {
						xml = "<?xml version=\"1.0\"?>" + xml;
					}
					BlobKeyUploader.logLong("clearInvalidImage", xml);
					
					// If the file is not writable, the rewrite is skipped but the status update
					// below still runs.
					if ( xmlFile.canWrite() )
					{
						// The new content goes to a sibling ".tmp" file first, so a half-written
						// file never replaces the instance.
						File tempXmlFile =
								new File(xmlFile.getAbsolutePath() + ".tmp" );
						
						FileOutputStream fileOutputStream;
						fileOutputStream = new FileOutputStream( tempXmlFile );
						
						fileOutputStream.write(xml.getBytes());
						fileOutputStream.flush();
						// sync forces the bytes to storage before the tail check and the rename.
						fileOutputStream.getFD().sync();
						fileOutputStream.close();
						// A corrupt-looking tail throws before the original file is touched.
						if(org.raltalor.collect.android.utilities.FileUtils.tailLooksCorrupt(tempXmlFile))
						{
							throw new Exception("clearInvalidImage save failed!");
						}

		
						// If the rename fails, the content is copied over the original and the
						// temp file is removed.
						if (!tempXmlFile.renameTo(xmlFile)) {
							org.raltalor.collect.android.utilities.FileUtils.copyFile(tempXmlFile, xmlFile);
							tempXmlFile.delete();
						}
					}
					
					// The row is marked "incomplete" whenever something was blanked, whether or
					// not any of it was required.
					fda.updateFileStatus( xmlFile.getAbsolutePath(), "incomplete", "");
					// Only required references make the caller stop the upload and report
					// "media_invalid_data".
					if(requiredNodes.size() > 0)
					{
						bRet = true;
					}
				}
			} catch ( Exception ex ) {
				ex.printStackTrace();
				throw ex;
			} finally {
				fda.close2();
				
			}
		}
		
		Log.d(t, "clearInvalidImage xmlFile: " + xmlFile.getAbsolutePath() + ", requiredNodes.size:" + requiredNodes.size() + ", ret:" + bRet);
		return bRet;
	}

	@Override
	public final ArrayList doInBackground( String... values ) {
		// All the work happens in uploadInstances on the worker thread; the returned list reaches
		// onPostExecute.
		return uploadInstances( values );
	}

	/**
	 * Clears the whole preferences file for the record key, removing both the sent-media markers
	 * and the blob-key backup.
	 */
	public final void deleteMediaFileSent( String smsKey_ )
	{
		SharedPreferences.Editor editor =
				context.getSharedPreferences( smsKey_,
				                              Context.MODE_PRIVATE ).edit();
		editor.clear();
		Log.i( t, "deleteMediaFileSent smsKey:" + smsKey_ );
		editor.commit();
	}

	/**
	 * Handles the paths in order. For each one it checks for cancellation and a pending payment
	 * sync, checks the geofence hold, lists the candidate files and reads the record key from the
	 * database. It then sorts the files, deals with invalid required media and oversize files,
	 * makes the first post, stores the returned key, uploads the media and makes the completing
	 * post. A failure inside one instance is caught and recorded as "upload_failed", and the loop
	 * moves on. Oversize files, a pending payment sync and cancellation end the whole loop
	 * instead.
	 */
	public final ArrayList uploadInstances( String... values ) {
		BlobKeyUploader bku = BlobKeyUploader.instance;
		// A fresh list for each run; onCancelled later appends to this same list.
		results = new ArrayList();
		
		int count = values.length;
		boolean bBigFile = false;
		
		AppUtils.instance.logActionInfo(context, "Send", "");
		for ( int i = 0; i < count; i++ ) {
			// Cancellation is checked here, at the start of each instance, and again inside the
			// media loop; a request already in flight is not interrupted.
			if ( isCancelled() ) {
				Log.e( t, "upload cancel 1" );
				break;
			}
			// Outside the uploader screen, a pending Stripe status push stops the upload.
			if ( !( context instanceof InstanceUploaderActivity ) ) {
				if ( StripeStatusSyncActivity.hasPendingFor( context, values[i] ) ) {
					Log.i( t, "upload stop, Stripe push pending for " + values[i] );
					// Toast must run on the main thread, and this code runs on the AsyncTask
					// worker thread, so the toast is posted through a main-looper Handler.
					new Handler( Looper.getMainLooper() ).post( () ->
						Toast.makeText( context,
							context.getString( R.string.stripe_payment_syncing ),
							Toast.LENGTH_SHORT ).show()
					);
					break;
				}
			}
			
			String mobileKey = "";
			String encrypt = "";
			String formId = "";
			String instanceFileName = "";
			ArrayList<File> arrMediaFile = new ArrayList<File>();
			
			File xmlFile = null;
			
			// Sum of the lengths of the XML parts actually added, sent as the "checksum" field
			// through String.valueOf on a double. Example: one 2048-byte XML gives "2048.0".
			double checkSum = 0;
			long bigFileSize = 0;
			String fileType = "";
			try {
				// Reset for each instance, because an earlier instance may have set it to false.
				isNeedUpload = true;
				// Progress is 1-based: the first of three instances reports (1, 3).
				publishProgress( i + 1,
				                 count );

				MultipartRequest mpr =
						new MultipartRequest( sUrl );
				
				mCurrentPath = values[i];
				// Both codes are reset for each instance so that values left from the previous one
				// cannot decide this one's result.
				mResponseCode = -1;
				mResponseCodeMedia = 200;
				File instanceFile =
						new File( values[i] );
				// Geofence check before sending the instance file
				if(instanceFile.getAbsolutePath().contains(StoragePaths.dispatchDir))
				{
					Log.i(t, "Check Geofene condition before send file: " + instanceFile.getAbsolutePath());
					FileDbAdapter fda = new FileDbAdapter( context );
					fda.openReadOnly();
					Cursor manualFileCursor = null;
					try {
						manualFileCursor =
								fda.queryFileDetails( instanceFile.getAbsolutePath(),null);
						if(manualFileCursor != null && manualFileCursor.getCount() > 0) {
							String sType = manualFileCursor.getString(manualFileCursor.getColumnIndex("type"));
							String sRecordKey = manualFileCursor.getString(manualFileCursor.getColumnIndex("sms_key"));
							Log.i(t, "Check Geofene condition before send file: Type " + sType + " Record Key " + sRecordKey);
							if(!"pending_for_geofence".equals(sType) && !"pending_for_geofence_locked".equals(sType)
							   && fda.getMaxSendDispatchAfter(sRecordKey) > 0) {
								Log.e(t, "There is not exited geofence for this record. Add to Pending " + sRecordKey);
								results.add( new String[] {
								                            values[i],
								                            "add_to_pending_for_geofence",
								                            sRecordKey
								} );
								// The finally block still closes the cursor and releases the
								// adapter. This continue, like the later ones, also skips the
								// attempt reporting at the end of the loop body.
								continue;
							}
						}
					} catch (Exception ex) {
						// a failed geofence lookup does not stop the upload
					} finally {
						if (manualFileCursor != null && !manualFileCursor.isClosed())
						{
							manualFileCursor.close();
						}
						fda.release();
					}
					
				}
			
				// Every file in the instance's folder is a candidate, not only those the XML
				// refers to. A null listing means the folder cannot be read, and the instance
				// fails.
				File[] files =
						instanceFile.getParentFile().listFiles();
				if(files == null) {
					Log.e( t, "There is no file to send" );
					throw new Exception( "Sent failed" );
				}
			
				// Builds the matching path under the internal root by swapping the external root
				// prefix, so files stored in the internal mirror folder are sent too.
				String inernalFolder = values[i].replace( StoragePaths.externalRoot,
				                                          StoragePaths.internalRoot );
				File xmlFileInternal =
						new File( inernalFolder );
				
				File[] filesInternal =
						xmlFileInternal.getParentFile().listFiles();
				ArrayList<File> arrFile = new ArrayList<File>();
				Log.i( t, "doInBackground internal folder:" + inernalFolder );
				
				// The two listings are merged only when the internal folder has files. A file is
				// skipped only when the same full path is already in the list, and File.equals
				// compares paths.
				if(filesInternal != null && filesInternal.length > 0) {
					for(int ii = 0; ii <  files.length; ii++)
					{
						arrFile.add(files[ii]);
					}
					for(File file2:filesInternal)
					{
						if(!arrFile.contains(file2))
						{
							arrFile.add(file2);
						}
					}
					files =
							arrFile.toArray( new File[arrFile.size()] );
					Log.i( t, "doInBackground arrFile.size():" + arrFile.size() + ", files.length:" + files.length );
				}
				
				// Reads form id, form name and record key from the database row for this instance.
				// Any exception here becomes "Sent failed", so the instance is not posted without
				// its key part.
				try {
					FileDbAdapter fda = new FileDbAdapter( context );
					fda.openReadOnly();
					try {
						Log.i( t, "instance path :" + instanceFile.getAbsolutePath() );
						Cursor manualFileCursor =
								fda.queryFileDetails( instanceFile.getAbsolutePath(),
								                      null );
						try {
							if ( manualFileCursor.getCount() > 0 ) {
								String projectId = manualFileCursor.getString(manualFileCursor.getColumnIndex( "project_id" ));
								formId =
										manualFileCursor
												.getString(manualFileCursor
														           .getColumnIndex( "form_id" ) );
								String formKey =
										manualFileCursor
												.getString(manualFileCursor
														           .getColumnIndex( "form_key" ) );
								// The form name is needed only for the attempt report and the
								// support log at the end of the loop.
								Cursor formCursor = fda.fetchFileByFormKey(projectId, formId, formKey);
								if(null != formCursor && formCursor.getCount() > 0){
									instanceFileName = formCursor.getString(formCursor.getColumnIndex( "form_name" ));
								}

								if(null != formCursor){
									formCursor.close();
								}

								Log.i( t, "smskey send:: " + manualFileCursor.getString(
										manualFileCursor.getColumnIndex( "sms_key" ) ));
								smsKey =
										manualFileCursor.getString(
												manualFileCursor.getColumnIndex( "sms_key" ) );

								Log.i( t, "smskey  send:: 1 mSmsKey:" + smsKey);
								// Keys such as "Sent Failed", "a b" or "X_SUBMIT_AS_NEW_Y" are
								// replaced by an empty string, so the request carries an empty
								// smskey.
								if ( smsKey.equalsIgnoreCase( "sent failed" ) || smsKey.contains( " " )
								     || smsKey.contains( "_SUBMIT_AS_NEW_" )
										) {
									smsKey = "";
								}

								Log.i( t, "smskey send:: 2 mSmsKey:" + smsKey);
								mpr.addPart( "smskey",
								             new StringPart( smsKey ) );
							} else {
								// With no database row, the request still carries an empty smskey
								// part.
								mpr.addPart( "smskey",
								             new StringPart( "" ) );
								
							}
						}finally {
							if(manualFileCursor != null) {
								manualFileCursor.close();
							}
						}
					} finally {
						fda.release();
					}
				} catch ( Exception ex ) {
					Log.e( t, "Sent file is not valid (sms key)" );
					throw new Exception( "Sent failed" );
				}
	
				
				// The size limit is the configured maximum in MiB minus 2 KiB. Example: a 10 MB
				// setting gives 10 * 1048576 - 2048 = 10483712 bytes.
				long bigFileLimit = 1024L * 1024 * CustomLayoutUtils.getInstance().getMaxUploadSizeMb(context) - 2 * 1024;
				// Background senders send files of any size; only the uploader activity keeps the
				// big-file check.
				if(!(context instanceof InstanceUploaderActivity)) {
					action = "ok_all_big_file";
				}
				Log.i( t, "action " + action );
				// Collects the XML element names of media files found empty or corrupt; a
				// non-empty list triggers the invalid-media check after the loop.
				Vector<String> requiredFileList = new Vector<String>();
				
				// check each file to make sure it is valid...
				for ( int f = 0; f < files.length; f++ ) {
					// Files are handled in listing order. Each is either added to the request,
					// queued as media, held back as too big, deleted as invalid, or ignored.
					File temp =
							files[f];
					if ( temp.isDirectory() ) {
						Log.e( t, "doInBackground not set folder:" + temp.getName() );
						continue;
					} else if ( temp.getName().toLowerCase().endsWith(".xml") ) {
						StripePaymentUtils.updatePaymentStatus(context, temp);
						final FilePart p = new FilePart(temp, "text/xml");
						// If the folder holds several .xml files, each adds its own parts, and the
						// last one listed becomes xmlFile for the blob-key and completing steps.
						xmlFile = temp;
						try
						{
							final String[] val =
									readMobileKeyFromXml( temp  );
							mobileKey =
									val[0];
							
							Log.i( t, "mobilekey: " + mobileKey );
							// An empty or missing key in the XML falls back to the device's
							// current mobile key.
							if ( StringUtils.isNullOrEmpty( mobileKey ) )
							{
								mobileKey =
										AppUtils.getInstance().getMobileKey( context );
								Log.i( t, "get current mobilekey: " + mobileKey );
					
							}
							mpr.addPart( "id",
							                new StringPart( mobileKey ) );
							// The "encrypt" part is added only when encryption is on and the XML
							// carried a non-empty attribute.
							if ( KeyStoreCrypto.keyFileFlag )
							{
								encrypt =
										val[1];
								Log.i( t, "encrypt: " + encrypt );
								if ( encrypt!=null && !encrypt.equals("") )
								{
									Log.i( t, "encrypt: SEND 1" + encrypt );
									mpr.addPart( "encrypt",
									                new StringPart( encrypt ) );
								}
							}

						}  catch ( Exception ex )
						{
							// Any failure while reading the keys, including a missing element, is
							// reported to the user as "Form is not the current version."
							Log.e( t, "Sent file is not valid (mobile key)" );
							throw new Exception( "Form is not the current version." );
						}
						// A file above the limit is still added when action is not
						// "check_big_file"; otherwise its size goes into bigFileSize and the
						// instance is stopped below.
						if( p.getLength() <= bigFileLimit || !action.equals( "check_big_file" ) ) {
							mpr.addPart( "xml_submission_file",
							             p );
							checkSum +=
									p.getLength();
							Log.i( t, "added xml file " + temp.getName() );
						} else {
							Log.i( t, "file " + temp.getName() + " is too big" );
							bigFileSize +=
									p.getLength();
							bBigFile = true;
						}
					} else if ( isMediaFile( temp ) )
					{
						// content type split into type and subtype, results unused
						"application/octet-stream".substring( 0, 11 );
						"application/octet-stream".substring( 12 );
						// The same size rule as for the XML applies to media files.
						if ( temp.length() <= bigFileLimit || !action.equals( "check_big_file" ) ) {
							// An empty file or one with a corrupt head is deleted, and its element
							// name is looked up in the instance XML so the required-media check
							// can use it.
							if ( temp.length() != 0 && !org.raltalor.collect.android.utilities.FileUtils.headLooksCorrupt( temp ) ) {
								if ( sendMedia ) {
									// A file already marked sent under this record key, at its
									// current modification time, is skipped, so a retried upload
									// resumes where it stopped.
									if ( !isMediaFileSent( temp, smsKey ) ) {
										arrMediaFile.add( temp );
										Log.i( t, "added media file " + temp.getName() );
									} else {
										Log.e( t, "NOT ADD due to sent media file "
										       + temp.getName() );
									}
								} else {
									fileType =
											"non-media sent";
								}
							} else {
								Log.i( t, "Media file size = 0 or headCorrupt, " + temp.getName() );
								String dataName = findDataNameInXml( new File( values[i] ), temp.getName() );
								Log.d( t, "fileName: " + temp.getAbsolutePath() + ", dataName: " + dataName
								          + ", delete: " + temp.delete() );
								if ( dataName != null ) {
									requiredFileList.add( dataName );
								}
							}
						} else {
							Log.i( t, "file " + temp.getName() + " is too big" );
							bigFileSize +=
									temp.length();
							bBigFile = true;
						}
					}
					else {
						// Files that are neither XML nor media are ignored unless their name
						// contains ".imgbak". Such a backup is restored to its name without
						// ".imgbak", for example "a.jpg.imgbak" becomes "a.jpg", and then handled
						// like a media file.
						if(!temp.getName().contains( ".imgbak" ))
						{
							Log.w( t,"unsupported file type, not adding file: " + temp.getName() );
							continue;
						}
						File ctemp = new File(temp.getAbsolutePath().replace(".imgbak",  ""));
						
						Log.i( t, "Media bak file size:" + temp.length() + ", " + temp.getName() );
						
						// The backup is left alone when the original still exists, or when the
						// backup is empty or looks corrupt.
						if( ctemp.exists() || temp.length() <= 0
						    || org.raltalor.collect.android.utilities.FileUtils.headLooksCorrupt(temp) ) {
							continue;
						}
						temp.renameTo(ctemp);
						// content type split into type and subtype, results unused
						"application/octet-stream".substring( 0, 11 );
						"application/octet-stream".substring( 12 );
						if ( ctemp.length() <= bigFileLimit || !action.equals( "check_big_file" ) ) {
							if ( sendMedia ) {
								if ( !isMediaFileSent( ctemp,
								                       smsKey ) )
								{
									arrMediaFile.add( ctemp );
									Log.i( t, "added media BAK of file "
									+ temp.getName() );
								} else {
									Log.e( t, "NOT ADD due to sent media file "
									       + temp.getName() );
								}
							} else {
								fileType =
										"non-media sent";
								
							}
							
						} else {
							Log.i( t, "file " + ctemp.getName()
							          + " is too big" );
							bigFileSize +=
									ctemp.length();
							bBigFile = true;
						}
					}
				}
				arrMediaFile.size();
			
				// clearInvalidFile runs only when some media file was invalid. The instance is
				// reported as "media_invalid_data", with a localized message listing the element
				// names, only when a required reference was blanked. If clearInvalidFile throws,
				// the outer catch records "upload_failed".
				if ( requiredFileList.size() > 0 && clearInvalidFile( instanceFile, formId ) ) {
					String mediaCaptureErrorMessage =
							context.getString( R.string.media_capture_error_msg,
							                   Arrays.asList( requiredFileList.toArray() ) );
					Log.e( t, "Media error:" + mediaCaptureErrorMessage + ", " + values[i] );
					results.add( new String[] {
					                            values[i],
					                            "media_invalid_data",
					                            mediaCaptureErrorMessage
					} );
					continue;
				}
				// The size is reported in whole MiB by integer division, e.g. 15728640 bytes gives
				// "15". The break stops all remaining instances so the user can decide how to send
				// large files.
				if ( bBigFile )
				{
					results.add( new String[] {
					                            values[i],
					                            "big_file",
					                            String.valueOf( bigFileSize / 1048576L )
					} );
					break;
				}

				Log.i( t, "Check sum :" + checkSum );
				try
				{
					mpr.addPart( "checksum",
					             new StringPart(
										String.valueOf( checkSum ) ) );
				} catch ( Exception e )
				{
					Log.e( t, "Sent file is not valid (Check sum)" );
					throw new Exception( "Sent failed" );
				}

				try {
					// The flag is cleared just before the request when the instance has no record
					// key yet.
					if ( smsKey.trim().equals( "" ) )
						isNeedUpload =
							false;
					// Sends the request, expecting 201. A timeout becomes "Server being
					// temporarily unavailable", and any other failure becomes "no Internet
					// connection".
					mpr.readResponse( 201 );
				}
				catch (SocketTimeoutException e) {
					throw new Exception("Server being temporarily unavailable");
				} catch ( Exception e )
				{
					e.printStackTrace();
					throw new Exception( "no Internet connection" );
				}

				if ( StringUtils.isNullOrEmpty( mpr.getLocationHeader() ) ) {
					Log.e( t, "Location header was absent" );
				}
				mResponseCode =
						mpr.getResponseCode();
				
				Log.i( t, "Response code:" + mResponseCode );
				
				// 201 goes on to the media step. 400 and 901 add their own rows and move to the
				// next instance. 401, 404, 500 and every other code throw, and the outer catch
				// turns that into an "upload_failed" row carrying the message and code.
				switch ( mResponseCode )
				{
					case 201:
						break;
					case 400:
						Log.e( t, "Sent failed Invalid data- Response code 400" );
						results.add( new String[] {
						                            values[i],
						                            "invalid_data",
						                            "Server: invalid data",
						                            String.valueOf(
								                            mResponseCode )
						} );
						continue;
					case 401:
						throw new Exception( "Mobile unit unavailable" );
					case 404:
						throw new Exception( "Server being temporarily unavailable" );
					case 901:
						Log.e( t, "Record has been deleted in server" );
						results.add( new String[] {
						                            values[i],
						                            "upload_deleted",
						                            "Server: " + "Record has been deleted in server",
						                            String.valueOf(
								                            mResponseCode )
						} );
						continue;
					case 500:
						Log.e( t, "Sent failed - Response code 500" );
						throw new Exception( "Sent failed" );
					default:
						Log.e( t, "Sent failed - Response code  " + mResponseCode );
						throw new Exception( "Sent failed" );
				}
				// now pull out the results...
				final String smskey_;
				try
				{
					// The reply must be JSON with an "smskey" field; a missing field or an
					// unparsable body fails the instance with "Sent failed".
					smskey_ =
							( new JSONObject( mpr.getResponseText() ) ).getString( "smskey" );
					
					// From here on the server's key names the preferences file for sent markers
					// and the blob-key backup.
					smsKey =
							smskey_;
					Log.i( t, "smskey result : " + smskey_ );
				} catch ( Exception ex )
				{
					Log.e( t, "There is no sms key" );
					throw new Exception( "Sent failed" );
				}
				// The key is stored with the instance in the database; a failure is only logged,
				// and the upload goes on.
				if ( !smskey_.equals( "" ) ) {
					try {

						FileDbAdapter databaseAdapter = new FileDbAdapter(context);
						databaseAdapter.open();

						databaseAdapter.updateSmsKey(values[i], smskey_);
						
						databaseAdapter.close2();

						Log.i( t, "Update sms key successfully ! " + smskey_ );
					} catch ( Exception ex ) {
						Log.e( t, "Update sms key error: " );
						ex.printStackTrace();
					}
				}
				
				// Reset so that only the completing post can set 201. Without a key, or when the
				// media step fails, the code stays -1 and the instance counts as failed.
				mResponseCode =
						-1;
				
				// (-1, -1) tells the listener the first phase ended; the next call restores the
				// current position.
				publishProgress( -1,
				                 -1 );
				if ( !smskey_.equals( "" ) )
				{
					isNeedUpload =
							true;
					publishProgress( i + 1,
					                 count );
					// Blob keys saved by an interrupted earlier run are written into the XML and
					// cleared before new uploads start, so they are not lost. An exception here
					// fails the instance through the outer catch.
					restorePreviousBlobKeys( xmlFile, smsKey );
					HashMap<String, String> blobKeys =
							new HashMap<>();
					int uploadedCount = 0;
					// Uploads run one at a time in list order. Each success adds the file's blob
					// key, backs up the whole map and marks the file sent; the first non-200
					// response stops the loop.
					for ( File file1 : arrMediaFile )
					{
						if ( isCancelled() )
						{
							Log.i( t,
							       "upload media cancel !" );
							// On cancellation the keys gathered so far are written into the XML
							// and the backup is cleared. The method then returns at once with the
							// rows collected so far, and onCancelled adds the row for this
							// instance.
							if ( blobKeys.size() > 0 )
							{
								BlobKeyUploader.updateBlobKeys( xmlFile,
								                                blobKeys );
								clearBlobKeys( smsKey );
							}
							return results;
						}
						mResponseCodeMedia =
								-1; // reset response code for operation
						UploadFileToStorageUtils.UploadResult uploadResult =
								bku.uploadFile(context,
								               smsKey, file1 );
						mResponseCodeMedia =
								uploadResult.responseCode;
						Log.i( t,
						       "Response code for media: "
						               + mResponseCodeMedia
						               + " - "
						               + file1.getName() );
						
						if ( mResponseCodeMedia == 200 )
						{
							blobKeys.put( uploadResult.fileName,
							              uploadResult.blobkey );
							saveBlobKeys( smsKey, blobKeys ); //backup blob keys in case there is a physical disconnection
							setMediaFileSent( file1, smsKey );
							uploadedCount++;
						} else {
							break;
						}
					}
					
					try
					{
						// After a partial upload the collected keys still go into the XML, but the
						// completing post is skipped, so mResponseCode stays -1 and the instance
						// is reported as "upload_completed_failed".
						if ( isCancelled() || uploadedCount != arrMediaFile.size() )
						{
							if ( blobKeys.size() > 0 )
							{
								BlobKeyUploader.updateBlobKeys( xmlFile,
								                                blobKeys );
								clearBlobKeys( smsKey );
							}
						} else {
							if ( uploadedCount > 0 )
							{
								Log.i( t,
								       "There are media files : updateBlobKeys" );
								BlobKeyUploader.updateBlobKeys( xmlFile,
								                                blobKeys );
								clearBlobKeys( smsKey );
							}
							// The completing post sends the XML again, now holding the blob keys,
							// with the same id, the optional encrypt part, the server's record key
							// and completed=true. Its checksum is the length of that XML.
							final FilePart p =
									new FilePart( xmlFile,
                                                  "text/xml" );

							MultipartRequest mpr2 =
									new MultipartRequest(
											sUrl );

							mpr2.addPart( "id",
							              new StringPart(
                                                      mobileKey ) );
							if ( KeyStoreCrypto.keyFileFlag && encrypt!=null && !encrypt.equals("") )
							{
								Log.i( t,
								       "encrypt: SEND 3" + encrypt );
								mpr2.addPart( "encrypt",
								              new StringPart(
										              encrypt ) );
							}

							mpr2.addPart( "smskey",
							              new StringPart(
                                                      smskey_ ) );

							mpr2.addPart( "xml_submission_file",
							              p );
							mpr2.addFormField("completed", "true");
							mpr2.addPart( "checksum",
							              new StringPart(
									              String.valueOf(
											              p.getLength() ) ) );

							Log.i( t,
							       "sent completed status: mobileKey:"
							               + mobileKey );
							Log.i( t,
							       "sent completed status: Check sum:"
							               + p.getLength() );
							Log.i( t,
							       "sent completed status: smsKey:"
							               + smskey_ );
							mpr2.readResponse( 201 );
							String violator = "";
							// An absent "violator" field stores an empty string, which overwrites
							// any earlier value.
							final JSONObject jo = new JSONObject(mpr2.getResponseText());
							if(jo.has("violator")) {
								violator = jo.getString("violator");
								Log.i( t,"violator: " + violator);
							}
							AppUtils.getInstance().setAccountViolator(context, violator);

							mResponseCode =
									mpr2.getResponseCode(); // must call after read response
						}
					} catch ( SocketTimeoutException ex )
					{
						ex.printStackTrace();
					} catch ( Exception ex )
					{
						ex.printStackTrace();
					}
					
					Log.i( t,
					       "sent completed status: mResponseCode: "
					               + mResponseCode );
				}
				Log.i( t,
				       "mResponseCode: "
				               + mResponseCode
				               + ", mResponseCodeMedia: "
				               + mResponseCodeMedia );
				// Both codes must match: the media code is 200 when the instance had no media or
				// its last upload returned 200.
				if ( ( mResponseCode == 201 ) && ( mResponseCodeMedia == 200 ) )
				{
					// update the status only after the media upload completes
					markCompletedForDispatch(values[i], smskey_, mobileKey);
					// A success row holds the path, an empty status or "non-media sent", and the
					// record key.
					results.add( new String[] {
					                            values[i],
					                            fileType,
					                            smskey_
					} );
					AppUtils.instance.logActionInfo(context, "Submitted", ", Success, smsKey:" + smskey_ );
				} else
				{
					AppUtils.instance.logActionInfo(context, "Submitted", ", Failed, smsKey:" + smskey_ );
					// Without a record key the instance is "upload_failed"; with one, the record
					// exists on the server but was not completed, so it is
					// "upload_completed_failed".
					if ( smskey_.equals( "" ) )
					{
						results.add( new String[] {
						                            values[i],
                                                    "upload_failed",
                                                    "sent failed",
                                                    String.valueOf(
		                                                           mResponseCode )
                                } );
					} else
					{
						results.add( new String[] {
						                            values[i],
						                            "upload_completed_failed",
						                            smskey_,
                                                    String.valueOf(
		                                                           mResponseCode )
                                } );
					}
				}
				// "check_first_big_file" lasts for a single instance and then reverts to the
				// normal big-file check.
				if ( action.equals( "check_first_big_file" ) ) {
					action =
							"check_big_file";
				}
				
			} catch ( Exception ex )
			{
				// Any exception in this instance resets the progress display and adds an
				// "upload_failed" row with the message and whatever response code was set at that
				// point.
				publishProgress(-1, -1);
				
				Log.e( t, "Upload error : " + mResponseCode + " : "
				                        + ex.getMessage() );
				
				results.add( new String[] {
				                            values[i],
                                            "upload_failed",
                                            ex.getMessage(),
                                            String.valueOf( mResponseCode )
                                    } );

				AppUtils.instance.logActionInfo(context, "Submitted", ", Failed, exception:" + ex.getMessage() );
			}

			// Reached after a success, after a caught failure, and after a 400 or 901 result does
			// not apply because those continue. Success sends a timestamped attempt report,
			// failure sends a support log, and both codes are then reset for the next instance.
			if( AppUtils.getInstance().hasGpsWorkerPolicies( context ) ) {
				String UnitID = "";
				if(mResponseCode == 201 && mResponseCodeMedia == 200)
				{
					UnitID = "1";
				} else {
					UnitID = "0";
				}
								
				String caregiverID = AppUtils.getInstance().getCaregiverId( context );
				
				if(UnitID.equals("1")) {
					// The timestamp pattern uses dashes and an underscore only, so the value can
					// go straight into a URL path segment.
					SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
					Date dNow = new Date();
					String strDate = newFormat.format(dNow);
					sendSubmissionAttempt(caregiverID,instanceFileName, strDate," "," "," ",UnitID);
				} else {
					sendSupportLog(caregiverID, instanceFileName, "upload submission FAILED resp: " + mResponseCode, UnitID);
				}
				mResponseCode = -1;
				mResponseCodeMedia = -1;
			}

		}

		return results;
		
	}
	/**
	 * Builds a GET URL whose path segments are the caregiver id, the encoded device id or "-1",
	 * the Base64 of the form name, the timestamp, the Base64 of name, desc and logname, and the
	 * status. It fetches the URL into a file under the form list folder with a 60-second timeout.
	 * Any failure is caught, and the outcome is only logged.
	 */
	public final void sendSubmissionAttempt( final String caregiverID, final String instanceFileName, final String strDate, final String name, final String desc, final String logname, final String UnitID ){
		boolean res = false;
		try {
			String ImeiOrMac = AppUtils.instance.getDeviceIdOrMac(context);
			
			Log.d( "InstanceUploaderActivity", "sendAttemptResult  caregiverID:" + caregiverID
			               + ", ImeiOrMac:" + ImeiOrMac
			               + ", formName:" + instanceFileName
			               + ", timeDate:" + strDate
			               + ", desc:" + name
			               + ", logName:" + logname
			               + ", status:" + UnitID
			);
			String relativePath = StoragePaths.formlistDir
					+ "submissionattempt.txt";
			// "-1" is sent when no device id or MAC is available.
			String device_Id = "-1";
			if(ImeiOrMac != null && !ImeiOrMac.equals("")) {
				device_Id =
						AppUtils.getEncodedAccount(ImeiOrMac);
			}
			// Base64.DEFAULT breaks lines every 76 characters, so the newlines are removed to keep
			// each value in a single path segment.
			String url = "http://attempts.example/api/DeviceManagementApi/" + "SubmissionAttemp2" + "/" + caregiverID + "/" + device_Id
							+ "/" + Base64.encodeToString(instanceFileName.getBytes(),Base64.DEFAULT).replace("\n","")
							+ "/" + strDate
							+ "/" + Base64.encodeToString(name.getBytes(),Base64.DEFAULT).replace("\n","")
							+ "/" + Base64.encodeToString(desc.getBytes(),Base64.DEFAULT).replace("\n","")
							+ "/" + Base64.encodeToString(logname.getBytes(),Base64.DEFAULT).replace("\n","")
							+ "/" + UnitID;

			Log.d( "InstanceUploaderActivity", "sendAttemptResult : url:" + url );
			res = AppUtils.instance.downloadFileToTemp(url, relativePath, null, 60000);
		} catch (Exception ex) {
            ex.printStackTrace();
            res = false;
        }
		
		Log.d( "InstanceUploaderActivity", "sendAttemptResult formName:" + instanceFileName + ", status:" + UnitID + ", res:" + res);
		
	}
	/**
	 * Zips the logcat file and the error log into a timestamped zip in the logcat folder. A
	 * SupportLogSendTask then sends the zip to the data center's "/submissionlog" path with
	 * logText as the description. The callback only logs how many results came back.
	 */
	public final void sendSupportLog(String caregiverID, String deviceId, String logText, String UnitID) {
		String logFileName = StoragePaths.externalRoot + "error.txt";
		
		String logCat = StoragePaths.logcatDir
				+ context.getString(R.string.app_name) + "_logcat.log";
		
		final String[] filesToZip = new String[] { logCat,
		                                           logFileName

		};

		// The send task takes varargs, so the zip path is passed as a one-element array.
		final String[] zipIt = new String[1];
		
		SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		Date dNow = new Date();
		String strDate = newFormat.format(dNow);
		
		String zipFileName =   StoragePaths.logcatDir + "copy_of_" +  context.getString(R.string.app_name) + "_logcat_" + strDate + ".zip";

		zipIt[0] = zipFileName;
		StringUtils.zipFiles(zipFileName,
				       filesToZip);
		
		SupportLogSendTask sltTask = new SupportLogSendTask();
		sltTask.url = AppUtils.getDataCenterUrl(context) + "/submissionlog";
		sltTask.logDate = new Date();
		sltTask.description = logText;
		sltTask.email = "";
		sltTask.context = context;
		
		sltTask.setCallback( new SupportLogSendListener()
		{
			public void sendComplete( ArrayList<String> result )
			{

				Log.d( t, "sendMSLErrorSilent 4: "
				          + String.valueOf( result == null ? 0 : result.size() ) );
			}
		} );
		sltTask.execute( zipIt );
		
		Log.i( "InstanceUploaderActivity", "sendSupportLog zipFile:" + zipFileName );
	}

	/**
	 * Marks the file sent in the preferences file named by the record key, using the absolute path
	 * plus "-" plus the modification time as the key. Example: "/x/a.jpg" modified at 12345
	 * becomes "/x/a.jpg-12345". A later edit changes the key, so the edited file is sent again.
	 */
	public final void setMediaFileSent( File mediaFile, String smsKey_ )
	{
		SharedPreferences sharedPref =
				context.getSharedPreferences( smsKey_,
				                              Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = sharedPref.edit();
		
		String KEY_FILE_PATH =
				mediaFile.getAbsolutePath() + "-"
						+ mediaFile.lastModified();
		Log.i( t,
				"setMediaFileSent smsKey:" + smsKey_ + ", value:" + KEY_FILE_PATH );
		editor.putString( KEY_FILE_PATH,
		                  "sent" );
		editor.commit();
	}

	/**
	 * Uses the same key format as setMediaFileSent. Markers live in a file per record key, so a
	 * different record key sees no file as sent.
	 */
	public final boolean isMediaFileSent( File mediaFile, String smsKey_ )
	{
		SharedPreferences sharedPref =
				context.getSharedPreferences( smsKey_,
				                              Context.MODE_PRIVATE );
		String KEY_FILE_PATH =
				mediaFile.getAbsolutePath() + "-"
						+ mediaFile.lastModified();
		

		Log.i( t, "isMediaFileSent smsKey:" + smsKey_ + ", value:" + KEY_FILE_PATH
				          + ":" + sharedPref.contains( KEY_FILE_PATH ) );
		return sharedPref.contains( KEY_FILE_PATH );
	}

	/**
	 * Reads the JSON blob-key backup for the record key. A non-empty map is written into the XML
	 * and the backup is then cleared; an empty or missing backup only logs. Exceptions from
	 * parsing or from writing the XML propagate to the caller.
	 */
	public final void restorePreviousBlobKeys( File xmlFile_, String smsKey_ ) throws Exception
	{
		SharedPreferences sharedPref =
				context.getSharedPreferences( smsKey_,
				                              Context.MODE_PRIVATE );
		String decryptedString =
						sharedPref.getString( "BlobKeys",
						                      "" );
		Gson gson = new Gson();
		HashMap<String, String> blobKeys = gson.fromJson( decryptedString,
		                                          new TypeToken<HashMap<String, String>>()
		                                          {
		                                          }.getType() );
		if ( blobKeys != null && blobKeys.size() > 0 )
		{
			Log.i( t,
			       "restorePreviousBlobKeys smsKey:"
			               + smsKey_
			               + ", size:"
			               + blobKeys.size() + ", " + decryptedString );
			BlobKeyUploader.updateBlobKeys( xmlFile_,
			                                blobKeys );
			this.clearBlobKeys( smsKey );
		} else
		{
			Log.i( t,
			       "restorePreviousBlobKeys smsKey:" + smsKey_ + ", []" );
		}
	}
	
	public final void setListener( UploadListener sl )
	{
		// The lock matches the callbacks, so the listener seen by the UI thread is the one set
		// last.
		synchronized ( this ) {
			mStateListener =
					sl;
		}
	}

	/**
	 * Called by system on UI thread after doInBackground(...) returns. Updates
	 * the upload status listener with the result.
	 */
	@Override
	public final void onPostExecute( ArrayList result )
	{
		synchronized ( this ) {
			try
			{
				Log.i( t, "onPostExecute" );
			} catch ( Exception ex )
			{
				ex.printStackTrace();
			}
			// The listener receives the same list instance that uploadInstances filled.
			if ( mStateListener != null ) {
				mStateListener.uploadingComplete( result );
			}
		}
	}

	@Override
	public final void onProgressUpdate( Integer... values )
	{
		synchronized ( this ) {
			// Values arrive as (current, total), or as (-1, -1) when a phase ends or an instance
			// fails.
			if ( mStateListener != null ) {
				mStateListener.progressUpdate( values[0],
				                               values[1] );
			}
		}
	}

	@Override
	public final void onCancelled()
	{
		// Runs on the UI thread instead of onPostExecute after a cancellation. It appends a row
		// for mCurrentPath from the shared fields and delivers the whole list; nothing is
		// delivered when no listener is set.
		synchronized ( this ) {
			try
			{
				Log.i( t, "onCancelled" );
			} catch ( Exception ex )
			{
				ex.printStackTrace();
			}
			if ( mStateListener != null ) {
				Log.i( t, "onCancelled Response code: "
				          + mResponseCode );
				Log.i( t, "onCancelled Response code for media: "
				          + this.mResponseCodeMedia );
				Log.i( t, "onCancelled mSmsKey: "
				          + smsKey );
				// A success row needs both codes to equal 201. Otherwise the row is
				// "upload_failed" when no record key is known and "upload_completed_failed" when
				// one is.
				if ( ( mResponseCode == 201 )
				     && ( this.mResponseCodeMedia == 201 ) )
				{
					this.results.add( new String[] {
					                                 mCurrentPath,
					                                 "",
					                                 smsKey
					} );
				} else {
					if ( smsKey.equals( "" ) )
					{
						this.results.add( new String[] {
						                                 mCurrentPath,
						                                 "upload_failed",
						                                 "sent failed"
						} );
						
					} else {
						this.results.add( new String[] {
						                                 mCurrentPath,
						                                 "upload_completed_failed",
						                                 smsKey
						} );
						
					}
				}
				
				mStateListener.uploadingComplete( results );
			}
		}
	}

	/**
	 * Acts only on instances under the dispatch folder. It collects the file ids linked to the
	 * record key, deletes the dispatch entry and each of those file rows, and then starts an
	 * UpdateDispatchStatusTask with one parameter such as "/d/x.xml::K1::Completed::::M1".
	 */
	public final void markCompletedForDispatch( String instancePath, String recordKey, String mobileKey )
	{
		if ( !instancePath.contains( StoragePaths.dispatchDir ) ) {
			return;
		}
		DispatchStatusSender sender = DispatchStatusSender.INSTANCE;
		Context ctx = context;
		// Holding the DispatchStatusSender instance as a lock keeps the read-then-delete sequence
		// in step with other code that locks the same instance.
		synchronized ( sender ) {
			Log.e( "l", "stopSendingData: recordKey: ".concat( recordKey ) );
			ArrayList<Long> fileIds = new ArrayList<>();
			FileDbAdapter fda = new FileDbAdapter( ctx );
			Cursor cursor = null;
			try {
				fda.openReadOnly();
				cursor = fda.queryDispatchFiles( recordKey );
				if ( cursor != null && cursor.getCount() > 0 ) {
					while ( !cursor.isAfterLast() ) {
						try {
							// A row whose file_id does not parse is skipped, and the remaining
							// rows are still collected.
							fileIds.add( Long.valueOf( Long.parseLong( cursor.getString( cursor.getColumnIndex( "file_id" ) ) ) ) );
						} catch ( Exception ex ) {
							ex.printStackTrace();
						}
						cursor.moveToNext();
					}
					cursor.close();
				}
			} catch ( Exception ex ) {
				ex.printStackTrace();
			} finally {
				try {
					if ( cursor != null && !cursor.isClosed() ) {
						cursor.close();
					}
				} finally {
					fda.release();
				}
			}
			try {
				// The adapter was released after the read, so it is reopened for writing before
				// the deletes.
				fda.open();
				fda.deleteDispatch( recordKey );
				if ( fileIds.size() > 0 ) {
					for ( int ii = 0; ii < fileIds.size(); ii++ ) {
						fda.deleteFile( fileIds.get( ii ) );
						Log.e( "l", "stopSendingData: deleteFile " + fileIds.get( ii ) );
					}
				}
			} catch ( Exception ex ) {
				ex.printStackTrace();
			} finally {
				fda.close2();
			}
			Log.e( "l", "stopSendingData:END " );
		}
		UpdateDispatchStatusTask statusTask = new UpdateDispatchStatusTask();
		AppUtils.getDataCenterUrl( context );
		statusTask.context = context;
		statusTask.setListener( new ProgressListener()
		{
			public void progressUpdate( int progress, int total )
			{
			}

			public void updateStatusComplete( ArrayList<String[]> result )
			{
				Log.i( t, "updateCompletedStatusForDispatch result: " + (result == null ? 0 : result.size()) + " rows" );
			}
		} );
		// The fields are joined with "::", leaving two empty fields between "Completed" and the
		// mobile key.
		String[] params = { instancePath + "::" + recordKey + "::Completed::::" + mobileKey };
		Log.i( "InstanceUploaderActivity", "updateCompletedStatusForDispatch instancePath:" + instancePath
		                                   + ", mobileKey:" + mobileKey + ", recordkey" + recordKey );
		statusTask.execute( params );
	}
}
