/*
 * Runs cloud sync of the user's own notes and of shared drives, one run at a time on a background
 * thread. Each public start method builds a Job naming which parts to run. start() checks sign-in,
 * connectivity and idleness, sets the running mode and launches runJob, which syncs own notes, may
 * refresh the drive list, then syncs each listed drive. The mode, canceller, connectivity and
 * pending flag are guarded by this object's monitor. Per-note sync state is a JSON object saved
 * after every note, so work already done survives a stop.
 */
package com.zenvitec.dm.impl.sync;

import android.app.Activity;
import android.content.Context;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.IAction1;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.fw.sync.DmIntentServiceEventParams;
import com.zenvitec.dm.impl.contents.DmDocumentContentsManager;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.beans.SdDriveBean;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.td.TdUtils;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * クラウドとの同期: 自分のキャビネットのノート (DmDocumentManager) と共有ドライブ (SdDriveDocumentManager)。
 * 同期は別スレッドで行い、進み具合はイベント (DmIntentServiceEventParams) でキャビネットの
 * MainActivity.syncEventHandler_<イベント名>(Activity, DmIntentServiceEventParams) にUIスレッドで渡す。
 * 自分のキャビネットの同期状態 (ノートごとのサーバーのID・リビジョン・同期時の内容のハッシュ) はシステム設定に置く。
 */
public class DmDCSyncManager
{
	/**
	 * Values held in _runningMode; NONE means idle, and only NONE lets start() begin a new run.
	 */
	public static final int SYNC_MODE_NONE = 0;
	public static final int SYNC_MODE_MANUAL = 1;
	public static final int SYNC_MODE_AUTO = 2;

	/** イベントを受けるクラス */
	private static final String EVENT_HANDLER_CLASS = "com.zenvitec.noteanytime.MainActivity";
	private static final String EVENT_HANDLER_PREFIX = "syncEventHandler_";
	private static final String KEY_STATE = "DmDCSyncState";
	private static final String KEY_LAST_SYNCED = "DmDCSyncLastSyncedTime";
	private static final String KEY_LAST_DOWNLOAD = "DmDCSyncLastDownloadTime";
	/** 前回の取得からこれだけ経てば、サーバーの変更を取りに行く */
	private static final long DOWNLOAD_INTERVAL_MSEC = 10 * 60 * 1000;

	private static final DmDCSyncManager _instance = new DmDCSyncManager();

	/** 1回の同期で行うこと */
	private static class Job
	{
		/**
		 * Chooses AUTO or MANUAL mode, keeps a refused run from firing ProcessNotStarted, and lets
		 * a run refused while offline be queued.
		 */
		boolean automatic;
		boolean localUpload;
		boolean localDownload;
		/** 同期するドライブ (空なら無し) */
		List<String> driveIds = new ArrayList<String>();
		/**
		 * Passed as the first argument of syncWithServer; only the addition-only start sets it to
		 * false.
		 */
		boolean driveUpload = true;
		/**
		 * Passed to updateDriveList and syncWithServer, and makes runJob replace driveIds with the
		 * refreshed full list.
		 */
		boolean additionOnly;
		/** ドライブの一覧をサーバーから取り直す */
		boolean updateDriveList;
	}

	/**
	 * Read and written only under this object's lock, from both caller threads and the sync
	 * thread.
	 */
	private int _runningMode = SYNC_MODE_NONE;
	private SdRequestCanceller _canceller;
	/**
	 * Starts true, so sync is allowed until handleConnectivityChange reports a disconnect.
	 */
	private boolean _connected = true;
	/** つながっていない間に頼まれた自動同期 */
	private boolean _pendingAutoSync;

	public static DmDCSyncManager getInstance()
	{
		return _instance;
	}

	//==================================================
	// 状態
	//==================================================
	public synchronized boolean isProcessing()
	{
		return _runningMode != SYNC_MODE_NONE;
	}

	public synchronized boolean isProcessingAsAutomatic()
	{
		return _runningMode == SYNC_MODE_AUTO;
	}

	/** SYNC_MODE_NONE / MANUAL / AUTO */
	public synchronized int getRunningSyncMode()
	{
		return _runningMode;
	}

