/*
 * Tests TdFolderManager and TdTagInfoManager. Folders are addressed by absolute paths such as
 * "/A/C/", built from tag lists, and rename, move, reorder and delete act on a folder together
 * with its subtree. Creating a folder whose parent does not exist throws CmException, and tags
 * come back from getTagInfoList in the order they were created.
 */
package com.zenvitec.td.manager;

import static org.junit.Assert.*;

import com.zenvitec.cm.CmException;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;
import com.zenvitec.td.manager.bean.TdTagInfoBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TdManagerTest {

	/**
	 * Reduces beans to their absPath so lists of folders can be compared in order.
	 */
	private static List<String> paths(List<TdFolderInfoBean> beans) {
		List<String> list = new ArrayList<String>();
		for (TdFolderInfoBean bean : beans) list.add(bean.absPath);
		return list;
	}

	/**
	 * folder("A", "C") gives the bean for "/A/C/", which can only be created once "/A/" exists.
	 */
	private static TdFolderInfoBean folder(Object... tags) {
		return TdFolderInfoBean.beanWithTagsList(new ArrayList<Object>(Arrays.asList(tags)));
	}

	@Test
	public void foldersAreAddedRenamedMovedReorderedAndDeleted() {
		TdFolderManager fm = TdFolderManager.getInstance();
		fm.createFolder(folder("A"));
		fm.createFolder(folder("B"));
		fm.createFolder(folder("A", "C"));
		fm.createFolder(folder("A", "C", "D"));
		assertTrue(fm.existsFolder("/A/C/D/"));
		// getChildFolders returns direct children only, so "/A/C/" and "/A/C/D/" are not in the
		// root's list.
		assertEquals(Arrays.asList("/A/", "/B/"), paths(fm.getChildFolders("/")));

		// 名前変更と移動は配下ごと
		assertEquals("/A/E/", fm.renameFolder("/A/C/", "E"));
		assertTrue(fm.existsFolder("/A/E/D/"));
		assertFalse(fm.existsFolder("/A/C/"));
		// Moving keeps the folder's name E under its new parent, and its child D goes along.
		assertEquals("/B/E/", fm.moveFolder("/A/E/", "/B/"));
		assertEquals(Arrays.asList("/B/E/D/"), paths(fm.getChildFolders("/B/E/")));

		// Reordering takes the tag names of the parent's children in their new order.
		fm.reorderFolders("/", new ArrayList<Object>(Arrays.asList("B", "A")));
		assertEquals(Arrays.asList("/B/", "/A/"), paths(fm.getChildFolders("/")));

		// Deleting "/B/" also removes "/B/E/" and "/B/E/D/" beneath it.
		fm.deleteFolder("/B/");
		assertFalse(fm.existsFolder("/B/E/D/"));
		assertEquals(Arrays.asList("/A/"), paths(fm.getChildFolders("/")));
	}

	@Test(expected = CmException.class)
	public void folderWithoutParentIsRefused() {
		// "/X/" was never created, so creating "/X/Y/" is refused.
		TdFolderManager.getInstance().createFolder(folder("X", "Y"));
	}

	@Test
	public void tagsAreAddedInOrderAndDeleted() {
		TdTagInfoManager tm = TdTagInfoManager.getInstance();
		assertFalse(tm.existsTagInfo("Sample"));
		tm.createTagInfo(TdTagInfoBean.beanWithTagNameAndColor("Sample", 1L));
		tm.createTagInfo(TdTagInfoBean.beanWithTagNameAndColor("Work", 3L));
		assertTrue(tm.existsTagInfo("Sample"));
		// The colour passed as a long is read back unchanged from the color field.
		assertEquals(3L, tm.getTagInfo("Work").color);

		ArrayList<TdTagInfoBean> list = tm.getTagInfoList();
		assertEquals("Sample", list.get(0).tagName);
		assertEquals("Work", list.get(1).tagName);

		tm.deleteTagInfo("Work");
		// Once deleted, a tag name gives null from getTagInfo instead of throwing.
		assertNull(tm.getTagInfo("Work"));
		assertEquals(1, tm.getTagInfoList().size());
	}
}
