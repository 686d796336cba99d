/*
 * Keeps the joined shared drives, the pending invitations, one lazily made SdDriveDocumentManager
 * per drive, and the drive and folder chosen in the cabinet. loadDriveList reads the joined list
 * from user defaults at startup, and the list is written back after every change to it;
 * invitations live only in memory. updateDriveList pulls both lists from the server off the UI
 * thread, then either merges or replaces the joined list and clears local data for drives that
 * vanished. State is guarded by this object's lock. Network calls, clearing of local data and the
 * success or failure callbacks run outside that lock.
 */
package com.zenvitec.sd;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.response.CsGetDriveListResponse;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.sd.beans.SdDriveBean;
import com.zenvitec.sd.beans.SdInvitedDriveBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 参加している共有ドライブの一覧、招待の一覧、ドライブごとの SdDriveDocumentManager、
 * キャビネットで選んでいるドライブとフォルダ。ドライブの一覧はシステム設定に保存する。
 */
public class SdDriveManager
{
	/**
	 * User-defaults key whose value is a JSON array string made of SdDriveBean.toJson objects.
	 */
	private static final String KEY_DRIVES = "SdDriveList";
	/**
	 * Subdirectory of the app files dir; each drive gets its own folder inside it, named by its
	 * id.
	 */
	private static final String DRIVES_DIR = "SharedDrives";

	private static final SdDriveManager _instance = new SdDriveManager();

	private final List<SdDriveBean> _drives = new ArrayList<SdDriveBean>();
	/**
	 * Replaced as a whole by updateDriveList and clearAllDrives rather than edited in place; never
	 * persisted.
	 */
	private List<SdInvitedDriveBean> _invitedDrives = new ArrayList<SdInvitedDriveBean>();
	/**
	 * Cache of one manager per drive id, filled on first request; an entry is dropped when its
	 * drive leaves the list.
	 */
	private final Map<String, SdDriveDocumentManager> _docManagers = new HashMap<String, SdDriveDocumentManager>();
	/**
	 * null means the local cabinet is shown.
	 */
	private String _currentDriveId;
	/**
	 * Folder as a tag path; an empty list is the root.
	 */
	private List<String> _currentFolder = new ArrayList<String>();

	public static SdDriveManager getInstance()
	{
		return _instance;
	}

