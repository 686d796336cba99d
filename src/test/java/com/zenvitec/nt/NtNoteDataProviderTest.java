/*
 * Checks NtNoteDataProvider as a content provider for the page clipboard. After the exchange file
 * is written to the cache directory and putClipboard records N_PAGE, the provider's URI reports
 * MIMETYPE_PAGE and streams the file's bytes through the ContentResolver. A URI with an unknown
 * path gives a null type and N_INVALID.
 */
package com.zenvitec.nt;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class NtNoteDataProviderTest {

	@Test
	public void servesTheClipboardFileWithItsType() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// 編集側が書き出す受け渡しファイル
		FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), "__exchange.state"));
		out.write("page-data".getBytes("UTF-8"));
		out.close();

		NtNoteDataProvider.putClipboard(context, NtNoteDataProvider.N_PAGE);

		assertEquals(NtNoteDataProvider.N_PAGE, NtNoteDataProvider.getClipboardType(context));
		Uri uri = NtNoteDataProvider.getUri(NtNoteDataProvider.N_PAGE);
		assertEquals(NtNoteDataProvider.MIMETYPE_PAGE, context.getContentResolver().getType(uri));
		InputStream in = context.getContentResolver().openInputStream(uri);
		byte[] buf = new byte[64];
		// The content is 9 bytes, so one read into a 64-byte buffer returns all of it.
		int len = in.read(buf);
		in.close();
		assertEquals("page-data", new String(buf, 0, len, "UTF-8"));
		// getClipboard hands back the exchange file itself, not a copy with another name.
		assertEquals("__exchange.state", NtNoteDataProvider.getClipboard(context, NtNoteDataProvider.N_PAGE).getName());
	}

	@Test
	public void unknownPathIsRefused() {
		Context context = RuntimeEnvironment.getApplication();
		Uri uri = Uri.parse("content://com.zenvitec.note_el.provider/unknown");
		assertNull(context.getContentResolver().getType(uri));
		assertEquals(NtNoteDataProvider.N_INVALID, NtNoteDataProvider.getClipboardType(context, uri));
	}
}
