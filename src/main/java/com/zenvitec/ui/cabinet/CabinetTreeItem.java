/*
 * Identifies one node of the cabinet tree by type, drive id and folder path. Items are built only
 * through the static factories, which turn an empty tag list into the local root or the drive item
 * itself. Identity rests on getUniquePath: equals and hashCode compare it, so the changeable tag
 * id plays no part. getParent, getChildren and the note count query the folder, document and
 * shared drive managers on every call.
 */
package com.zenvitec.ui.cabinet;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.impl.metadata.DmDocumentSearchCondition;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdUtils;
import com.zenvitec.sd.beans.SdDriveBean;
import com.zenvitec.sd.beans.SdInvitedDriveBean;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.TdFolderManager;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * キャビネットのツリーの項目: 固定の項目 (すべてのノート・マイノート・テンプレート・ゴミ箱・共有ドライブ)、
 * ローカルのフォルダ、共有ドライブ (参加中・招待中) とその中のフォルダ。
 * フォルダはパス ("/a/b/") で表す。同じ場所を指す項目は equals。
 */
public class CabinetTreeItem implements Serializable {
	/**
	 * Fixed because items are stored as Serializable in fragment state.
	 */
	private static final long serialVersionUID = 1L;

	public enum Type {
		SHARED_DRIVE,			// 共有ドライブ (他の人の)
		SHARED_DRIVE_OWN,		// 自分が作った共有ドライブ
		SHARED_DRIVE_FOLDER,	// 共有ドライブの中のフォルダ
		LOCAL_ROOT,				// マイノート
		LOCAL_FOLDER,			// マイノートの中のフォルダ
		ALL_NOTE,				// すべてのノート
		RECYCLE_BIN,			// ゴミ箱
		TEMPLATE,				// ノートテンプレート
		SHARED_DRIVE_PARENT,	// 共有ドライブの親
		SHARED_DRIVE_INVITED,	// 招待されている共有ドライブ
	}

	private static final String ROOT_PATH = "/";

	/**
	 * Type, drive id and path are final and decide identity; _tagId is only the display name and
	 * can be changed with setTagId.
	 */
	private final Type _type;
	private final String _driveId;
	private final String _absPath;
	private String _tagId;

	private CabinetTreeItem(Type type, String driveId, String absPath, String tagId) {
		_type = type;
		_driveId = driveId;
		_absPath = absPath;
		_tagId = tagId;
	}

	public static CabinetTreeItem createAsAllNote() {
		return new CabinetTreeItem(Type.ALL_NOTE, null, ROOT_PATH, null);
	}

	public static CabinetTreeItem createAsLocalRoot() {
		return new CabinetTreeItem(Type.LOCAL_ROOT, null, ROOT_PATH, null);
	}

	public static CabinetTreeItem createAsRecycleBin() {
		return new CabinetTreeItem(Type.RECYCLE_BIN, null, ROOT_PATH, null);
	}

	public static CabinetTreeItem createAsTemplateFolder() {
		return new CabinetTreeItem(Type.TEMPLATE, null, ROOT_PATH, null);
	}

	public static CabinetTreeItem createAsSharedDriveRoot() {
		return new CabinetTreeItem(Type.SHARED_DRIVE_PARENT, null, ROOT_PATH, null);
	}

	/** 参加しているドライブ (自分のものなら SHARED_DRIVE_OWN)。名前はドライブの名前 */
	public static CabinetTreeItem createAsSharedDrive(String driveId) {
		SdDriveBean bean = SdDriveManager.getInstance().getDriveById(driveId);
		Type type = (bean != null && bean.getOwner()) ? Type.SHARED_DRIVE_OWN : Type.SHARED_DRIVE;
		// A drive the manager doesn't know gets type SHARED_DRIVE and its id as the name.
		return new CabinetTreeItem(type, driveId, ROOT_PATH, (bean != null) ? bean.getName() : driveId);
	}

	static CabinetTreeItem createAsInvitedDrive(SdInvitedDriveBean bean) {
		return new CabinetTreeItem(Type.SHARED_DRIVE_INVITED, bean.getDriveId(), ROOT_PATH, bean.getName());
	}