	/** 同期できるか: クラウドの会員がサインインしていて、つながっていて、同期中でない */
	public boolean canSync()
	{
		// The user is read outside the lock; start() checks the same conditions again, so a true
		// result here can be out of date by then.
		CsDCUserInfo user = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
		synchronized (this) {
			// userType must equal 4, the same test that start() applies.
			return user != null && user.userType == 4 && _connected && _runningMode == SYNC_MODE_NONE;
		}
	}

	/** 最後に同期を終えた日時 (まだなら null) */
	public Date getLastSyncedTime()
	{
		String value = NtUserDefaults.getInstance().getStringValue(KEY_LAST_SYNCED, null);
		// Stored as a decimal string of epoch milliseconds; a value that is not a number throws
		// NumberFormatException.
		return (value != null) ? new Date(Long.parseLong(value)) : null;
	}

	/** 上げるものがあるか (手元で変わった・消したノート) */
	public boolean toDoUploadSync()
	{
		JSONObject state = loadState();
		DmDocumentContentsManager contents = DmDocumentContentsManager.getInstance();
		Set<String> localIds = new HashSet<String>(contents.getDocumentIds());
		// First pass: a state entry whose note no longer exists locally means a local deletion to
		// upload. Example: state {A, B}, local {B, C} returns true at A.
		Iterator<String> keys = state.keys();
		while (keys.hasNext()) {
			if (!localIds.contains(keys.next())) {
				return true;
			}
		}
		// Second pass: a local note with no state entry is new, and one whose state-file hash
		// differs from the stored hash was edited.
		for (String docId : localIds) {
			JSONObject entry = state.optJSONObject(docId);
			if (entry == null || !SdDriveDocumentManager.hash(contents.getStateFile(docId)).equals(entry.optString("hash"))) {
				return true;
			}
		}
		return false;
	}

	/** サーバーの変更を取りに行く頃か (前回の取得から DOWNLOAD_INTERVAL_MSEC 以上) */
	public boolean toDoDownloadSync()
	{
		String last = NtUserDefaults.getInstance().getStringValue(KEY_LAST_DOWNLOAD, null);
		// Null means no download has ever finished. Example: last = 1,000,000 and now = 1,500,000
		// gives 500,000 < 600,000, so false; at 1,600,000 it is true.
		return last == null || System.currentTimeMillis() - Long.parseLong(last) >= DOWNLOAD_INTERVAL_MSEC;
	}

	public boolean toDoSync()
	{
		// Short-circuits, so the download check is skipped once an upload is found.
		return toDoUploadSync() || toDoDownloadSync();
	}

	/** ドライブに同期がいるか (手元の変更か、サーバーの変更の印) */
	public boolean toDoDriveSync(String p_driveId)
	{
		SdDriveDocumentManager manager = SdDriveManager.getInstance().getDocumentManagerByDriveId(p_driveId);
		// An unknown drive, with no manager, never needs sync.
		return manager != null && (manager.needSyncFlag() || manager.hasLocalChanges());
	}

	//==================================================
	// 開始と中止
	//==================================================
	/** 自分のキャビネットとすべてのドライブ */
	public boolean startFullSync(Activity p_activity)
	{
		Job job = new Job();
		job.localUpload = job.localDownload = true;
		job.updateDriveList = true;
		// Taken before the refresh; runJob keeps this list unless it is empty, because
		// additionOnly is false here.
		job.driveIds = allDriveIds();
		return start(job, p_activity);
	}

	/** 自分のキャビネットだけ */
	public boolean startAllSync(Activity p_activity)
	{
		Job job = new Job();
		job.localUpload = job.localDownload = true;
		return start(job, p_activity);
	}

	/** すべての共有ドライブ */
	public boolean startAllSharedDrivesSync(Activity p_activity)
	{
		Job job = new Job();
		job.updateDriveList = true;
		job.driveIds = allDriveIds();
		return start(job, p_activity);
	}

	/** キャビネットで選んでいるドライブ */
	public boolean startSelectedDriveSync(Activity p_activity)
	{
		String driveId = SdDriveManager.getInstance().getCurrentDrive();
		// Returns false without firing ProcessNotStarted, unlike a refusal inside start().
		if (driveId == null) {
			return false;
		}
		Job job = new Job();
		job.driveIds.add(driveId);
		return start(job, p_activity);
	}

