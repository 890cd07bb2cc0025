package android.mediautil.image.jpeg.maker;

import android.mediautil.image.jpeg.Exif;
import android.mediautil.image.jpeg.IFD;
import android.mediautil.image.jpeg.IFDParsingException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Notice that we don't parse the MakerNote in the loading process, we just register its IFD here.
 */

public class IFDMakerNoteHandler implements MakerNoteHandler
{
	/**
	 * Each MakerNote IFD is simply a subdirectory of the main IFD.
	 * Therefore we just create the IFD, store it in the Exif and attach it to the main IFD.
	 */
	public void load( Exif exif, IFD mainIFD, int tag, int type, int offset, int count, int length ) throws IFDParsingException
	{
		IFD mDir = new IFD( tag, type );
		// The IFD is stored under its offset in the Exif and linked to the main IFD; none of its
		// contents are read here.
		exif.storeIFD( offset, mDir );
		mainIFD.addIFD( mDir );
        
	}

	public void save( OutputStream os, Exif exif, IFD makerNoteIFD) throws IOException
	{
		// Only this four-byte size value is written, never the IFD's entries.
		os.write( exif.n2s( getSizeInBytes( makerNoteIFD ), 4 ) );
	}

	// 2 bytes for the entry count plus 12 bytes per entry or sub-IFD
	private int getSizeInBytes( IFD makerNoteIFD )
	{
		int sizeInBytes = 0;
		// A null entry list or IFD array counts as zero, so an empty IFD sizes to 2 bytes.
		int entries = makerNoteIFD.getEntries()!= null ?makerNoteIFD.getEntries().size() : 0;
        entries += makerNoteIFD.getIFDs() != null ? makerNoteIFD.getIFDs().length : 0;
		// For example, 3 entries and 1 sub-IFD give 2 + 4 * 12 = 50.
		sizeInBytes = 2 + entries * 12;
		return sizeInBytes;
	}
	
}
