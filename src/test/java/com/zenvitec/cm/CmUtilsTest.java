/*
 * Checks that the CmUtils file helpers report a missing file or asset with null or false instead
 * of throwing, and that safeCreateFile builds the missing parent directory.
 */
package com.zenvitec.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** CmUtils as NoteAnytimeApplication.onCreate sets it up. */
@RunWith(RobolectricTestRunner.class)
public class CmUtilsTest {
	@Test
	public void fileHelpersReportAMissingFileWithoutThrowing() {
		File dir = CmUtils.getTemporaryDataDirectory();
		File missing = new File(dir, "missing/index.dat");

		assertNull(CmUtils.readStringFromFile(missing));
		assertFalse(CmUtils.copyFileFromAsset("missing.zip", new File(dir, "copy.zip")));
		// Deleting a path that does not exist must not throw.
		CmUtils.deleteDirOrFile(missing);

		// This creates the "missing" directory and index.dat inside it, the same path as the
		// earlier missing file.
		File created = CmUtils.safeCreateFile(new File(dir, "missing"), "index.dat", CmUtils.CreationOption.REMOVE_EXISTING);
		CmUtils.writeStringToFile(created, "{}", false);
		// Reading through the original File object proves that the created file sits at that path.
		assertEquals("{}", CmUtils.readStringFromFile(missing));
	}
}
