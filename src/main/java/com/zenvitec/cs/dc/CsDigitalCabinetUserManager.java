/*
 * Drives the cloud cabinet's sign-in UI, using the user record kept by CsDCUserInfoSettings as the
 * sign-in state: a stored user means signed in. The dialog methods need an Activity and the UI
 * thread. updateUserInfoCacheSync calls the server and may block, so it is meant for a background
 * thread. openCabinetUserDialog and updateUserInfoCacheSync end by reporting a signed-in flag,
 * either directly or through CsShowLoginDialogExecutor.
 */
package com.zenvitec.cs.dc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cs.dc.response.CsLoginResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.cabinet.user.ICabinetUserAction;
import com.zenvitec.ui.cabinet.user.LoginPageActivity;

/**
 * クラウドキャビネットのユーザー: サインイン画面、アカウント表示、サインアウト、ユーザー情報の更新
 */
public class CsDigitalCabinetUserManager
{
	/** アカウントを表示する (サインイン中ならサインアウトもできる) */
	public static void showUserAccount(final Activity p_activity)
	{
		// The stored record is the only sign-in check here; no server call is made.
		CsDCUserInfo user = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
		AlertDialog.Builder builder = new AlertDialog.Builder(p_activity).setTitle(R.string.cloud_account_title);
		if (user == null) {
			builder.setMessage(R.string.cloud_account_not_signed_in);
		} else {
			builder.setMessage(p_activity.getString(R.string.cloud_account_signed_in, user.email));
			builder.setNegativeButton(R.string.cloud_signout, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Signing out goes through a second confirmation dialog before anything is
					// removed.
					new CsDigitalCabinetUserManager().signOut(p_activity);
				}
			});
		}
		builder.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * サインインしていなければサインイン画面を出す。サインイン中ならアカウントを表示する。
	 * @param p_afterAction 画面を閉じたあとの処理 (ICabinetUserAction、なければ null)
	 */
	public void openCabinetUserDialog(CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior p_behavior, Activity p_activity, Object p_afterAction)
	{
		// Anything that is not an ICabinetUserAction, null included, counts as no after action.
		ICabinetUserAction after = (p_afterAction instanceof ICabinetUserAction) ? (ICabinetUserAction)p_afterAction : null;
		// A stored user shows the account and reports true at once, whatever p_behavior is.
		if (CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo() != null) {
			showUserAccount(p_activity);
			if (after != null) {
				after.action(true);
			}
		} else if (p_behavior == CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING) {
			// Returns at once; after runs when the login page closes, with the sign-in result,
			// followed by the executor's afterAction if one is set.
			CsShowLoginDialogExecutor.getInstance().execute(after);
		} else if (after != null) {
			after.action(false);
		}
	}

	/** 確かめてからサインアウトする */
	public void signOut(Activity p_activity)
	{
		new AlertDialog.Builder(p_activity)
			.setMessage(R.string.cloud_signout_confirm)
			.setPositiveButton(R.string.cloud_signout, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					LoginPageActivity.logoutWithMessage();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	/**
	 * サーバーからユーザー情報を取り直して保存する (UIスレッド以外から、終わるまで戻らない)。
	 * サインインできなければ、p_behavior に従ってログイン画面を出して閉じるまで待つ。
	 * どちらでも CsShowLoginDialogExecutor の afterAction を1回呼ぶ。
	 */
	public void updateUserInfoCacheSync(CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior p_behavior)
	{
		// Calls the static executeGetUserInfoWithParams with a null param; invokeWithAutoLogin may
		// sign in automatically first.
		CsResponseBaseAbstract res = CsCloudService.invokeWithAutoLogin(CsCloudService.class, "executeGetUserInfoWithParams", null);
		if (res.errorCode == CsCloudService.ERROR_NONE) {
			// On success the response is a CsLoginResponse carrying the user fields.
			CsLoginResponse info = (CsLoginResponse)res;
			CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
			// Only userId, email, nickname and userType are replaced; password, loginedPassword
			// and useSync keep their stored values, and the whole record is then saved again.
			CsDCUserInfo user = settings.getUserInfo();
			user.userId = info.userId;
			user.email = info.email;
			user.nickname = info.nickname;
			user.userType = info.userType;
			settings.updateUserInfoForSettings(user);
			// Reports true to the executor's afterAction without showing the login page.
			CsShowLoginDialogExecutor.getInstance().skip(true);
		} else if (res.errorCode == CsCloudService.ERROR_NOT_LOGIN
				&& p_behavior == CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING) {
			// Blocks until the page closes. The executor queues its afterAction for that close, so
			// it runs there rather than through skip; the sign-in result is not used here.
			CsShowLoginDialogExecutor.getInstance().executeAndWait();
		} else {
			CmLog.warn("CsDigitalCabinetUserManager: user info not updated (" + res.errorCode + ")");
			// Any other failure, such as not logged in with no user interaction or no connection,
			// reports false to the afterAction.
			CsShowLoginDialogExecutor.getInstance().skip(false);
		}
	}
}
