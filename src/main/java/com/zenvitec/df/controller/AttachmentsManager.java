/*
 * Collects the set of tickets that the models reference, and gives size limits for attached
 * bitmaps based on the screen. collectTicket walks the model tree with the given traverser and
 * passes each visited model to the collector, and all visits add into one set. The two size
 * helpers take the screen sides from DfUtility, double them for high resolution and cap them at
 * MAX_BITMAP_SIDE.
 */
package com.zenvitec.df.controller;

import com.zenvitec.df.model.IModel;

import java.util.HashSet;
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
	 * traverser がたどるモデルごとに collector でチケットを集める。
	 * @param scriptEngine 使わない (null)
	 */
	public static HashSet<String> collectTicket(IModel rootModel, ModelTraverser traverser,
		final ITicketCollector collector, Object scriptEngine)
	{
		// A single set is shared by every visit, so a ticket that several models reference appears
		// once.
		final HashSet<String> tickets = new HashSet<String>();
		traverser.traverse(rootModel, new ModelTraverser.IModelVisitor() {
			@Override
			public boolean visit(IModel model) {
				collector.collect(model, tickets);
				// The visitor always returns true, so it never asks the traverser to stop early.
				return true;
			}
		});
		return tickets;
	}

	/** 添付する画像の短辺の上限 (画面の短辺、高解像度ならその2倍) */
	public static int getBitmapShortSideSize(boolean highResolution) {
		// Example: a 1080 px short side gives 2160 at high resolution, which stays under the 4096
		// cap.
		return Math.min(MAX_BITMAP_SIDE, DfUtility.getScreenShortSide() * (highResolution ? 2 : 1));
	}

	/** 添付する画像の長辺の上限 (画面の長辺、高解像度ならその2倍) */
	public static int getBitmapLongSideSize(boolean highResolution) {
		// Example: a 2400 px long side doubled to 4800 is clamped to 4096.
		return Math.min(MAX_BITMAP_SIDE, DfUtility.getScreenLongSide() * (highResolution ? 2 : 1));
	}
}
