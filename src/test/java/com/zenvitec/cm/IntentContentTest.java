/*
 * Checks that a stream shared through a send intent becomes a temporary file. The test registers
 * bytes for a content URI on Robolectric's shadow resolver and puts that URI in an ACTION_SEND
 * intent. IntentContent.getContent then gets the intent, the resolver and a suffix, and the test
 * reads the resulting file back and disposes of it.
 */
package com.zenvitec.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class IntentContentTest {
	@Test
	public void sharedStreamIsCopiedToATemporaryFileThatDisposeDeletes() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri uri = Uri.parse("content://com.example.files/shared/Meeting");
		shadowOf(resolver).registerInputStream(uri, new ByteArrayInputStream("note".getBytes()));
		Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri);

		// The asserts expect the suffix to be joined to the URI's last path segment, so "Meeting"
		// becomes "Meeting.atdoc".
		IntentContent content = IntentContent.getContent(intent, resolver, ".atdoc");

		assertEquals("Meeting.atdoc", content.getFilename());
		assertEquals("application/vnd.zenvitec.atdoc", content.getMimeType());
		assertEquals("note", CmUtils.readStringFromFile(content.getFile()));
		content.dispose();
		assertFalse(content.getFile().exists());
	}
}
