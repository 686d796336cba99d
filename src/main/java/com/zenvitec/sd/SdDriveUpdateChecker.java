/*
 * Starts a background thread that lists a joined drive's files on the server and compares them
 * with the local index. When they differ it sets the drive's need-sync flag. Checks are throttled
 * per drive using uptime.
 */
package com.zenvitec.sd;

import android.os.SystemClock;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.impl.sync.FMWebDAVRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * キャビネットでドライブを選んだとき、サーバー側でノートが変わっていないか調べる。
 * 変わっていればドライブに同期がいる印を付ける (同期ボタンが「待ち」になる)。同じドライブは1分に1回まで。
 */
public class SdDriveUpdateChecker
{
	/**
	 * 60000 ms between checks of the same drive.
	 */
	private static final long INTERVAL_MSEC = 60 * 1000;

	private static final SdDriveUpdateChecker _instance = new SdDriveUpdateChecker();

	/**
	 * Uptime at which each drive's last check started; entries are never removed.
	 */
	private final Map<String, Long> _lastChecked = new HashMap<String, Long>();

	public static SdDriveUpdateChecker getInstance()
	{
		return _instance;
	}

	/** p_driveId を調べる (ローカルの null なら何もしない)。調べるのは別スレッドで */
	public void doCheck(final String p_driveId)
	{
		if (p_driveId == null || p_driveId.isEmpty()) {
			return;
		}
		final SdDriveDocumentManager manager = SdDriveManager.getInstance().getDocumentManagerByDriveId(p_driveId);
		// Ids that are not in the joined list are ignored.
		if (manager == null) {
			return;
		}
		synchronized (this) {
			Long last = _lastChecked.get(p_driveId);
			long now = SystemClock.uptimeMillis();
			// Example: a check at uptime 10000 and a request at 50000 differ by 40000, which is
			// under 60000, so the request is skipped. The time is recorded before the thread runs,
			// so a failed check also counts.
			if (last != null && now - last < INTERVAL_MSEC) {
				return;
			}
			_lastChecked.put(p_driveId, now);
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				check(manager);
			}
		}, "SdDriveUpdateChecker");
		// A daemon thread does not keep the process alive.
		thread.setDaemon(true);
		thread.start();
	}

	/** サーバーの一覧と手元の索引を比べる */
	boolean check(SdDriveDocumentManager p_manager)
	{
		try {
			List<FMWebDAVRequest.Entry> remote = new FMWebDAVRequest(p_manager.getDriveId()).list();
			// Returns true only when the flag was set; a request error is logged and gives false.
			if (p_manager.differsFrom(remote)) {
				p_manager.setNeedSyncFlag();
				return true;
			}
		} catch (FMWebDAVRequest.DavException e) {
			CmLog.warn("SdDriveUpdateChecker: " + p_manager.getDriveId() + ": " + e.getMessage());
		}
		return false;
	}
}