	/** 保存したドライブの一覧を読む (起動時) */
	synchronized void loadDriveList()
	{
		// Clearing first makes a repeat call reload instead of append; with no saved value the
		// list stays empty.
		_drives.clear();
		String saved = NtUserDefaults.getInstance().getStringValue(KEY_DRIVES, null);
		if (saved == null) {
			return;
		}
		try {
			JSONArray array = new JSONArray(saved);
			for (int i = 0; i < array.length(); i++) {
				_drives.add(SdDriveBean.fromJson(array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			// If one entry is malformed, the drives parsed before it stay in the list.
			CmLog.error(e, "SdDriveManager: broken drive list");
		}
	}

	/**
	 * Always writes the whole list, replacing the previous saved value.
	 */
	private synchronized void saveDriveList()
	{
		JSONArray array = new JSONArray();
		for (SdDriveBean drive : _drives) {
			array.put(drive.toJson());
		}
		NtUserDefaults.getInstance().setValue(KEY_DRIVES, array.toString());
	}

	public synchronized List<SdDriveBean> getDriveAll()
	{
		// A copy, so callers can iterate without the lock; the beans are shared, so a later
		// setName is visible through them.
		return new ArrayList<SdDriveBean>(_drives);
	}

	public synchronized SdDriveBean getDriveById(String p_driveId)
	{
		for (SdDriveBean drive : _drives) {
			// Linear search that returns the first match.
			if (drive.getDriveId().equals(p_driveId)) {
				return drive;
			}
		}
		return null;
	}

	public synchronized List<SdInvitedDriveBean> getInvitedDriveList()
	{
		return new ArrayList<SdInvitedDriveBean>(_invitedDrives);
	}

	/** 参加しているドライブのノートの管理 (知らないドライブなら null) */
	public synchronized SdDriveDocumentManager getDocumentManagerByDriveId(String p_driveId)
	{
		// Only drives in the joined list get a manager; an unknown id gives null instead of
		// creating one.
		if (p_driveId == null || getDriveById(p_driveId) == null) {
			return null;
		}
		SdDriveDocumentManager manager = _docManagers.get(p_driveId);
		if (manager == null) {
			// Created on first request with its data directory from driveDir.
			manager = new SdDriveDocumentManager(p_driveId, driveDir(p_driveId));
			_docManagers.put(p_driveId, manager);
		}
		return manager;
	}

	private static File driveDir(String p_driveId)
	{
		// Example: drive id d1 maps to the SharedDrives/d1 folder under the app files dir.
		return new File(new File(CmUtils.getApplicationContext().getFilesDir(), DRIVES_DIR), p_driveId);
	}

	/** キャビネットで選んでいるドライブ (ローカルなら null) */
	public synchronized void setCurrentDrive(String p_driveId)
	{
		_currentDriveId = p_driveId;
	}

	public synchronized String getCurrentDrive()
	{
		return _currentDriveId;
	}

	public synchronized void setCurrentFolder(List<String> p_tags)
	{
		// A defensive copy; null resets to the root.
		_currentFolder = (p_tags != null) ? new ArrayList<String>(p_tags) : new ArrayList<String>();
	}

	public synchronized List<String> getCurrentFolder()
	{
		return new ArrayList<String>(_currentFolder);
	}

	/** サーバーで名前を変えたあと、手元の一覧の名前を変える */
	public void updateDriveName(String p_driveId, String p_name, SdSuccessBlock p_success, SdFailureBlock p_failure)
	{
		SdDriveBean drive;
		synchronized (this) {
			// The name change and the save happen under the lock; the callbacks run after it is
			// released. On success the callback receives the bean itself.
			drive = getDriveById(p_driveId);
			if (drive != null) {
				drive.setName(p_name);
				saveDriveList();
			}
		}
		if (drive == null) {
			// An id not in the list is reported as a deleted drive.
			p_failure.perform(new SdError(SdErrCode.DriveAlreadyDeletedError));
		} else {
			p_success.perform(drive);
		}
	}

	/**
	 * ドライブの手元のデータを消す
	 * @param p_removeFromList 一覧からも外す (抜けた・削除したとき)
	 */
	public void clearDrive(String p_driveId, boolean p_removeFromList, SdSuccessBlock p_success, SdFailureBlock p_failure)
	{
		// Also serves as the existence check: an unknown id fails with DriveAlreadyDeletedError.
		SdDriveDocumentManager manager = getDocumentManagerByDriveId(p_driveId);
		if (manager == null) {
			p_failure.perform(new SdError(SdErrCode.DriveAlreadyDeletedError));
			return;
		}
		// Local data is cleared outside the lock. Without p_removeFromList the drive stays listed
		// and keeps its manager.
		manager.clearLocalData();
		synchronized (this) {
			if (p_removeFromList) {
				_drives.remove(getDriveById(p_driveId));
				// Dropping the manager makes a later request build a fresh one.
				_docManagers.remove(p_driveId);
				saveDriveList();
			}
			// If the cleared drive was the one shown, the selection falls back to local.
			if (p_driveId.equals(_currentDriveId)) {
				_currentDriveId = null;
			}
		}
		// The success argument is the drive id string.
		p_success.perform(p_driveId);
	}

	/** すべてのドライブの手元のデータを消し、一覧も空にする (サインアウト・同期をやめたとき) */
	public void clearAllDrives()
	{
		// Iterates over a copy; a manager is created where none exists yet, just so its data can
		// be cleared.
		for (SdDriveBean drive : getDriveAll()) {
			getDocumentManagerByDriveId(drive.getDriveId()).clearLocalData();
		}
		synchronized (this) {
			_drives.clear();
			_invitedDrives = new ArrayList<SdInvitedDriveBean>();
			_docManagers.clear();
			_currentDriveId = null;
			// Writes an empty array to user defaults.
			saveDriveList();
		}
	}

	/** サーバーから招待の一覧 (とドライブの一覧) を取り直す (UIスレッド以外から) */
	public void updateInvitedDriveList()
	{
		// A full refresh rather than addition-only, so joined drives that disappeared also get
		// their data cleared.
		updateDriveList(false);
	}

	/**
	 * サーバーからドライブの一覧を取り直す (UIスレッド以外から)
	 * @param p_additionOnly 新しく参加したドライブを加えるだけにする
	 * @return サーバーのエラーコード (0 で成功)
	 */
	public int updateDriveList(boolean p_additionOnly)
	{
		// Blocking server call.
		CsGetDriveListResponse res = (CsGetDriveListResponse)CsCloudService.invokeWithAutoLogin(CsCloudService.class, "executeGetDriveListWithParams", null);
		// On error nothing local changes and the server code is returned as is.
		if (res.errorCode != CsCloudService.ERROR_NONE) {
			return res.errorCode;
		}
		List<SdDriveBean> drives = new ArrayList<SdDriveBean>();
		List<SdInvitedDriveBean> invited = new ArrayList<SdInvitedDriveBean>();
		// Both lists are parsed completely before the lock is taken.
		for (int i = 0; i < res.drives.length(); i++) {
			drives.add(SdDriveBean.fromJson(res.drives.optJSONObject(i)));
		}
		for (int i = 0; i < res.invitedDrives.length(); i++) {
			invited.add(SdInvitedDriveBean.fromJson(res.invitedDrives.optJSONObject(i)));
		}
		List<String> gone = new ArrayList<String>();
		synchronized (this) {
			// Addition mode keeps known beans, including their local names, and only appends new
			// ids; nothing is removed, so gone stays empty.
			if (p_additionOnly) {
				for (SdDriveBean drive : drives) {
					if (getDriveById(drive.getDriveId()) == null) {
						_drives.add(drive);
					}
				}
			} else {
				// Full mode collects local ids missing from the server list before replacing it.
				// Example: local [A, B] and server [B, C] give gone [A] and the list [B, C].
				for (SdDriveBean old : _drives) {
					if (!containsDrive(drives, old.getDriveId())) {
						gone.add(old.getDriveId());
					}
				}
				_drives.clear();
				_drives.addAll(drives);
			}
			// The invitation list is replaced in both modes.
			_invitedDrives = invited;
			saveDriveList();
		}
		// 抜けた・消えたドライブの手元のデータを消す
		for (String driveId : gone) {
			SdDriveDocumentManager manager;
			synchronized (this) {
				// The manager is taken out under the lock and cleared after the lock is released.
				manager = _docManagers.remove(driveId);
			}
			if (manager != null) {
				manager.clearLocalData();
			} else {
				// A drive that never got a manager has its folder deleted directly.
				CmUtils.deleteDirOrFile(driveDir(driveId));
			}
		}
		return CsCloudService.ERROR_NONE;
	}

	private static boolean containsDrive(List<SdDriveBean> p_drives, String p_driveId)
	{
		for (SdDriveBean drive : p_drives) {
			if (drive.getDriveId().equals(p_driveId)) {
				return true;
			}
		}
		return false;
	}
}
