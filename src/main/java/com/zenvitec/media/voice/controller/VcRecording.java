/*
 * Wraps one recording model under the root model's recordings container and reads and writes its
 * properties: attachment ticket, date, duration, an optional recordId, and a time-sorted list of
 * index maps. add stores the audio as an attachment, creating the container on first use, and list
 * walks the container's children in order. extract copies the audio to a file, and remove detaches
 * the model and its attachment. Equality is by model id.
 */
package com.zenvitec.media.voice.controller;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*---------------------------------------------------------------------------
DESCRIPTION:
	ノートに保存した録音1つ。
	ルートモデルの PROP_RECORDINGS ($vcRecordings) の子 ($vcRecording) で、
	音声は添付ファイル (ticket)、インデックス (録音中の時刻 -> ページ番号) を持つ。
	メディアサーバーに上げた録音は recordId を持つ。
	録音の追加や変更はアンドゥに残さない (編集の外で行う)。
---------------------------------------------------------------------------*/
public class VcRecording
{
	/** インデックス: 録音の p_time ミリ秒目に p_page ページを見ていた */
	public static class Index {
		public final long time;
		public final int page;

		Index(long p_time, int p_page) {
			time = p_time;
			page = p_page;
		}
	}

	private final IModel _model;

	private VcRecording(IModel p_model)
	{
		_model = p_model;
	}

	/** ノートの録音 (録音した順) */
	public static List<VcRecording> list(IModel p_root)
	{
		List<VcRecording> list = new ArrayList<VcRecording>();
		IModel container = p_root.getPropertyAsModel(VcRecordingsDef.PROP_RECORDINGS);
		if (container != null) {
			for (IModel m = container.getFirstChild(); m != null; m = m.getNextSibling()) {
				list.add(new VcRecording(m));
			}
		}
		return list;
	}

	/**
	 * 録音ファイルをノートに取り込む
	 * @param	p_duration	長さ(ミリ秒)
	 */
	public static VcRecording add(IModel p_root, File p_audio, Date p_date, long p_duration) throws IOException
	{
		IModelManager manager = p_root.getModelManager();
		// The audio is stored as an attachment first, and its ticket links the model to that data.
		String ticket = manager.addAttachment(p_audio);
		IModel container = p_root.getPropertyAsModel(VcRecordingsDef.PROP_RECORDINGS);
		if (container == null) {
			// The container is created only for the note's first recording.
			p_root.setProperty(VcRecordingsDef.PROP_RECORDINGS, manager.createModel(VcRecordingsDef.KIND_RECORDINGS));
			container = p_root.getPropertyAsModel(VcRecordingsDef.PROP_RECORDINGS);
		}
		IModel m = manager.createModel(VcRecordingsDef.KIND_RECORDING);
		m.setProperty("ticket", ticket);
		// The date is stored as epoch milliseconds and read back with a default of 0.
		m.setProperty("date", p_date.getTime());
		m.setProperty("duration", p_duration);
		container.appendChild(m);
		return new VcRecording(m);
	}

	public String getTicket()
	{
		return _model.getPropertyAsString("ticket");
	}

	/** 表示名 (録音日時) */
	public String getTitle()
	{
		return android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", getDate()).toString();
	}

	public Date getDate()
	{
		return new Date(_model.getPropertyAsLong("date", 0));
	}

	public long getDuration()
	{
		return _model.getPropertyAsLong("duration", 0);
	}

	/** メディアサーバーのレコードID (上げていなければ null) */
	public String getRecordId()
	{
		return _model.getPropertyAsString("recordId");
	}

	public void setRecordId(String p_recordId)
	{
		_model.setProperty("recordId", p_recordId);
	}

	/** インデックスを加える (時刻順に並べる) */
	public void addIndex(long p_time, int p_page)
	{
		// Copies the stored list, inserts into the copy and writes the whole list back as the
		// property.
		List<Object> indexes = new ArrayList<Object>();
		List<Object> old = _model.getPropertyAsList("indexes");
		if (old != null) {
			indexes.addAll(old);
		}
		int at = 0;
		// Stops at the first entry with a later time, and <= places a new index after existing
		// ones with an equal time. Example: times 0, 5000 and 9000 with p_time 5000 give at = 2.
		while (at < indexes.size() && CmUtils.toDouble(((Map<?, ?>)indexes.get(at)).get("time")) <= p_time) {
			at++;
		}
		Map<String, Object> index = new HashMap<String, Object>();
		index.put("time", p_time);
		index.put("page", p_page);
		indexes.add(at, index);
		_model.setProperty("indexes", indexes);
	}

	public List<Index> getIndexes()
	{
		List<Index> list = new ArrayList<Index>();
		List<Object> indexes = _model.getPropertyAsList("indexes");
		if (indexes != null) {
			for (Object o : indexes) {
				Map<?, ?> index = (Map<?, ?>)o;
				// Values are converted through CmUtils rather than cast, so any numeric type
				// stored there is accepted.
				list.add(new Index((long)CmUtils.toDouble(index.get("time")), CmUtils.toInt(index.get("page"))));
			}
		}
		return list;
	}

	/** p_page ページに付けた最初のインデックスの時刻 (なければ -1) */
	public long getTimeOfPage(int p_page)
	{
		// Indexes are kept in time order, so the first match is the earliest time for the page.
		for (Index index : getIndexes()) {
			if (index.page == p_page) {
				return index.time;
			}
		}
		return -1;
	}

	/** 音声がこの端末のノートにあるか (共有したものは無いことがある) */
	public boolean isDownloaded()
	{
		String ticket = getTicket();
		// The ticket must be among the manager's attachment tickets, so a recording whose audio is
		// not in this note reports false.
		return ticket != null && _model.getModelManager().getAttachmentTickets().contains(ticket);
	}

	/**
	 * 音声をフォルダに書き出す (再生・アップロード用)。同じ録音は同じファイルになる。
	 * @return	書き出したファイル。音声がノートに無ければ null
	 */
	public File extract(File p_dir) throws IOException
	{
		InputStream in = isDownloaded() ? _model.getModelManager().openAttachment(getTicket()) : null;
		if (in == null) {
			return null;
		}
		// The file is named by the ticket, so extracting the same recording again overwrites the
		// same file.
		File file = new File(p_dir, getTicket());
		// Both streams are closed in nested finally blocks, even when copying fails.
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				CmUtils.copyStream(out, in);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file;
	}

	/** 同じ録音 (同じモデル) か */
	@Override
	public boolean equals(Object p_other)
	{
		return p_other instanceof VcRecording && ((VcRecording)p_other)._model.getId().equals(_model.getId());
	}

	@Override
	public int hashCode()
	{
		return _model.getId().hashCode();
	}

	/** ノートから外す (音声も消す) */
	public void remove()
	{
		// The ticket and manager are read before the model is detached from its parent, then used
		// to remove the attachment.
		String ticket = getTicket();
		IModelManager manager = _model.getModelManager();
		_model.getParent().removeChild(_model);
		if (ticket != null) {
			manager.removeAttachment(ticket);
		}
	}
}
