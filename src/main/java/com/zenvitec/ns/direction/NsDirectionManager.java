/*
 * Queues directions as (name, map) pairs and delivers them in arrival order to handlers looked up
 * by name. A pause counter holds delivery: each pauseDispatching needs a matching
 * resumeDispatching before queued items flow again. All state is guarded by the instance lock, but
 * handlers run outside it on the thread that called dispatch or resumeDispatching. A handler can
 * therefore call back into the manager without deadlocking. After dispose, nothing is registered,
 * queued or delivered.
 */
package com.zenvitec.ns.direction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*---------------------------------------------------------------------------
DESCRIPTION:
	共有ノートの指示 (他の参加者からの変更) を、名前で登録したハンドラへ配る。
	ユーザーが描いている間は配るのを止め (pauseDispatching)、再開で溜まった順に配る。
	ハンドラは dispatch / resumeDispatching を呼んだスレッドで呼ばれる。
---------------------------------------------------------------------------*/
public class NsDirectionManager
{
	public interface INsDirectionHandler {
		void handleDirection(Map<String, Object> p_direction);
	}

	/**
	 * One handler per name; registering an existing name replaces the earlier handler.
	 */
	private final Map<String, INsDirectionHandler> _handlers = new HashMap<String, INsDirectionHandler>();
	/**
	 * Each entry is a two-element array: index 0 holds the handler name and index 1 the direction
	 * map.
	 */
	private final List<Object[]> _pending = new ArrayList<Object[]>();	// { ハンドラ名, 指示 }
	private int _pauseCount = 0;
	private boolean _disposed = false;

	public synchronized void registerHandler(String p_name, INsDirectionHandler p_handler)
	{
		// Registration after dispose is ignored, so a closed note gets no new handlers.
		if (!_disposed) {
			_handlers.put(p_name, p_handler);
		}
	}

	public synchronized void unregisterHandler(String p_name)
	{
		_handlers.remove(p_name);
	}

	/** p_name のハンドラへの指示を受け取る (止めている間は溜める) */
	public void dispatch(String p_name, Map<String, Object> p_direction)
	{
		synchronized (this) {
			if (_disposed) {
				return;
			}
			// Every direction is queued first, even when not paused, so it keeps its place behind
			// items already waiting.
			_pending.add(new Object[] { p_name, p_direction });
		}
		flush();
	}

	public synchronized void pauseDispatching()
	{
		_pauseCount++;
	}

	public void resumeDispatching()
	{
		synchronized (this) {
			// Extra resumes are clamped at zero rather than going negative, so an unmatched resume
			// cannot cancel a later pause.
			if (_pauseCount > 0) {
				_pauseCount--;
			}
		}
		flush();
	}

	/** ノートを閉じた: 以後は何も配らない */
	public synchronized void dispose()
	{
		_disposed = true;
		_handlers.clear();
		_pending.clear();
	}

	@SuppressWarnings("unchecked")
	private void flush()
	{
		while (true) {
			INsDirectionHandler handler;
			Object[] next;
			synchronized (this) {
				// Checked under the lock before each item, so a handler that calls
				// pauseDispatching stops delivery of the rest on the next pass.
				if (_pauseCount > 0 || _pending.isEmpty()) {
					return;
				}
				// Taking from the head keeps FIFO order. The handler is looked up at delivery
				// time, so one registered after queueing still receives the item; a name with no
				// handler drops it.
				next = _pending.remove(0);
				handler = _handlers.get((String)next[0]);
			}
			// Called without holding the lock, so other threads can keep dispatching while a
			// handler runs.
			if (handler != null) {
				handler.handleDirection((Map<String, Object>)next[1]);
			}
		}
	}
}
