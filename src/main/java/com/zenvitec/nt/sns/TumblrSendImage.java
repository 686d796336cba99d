/*
 * Shares the document's current page with the Tumblr app. It first checks that the app is
 * installed and, if it is not, shows a dialog. Otherwise a background task exports the page as a
 * JPEG into the picture directory and registers the file with the media scanner. When the scan
 * finishes, it goes back to the UI thread and sends the file's content URI to that package with an
 * ACTION_SEND intent. If the export fails, it logs the error and shows a dialog on the UI thread.
 */
package com.zenvitec.nt.sns;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtDocument;

import java.io.File;

/*---------------------------------------------------------------------------
DESCRIPTION:
	今のページの画像を Tumblr に送る。ログインと投稿は Tumblr のアプリが行う:
	ページを JPEG にしてアルバムに登録し、その画像を Tumblr のアプリに渡す。
	(エディタの CMD_SEND_TARGET_SERVICE_TUMBLR は閉塞されている)
---------------------------------------------------------------------------*/
public class TumblrSendImage
{
	private static final String TUMBLR_PACKAGE = "com.tumblr";

	public static void loginAndSend(final EditorActivity p_activity, final NtDocument p_document)
	{
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, so this call
			// only tests whether the app is present and its result is ignored.
			p_activity.getPackageManager().getPackageInfo(TUMBLR_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			CmUtils.confirmDialog(R.string.Tumblr_NotInstalled, R.string.app_name, null);
			return;
		}
		CmTaskManager.getInstance().runOnBackground(new Runnable() {
			@Override
			public void run() {
				File dir = CmUtils.getPictureDir();
				// A missing picture directory and a failed unique-name lookup both leave file
				// null, so they take the same error path as a failed export.
				File file = (dir != null) ? CmUtils.getUniqueFilename(dir, p_document.getDocumentTitleForFileName(), ".jpg") : null;
				if (file == null || !p_document.exportCurrentPageAsImage(file, 1.0f)) {
					CmLog.error("TumblrSendImage: cannot export the page to %s", file);
					CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
						@Override
						public void run() {
							CmUtils.confirmDialog(R.string.Msg_ExportError, R.string.app_name, null);
						}
					});
					return;
				}
				// The intent is built only in the scan callback, because the URI it carries comes
				// from the media scanner and not from the file path.
				CmUtils.registerImageToGallery(file.getPath(), new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String p_path, final Uri p_uri) {
						CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("image/jpeg");
								intent.putExtra(Intent.EXTRA_STREAM, p_uri);
								intent.putExtra(Intent.EXTRA_SUBJECT, p_document.getDocumentTitle());
								intent.setPackage(TUMBLR_PACKAGE);
								// Lets the receiving app read the content URI in the stream extra.
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								p_activity.startActivity(intent);
							}
						});
					}
				});
			}
		});
	}
}
