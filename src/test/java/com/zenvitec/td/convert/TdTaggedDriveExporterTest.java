/*
 * Checks that TdTaggedDriveExporter writes the tagged-drive database to a directory as JSON. It
 * writes a CONTEXT.json with the model version and product name, and tables as files named
 * TABLE_n.json, which the TAGDEF and TAGORDER checks show hold at most 1000 records each. The test
 * creates three folders through TdFolderManager and adds 1001 tag rows directly through the DAO so
 * the tag tables spill into a second file. An empty table is expected to produce no file.
 */
package com.zenvitec.td.convert;

import static org.junit.Assert.*;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.TdFolderManager;
import com.zenvitec.td.manager.TdTaggedDriveDAO;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TdTaggedDriveExporterTest {

	/**
	 * Parses a whole exported file as one JSON array of records.
	 */
	private static JSONArray read(File dir, String name) throws Exception {
		return new JSONArray(CmUtils.readStringFromFile(new File(dir, name)));
	}

	@Test
	public void exportsContextAndEveryTableInFilesOfAThousandRecords() throws Exception {
		TdFolderManager fm = TdFolderManager.getInstance();
		fm.createFolder(TdFolderInfoBean.beanWithTagsList(new ArrayList<Object>(Arrays.asList("A"))));
		fm.createFolder(TdFolderInfoBean.beanWithTagsList(new ArrayList<Object>(Arrays.asList("B"))));
		fm.createFolder(TdFolderInfoBean.beanWithTagsList(new ArrayList<Object>(Arrays.asList("A", "C"))));
		// 1001 タグ (と並び順) で2つ目のファイルへ
		TdTaggedDriveDAO.execute(new TdTaggedDriveDAO.Work<Void>() {
			@Override public Void run(TdTaggedDriveDAO dao) {
				// Rows are named tag0 to tag1000, and the last argument i comes back as
				// SORT_ORDER: with 1000 records per file, the row with sort order 1000 is the
				// first record of TAGORDER_1.
				for (int i = 0; i < 1001; i++) dao.insertTagInfo("tag" + i, i % 8, 1700000000.5, i);
				return null;
			}
		});

		// The export goes into a directory under the application's cache dir.
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "export");
		assertTrue(TdTaggedDriveExporter.getInstance().exportTaggedDrive(TdUtils.getTaggedDriveDBFile(), dir));

		JSONObject context = new JSONObject(CmUtils.readStringFromFile(new File(dir, "CONTEXT.json")));
		assertEquals(TdTaggedDriveDAO.MODEL_VERSION, context.getInt("tdModelVersion"));
		assertEquals("Android-Draw-G-Kigyo", context.getString("productName"));
		// The master table's first record must carry VALUE "1".
		assertEquals("1", read(dir, "TD_MASTER_0.json").getJSONObject(0).getString("VALUE"));

		JSONArray folders = read(dir, "FOLDERDEF_0.json");
		// The three folders keep their creation order. The second has SORT_ORDER 1, and the nested
		// third one has path "/A/C/" with its last segment "C" as its tag name.
		assertEquals(3, folders.length());
		assertEquals(1, folders.getJSONObject(1).getInt("SORT_ORDER"));
		assertEquals("/A/C/", folders.getJSONObject(2).getString("ABS_PATH"));
		assertEquals("C", folders.getJSONObject(2).getString("TAG_NAME"));

		assertEquals(1000, read(dir, "TAGDEF_0.json").length());
		JSONObject last = read(dir, "TAGDEF_1.json").getJSONObject(0);
		assertEquals("tag999", last.getString("TAG_NAME"));
		// The delta of 0.0 requires the fractional .5 to survive the export exactly.
		assertEquals(1700000000.5, last.getDouble("CREATE_DATE"), 0.0);
		assertEquals(1000, read(dir, "TAGORDER_0.json").length());
		assertEquals(1000, read(dir, "TAGORDER_1.json").getJSONObject(0).getInt("SORT_ORDER"));
		// 空のテーブルはファイルを作らない
		assertFalse(new File(dir, "FOLDERPROPERTY_0.json").exists());
	}
}
