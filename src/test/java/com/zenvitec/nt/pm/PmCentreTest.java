/*
 * Tests PmCentre's static state. setUp calls PmCentre.detox for every name in PmCentre.MUSHROOMS,
 * so no value eaten in an earlier test is seen by the next. One test checks that eat keeps names
 * it knows and drops others, and that detox removes them again. The other carries the genom map
 * inside an exported .atdoc under the "PoisonousMushroom" option, then feeds the map read back on
 * import to eat.
 */
package com.zenvitec.nt.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.cv.xml.CvZippedXMLKind;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.sqldb.SqlModelManagerTest;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PmCentreTest {
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		// PmCentre is used only through static calls, so whatever one test eats would otherwise
		// still be returned by getGenom in the next test.
		for (String name : PmCentre.MUSHROOMS) {
			PmCentre.detox(name);
		}
	}

	@Test
	public void eatenComesBackInGenomAndDetoxRemovesIt() {
		Map<String, String> food = new HashMap<String, String>();
		food.put("PMVLOGMR", "1");
		// "NOSUCHMR" is not in the expected map below, so this entry checks that eat ignores names
		// it does not know rather than storing them.
		food.put("NOSUCHMR", "1");
		PmCentre.eat(food);
		// getGenom is given a fresh CmContext here and null after detox, and both calls must work.
		assertEquals(Collections.singletonMap("PMVLOGMR", "1"), PmCentre.getGenom(new CmContext()));
		// After medicalCheck, the eaten value must still be readable through getValue.
		PmCentre.medicalCheck();
		assertEquals("1", PmCentre.getValue("PMVLOGMR"));

		// Detoxing the one name that was eaten leaves nothing, so getGenom(null) must return an
		// empty map rather than fail.
		PmCentre.detox("PMVLOGMR");
		assertTrue(PmCentre.getGenom(null).isEmpty());
	}

	/** E37: 選んだ設定を .atdoc に埋め込み、取り込んだ側で適用される */
	@SuppressWarnings("unchecked")
	@Test
	public void settingCarriedByExportedAtdocIsAppliedOnImport() throws Exception {
		// The setting is chosen through the context's ext data under PmNoBrowsingMushroom.CODE and
		// not through eat, so getGenom has to read it from the context it is given.
		CmContext chosen = new CmContext();
		chosen.setExtData(PmNoBrowsingMushroom.CODE, "1");
		HashMap<String, Object> exportOptions = new HashMap<String, Object>();
		exportOptions.put("PoisonousMushroom", PmCentre.getGenom(chosen));
		File atdoc = new File(_tmp.getRoot(), "mushroom.atdoc");
		IModelManager mm = SqlModelManagerTest.newNote(_tmp.newFile());
		assertEquals(CvResult.Export.Success, CvZippedXMLConvertUtils.exportModelManager(mm, atdoc, CvZippedXMLKind.Hayabusadoc, exportOptions, null, null));
		// Exporting alone must leave the mushroom disabled; it is enabled only once the imported
		// map has been passed to eat.
		assertFalse(PmNoBrowsingMushroom.isMushroomEnabled());

		HashMap<String, Object> importOptions = new HashMap<String, Object>();
		IModelManager into = ModelManagerFactory.newModelManager(_tmp.newFile(), "$freenote");
		// The import writes the "PoisonousMushroom" entry it read from the archive into
		// importOptions, and the unchecked cast below relies on that entry being a Map<String,
		// String>.
		assertEquals(CvResult.Import.Success, CvZippedXMLConvertUtils.importArchivedDoc(atdoc, into, CvZippedXMLKind.Hayabusadoc, importOptions, null));
		PmCentre.eat((Map<String, String>)importOptions.get("PoisonousMushroom"));
		assertTrue(PmNoBrowsingMushroom.isMushroomEnabled());
	}
}
