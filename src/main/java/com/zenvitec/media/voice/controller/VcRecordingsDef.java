/*
 * Constants for the voice feature: how recordings are exported with a note, the model property and
 * kind names for the recordings list and each recording, and the audio file extension.
 */
package com.zenvitec.media.voice.controller;

/*---------------------------------------------------------------------------
DESCRIPTION:
	音声機能の定義
---------------------------------------------------------------------------*/
public class VcRecordingsDef
{
	/** ノートを書き出すときの録音の扱い */
	public enum VcConvOption {
		SHARED,		// メディアサーバーに上げ、ノートには参照だけを入れる
		INCLUDED,	// 録音をノートに含める
	}

	/** 録音の一覧を持つルートモデルのプロパティ */
	public static final String PROP_RECORDINGS = "MMJVcRecordings";
	public static final String KIND_RECORDINGS = "$vcRecordings";
	public static final String KIND_RECORDING = "$vcRecording";

	/** 録音ファイルの拡張子 */
	public static final String AUDIO_EXTENSION = ".m4a";
}
