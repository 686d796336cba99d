/*
 * Runs one cloud call, named by method string on a target, through
 * CsCloudService.invokeWithAutoLogin on the loader's background thread. The last delivered
 * response is cached, so a restarted loader hands it back instead of calling again. The static
 * execute does the same work on the caller's thread. In the interactive mode it shows the login
 * screen and retries once after a sign-in.
 */
package com.zenvitec.cs.dc;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.zenvitec.cm.IAction1;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;

/**
 * クラウドの呼び出し (CsCloudService の execute* を名前で) をバックグラウンドで行うローダー。
 * 自動ログインで足りないときの振る舞いは AutoLoginBehavior で決める。
 */
public class CsCloudServiceExecutorAsyncTaskLoader extends AsyncTaskLoader<CsResponseBaseAbstract>
{
	public enum AutoLoginBehavior
	{
		/** 自動ログインだけ。未ログインならそのまま応答 (106) を返す */
		MODE_NO_USER_INTERACTION,
		/** 自動ログインできなければログイン画面を出し、サインインしたら呼び直す (やめたら -200) */
		MODE_DO_USER_INTERACTION_IF_WARING,
	}

	private final Object _target;
	private final String _method;
	private final Object _param;
	private final AutoLoginBehavior _behavior;
	/**
	 * Optional handler that sees each response on the background thread, before it is handed to
	 * the UI; set it before the load starts.
	 */
	private IAction1<CsResponseBaseAbstract> _onLoadedInBackground;
	/**
	 * Last delivered response, kept by deliverResult and reused by onStartLoading.
	 */
	private CsResponseBaseAbstract _result;

	public CsCloudServiceExecutorAsyncTaskLoader(Context p_context, String p_method, Object p_param, AutoLoginBehavior p_behavior)
	{
		// The default target is the CsCloudService class, so p_method names one of its static
		// methods.
		this(p_context, CsCloudService.class, p_method, p_param, p_behavior);
	}

	/** @param p_target 呼び出し先 (クラスなら static メソッド) */
	public CsCloudServiceExecutorAsyncTaskLoader(Context p_context, Object p_target, String p_method, Object p_param, AutoLoginBehavior p_behavior)
	{
		super(p_context);
		_target = p_target;
		_method = p_method;
		_param = p_param;
		_behavior = p_behavior;
	}

	/** 応答をバックグラウンドのまま受け取る処理 (UIスレッドへ渡す前) */
	public void setOnLoadedInBackground(IAction1<CsResponseBaseAbstract> p_handler)
	{
		_onLoadedInBackground = p_handler;
	}

	@Override
	public CsResponseBaseAbstract loadInBackground()
	{
		CsResponseBaseAbstract res = execute(_target, _method, _param, _behavior);
		// The handler runs on the background thread, so it may do slow work but must not touch
		// views.
		if (_onLoadedInBackground != null) {
			_onLoadedInBackground.perform(res);
		}
		return res;
	}

	@Override
	protected void onStartLoading()
	{
		// A restarted loader redelivers the cached response rather than running the call a second
		// time.
		if (_result != null) {
			deliverResult(_result);
		} else {
			forceLoad();
		}
	}

	@Override
	public void deliverResult(CsResponseBaseAbstract p_result)
	{
		_result = p_result;
		super.deliverResult(p_result);
	}

	/**
	 * このスレッドで呼ぶ (UIスレッド以外から)。
	 * 自動ログインでも未ログインのままで、ユーザーに聞くモードならログイン画面を出して待つ。
	 */
	public static CsResponseBaseAbstract execute(Object p_target, String p_method, Object p_param, AutoLoginBehavior p_behavior)
	{
		CsResponseBaseAbstract res = CsCloudService.invokeWithAutoLogin(p_target, p_method, p_param);
		// Only the not-logged-in code in the interactive mode leads to the login screen; every
		// other error is returned as it came. executeAndWait blocks until the page closes, and on
		// the UI thread it returns false at once, so the call ends as ERROR_CANCELED.
		if (res.errorCode == CsCloudService.ERROR_NOT_LOGIN && p_behavior == AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING) {
			if (CsShowLoginDialogExecutor.getInstance().executeAndWait()) {
				res = CsCloudService.invokeWithAutoLogin(p_target, p_method, p_param);
			} else {
				// The first response object is reused, with only its code and message overwritten.
				res.setError(CsCloudService.ERROR_CANCELED, "login cancelled");
			}
		}
		return res;
	}
}
