/*
 * Renders the widget from ShortcutManager.load. Each of the four rows shows one shortcut's name
 * and launches the app's launcher activity with that folder's path in EXTRA_FOLDER; rows without a
 * shortcut are hidden. onUpdate and updateAll build the same RemoteViews and apply it to all given
 * widget IDs. The empty label is visible only when there are no shortcuts.
 */
package com.zenvitec.noteanytime;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;
import java.util.Map;

/**
 * ホーム画面のウィジェット: ShortcutManager のフォルダのショートカットを並べ、押すとアプリ (起動画面) を
 * そのフォルダを開くように起動する。
 */
public class ShortcutWidgetProvider extends AppWidgetProvider {

	/** 起動画面に渡す、開くフォルダ (CabinetTreeItem.getUniquePath) */
	public static final String EXTRA_FOLDER = "shortcutFolder";

	private static final int[] ROW_IDS = { R.id.widget_shortcut_1, R.id.widget_shortcut_2, R.id.widget_shortcut_3, R.id.widget_shortcut_4 };

	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
		manager.updateAppWidget(appWidgetIds, buildViews(context));
	}

	/** 置かれているウィジェットをすべて描き直す */
	static void updateAll(Context context) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int[] ids = manager.getAppWidgetIds(new ComponentName(context, ShortcutWidgetProvider.class));
		if (ids != null && ids.length > 0) {
			manager.updateAppWidget(ids, buildViews(context));
		}
	}

	private static RemoteViews buildViews(Context context) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_shortcuts);
		List<Map<String, String>> shortcuts = ShortcutManager.load();
		views.setViewVisibility(R.id.widget_shortcut_empty, shortcuts.isEmpty() ? View.VISIBLE : View.GONE);
		for (int i = 0; i < ROW_IDS.length; i++) {
			// A fresh launch intent per row, because each row carries a different extra.
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			if (i < shortcuts.size() && intent != null) {
				Map<String, String> entry = shortcuts.get(i);
				intent.putExtra(EXTRA_FOLDER, entry.get("path"));
				// NEW_TASK is needed because the launch comes from outside an activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				views.setTextViewText(ROW_IDS[i], entry.get("name"));
				// Request code i keeps the four PendingIntents apart. Intents that differ only in
				// extras would otherwise map to one PendingIntent, and FLAG_UPDATE_CURRENT would
				// give every row the last row's folder.
				views.setOnClickPendingIntent(ROW_IDS[i], PendingIntent.getActivity(context, i, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				views.setViewVisibility(ROW_IDS[i], View.VISIBLE);
			} else {
				views.setViewVisibility(ROW_IDS[i], View.GONE);
			}
		}
		return views;
	}
}
