/*
 * Builds media-server URLs and MIME types, and drives the uploaded-files dialogs on the current
 * activity. openMediaListDialog fetches the list with MediaBgTask.getList and showMediaList shows
 * the titles. Picking one leads through showMediaMenu to the rename or delete dialogs, where
 * runAndReload sends the change and reopens the list on success, and showError reports failures.
 * Each asynchronous callback first returns if the activity is finishing.
 */
package com.zenvitec.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.media.service.MediaBgTask;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.service.NsCollaboServiceException;
import com.zenvitec.ns.service.NsCollaboURLConnection;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/*---------------------------------------------------------------------------
DESCRIPTION:
	メディアサーバー(EditIt)のユーティリティと、アップロード済みファイル一覧の画面
---------------------------------------------------------------------------*/
public class MediaUtil
{
	/** メディアサーバー: ギャラリーと同じホスト */
	private static final String EDITIT_URL = "https://gallery-host.example/";

	/**
	 * メディアサーバーのURL
	 * @param	p_urlSuffix	URLの末尾文字列 (例 "gallery/GetMediaList")
	 */
	public static String baseURLForEditIt(String p_urlSuffix)
	{
		// The server base is resolved through NsCollaboURLConnection.serverURL before the suffix
		// is joined on.
		return NsCollaboURLConnection.joinURL(NsCollaboURLConnection.serverURL(EDITIT_URL), p_urlSuffix);
	}

	/**
	 * 拡張子 (".png" または "png") からMIMEタイプ
	 */
	public static String mimeTypeFromFileExtension(String p_extension)
	{
		// Both ".png" and "png" become "png", lowercased so that "PNG" matches. The name
		// "file.png" lets URLConnection guess from the extension, and an unknown extension falls
		// back to application/octet-stream.
		String ext = p_extension.startsWith(".") ? p_extension.substring(1) : p_extension;
		String type = URLConnection.guessContentTypeFromName("file." + ext.toLowerCase(Locale.US));
		return (type != null) ? type : "application/octet-stream";
	}

	/**
	 * アップロード済みファイル一覧コマンドを禁止するか (サインインしていなければ禁止)
	 */
	public static boolean processInhibitMediaServerUploadedFiles()
	{
		// No user info in the system settings means not signed in, so the command is inhibited.
		return CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo() == null;
	}

	/**
	 * サーバーからユーザーのメディア一覧を取って表示する。
	 * 項目を選ぶとタイトル変更と削除ができる (p_readOnly なら表示のみ)。
	 */
	public static void openMediaListDialog(final boolean p_readOnly)
	{
		final Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		// Nothing is shown without a current activity or when the user is signed out.
		if (activity == null || processInhibitMediaServerUploadedFiles()) {
			return;
		}
		MediaBgTask.getList().execute(new ICmEventHandler<NsCollaboBgTaskBase>() {
			@Override
			public void invoke(NsCollaboBgTaskBase p_task) {
				// The request may finish after the user has left the screen, so no dialog is shown
				// on a finishing activity.
				if (activity.isFinishing()) {
					return;
				}
				if (!p_task.isSucceeded()) {
					showError(activity, p_task);
					return;
				}
				// A response without a mediaList array is shown as an empty list rather than as an
				// error.
				JSONArray list = p_task.getResponse().optJSONArray("mediaList");
				showMediaList(activity, (list != null) ? list : new JSONArray(), p_readOnly);
			}
		});
	}

	private static void showMediaList(final Activity p_activity, JSONArray p_list, boolean p_readOnly)
	{
		// Parallel arrays: index i of recordIds and titles describe the same entry, so a click
		// index maps back to its record id.
		final String[] recordIds = new String[p_list.length()];
		final String[] titles = new String[p_list.length()];
		for (int i = 0; i < p_list.length(); i++) {
			JSONObject media = p_list.optJSONObject(i);
			recordIds[i] = media.optString("recordId");
			titles[i] = media.optString("title");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(p_activity)
				.setTitle(R.string.media_list_title)
				.setPositiveButton(android.R.string.ok, null);
		// An empty list shows a message, read-only mode shows titles without a click handler, and
		// otherwise a click opens the per-file menu.
		if (titles.length == 0) {
			builder.setMessage(R.string.media_list_empty);
		} else if (p_readOnly) {
			builder.setItems(titles, null);
		} else {
			builder.setItems(titles, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showMediaMenu(p_activity, recordIds[which], titles[which]);
				}
			});
		}
		builder.show();
	}

	/** 1つのファイルへの操作: タイトル変更, 削除 */
	private static void showMediaMenu(final Activity p_activity, final String p_recordId, final String p_title)
	{
		String[] items = { p_activity.getString(R.string.media_rename), p_activity.getString(R.string.media_delete) };
		new AlertDialog.Builder(p_activity)
				.setTitle(p_title)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 is rename and item 1 is delete, matching the order of items
						// above.
						if (which == 0) {
							showRenameDialog(p_activity, p_recordId, p_title);
						} else {
							confirmDelete(p_activity, p_recordId, p_title);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private static void showRenameDialog(final Activity p_activity, final String p_recordId, String p_title)
	{
		final EditText edit = new EditText(p_activity);
		edit.setSingleLine();
		edit.setText(p_title);
		new AlertDialog.Builder(p_activity)
				.setTitle(R.string.media_rename)
				.setView(edit)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// SetMediaTitle takes a map from record id to new title; here it holds
						// only the edited record.
						Map<String, String> titles = new HashMap<String, String>();
						titles.put(p_recordId, edit.getText().toString());
						runAndReload(p_activity, MediaBgTask.setTitles(titles));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private static void confirmDelete(final Activity p_activity, final String p_recordId, String p_title)
	{
		new AlertDialog.Builder(p_activity)
				.setTitle(p_title)
				.setMessage(R.string.media_delete_confirm)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						runAndReload(p_activity, MediaBgTask.delete(p_recordId));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/** 変更を送り、終わったら一覧を出し直す */
	private static void runAndReload(final Activity p_activity, MediaBgTask p_task)
	{
		// The invoke parameter shadows p_task and is the finished task whose result is checked.
		p_task.execute(new ICmEventHandler<NsCollaboBgTaskBase>() {
			@Override
			public void invoke(NsCollaboBgTaskBase p_task) {
				if (p_activity.isFinishing()) {
					return;
				}
				if (p_task.isSucceeded()) {
					// Fetches the list again so the change is visible, in editable mode because
					// only the editable list leads here.
					openMediaListDialog(false);
				} else {
					showError(p_activity, p_task);
				}
			}
		});
	}

	private static void showError(Activity p_activity, NsCollaboBgTaskBase p_task)
	{
		// Appends the error code and message when the task supplied an error; otherwise only the
		// generic text is shown.
		String message = p_activity.getString(R.string.media_server_error);
		NsCollaboServiceException error = p_task.getError();
		if (error != null) {
			message += "\n(" + error.getErrorCode() + ") " + error.getMessage();
		}
		new AlertDialog.Builder(p_activity)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
