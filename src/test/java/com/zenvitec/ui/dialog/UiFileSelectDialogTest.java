/*
 * Checks that the file picker, opened on a folder holding a subfolder, a PDF and a text file,
 * lists the parent entry, the subfolder and only files with the given ending. Choosing a file must
 * return that file and the folder it was picked from.
 */
package com.zenvitec.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import com.zenvitec.noteanytime.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The import picker lists folders and matching files only, and returns the file chosen. */
@RunWith(RobolectricTestRunner.class)
public class UiFileSelectDialogTest {
	@Test
	public void returnsTheChosenFileAndItsFolder() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File dir = new File(activity.getCacheDir(), "pick");
		// The folder gets one entry of each kind: a subfolder, a file matching ".pdf", and a file
		// that does not match.
		new File(dir, "sub").mkdirs();
		new File(dir, "a.pdf").createNewFile();
		new File(dir, "b.txt").createNewFile();
		final List<File> got = new ArrayList<File>();
		// The true and 0 arguments are passed as they stand; this test relies on the ".pdf" filter
		// and on the result callback.
		UiFileSelectDialog.selectFile(dir, new String[] { ".pdf" }, true, 0, activity.getFragmentManager(),
				new UiFileSelectDialog.IFileSelectionResult() {
					@Override
					public void fileSelected(File file, File baseDir) {
						got.add(file);
						got.add(baseDir);
					}
				});
		// Idling shows the dialog, which is then found under the tag UiFileSelectDialog.
		shadowOf(Looper.getMainLooper()).idle();
		UiFileSelectDialog dlg = (UiFileSelectDialog)activity.getFragmentManager().findFragmentByTag("UiFileSelectDialog");
		ListView list = (ListView)dlg.getDialog().findViewById(R.id.file_select_list);
		List<Object> shown = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			shown.add(list.getAdapter().getItem(i));
		}
		// The parent entry ".." comes first, then the folder marked with a trailing slash, then
		// a.pdf; b.txt is filtered out.
		assertEquals("[.., sub/, a.pdf]", shown.toString());

		// Position 2 is a.pdf in the listed order; the callback receives the file and then the
		// folder it was chosen in.
		list.performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[" + new File(dir, "a.pdf") + ", " + dir + "]", got.toString());
	}
}
