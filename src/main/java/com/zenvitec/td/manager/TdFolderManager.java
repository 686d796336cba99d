/*
 * Manages folder rows keyed by normalized path, running each operation as a Work inside
 * TdTaggedDriveDAO.execute. Caller paths pass through TdUtils, and the root "/" counts as existing
 * although it has no row. Create and move check the target and its parent inside the same execute
 * call as the write. Rename and move share moveTo and differ only in the target path and in
 * whether the sort order is kept. Reordering reads the current children and then writes dense
 * orders starting at 0.
 */
package com.zenvitec.td.manager;

import com.zenvitec.cm.CmException;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ローカルドライブのフォルダ (M_FOLDERDEF) の管理。
 * フォルダはタグの並びのパス "/a/b/" で表し、親の中での並び順を持つ。ルート "/" は行を持たない。
 */
public class TdFolderManager {

	//	Singleton instance
	private static TdFolderManager _singleton = new TdFolderManager();
	public static TdFolderManager getInstance(){return _singleton;}

	/**
	 * createAbsPath(null) gives "/".
	 */
	private static final String ROOT_PATH = TdUtils.createAbsPath(null);

	/**
	 * The root has no row, so it has to be treated as existing here.
	 */
	private static boolean exists(TdTaggedDriveDAO dao, String path) {
		return ROOT_PATH.equals(path) || dao.getFolder(path) != null;
	}

	public boolean existsFolder(final Object absPath) {
		return TdTaggedDriveDAO.execute(new TdTaggedDriveDAO.Work<Boolean>() {
			@Override public Boolean run(TdTaggedDriveDAO dao) {
				return exists(dao, TdUtils.normalizeAbsPath(absPath));
			}
		});
	}

	/**
	 * フォルダを作り、親の中の最後に置く。親が無い、または既にあればエラー。
	 */
	public void createFolder(TdFolderInfoBean folderInfo) {
		// The tags are taken from the bean before execute, and the normalized path is rebuilt
		// inside, e.g. "/a/b" gives [a, b], path "/a/b/" and parent "/a/".
		final ArrayList<Object> tags = TdUtils.getTagNameList(folderInfo.absPath);
		TdTaggedDriveDAO.execute(new TdTaggedDriveDAO.Work<Void>() {
			@Override public Void run(TdTaggedDriveDAO dao) {
				String path = TdUtils.createAbsPath(tags);
				String parent = TdUtils.getParentAbsPath(path);
				// Empty tags mean the root, which cannot be created.
				if (tags.isEmpty() || exists(dao, path) || !exists(dao, parent)) {
					throw new CmException("TdFolderManager: cannot create folder " + path);
				}
				// The last tag is the folder name, and the order is one past the parent's highest,
				// e.g. 2 gives 3.
				dao.insertFolder(path, parent, (String)tags.get(tags.size() - 1), dao.getMaxFolderOrder(parent) + 1,
						DmUtils.nowDateAsNumber());
				return null;
			}
		});
	}

	/**
	 * 直下の子フォルダを並び順で返す
	 */
	public ArrayList<TdFolderInfoBean> getChildFolders(final Object parentPath) {
		return TdTaggedDriveDAO.execute(new TdTaggedDriveDAO.Work<ArrayList<TdFolderInfoBean>>() {
			@Override public ArrayList<TdFolderInfoBean> run(TdTaggedDriveDAO dao) {
				ArrayList<TdFolderInfoBean> children = new ArrayList<TdFolderInfoBean>();
				// Rows come from the DAO's own search state, read with hasMoreNext and next right
				// after the search.
				dao.searchChildFolders(TdUtils.normalizeAbsPath(parentPath));
				while (dao.hasMoreNext()) {
					children.add(TdFolderInfoBean.beanWithAbsPath(dao.next().get("ABS_PATH"), null));
				}
				return children;
			}
		});
	}

	/**
	 * フォルダ名 (最後のタグ) を変える。配下も付け替わる。新しいパスを返す。
	 */
	public String renameFolder(Object absPath, String newTagName) {
		String path = TdUtils.normalizeAbsPath(absPath);
		// Renaming "/a/b/" to c builds [a] and then [a, c], giving "/a/c/"; the sort order is
		// kept.
		ArrayList<Object> tags = TdUtils.getTagNameList(TdUtils.getParentAbsPath(path));
		tags.add(newTagName);
		return moveTo(path, TdUtils.createAbsPath(tags), false);
	}

