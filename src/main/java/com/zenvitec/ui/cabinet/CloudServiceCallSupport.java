/*
 * Runs a named cloud-service method with one parameter through a fresh loader bound to the
 * activity, then hands the response to caller-supplied callbacks in two stages. Each call takes
 * its own loader ID from a counter shared by every instance, so overlapping calls get separate
 * loaders. The loader is given a hook that passes its result to the background callback. When the
 * load finishes, the loader is destroyed and the UI callback is posted to the main thread.
 */
package com.zenvitec.ui.cabinet;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zenvitec.cm.IAction1;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;

/**
 * 画面からクラウドを呼ぶ: 呼び出しはローダー (バックグラウンド) で、未ログインならログイン画面を出す。
 * 応答はバックグラウンドで onPostCallInBackgroundThread に、続いてUIスレッドで onPostCall に渡す。
 */
public class CloudServiceCallSupport {
	/** 呼び出しごとのローダーID */
	private static int _nextLoaderId = 0x5c00;

	/**
	 * Every call uses this activity's LoaderManager and also passes the activity as the loader's
	 * context.
	 */
	private final Activity _activity;

	/**
	 * Results are cast unchecked from the loader's response type to T, so T must match the
	 * response class the named method really returns, or the mismatch surfaces where the callback
	 * uses the value.
	 */
	public abstract static class ServiceCallbacks<T> {
		/** UIスレッドで呼ぶ */
		public abstract void onPostCall(T result);

		/** バックグラウンドのスレッドで、onPostCall より先に呼ぶ */
		public abstract void onPostCallInBackgroundThread(T result);
	}

	public CloudServiceCallSupport(Activity activity) {
		_activity = activity;
	}

	/** CsCloudService の method(param) を呼ぶ */
	public <T extends CsResponseBaseAbstract> void callMethodAsyncWithLoginDialog(final String method, final Object param,
			final ServiceCallbacks<T> callbacks) {
		final int loaderId;
		// The read and the increment happen under the class lock, so calls from any thread or
		// instance get distinct IDs; restartLoader with a reused ID would replace the earlier
		// call's loader.
		synchronized (CloudServiceCallSupport.class) {
			loaderId = _nextLoaderId++;
		}
		// Captured so onLoadFinished can destroy exactly this call's loader by its ID.
		final LoaderManager manager = _activity.getLoaderManager();
		// restartLoader rather than initLoader, so a new loader is always built for this ID even
		// if one with the same ID is still registered.
		manager.restartLoader(loaderId, null, new LoaderManager.LoaderCallbacks<CsResponseBaseAbstract>() {
			@Override
			public Loader<CsResponseBaseAbstract> onCreateLoader(int id, Bundle args) {
				CsCloudServiceExecutorAsyncTaskLoader loader = new CsCloudServiceExecutorAsyncTaskLoader(_activity, method, param,
						CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING);
				loader.setOnLoadedInBackground(new IAction1<CsResponseBaseAbstract>() {
					@SuppressWarnings("unchecked")
					@Override
					public void perform(CsResponseBaseAbstract result) {
						callbacks.onPostCallInBackgroundThread((T)result);
					}
				});
				return loader;
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onLoadFinished(Loader<CsResponseBaseAbstract> loader, final CsResponseBaseAbstract result) {
				// 1回だけ渡す (画面の作り直しで届き直さないように外す)
				manager.destroyLoader(loaderId);
				// onLoadFinished の中ではフラグメントを切り替えられないので、抜けてから渡す
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callbacks.onPostCall((T)result);
					}
				});
			}

			@Override
			public void onLoaderReset(Loader<CsResponseBaseAbstract> loader) {
				// 応答は onLoadFinished で渡し終えている
			}
		});
	}
}