	/** ドライブを作った・参加したあと: 一覧に加わったドライブのノートを取るだけ */
	public void startAllSharedDriveSyncWithAdditionOnlyOption(Activity p_activity)
	{
		// driveIds starts empty; runJob fills it from the refreshed list only when updateDriveList
		// succeeds, otherwise no drive is synced.
		Job job = new Job();
		job.updateDriveList = true;
		job.additionOnly = true;
		job.driveUpload = false;
		start(job, p_activity);
	}

	public void startAllAutoSync(Activity p_activity)
	{
		startAuto(true, true, p_activity);
	}

	public void startUploadAutoSync(Activity p_activity)
	{
		startAuto(true, false, p_activity);
	}

	public void startDownloadAutoSync(Activity p_activity)
	{
		startAuto(false, true, p_activity);
	}

	/** 変わったもの (自分のキャビネットと、同期がいるドライブ) だけを自動で */
	public void startAutoSyncForChanges(Activity p_activity)
	{
		// The checks run on the caller's thread. If nothing has changed, the job still starts with
		// no parts, and runJob then only records a new last-synced time.
		Job job = new Job();
		job.automatic = true;
		job.localUpload = toDoUploadSync();
		job.localDownload = toDoDownloadSync();
		for (String driveId : allDriveIds()) {
			if (toDoDriveSync(driveId)) {
				job.driveIds.add(driveId);
			}
		}
		start(job, p_activity);
	}

	public void startSharedDriveAutoSync(Activity p_activity, String p_driveId)
	{
		Job job = new Job();
		job.automatic = true;
		job.driveIds.add(p_driveId);
		start(job, p_activity);
	}

	private void startAuto(boolean p_upload, boolean p_download, Activity p_activity)
	{
		Job job = new Job();
		job.automatic = true;
		job.localUpload = p_upload;
		job.localDownload = p_download;
		start(job, p_activity);
	}

	/**
	 * ノートを閉じたあとの自動同期 (エディタから)
	 * @param p_force 変更が見つからなくても同期する
	 * @param p_driveId ノートのドライブ (空ならローカル)
	 */
	public void checkAndRunAutoSync(Context p_context, boolean p_force, String p_driveId)
	{
		// A Context that is not an Activity becomes null, and fire() then relies on the current
		// activity alone.
		Activity activity = (p_context instanceof Activity) ? (Activity)p_context : null;
		// A null or empty drive id means the user's own notes.
		if (p_driveId == null || p_driveId.isEmpty()) {
			boolean upload = p_force || toDoUploadSync();
			boolean download = p_force || toDoDownloadSync();
			if (upload || download) {
				startAuto(upload, download, activity);
			}
		} else if (p_force || toDoDriveSync(p_driveId)) {
			startSharedDriveAutoSync(activity, p_driveId);
		}
	}

	/** 同期を中止する (いまのノートを終えたところで止まる) */
	public synchronized void stopSync()
	{
		// Does nothing when idle, since _canceller is null outside a run. The sync thread checks
		// the flag between notes and between drives, and a download checks it per chunk.
		if (_canceller != null) {
			_canceller.cancel();
		}
	}

	/** つながり方が変わった: 切れたら同期をやめ、つながったら待っていた自動同期を始める */
	public void handleConnectivityChange(boolean p_connected)
	{
		boolean resume;
		synchronized (this) {
			_connected = p_connected;
			// Reading and clearing the pending flag in one locked step means only one reconnect
			// starts the queued run.
			resume = p_connected && _pendingAutoSync;
			if (p_connected) {
				_pendingAutoSync = false;
			}
		}
		if (!p_connected) {
			stopSync();
		} else if (resume) {
			// Null activity: events go to whichever activity is current when they are delivered.
			startAutoSyncForChanges(null);
		}
	}

