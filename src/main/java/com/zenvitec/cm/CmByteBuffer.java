/*
 * Keeps a small shared pool of 64 KB work buffers for stream copying, so repeated copies reuse
 * arrays instead of allocating new ones. obtain() takes a pooled buffer or allocates one.
 * release() returns it while the pool holds fewer than four. A low-memory listener registered by
 * initialize() empties the pool on a memory warning.
 */
package com.zenvitec.cm;

import java.util.LinkedList;

/**
 * ファイルやストリームのコピーに使う作業バッファを使い回す。
 * メモリ不足の通知で溜めたバッファを捨てる。
 */
public class CmByteBuffer {
	static final int BUFFER_SIZE = 64 * 1024;
	private static final int MAX_POOLED = 4;

	private static final LinkedList<byte[]> _pool = new LinkedList<byte[]>();
	private static ICmAppLowMemory _lowMemory = null;

	private static final ICmAppLowMemory.ILowMemoryListener _lowMemoryListener = new ICmAppLowMemory.ILowMemoryListener() {
		@Override
		public void didReceiveMemoryWarning() {
			clear();
		}
	};

	public static synchronized void initialize(ICmApplication app) {
		// The listener is registered only once; repeated calls keep the first low-memory manager
		// until terminate() clears it.
		if (_lowMemory == null) {
			_lowMemory = app.getLowMemoryManager();
			_lowMemory.addLowMemoryEventListener(_lowMemoryListener);
		}
	}

	public static synchronized void terminate() {
		if (_lowMemory != null) {
			_lowMemory.removeLowMemoryEventListener(_lowMemoryListener);
			_lowMemory = null;
		}
		clear();
	}

	/** BUFFER_SIZE のバッファを借りる。使い終わったら release() で返す */
	static byte[] obtain() {
		synchronized (_pool) {
			if (!_pool.isEmpty()) {
				return _pool.removeFirst();
			}
		}
		// Allocation happens outside the lock, so an empty pool simply yields a fresh buffer.
		return new byte[BUFFER_SIZE];
	}

	static void release(byte[] buffer) {
		synchronized (_pool) {
			// Once MAX_POOLED buffers are held, a returned buffer is dropped and left to the
			// garbage collector.
			if (_pool.size() < MAX_POOLED) {
				_pool.addFirst(buffer);
			}
		}
	}

	private static void clear() {
		synchronized (_pool) {
			_pool.clear();
		}
	}
}
