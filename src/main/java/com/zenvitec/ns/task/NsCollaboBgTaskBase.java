/*
 * Holds the outcome of one request. run resets the result fields, builds a connection through
 * createConnection and sends it on the calling thread, while the connection stores the result
 * through setResponse or setError. execute runs run on a new thread and posts the callback to the
 * main looper, so the callback reads finished results on the UI thread. The fields are volatile
 * because the worker thread writes them and the UI thread reads them.
 */
package com.zenvitec.ns.task;

import android.os.Handler;
import android.os.Looper;

import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.ns.service.NsCollaboServiceException;
import com.zenvitec.ns.service.NsCollaboURLConnection;

import org.json.JSONObject;

/*---------------------------------------------------------------------------
DESCRIPTION:
	サーバー要求1つを実行するバックグラウンドタスク。
	派生クラスが要求(NsCollaboURLConnection)を作り、応答は接続から受け取る。
---------------------------------------------------------------------------*/
public abstract class NsCollaboBgTaskBase
{
	private volatile boolean _sent = false;
	private volatile int _statusCode = 0;
	private volatile JSONObject _response = null;
	private volatile NsCollaboServiceException _error = null;

	/** このタスクの要求を作る */
	protected abstract NsCollaboURLConnection createConnection();

	/**
	 * 要求を送信して応答を待つ (バックグラウンドスレッドで呼ぶ)
	 * @return 送信しなかったときは false
	 */
	public boolean run()
	{
		// Reset so the same task object can run again without stale results from an earlier call.
		_sent = false;
		_statusCode = 0;
		_response = null;
		_error = null;
		// Exceptions thrown while building or sending, rather than stored by the connection, also
		// end up in getError.
		try {
			// isSent reports this return value; the connection has usually already stored a
			// response or error by then.
			_sent = createConnection().sendRequest();
		} catch (NsCollaboServiceException e) {
			setError(e);
		}
		return _sent;
	}

	/**
	 * 別スレッドで実行し、終わったらUIスレッドで p_onFinished を呼ぶ
	 */
	public void execute(final ICmEventHandler<NsCollaboBgTaskBase> p_onFinished)
	{
		// Created on the calling thread but bound to the main looper, so the caller need not be on
		// a looper thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		// The worker thread is named after the subclass.
		new Thread(new Runnable() {
			@Override
			public void run() {
				NsCollaboBgTaskBase.this.run();
				// Posted only after run returns, so the callback always sees final results.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (p_onFinished != null) {
							p_onFinished.invoke(NsCollaboBgTaskBase.this);
						}
					}
				});
			}
		}, getClass().getSimpleName()).start();
	}

	/** 接続から: 正常な応答 */
	public void setResponse(int p_statusCode, JSONObject p_response)
	{
		_statusCode = p_statusCode;
		_response = p_response;
	}

	/** 接続から: エラー (サーバーのエラー応答, 通信エラー) */
	public void setError(NsCollaboServiceException p_error)
	{
		// The status comes from the exception, so network errors leave it at 0.
		_statusCode = p_error.getStatusCode();
		_error = p_error;
	}

	/** 要求を送信したか */
	public boolean isSent()
	{
		return _sent;
	}

	/** 送信して正常な応答を受けたか */
	public boolean isSucceeded()
	{
		// Example: a 404 with a JSON error body has sent true and an error set, so this is false;
		// a 200 with a non-JSON body is false too.
		return _sent && _error == null && _response != null;
	}

	public int getStatusCode()
	{
		return _statusCode;
	}

	/** 応答の本文 (エラー時は null) */
	public JSONObject getResponse()
	{
		return _response;
	}

	public NsCollaboServiceException getError()
	{
		return _error;
	}
}
