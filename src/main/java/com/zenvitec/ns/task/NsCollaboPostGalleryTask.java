/*
 * Task that uploads a room's share file with a title, text and thumbnail bytes. createConnection
 * copies these into the public fields of a NsCollaboURLConnectionForPostGallery, which sends the
 * request.
 */
package com.zenvitec.ns.task;

import com.zenvitec.ns.service.NsCollaboURLConnection;
import com.zenvitec.ns.service.NsCollaboURLConnectionForPostGallery;

/*---------------------------------------------------------------------------
DESCRIPTION:
	ルームのノートをギャラリーに投稿するタスク (PostForShareAnytime)
---------------------------------------------------------------------------*/
public class NsCollaboPostGalleryTask extends NsCollaboBgTaskBase
{
	private final String _roomId;
	private final String _shareFile;
	private final String _title;
	private final String _text;
	/**
	 * The array is kept as passed, not copied, so later changes by the caller show up in the
	 * upload.
	 */
	private final byte[] _thumbnail;

	/**
	 * @param	p_shareFile	投稿する共有ファイル (.atshare)
	 * @param	p_thumbnail	サムネイル (JPEG)
	 */
	public NsCollaboPostGalleryTask(String p_roomId, String p_shareFile, String p_title, String p_text, byte[] p_thumbnail)
	{
		_roomId = p_roomId;
		_shareFile = p_shareFile;
		_title = p_title;
		_text = p_text;
		_thumbnail = p_thumbnail;
	}

	@Override
	protected NsCollaboURLConnection createConnection()
	{
		// A fresh connection is built on each run, so the task can be run again with the same
		// inputs.
		NsCollaboURLConnectionForPostGallery con = new NsCollaboURLConnectionForPostGallery(this);
		con.roomId = _roomId;
		con.shareFile = _shareFile;
		con.title = _title;
		con.text = _text;
		con.thumbnailData = _thumbnail;
		return con;
	}
}
