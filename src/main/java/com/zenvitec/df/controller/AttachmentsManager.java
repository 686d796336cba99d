package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 添付ファイル (モデルのプロパティからチケットで参照するファイル) の補助。
 */
public class AttachmentsManager {
	/** モデルが参照するチケットを集める */
	public interface ITicketCollector {
		void collect(IModel model, Set<String> tickets);
	}

	/** 画像の長辺・短辺の上限 (高解像度のときも超えない) */
	private static final int MAX_BITMAP_SIDE = 4096;

	/**
	 * traverser がたどるモデルの参照するチケットを集める。
	 * collector が null なら、ストアにある添付のチケットと一致する文字列の値 (List/Map の中も) を集める。
	 * @param scriptEngine 使わない (null)
	 */
	public static HashSet<String> collectTicket(IModel rootModel, ModelTraverser traverser,
		final ITicketCollector collector, Object scriptEngine)
	{
		final HashSet<String> tickets = new HashSet<String>();
		final Set<String> stored = rootModel.getModelManager().getAttachmentTickets();
		traverser.traverse(rootModel, new ModelTraverser.IModelVisitor() {
			@Override
			public boolean visit(IModel model) {
				if (collector != null) {
					collector.collect(model, tickets);
				} else {
					for (String name : model.getPropertyNames()) {
						addTickets(model.getPropertyAsObject(name), stored, tickets);
					}
				}
				return true;
			}
		});
		return tickets;
	}

	private static void addTickets(Object value, Set<String> stored, Set<String> tickets) {
		if (value instanceof String) {
			if (stored.contains(value)) {
				tickets.add((String)value);
			}
		} else if (value instanceof List) {
			for (Object o : (List<?>)value) {
				addTickets(o, stored, tickets);
			}
		} else if (value instanceof Map) {
			for (Object o : ((Map<?, ?>)value).values()) {
				addTickets(o, stored, tickets);
			}
		}
	}

	/** 添付する画像の短辺の上限 (画面の短辺、高解像度ならその2倍) */
	public static int getBitmapShortSideSize(boolean highResolution) {
		return Math.min(MAX_BITMAP_SIDE, DfUtility.getScreenShortSide() * (highResolution ? 2 : 1));
	}

	/** 添付する画像の長辺の上限 (画面の長辺、高解像度ならその2倍) */
	public static int getBitmapLongSideSize(boolean highResolution) {
		return Math.min(MAX_BITMAP_SIDE, DfUtility.getScreenLongSide() * (highResolution ? 2 : 1));
	}
}
