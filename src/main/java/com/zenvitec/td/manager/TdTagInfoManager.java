/*
 * Reads and writes tags through TdTaggedDriveDAO.execute, one Work per operation. Rows arrive as
 * string maps, and toBean parses the COLOR text into a long. Creating checks the name and looks
 * for a duplicate in the same work as the insert, then appends the tag after the highest order.
 * Deleting is a single DAO call inside one execute.
 */
package com.zenvitec.td.manager;

import com.zenvitec.cm.CmException;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.td.manager.bean.TdTagInfoBean;

import java.util.ArrayList;
import java.util.Map;

/**
 * ローカルドライブのタグ (M_TAGDEF, 並び順 M_TAGORDER) の管理。タグ名がタグの ID を兼ねる。
 */
public class TdTagInfoManager {

	//	Singleton instance
	private static TdTagInfoManager _singleton = new TdTagInfoManager();
	public static TdTagInfoManager getInstance(){return _singleton;}

	private static TdTagInfoBean toBean(Map<String, String> row) {
		// COLOR is held as text; a non-numeric value throws NumberFormatException.
		return TdTagInfoBean.beanWithTagNameAndColor(row.get("TAG_NAME"), Long.parseLong(row.get("COLOR")));
	}

	public boolean existsTagInfo(final String tagName) {
		return TdTaggedDriveDAO.execute(new TdTaggedDriveDAO.Work<Boolean>() {
			@Override public Boolean run(TdTaggedDriveDAO dao) {
				return dao.getTagInfo(tagName) != null;
			}
		});
	}

	/** タグ (無ければ null) */
	public TdTagInfoBean getTagInfo(final String tagName) {
		return TdTaggedDriveDAO.execute(new TdTaggedDriveDAO.Work<TdTagInfoBean>() {
			@Override public TdTagInfoBean run(TdTaggedDriveDAO dao) {
				Map<String, String> row = dao.getTagInfo(tagName);
				return (row != null) ? toBean(row) : null;
			}
		});
	}

	/**
	 * タグを作り、並びの最後に置く。同名があればエラー。
	 */
	public void createTagInfo(final TdTagInfoBean tagInfo) {
		TdTaggedDriveDAO.execute(new TdTaggedDriveDAO.Work<Void>() {
			@Override public Void run(TdTaggedDriveDAO dao) {
				// Null or empty names are rejected, and the duplicate check runs in the same
				// execute as the insert.
				if (tagInfo.tagName == null || tagInfo.tagName.isEmpty() || dao.getTagInfo(tagInfo.tagName) != null) {
					throw new CmException("TdTagInfoManager: cannot create tag " + tagInfo.tagName);
				}
				// The creation time comes from DmUtils, and the order is one past the current
				// highest.
				dao.insertTagInfo(tagInfo.tagName, tagInfo.color, DmUtils.nowDateAsNumber(), dao.getMaxTagOrder() + 1);
				return null;
			}
		});
	}

	/** 全タグを並び順で */
	public ArrayList<TdTagInfoBean> getTagInfoList() {
		return TdTaggedDriveDAO.execute(new TdTaggedDriveDAO.Work<ArrayList<TdTagInfoBean>>() {
			@Override public ArrayList<TdTagInfoBean> run(TdTaggedDriveDAO dao) {
				ArrayList<TdTagInfoBean> list = new ArrayList<TdTagInfoBean>();
				// The search fills the DAO's iteration state, which the loop then drains row by
				// row.
				dao.searchTagInfoInOrder();
				while (dao.hasMoreNext()) {
					list.add(toBean(dao.next()));
				}
				return list;
			}
		});
	}

	/** タグを消す (並び順とノートのタグ付けも) */
	public void deleteTagInfo(final String tagName) {
		TdTaggedDriveDAO.execute(new TdTaggedDriveDAO.Work<Void>() {
			@Override public Void run(TdTaggedDriveDAO dao) {
				dao.deleteTagInfo(tagName);
				return null;
			}
		});
	}
}
