/*
 * Contract for a view whose children can be dragged to reorder them, reporting each drop's item
 * and its from and to index.
 */
package com.zenvitec.ui;

import android.view.View;

/**
 * 子をドラッグして並べ替えられる入れ物。
 */
public interface IDraggableContainer {

	/** ドラッグした子を落として並びが変わった */
	interface OnItemDropListener {
		void onItemMoved(View item, int from, int to);
	}

	View asView();

	boolean isDragging();

	void setOnItemDropListener(OnItemDropListener listener);
}