	private boolean start(final Job p_job, final Activity p_activity)
	{
		CsDCUserInfo user = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
		// Created before the lock so it is published together with the new mode in one step.
		final SdRequestCanceller canceller = new SdRequestCanceller();
		synchronized (this) {
			// An automatic job refused only because the device is offline is queued; one refused
			// for any other reason is dropped silently, and a manual job fires ProcessNotStarted.
			if (user == null || user.userType != 4 || _runningMode != SYNC_MODE_NONE || !_connected) {
				if (p_job.automatic && !_connected) {
					_pendingAutoSync = true;
				}
				if (!p_job.automatic) {
					fire(new DmIntentServiceEventParams("ProcessNotStarted"), p_activity);
				}
				return false;
			}
			_runningMode = p_job.automatic ? SYNC_MODE_AUTO : SYNC_MODE_MANUAL;
			_canceller = canceller;
		}
		// Fired from the caller's thread after the mode is set, before the worker starts.
		fire(new DmIntentServiceEventParams("BeforeProcess"), p_activity);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Only RuntimeException is caught, but finally always resets the mode. Without
				// that reset, isProcessing would stay true and every later start would be refused.
				try {
					runJob(p_job, canceller, p_activity);
				} catch (RuntimeException e) {
					CmLog.error(e, "DmDCSyncManager");
				} finally {
					synchronized (DmDCSyncManager.this) {
						_runningMode = SYNC_MODE_NONE;
						_canceller = null;
					}
					fire(new DmIntentServiceEventParams("ProcessEnd"), p_activity);
				}
			}
		}, "DmDCSyncManager");
		// A daemon thread does not keep the process alive on its own.
		thread.setDaemon(true);
		thread.start();
		return true;
	}

	//==================================================
	// 同期の本体 (同期スレッド)
	//==================================================
	private void runJob(Job p_job, SdRequestCanceller p_canceller, final Activity p_activity)
	{
		fire(new DmIntentServiceEventParams("ProcessStart"), p_activity);
		// ok turns false on any failed part, and the last-synced time is written only when it
		// stays true and nothing was cancelled.
		boolean ok = true;
		if (p_job.localUpload || p_job.localDownload) {
			ok = syncLocal(p_job.localUpload, p_job.localDownload, p_canceller, p_activity);
		}
		// Skipped if a cancel came during the own-notes step.
		if (p_job.updateDriveList && !p_canceller.isCancelled()) {
			int code = SdDriveManager.getInstance().updateDriveList(p_job.additionOnly);
			if (code == CsCloudService.ERROR_NONE) {
				// Example: startFullSync passes a non-empty list, which is kept.
				// startAllSharedDriveSyncWithAdditionOnlyOption passes an empty list, which
				// becomes every drive after the refresh.
				if (p_job.driveIds.isEmpty() || p_job.additionOnly) {
					p_job.driveIds = allDriveIds();
				}
			} else {
				ok = false;
			}
		}
		IAction1<DmIntentServiceEventParams> events = new IAction1<DmIntentServiceEventParams>() {
			@Override
			public void perform(DmIntentServiceEventParams p_event) {
				fire(p_event, p_activity);
			}
		};
		// True only for exactly one drive; it is sent with each Sd_OneDriveEnd.
		boolean single = (p_job.driveIds.size() == 1);
		for (String driveId : p_job.driveIds) {
			SdDriveDocumentManager manager = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
			SdDriveBean drive = SdDriveManager.getInstance().getDriveById(driveId);
			// A drive with no manager, or any drive after a cancel, is skipped with no events.
			if (manager == null || p_canceller.isCancelled()) {
				continue;
			}
			fire(new DmIntentServiceEventParams("Sd_OneDriveStart").put("driveId", driveId).put("driveName", drive.getName()), p_activity);
			// A drive error is logged and marks the run failed, but the loop continues with the
			// next drive.
			SdError error = manager.syncWithServer(p_job.driveUpload, true, p_job.additionOnly, events, p_canceller);
			if (error != null) {
				CmLog.warn("DmDCSyncManager: drive " + driveId + ": " + error);
				ok = false;
			}
			fire(new DmIntentServiceEventParams("Sd_OneDriveEnd").put("driveId", driveId).put("single", single), p_activity);
		}
		// Fired whenever the list was non-empty, even if every drive was skipped.
		if (!p_job.driveIds.isEmpty()) {
			fire(new DmIntentServiceEventParams("Sd_DrivesEnd"), p_activity);
		}
		if (ok && !p_canceller.isCancelled()) {
			NtUserDefaults.getInstance().setValue(KEY_LAST_SYNCED, String.valueOf(System.currentTimeMillis()));
		}
	}

	/** 自分のキャビネットのノート (サーバーでは dav/my/) */
	private boolean syncLocal(boolean p_upload, boolean p_download, SdRequestCanceller p_canceller, Activity p_activity)
	{
		DmDocumentManager dm = DmDocumentManager.getInstance();
		DmDocumentContentsManager contents = DmDocumentContentsManager.getInstance();
		// One request object serves the whole run against the user's own space.
		FMWebDAVRequest dav = new FMWebDAVRequest(FMWebDAVRequest.MY_SPACE);
		// Maps each local note id to {remoteId, revision, hash} as of its last sync.
		JSONObject state = loadState();
		try {
			List<FMWebDAVRequest.Entry> remote = dav.list();
			Map<String, FMWebDAVRequest.Entry> remoteById = new HashMap<String, FMWebDAVRequest.Entry>();
			for (FMWebDAVRequest.Entry e : remote) {
				remoteById.put(e.docId, e);
			}
			List<String> localIds = contents.getDocumentIds();
			// 何をするかを先に決める (NotesStart で件数を知らせる)
			List<String[]> work = new ArrayList<String[]>();	// {action, localId, remoteId}
			Set<String> knownRemote = new HashSet<String>();
			Iterator<String> keys = state.keys();
			while (keys.hasNext()) {
				String localId = keys.next();
				JSONObject entry = state.getJSONObject(localId);
				String remoteId = entry.getString("remoteId");
				knownRemote.add(remoteId);
				boolean existsLocal = localIds.contains(localId);
				boolean existsRemote = remoteById.containsKey(remoteId);
				// Deleted locally: deleteUpload removes the server copy if it still exists;
				// otherwise forget just drops the entry. Both happen only on upload runs.
				if (!existsLocal && p_upload) {
					work.add(new String[] { existsRemote ? "deleteUpload" : "forget", localId, remoteId });
				} else if (existsLocal && !existsRemote && p_download) {
					work.add(new String[] { "delete", localId, remoteId });
				} else if (existsLocal && existsRemote) {
					// Local edits win. Example: stored revision 3, server revision 5, hash changed
					// gives upload, not download; hash unchanged gives download.
					boolean localChanged = !SdDriveDocumentManager.hash(contents.getStateFile(localId)).equals(entry.optString("hash"));
					if (localChanged && p_upload) {
						work.add(new String[] { "upload", localId, remoteId });
					} else if (!localChanged && p_download && remoteById.get(remoteId).revision > entry.optInt("revision")) {
						work.add(new String[] { "download", localId, remoteId });
					}
				}
			}
			if (p_upload) {
				for (String localId : localIds) {
					if (!state.has(localId)) {
						// A new local note uses its local id as its remote id.
						work.add(new String[] { "upload", localId, localId });
					}
				}
			}
			if (p_download) {
				for (FMWebDAVRequest.Entry e : remote) {
					// A server note that no entry references and that does not share a local id is
					// downloaded as a new note with a null local id.
					if (!knownRemote.contains(e.docId) && !localIds.contains(e.docId)) {
						work.add(new String[] { "download", null, e.docId });
					}
				}
			}
			// New downloads have no local id, so count can exceed the size of entityIds.
			ArrayList<String> ids = new ArrayList<String>();
			for (String[] w : work) {
				if (w[1] != null) {
					ids.add(w[1]);
				}
			}
			fire(new DmIntentServiceEventParams("NotesStart").put("entityIds", ids).put("count", Integer.valueOf(work.size())), p_activity);
			for (String[] w : work) {
				// Checked before each note, so the note in progress always finishes.
				if (p_canceller.isCancelled()) {
					break;
				}
				String action = w[0], localId = w[1], remoteId = w[2];
				fire(new DmIntentServiceEventParams("ANoteStart").put("action", action).put("entityId", localId), p_activity);
				if ("upload".equals(action)) {
					File file = contents.getStateFile(localId);
					// The folder path goes to the server as tags, and the revision from the reply
					// is stored with the hash of the file just sent.
					int revision = dav.put(remoteId, dm.getDocumentInfo(localId).getFolderPath(), SdDriveDocumentManager.readFile(file));
					state.put(localId, entry(remoteId, revision, SdDriveDocumentManager.hash(file)));
				} else if ("download".equals(action)) {
					FMWebDAVRequest.Entry e = remoteById.get(remoteId);
					byte[] data = dav.get(remoteId, p_canceller);
					// 取り込み直して索引 (表題など) も新しくする。前のノートは消す
					File temp = File.createTempFile("sync", ".note");
					try {
						SdDriveDocumentManager.writeFile(temp, data);
						String newId = dm.importDocumentBinaryToStorageWithTags(temp, TdUtils.getTagNameList(e.tags));
						if (localId != null) {
							dm.deleteDocument(localId);
							state.remove(localId);
						}
						localId = newId;
					} finally {
						temp.delete();
					}
					// Hashes the imported note's state file, so the next comparison matches until
					// the user edits it.
					state.put(localId, entry(remoteId, e.revision, SdDriveDocumentManager.hash(contents.getStateFile(localId))));
				} else if ("delete".equals(action)) {
					dm.moveToTrash(localId);
					state.remove(localId);
				} else {
					// This branch covers both deleteUpload and forget.
					if ("deleteUpload".equals(action)) {
						dav.delete(remoteId);
					}
					state.remove(localId);
				}
				// Saving after every note keeps finished notes recorded if a later note fails or
				// the run is cancelled.
				saveState(state);
				fire(new DmIntentServiceEventParams("ANoteEnd").put("action", action).put("entityId", localId), p_activity);
			}
			fire(new DmIntentServiceEventParams("NotesEnd"), p_activity);
			// Set only after a complete, uncancelled pass that included downloads.
			if (p_download && !p_canceller.isCancelled()) {
				NtUserDefaults.getInstance().setValue(KEY_LAST_DOWNLOAD, String.valueOf(System.currentTimeMillis()));
			}
			return true;
		} catch (FMWebDAVRequest.DavException e) {
			CmLog.warn("DmDCSyncManager: " + e.getMessage());
			// Only a cancellation counts as success here; runJob still skips the last-synced time
			// because the canceller is cancelled.
			return e.errorCode == CsCloudService.ERROR_CANCELED;
		} catch (JSONException e) {
			// Raised when a state value is not an object or lacks remoteId; the worker's
			// RuntimeException handler logs it.
			throw new IllegalStateException(e);
		} catch (IOException e) {
			// From the temporary file or from reading and writing note files.
			CmLog.error(e, "DmDCSyncManager.syncLocal");
			return false;
		}
	}

	private static JSONObject entry(String p_remoteId, int p_revision, String p_hash) throws JSONException
	{
		return new JSONObject().put("remoteId", p_remoteId).put("revision", p_revision).put("hash", p_hash);
	}

	private static List<String> allDriveIds()
	{
		List<String> ids = new ArrayList<String>();
		for (SdDriveBean drive : SdDriveManager.getInstance().getDriveAll()) {
			ids.add(drive.getDriveId());
		}
		return ids;
	}

	private static JSONObject loadState()
	{
		// A corrupt value yields empty state. On the next run every local note is then uploaded
		// under its own id, and every server note whose id matches no local note is downloaded.
		String value = NtUserDefaults.getInstance().getStringValue(KEY_STATE, null);
		try {
			return (value != null) ? new JSONObject(value) : new JSONObject();
		} catch (JSONException e) {
			CmLog.error(e, "DmDCSyncManager: broken sync state");
			return new JSONObject();
		}
	}

	private static void saveState(JSONObject p_state)
	{
		// The whole object is rewritten on every save.
		NtUserDefaults.getInstance().setValue(KEY_STATE, p_state.toString());
	}

	//==================================================
	// イベント
	//==================================================
	/** キャビネットのハンドラ (MainActivity.syncEventHandler_<名前>) へUIスレッドで渡す */
	private void fire(final DmIntentServiceEventParams p_event, final Activity p_activity)
	{
		// Looked up for each event; a missing class or method drops the event silently.
		final Method handler = findHandler(p_event.getEventName());
		if (handler == null) {
			return;
		}
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				// Prefers the current activity over the one passed in, which may be null or no
				// longer shown.
				Activity current = UiCurrentActivityManager.getInstance().getCurrentActivity();
				try {
					// invoke with a null target works only for a static method.
					handler.invoke(null, (current != null) ? current : p_activity, p_event);
				} catch (Exception e) {
					CmLog.error(e, "DmDCSyncManager: " + p_event.getEventName());
				}
			}
		});
	}

	private static Method findHandler(String p_eventName)
	{
		try {
			// getMethod finds only public methods taking (Activity, DmIntentServiceEventParams);
			// for example, "NotesStart" looks for syncEventHandler_NotesStart.
			return Class.forName(EVENT_HANDLER_CLASS).getMethod(EVENT_HANDLER_PREFIX + p_eventName, Activity.class, DmIntentServiceEventParams.class);
		} catch (ClassNotFoundException e) {
			return null;
		} catch (NoSuchMethodException e) {
			return null;
		}
	}
}
