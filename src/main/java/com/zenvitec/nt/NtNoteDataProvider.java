/*
 * Passes note pages and draw items through the system clipboard by putting only a content URI on
 * the clipboard and serving the data from one cache file. putClipboard places one of three
 * provider URIs on the clipboard. getType maps those URIs to MIME types, and getClipboardType
 * reads them back through the ContentResolver. openFile hands out the shared exchange file
 * read-only whatever URI is asked for. getClipboard returns that file directly for this provider's
 * own URIs, and copies data from other apps' URIs into it first. Query, insert, delete and update
 * are not supported.
 */
package com.zenvitec.nt;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NtNoteDataProvider extends ContentProvider
{
	static final boolean dupsrcfile = false;

	/**
	 * Clipboard content kinds that getUri, getClipboardType and getClipboard share. N_INVALID
	 * means nothing usable is on the clipboard.
	 */
	public static final int N_INVALID = 0;
	public static final int N_PAGE = 1;
	public static final int N_DRAWITEM = 2;
	public static final int N_DRAWITEM_5 = 3;

	/**
	 * Returned only when the first clip item has no URI but does have text.
	 */
	public static final int N_TEXT = -1;

//-----------------------------------------------------------------------------

	public static final String MIMETYPE_PAGE = "vnd.zenvitec.clipboard/vnd.zenvitec.noteanytime.page";
	public static final String MIMETYPE_DRAWITEM = "vnd.zenvitec.clipboard/vnd.zenvitec.noteanytime.drawitem.3";
	public static final String MIMETYPE_DRAWITEM_5 = "vnd.zenvitec.clipboard/vnd.zenvitec.noteanytime.drawitem.5";

	private static final String URI_TYPE_PAGE = "page";
	private static final String URI_TYPE_DRAWITEM = "drawitem";
	private static final String URI_TYPE_DRAWITEM_5 = "drawitem5";

	private static final Uri URI_PAGE = Uri.parse("content://com.zenvitec.note_el.provider/" + URI_TYPE_PAGE);
	private static final Uri URI_DRAWITEM = Uri.parse("content://com.zenvitec.note_el.provider/" + URI_TYPE_DRAWITEM);
	private static final Uri URI_DRAWITEM_5 = Uri.parse("content://com.zenvitec.note_el.provider/" + URI_TYPE_DRAWITEM_5);

	/**
	 * Matches the three paths under this provider's authority. Any other URI gives NO_MATCH, and
	 * getType then returns null.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		sUriMatcher.addURI("com.zenvitec.note_el.provider", URI_TYPE_PAGE, N_PAGE);
		sUriMatcher.addURI("com.zenvitec.note_el.provider", URI_TYPE_DRAWITEM, N_DRAWITEM);
		sUriMatcher.addURI("com.zenvitec.note_el.provider", URI_TYPE_DRAWITEM_5, N_DRAWITEM_5);
	}
	
//-----------------------------------------------------------------------------

	private static final String CLIPBOARD_EXCHANGE_FILENAME = "__exchange.state";
	/**
	 * Imports use their own work file, so getImportSource never overwrites clipboard data held in
	 * the exchange file.
	 */
	private static final String IMPORT_WORK_FILENAME = "__importing.state";

//-----------------------------------------------------------------------------

	@Override
	public boolean onCreate()
	{
		// always success.
		// (this function is required)
	
		return true;
	}

//-----------------------------------------------------------------------------

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// cannot query data.

		return null;
	}

//-----------------------------------------------------------------------------

	@Override
	public String getType(Uri uri)
	{
		String type = null;
	
		// A URI that does not match leaves the type null. getClipboardType then reports N_INVALID
		// for it.
		switch(sUriMatcher.match(uri))
		{
		case N_PAGE:
			type = MIMETYPE_PAGE;
			break;

		case N_DRAWITEM:
			type = MIMETYPE_DRAWITEM;
			break;

		case N_DRAWITEM_5:
			type = MIMETYPE_DRAWITEM_5;
			break;
		}
		
		return type;
	}

//-----------------------------------------------------------------------------

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// cannot insert data
		
		throw new UnsupportedOperationException("cannot insert data.");
	}

//-----------------------------------------------------------------------------

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// cannot delete data
		
		throw new UnsupportedOperationException("cannot delete data.");
	}

//-----------------------------------------------------------------------------

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		// cannot update data
		
		throw new UnsupportedOperationException("cannot delete data.");
	}

//-----------------------------------------------------------------------------

	private File getWorkFile(String filename)
	{
		return NtNoteDataProvider.getWorkFile(getContext(), filename);
	}

	/**
	 * Work files live in the application's cache directory, so the instance and static versions
	 * resolve the same filename to the same File.
	 */
	private static File getWorkFile(Context context, String filename)
	{
		File export_folder = context.getApplicationContext().getCacheDir();
		return new File(export_folder, filename);
	}

//-----------------------------------------------------------------------------

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		File work_file = getWorkFile(CLIPBOARD_EXCHANGE_FILENAME);
	
		// The uri is ignored: page, drawitem and drawitem5 all open the same exchange file. A
		// missing file surfaces as FileNotFoundException.
		return ParcelFileDescriptor.open(work_file, ParcelFileDescriptor.MODE_READ_ONLY|ParcelFileDescriptor.MODE_WORLD_READABLE);
	}

