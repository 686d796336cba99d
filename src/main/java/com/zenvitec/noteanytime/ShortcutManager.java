/*
 * Stores the home-screen widget's folder shortcuts as a list of string maps with the keys kind,
 * path and name, all under one NtUserDefaults key. Each change loads the whole list, edits it and
 * calls save, which writes it back and redraws every placed widget through
 * ShortcutWidgetProvider.updateAll. Entries are matched on both kind and path. Adding keeps at
 * most MAX_SHORTCUTS entries by dropping from the front, and checkAllShortcutsInWidget drops
 * entries whose folder no longer exists.
 */
package com.zenvitec.noteanytime;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.td.manager.TdFolderManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ホーム画面のウィジェット (ShortcutWidgetProvider) に置くフォルダのショートカット。
 * ショートカットは種類 ("Folder")、フォルダの場所 (CabinetTreeItem.getUniquePath: ローカルはパス
 * "/a/b/"、共有ドライブは "@ドライブID/a/")、名前を NtUserDefaults に持つ。変えたらウィジェットを描き直す。
 */
public class ShortcutManager {

	static final String SHORTCUTS_KEY = "WidgetShortcuts";
	static final String KIND_FOLDER = "Folder";
	/** ウィジェットに並ぶ数 */
	static final int MAX_SHORTCUTS = 4;

	public static boolean isWidgetExist() {
		Context context = CmUtils.getApplicationContext();
		int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, ShortcutWidgetProvider.class));
		return (ids != null) && (ids.length > 0);
	}

	public static boolean isInWidget(String kind, Object uniquePath) {
		// String.valueOf lets any path object be compared; a null becomes the text "null".
		return indexOf(load(), kind, String.valueOf(uniquePath)) >= 0;
	}

	/** フォルダのショートカットを足す (あふれたら古いものから外す) */
	public static void createFolderShortcutInWidget(String uniquePath, String name) {
		List<Map<String, String>> list = load();
		// A shortcut already in the list stays where it is, and nothing is saved.
		if (indexOf(list, KIND_FOLDER, uniquePath) < 0) {
			Map<String, String> entry = new HashMap<String, String>();
			entry.put("kind", KIND_FOLDER);
			entry.put("path", uniquePath);
			entry.put("name", name);
			list.add(entry);
			// The oldest entry is at index 0. With four entries, adding a fifth removes the first
			// one added.
			while (list.size() > MAX_SHORTCUTS) {
				list.remove(0);
			}
			save(list);
		}
	}

	public static void removeShortcutFromWidget(String kind, String uniquePath) {
		List<Map<String, String>> list = load();
		int index = indexOf(list, kind, uniquePath);
		if (index >= 0) {
			list.remove(index);
			save(list);
		}
	}

	/** フォルダが fromPath から toPath へ動いた: その下を指すショートカットも付け替える */
	public static void notifyFolderMove(String fromPath, String toPath) {
		List<Map<String, String>> list = load();
		boolean changed = false;
		for (Map<String, String> entry : list) {
			String path = entry.get("path");
			if (path != null && path.startsWith(fromPath)) {
				// Prefix replacement: moving "/a/" to "/x/" turns "/a/b/" into "/x/b/".
				entry.put("path", toPath + path.substring(fromPath.length()));
				changed = true;
			}
		}
		if (changed) {
			save(list);
		}
	}

	/** もう無いフォルダ (消された・同期で無くなった) のショートカットを外す */
	public static void checkAllShortcutsInWidget() {
		List<Map<String, String>> list = load();
		List<Map<String, String>> alive = new ArrayList<Map<String, String>>();
		for (Map<String, String> entry : list) {
			if (existsFolder(entry.get("path"))) {
				alive.add(entry);
			}
		}
		// Saves, and so redraws the widgets, only when at least one entry was dropped.
		if (alive.size() != list.size()) {
			save(alive);
		}
	}

	/** ウィジェットに並べるショートカット ({kind, path, name}) */
	static List<Map<String, String>> load() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Object saved = NtUserDefaults.getInstance().getListValue(SHORTCUTS_KEY);
		// A stored value that is not a List counts as an empty list, and items that are not Maps
		// are skipped.
		if (saved instanceof List) {
			for (Object o : (List<?>)saved) {
				if (o instanceof Map) {
					Map<String, String> entry = new HashMap<String, String>();
					for (Map.Entry<?, ?> e : ((Map<?, ?>)o).entrySet()) {
						// Keys and values go through String.valueOf, so a stored null value
						// becomes "null".
						entry.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
					}
					list.add(entry);
				}
			}
		}
		return list;
	}

	private static void save(List<Map<String, String>> list) {
		NtUserDefaults.getInstance().setValue(SHORTCUTS_KEY, list);
		ShortcutWidgetProvider.updateAll(CmUtils.getApplicationContext());
	}

	private static int indexOf(List<Map<String, String>> list, String kind, String path) {
		for (int i = 0; i < list.size(); i++) {
			// Calling equals on the arguments means entries with no kind or path simply do not
			// match.
			if (kind.equals(list.get(i).get("kind")) && path.equals(list.get(i).get("path"))) {
				return i;
			}
		}
		return -1;
	}

	private static boolean existsFolder(String uniquePath) {
		if (uniquePath == null) {
			return false;
		}
		// Local folders start with "/". Shared-drive folders start with "@" followed by the drive
		// ID up to the first slash, so "@d1/a/" checks folder "/a/" on drive "d1".
		if (uniquePath.startsWith("/")) {
			return TdFolderManager.getInstance().existsFolder(uniquePath);
		}
		if (uniquePath.startsWith("@")) {
			int slash = uniquePath.indexOf('/');
			// slash > 1 requires at least one character of drive ID. Any other form counts as
			// missing, so checkAllShortcutsInWidget removes it.
			if (slash > 1) {
				SdDriveDocumentManager sd = SdDriveManager.getInstance().getDocumentManagerByDriveId(uniquePath.substring(1, slash));
				return (sd != null) && sd.existsFolder(uniquePath.substring(slash));
			}
		}
		return false;
	}
}
