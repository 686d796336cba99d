package com.zenvitec.noteanytime;

/**
 * アプリが直列化して保存・受け渡しするクラスの登録 (起動時に NoteAnytimeApplication が呼ぶ)。
 * このアプリには登録を読む側 (直列化したものを読み戻す処理) が無いので、登録するものは無い。
 */
public class SerializableClasses {

	/**
	 * Does nothing, so calling it more than once has no effect.
	 */
	public static void initialize() {
		// 登録を読む側が無いので何もしない
	}
}