	/** absPath のフォルダ。driveId が空ならローカル。ルートならマイノート / ドライブそのもの */
	public static CabinetTreeItem createAsFolder(String absPath, String driveId) {
		// The path is split into tags and rebuilt from them. For "/a/b/" the item is a folder
		// named "b". No tags means the root, which becomes the local root or the drive item rather
		// than a folder.
		List<Object> tags = TdUtils.getTagNameList(absPath);
		String path = TdUtils.createAbsPath(tags);
		// A null or empty drive id means local notes.
		if (isLocal(driveId)) {
			return tags.isEmpty() ? createAsLocalRoot() : new CabinetTreeItem(Type.LOCAL_FOLDER, null, path, (String)tags.get(tags.size() - 1));
		}
		return tags.isEmpty() ? createAsSharedDrive(driveId) : new CabinetTreeItem(Type.SHARED_DRIVE_FOLDER, driveId, path, (String)tags.get(tags.size() - 1));
	}

	/** ローカルのフォルダをタグの並びから */
	public static CabinetTreeItem createFromTags(ArrayList<Object> tags) {
		return createAsFolder(TdUtils.createAbsPath(tags), null);
	}

	/** タグの並び (List) またはパス (String) から、driveId のドライブのフォルダ */
	@SuppressWarnings("unchecked")
	public static CabinetTreeItem createFromTags(Object tags, String driveId) {
		// Anything that is not a List is turned into a path string with String.valueOf.
		String path = (tags instanceof List) ? TdUtils.createAbsPath((List<Object>)tags) : String.valueOf(tags);
		return createAsFolder(path, driveId);
	}

	private static boolean isLocal(String driveId) {
		return (driveId == null) || driveId.isEmpty();
	}

	public Type getType() {
		return _type;
	}

	/** ローカルなら null */
	public String getDriveId() {
		return _driveId;
	}

	/** フォルダのパス (フォルダでない項目はルート "/") */
	public String getAbsPath() {
		return _absPath;
	}

	/** フォルダならその名前 (最後のタグ)、ドライブならドライブの名前 */
	public String getTagId() {
		return _tagId;
	}

	public void setTagId(String tagId) {
		_tagId = tagId;
	}

	public List<String> getTags() {
		return SdUtils.tagsFromPath(_absPath);
	}

	public ArrayList<Object> getTagsObject() {
		return TdUtils.getTagNameList(_absPath);
	}

	/** ツリーに出す名前 */
	public String getLabelName() {
		switch (_type) {
		case ALL_NOTE:				return CmUtils.loadString(R.string.Cabinet_Tree_AllNotes);
		case LOCAL_ROOT:			return CmUtils.loadString(R.string.Cabinet_Tree_MyNotes);
		case TEMPLATE:				return CmUtils.loadString(R.string.Cabinet_Tree_Templates);
		case RECYCLE_BIN:			return CmUtils.loadString(R.string.Cabinet_Tree_Trash);
		case SHARED_DRIVE_PARENT:	return CmUtils.loadString(R.string.Cabinet_Tree_SharedDrives);
		// Drives, invited drives and folders show their tag id: the folder's last tag, or the
		// drive name, or the drive id when the drive was unknown.
		default:					return _tagId;
		}
	}

	/** 項目を一つに決める文字列 (ウィジェットのショートカット、展開状態の保存)。ローカルのフォルダはパスそのもの */
	public String getUniquePath() {
		// Examples: local folder "/a/" stays "/a/"; folder "/x/" of drive d1 gives "@d1/x/"; the
		// drive itself gives "@d1/"; an invitation gives "#invited@d1"; the trash gives
		// "#RECYCLE_BIN". Own and other drives share the "@" form, so the same drive compares
		// equal whichever type it got.
		switch (_type) {
		case LOCAL_ROOT:
		case LOCAL_FOLDER:			return _absPath;
		case SHARED_DRIVE:
		case SHARED_DRIVE_OWN:
		case SHARED_DRIVE_FOLDER:	return "@" + _driveId + _absPath;
		case SHARED_DRIVE_INVITED:	return "#invited@" + _driveId;
		default:					return "#" + _type.name();
		}
	}

	/** 共有ドライブの中 (ドライブそのものとその中のフォルダ) */
	public boolean isSharedDrive() {
		return (_type == Type.SHARED_DRIVE) || (_type == Type.SHARED_DRIVE_OWN) || (_type == Type.SHARED_DRIVE_FOLDER);
	}

	/** 同じドライブ (ローカル同士か、同じ共有ドライブ) */
	public boolean isSameDrive(CabinetTreeItem other) {
		if (other == null) {
			return false;
		}
		// Any two local items match whatever their type. Any item carrying a drive id, invited
		// drives included, matches only the same id.
		if (isLocal(_driveId)) {
			return isLocal(other._driveId);
		}
		return _driveId.equals(other._driveId);
	}