//-----------------------------------------------------------------------------

	public static Uri getUri(int type)
	{
		Uri uri = null;
	
		// Any type other than the three data kinds, including N_TEXT and N_INVALID, gives null,
		// and putClipboard then leaves the clipboard unchanged.
		switch(type)
		{
		case N_PAGE: uri = URI_PAGE; break;
		case N_DRAWITEM: uri = URI_DRAWITEM; break;
		case N_DRAWITEM_5: uri = URI_DRAWITEM_5; break;
		}
	
		return uri;
	}

//-----------------------------------------------------------------------------

	public static void putClipboard(Context context, int type)
	{
		Uri uri = getUri(type);
		if (uri != null)
		{
			// Only the URI goes on the clipboard. The data itself is read later through openFile
			// from the exchange file.
			final String[] mimetypes = { ClipDescription.MIMETYPE_TEXT_URILIST };

			ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
	
			ClipData.Item item = new ClipData.Item(null, null, uri);
			ClipData clip = new ClipData("URI", mimetypes, item);
			clipboard.setPrimaryClip(clip);
		}
	}
	
//-----------------------------------------------------------------------------
	
	public static int getClipboardType(Context context, Uri uri)
	{
		int type = N_INVALID;
		
		ContentResolver resolver = context.getContentResolver();

		// For this provider's URIs, the resolver routes to getType above. For other providers'
		// URIs, the MIME type comes from that provider and must match one of these strings,
		// ignoring case.
		String mimetype = resolver.getType(uri);
		if (mimetype != null)
		{
			if (mimetype.equalsIgnoreCase(MIMETYPE_DRAWITEM) == true)
			{
				type = N_DRAWITEM;
			}
			else if (mimetype.equalsIgnoreCase(MIMETYPE_DRAWITEM_5) == true)
			{
				type = N_DRAWITEM_5;
			}
			else if (mimetype.equalsIgnoreCase(MIMETYPE_PAGE) == true)
			{
				type = N_PAGE;
			}
		}

		return type;
	}

//-----------------------------------------------------------------------------
	
	public static int getClipboardType(Context context)
	{
		int type = N_INVALID;

		ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		if (clip != null)
		{
			// Only the first item is inspected. A URI takes precedence over text, so an item with
			// both is classified by its URI.
			ClipData.Item item = clip.getItemAt(0);
			if (item != null)
			{
				Uri uri = item.getUri();
				
				if (uri != null)
				{
					type = getClipboardType(context, uri);
				}
				else if (item.getText() != null)
				{
					type = N_TEXT;
				}
			}
		}
	
		return type;
	}

//-----------------------------------------------------------------------------

	private static boolean isMine(Uri uri)
	{
		boolean mine = false;
		
		// Uri.compareTo compares string forms, so only an exact match with one of the three
		// provider URIs counts as this provider's own data.
		if (( URI_DRAWITEM.compareTo(uri) == 0) ||
			( URI_DRAWITEM_5.compareTo(uri) == 0) ||
			( URI_PAGE.compareTo(uri) == 0))
		{
			mine = true;
		}
		
		return mine;
	}

//-----------------------------------------------------------------------------

	private static File getResourceFile(Context context, ContentResolver resolver, Uri uri, String filename)
	{
		File dst_file = null;
	
		InputStream istream = null;
		OutputStream ostream = null;
		
		try
		{
			File work_file = getWorkFile(context, filename);

			// The source may belong to any provider. Its bytes are copied into the named cache
			// file, and FileOutputStream replaces the earlier contents.
			istream = resolver.openInputStream(uri);

			ostream = new BufferedOutputStream(new FileOutputStream(work_file));

			CmUtils.copyStream(ostream, istream);

			// Set only after the copy returns. If the source cannot be opened, the
			// FileNotFoundException below leaves the result null.
			dst_file = work_file;	// return
		}
		catch (FileNotFoundException e)
		{
			CmLog.error(e);
		}
		finally
		{
			// Both streams are closed here on success and failure alike. A close error is only
			// logged and does not change the returned file.
			if (istream != null)
			{
				try
				{
					istream.close();
				}
				catch (IOException e)
				{
					CmLog.error(e);
				}
			}
			
			if (ostream != null)
			{
				try
				{
					ostream.close();
				}
				catch (IOException e)
				{
					CmLog.error(e);
				}
			}
		}
		
		return dst_file; // return
	}

//-----------------------------------------------------------------------------
	
	public static File getClipboard(Context context, int type)
	{
		File file = null;

		ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		if (clip != null)
		{
			ClipData.Item item = clip.getItemAt(0);
			if (item != null)
			{
				Uri uri = item.getUri();
				
				if (uri != null)
				{
					ContentResolver resolver = context.getContentResolver();

					// A file is returned only when the clipboard kind equals the requested type.
					// For example, asking for N_PAGE while a drawitem5 URI is on the clipboard
					// gives null.
					int clip_type = getClipboardType(context, uri);
					if (type == clip_type)
					{
						// For this provider's own URI, the exchange file already holds the data
						// that openFile serves, so no copy is made.
						if (isMine(uri))
						{
							file = getWorkFile(context, CLIPBOARD_EXCHANGE_FILENAME);
						}
						else
						{
							// Data from another app is copied into the same exchange file, which
							// replaces any earlier clipboard data held there.
							file = getResourceFile(context, resolver, uri, CLIPBOARD_EXCHANGE_FILENAME);
						}
					}
				}
			}
		}
		
		return file;
	}

//-----------------------------------------------------------------------------

	public static File getImportSource(Context context, Uri uri)
	{
		// Copies the given URI's data into the import work file. Returns null if the source cannot
		// be opened.
		return getResourceFile(context, context.getContentResolver(), uri, IMPORT_WORK_FILENAME);
	}
}