	/**
	 * フォルダを newParentPath の下 (最後) へ移す。配下も一緒に移る。新しいパスを返す。
	 */
	public String moveFolder(Object absPath, Object newParentPath) {
		ArrayList<Object> from = TdUtils.getTagNameList(absPath);
		// An empty list means the root.
		if (from.isEmpty()) {
			throw new CmException("TdFolderManager: cannot move the root folder");
		}
		ArrayList<Object> tags = TdUtils.getTagNameList(newParentPath);
		// The last tag is kept, so moving "/a/b/" under "/x/" gives "/x/b/", placed at the end.
		tags.add(from.get(from.size() - 1));
		return moveTo(TdUtils.createAbsPath(from), TdUtils.createAbsPath(tags), true);
	}

	private String moveTo(final String path, final String newPath, final boolean toLast) {
		return TdTaggedDriveDAO.execute(new TdTaggedDriveDAO.Work<String>() {
			@Override public String run(TdTaggedDriveDAO dao) {
				Map<String, String> folder = dao.getFolder(path);
				// The checks need the source row, a free target, an existing target parent, and a
				// target outside the source; with trailing slashes "/a/b/" starts with "/a/" but
				// "/ab/" does not, so a sibling that shares a name prefix is not blocked.
				String newParent = TdUtils.getParentAbsPath(newPath);
				// 自分の配下へは移せない
				if (folder == null || exists(dao, newPath) || !exists(dao, newParent) || newPath.startsWith(path)) {
					throw new CmException("TdFolderManager: cannot move folder " + path + " to " + newPath);
				}
				// SORT_ORDER is stored as text and parsed when kept; a move takes the new parent's
				// highest order plus one.
				int order = toLast ? dao.getMaxFolderOrder(newParent) + 1 : Integer.parseInt(folder.get("SORT_ORDER"));
				ArrayList<Object> tags = TdUtils.getTagNameList(newPath);
				dao.updateFolderPath(path, newPath, newParent, (String)tags.get(tags.size() - 1), order);
				return newPath;
			}
		});
	}

	/**
	 * 子フォルダを childTagOrder (タグ名) の順に並べる。載っていない子はその後ろに今の順で。
	 */
	public void reorderFolders(final Object parentPath, final List<Object> childTagOrder) {
		TdTaggedDriveDAO.execute(new TdTaggedDriveDAO.Work<Void>() {
			@Override public Void run(TdTaggedDriveDAO dao) {
				String parent = TdUtils.normalizeAbsPath(parentPath);
				ArrayList<String> children = new ArrayList<String>();
				dao.searchChildFolders(parent);
				while (dao.hasMoreNext()) {
					children.add(dao.next().get("TAG_NAME"));
				}
				// Requested names that are not current children are ignored, and the rest keep
				// their present order at the end.
				ArrayList<String> order = TdUtils.mergeOrder(childTagOrder, children);
				ArrayList<Object> tags = TdUtils.getTagNameList(parent);
				// Each child's path is built by pushing its tag onto the parent's tags and popping
				// it again, e.g. parent "/a/" with order [c, b] sets "/a/c/" to 0 and "/a/b/" to
				// 1.
				for (int i = 0; i < order.size(); i++) {
					tags.add(order.get(i));
					dao.updateFolderOrder(TdUtils.createAbsPath(tags), i);
					tags.remove(tags.size() - 1);
				}
				return null;
			}
		});
	}

	/**
	 * フォルダと配下のフォルダを消す
	 */
	public void deleteFolder(final Object absPath) {
		TdTaggedDriveDAO.execute(new TdTaggedDriveDAO.Work<Void>() {
			@Override public Void run(TdTaggedDriveDAO dao) {
				String path = TdUtils.normalizeAbsPath(absPath);
				// The root has no row, so deleting "/" does nothing.
				if (!ROOT_PATH.equals(path)) {
					dao.deleteFolderTree(path);
				}
				return null;
			}
		});
	}
}