	/** ツリーでの親 (一番上の項目は null) */
	public CabinetTreeItem getParent() {
		switch (_type) {
		case LOCAL_FOLDER:
		case SHARED_DRIVE_FOLDER: {
			// Drops the last tag: "/a/b/" gives "/a/". From a first-level folder the empty list
			// makes createAsFolder return the local root or the drive item.
			ArrayList<Object> tags = getTagsObject();
			return createAsFolder(TdUtils.createAbsPath(tags.subList(0, tags.size() - 1)), _driveId);
		}
		case SHARED_DRIVE:
		case SHARED_DRIVE_OWN:
		case SHARED_DRIVE_INVITED:
			// Every drive hangs under the shared-drive parent. The fixed top-level items and the
			// local root have no parent.
			return createAsSharedDriveRoot();
		default:
			return null;
		}
	}

	/** ツリーでの子 (並び順) */
	public List<CabinetTreeItem> getChildren() {
		List<CabinetTreeItem> children = new ArrayList<CabinetTreeItem>();
		switch (_type) {
		case LOCAL_ROOT:
		case LOCAL_FOLDER:
			for (TdFolderInfoBean folder : TdFolderManager.getInstance().getChildFolders(_absPath)) {
				children.add(createAsFolder(folder.absPath, null));
			}
			break;
		case SHARED_DRIVE_PARENT: {
			SdDriveManager sdm = SdDriveManager.getInstance();
			for (SdDriveBean drive : sdm.getDriveAll()) {
				children.add(createAsSharedDrive(drive.getDriveId()));
			}
			for (SdInvitedDriveBean invited : sdm.getInvitedDriveList()) {
				// Invitations for drives already in the joined list are skipped so a drive is not
				// listed twice.
				if (sdm.getDriveById(invited.getDriveId()) == null) {
					children.add(createAsInvitedDrive(invited));
				}
			}
			break;
		}
		case SHARED_DRIVE:
		case SHARED_DRIVE_OWN:
		case SHARED_DRIVE_FOLDER: {
			SdDriveDocumentManager sd = SdDriveManager.getInstance().getDocumentManagerByDriveId(_driveId);
			// When the drive has no document manager, it shows no child folders.
			if (sd != null) {
				for (String path : sd.getChildFolders(_absPath)) {
					children.add(createAsFolder(path, _driveId));
				}
			}
			break;
		}
		default:
			break;
		}
		return children;
	}

	/** この項目とその下にあるノートの数 */
	public int getDescendantNoteCount() {
		DmDocumentSearchCondition cond = new DmDocumentSearchCondition();
		switch (_type) {
		case ALL_NOTE:
			cond.setTemplate(false);
			return DmDocumentManager.getInstance().searchDocuments(cond).size();
		case RECYCLE_BIN:
			cond.setTrash(true);
			return DmDocumentManager.getInstance().searchDocuments(cond).size();
		case TEMPLATE:
			cond.setTemplate(true);
			return DmDocumentManager.getInstance().searchDocuments(cond).size();
		case LOCAL_ROOT:
		case LOCAL_FOLDER: {
			// Counted by folder-path prefix, so a folder includes all its subfolders and the root
			// "/" matches every non-template note. With trailing slashes, "/a/" matches "/a/b/"
			// but not "/ab/".
			cond.setTemplate(false);
			int count = 0;
			for (DmDocumentMetaData meta : DmDocumentManager.getInstance().searchDocuments(cond)) {
				if (meta.getFolderPath().startsWith(_absPath)) {
					count++;
				}
			}
			return count;
		}
		case SHARED_DRIVE:
		case SHARED_DRIVE_OWN:
		case SHARED_DRIVE_FOLDER: {
			SdDriveDocumentManager sd = SdDriveManager.getInstance().getDocumentManagerByDriveId(_driveId);
			return (sd != null) ? countDriveNotes(sd, _absPath) : 0;
		}
		default:
			return 0;
		}
	}

	private static int countDriveNotes(SdDriveDocumentManager sd, String path) {
		// Notes directly in the folder plus, recursively, those of every child folder.
		int count = sd.getDocumentIDsInFolder(path).size();
		for (String child : sd.getChildFolders(path)) {
			count += countDriveNotes(sd, child);
		}
		return count;
	}

	@Override
	public boolean equals(Object o) {
		// Any object that is not a CabinetTreeItem, null included, is unequal.
		return (o instanceof CabinetTreeItem) && getUniquePath().equals(((CabinetTreeItem)o).getUniquePath());
	}

	@Override
	public int hashCode() {
		return getUniquePath().hashCode();
	}
}
