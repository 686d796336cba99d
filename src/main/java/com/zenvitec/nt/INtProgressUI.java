/*
 * Progress sink for long work: report a fraction from 0 to 1 and optional text, then call finish.
 */
package com.zenvitec.nt;

/**
 * 時間のかかる処理の進捗表示。
 */
public interface INtProgressUI {
	/** 進捗（0 から 1） */
	void progress(float done);

	void setProgressText(String text);

	void finish();
}
