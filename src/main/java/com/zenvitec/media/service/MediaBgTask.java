/*
 * Factory for media-server requests. Each static method returns an anonymous subclass whose
 * createConnection builds the matching request object from the captured arguments, and
 * NsCollaboBgTaskBase runs it. tentativeRegist and upload form a two-step upload: the recordId
 * returned by the first is passed to the second.
 */
package com.zenvitec.media.service;

import com.zenvitec.ns.task.NsCollaboBgTaskBase;

import java.util.Date;
import java.util.Map;

/*---------------------------------------------------------------------------
DESCRIPTION:
	メディアサーバー要求1つのタスク。要求ごとの作り方を持つ。
	実行は NsCollaboBgTaskBase.execute/run。
---------------------------------------------------------------------------*/
public abstract class MediaBgTask extends NsCollaboBgTaskBase
{
	/**
	 * ファイルを仮登録する (TentativeRegistMedia)。応答の recordId でアップロードする。
	 * @param	p_roomId	ルームのメディアなら指定 (なければ null)
	 * @param	p_driveId	ドライブのメディアなら指定 (なければ null)
	 */
	public static MediaBgTask tentativeRegist(final String p_shareFile, final String p_title, final Date p_date,
			final String p_nickname, final String p_roomId, final String p_driveId)
	{
		return new MediaBgTask() {
			@Override
			protected MediaURLConnection createConnection() {
				// The request object is built only when createConnection is called, not when the
				// task is created.
				MediaTentativeRegist con = new MediaTentativeRegist(this);
				con.setShareFile(p_shareFile);
				con.setTitle(p_title);
				con.setDate(p_date);
				con.setNickname(p_nickname);
				con.setRoomId(p_roomId);
				con.setDriveId(p_driveId);
				return con;
			}
		};
	}

	/** 仮登録したレコードにファイルをアップロードする (UploadMedia) */
	public static MediaBgTask upload(final String p_shareFile, final String p_recordId)
	{
		return new MediaBgTask() {
			@Override
			protected MediaURLConnection createConnection() {
				// Pairs the shared file with the record id returned by an earlier tentativeRegist.
				MediaUpload con = new MediaUpload(this);
				con.setShareFile(p_shareFile);
				con.setRecordId(p_recordId);
				return con;
			}
		};
	}

	/** ユーザーのメディア一覧を得る (GetMediaList)。応答の mediaList が一覧。 */
	public static MediaBgTask getList()
	{
		return new MediaBgTask() {
			@Override
			protected MediaURLConnection createConnection() {
				// GetMediaList needs nothing beyond the owning task.
				return new MediaGetList(this);
			}
		};
	}

	/** タイトルを変える (SetMediaTitle) */
	public static MediaBgTask setTitles(final Map<String, String> p_titles)
	{
		return new MediaBgTask() {
			@Override
			protected MediaURLConnection createConnection() {
				MediaSetMediaTitle con = new MediaSetMediaTitle(this);
				con.setTitles(p_titles);
				return con;
			}
		};
	}

	/** メディアを削除する (DeleteMediaFile) */
	public static MediaBgTask delete(final String p_recordId)
	{
		return new MediaBgTask() {
			@Override
			protected MediaURLConnection createConnection() {
				MediaDelete con = new MediaDelete(this);
				con.setRecordId(p_recordId);
				return con;
			}
		};
	}
}
