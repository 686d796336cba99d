/*
 * Keeps a row of HistoryTab views inside a DraggableStackPanel in step with the order of the
 * NtMRUDocList singleton, and offers the documents beyond the visible tabs through a popup menu
 * behind the "more" button. init registers this driver as the layout listener, drop listener, MRU
 * event listener and listener for the user-default key. On each layout, updateViewSize derives how
 * many tabs fit, stores that count in the MRU list and adds or trims tabs. MRU events are posted
 * to the UI thread and patch single tabs, except during a multi-item batch (mMulti), after which
 * the tabs are rebuilt. The scratch mDocInfo is shared by every method that reads a title, so it
 * holds only the last document read.
 */
package com.zenvitec.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtMRUDocList;
import com.zenvitec.nt.NtUserDefaults;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Serves four callers at once: the panel's drop listener (onItemMoved), the MRU list's event
 * handler (onMru* methods), each tab's event handler (selectMe, deleteMe) and the pane's layout
 * listener (onGlobalLayout).
 */
public class HistoryBarDriver
implements IDraggableContainer.OnItemDropListener, NtMRUDocList.IMruEventHandler, HistoryTab.IHistoryTabEventHandler, ViewTreeObserver.OnGlobalLayoutListener {
	
	/**
	 * Child i is meant to hold, as client data, the same NtMRUDocList.Item instance as MRU
	 * position i; checkConsistency tests exactly this.
	 */
	private DraggableStackPanel		mHistoryBar					= null;
	/**
	 * Views are held weakly so the driver does not keep them from being collected; every use calls
	 * get() and checks for null.
	 */
	private WeakReference<ImageButton>
							mMoreButton					= null;
	private WeakReference<View>		mHistoryBarPane				= null;
	/**
	 * Reusable output buffer filled by getDocInfo or getCurrentDocumentInfo; read its fields right
	 * after filling, since the next read overwrites them.
	 */
	private NtMRUDocList.DocInfo	mDocInfo					= new NtMRUDocList.DocInfo();
	/**
	 * Width last applied by updateViewSize; starting at 0 means a layout that still reports width
	 * 0 is ignored and the first nonzero width triggers sizing.
	 */
	private int						mPrevBarWidth				= 0;
	/**
	 * True between the begin and end calls of onMruMultiItemEvent; the per-item MRU handlers
	 * return at once while it is set.
	 */
	private boolean					mMulti						= false;
	private View.OnClickListener	mOnClickMoreButtonListener	= null;
	private ICmEventHandler<NtUserDefaults>
							mOnUserDefaultsChangedListener =null;
	/**
	 * Called after the bar's size or visibility has changed, so the owner can relayout around it.
	 */
	public static interface OnHistoryBarHeightChangeListener {
		public void onHistoryBarHeightChanged();
	}
	private WeakReference<OnHistoryBarHeightChangeListener>
							mOnHeightChangedListener	= null;
	
	// ---------------- Definitions ----------------------------------
	private static final float	BAR_LEFT_MARGIN_DP			= 0.0f;
	private static final float	BAR_RIGHT_MARGIN_DP			= 45.0f;
	private static final float	TAB_WIDTH_DP				= 140.0f;
	private static final float	TAB_MARGIN_DP				= 5.0f;
	private static final float	TAB_PADDING_DP				= 3.0f;
	/**
	 * The defaults below equal the dp values, which is what init would compute at density 1.0.
	 */
	private float			mDensity					= 1.0f;
	private int				BAR_LEFT_MARGIN				= 0;
	private int				BAR_RIGHT_MARGIN			= 45;
	private int				TAB_WIDTH					= 140;
	private int				TAB_MARGIN					= 5;
	private int				TAB_PADDING					= 3;
	// ---------------------------------------------------------------

	private final static int COLOR_BG_LITE		= 0xffECECEC;
	private final static int COLOR_BG_DARK		= 0xff65686E;
	private final static int COLOR_BG_PRESS_SA	= 0xffAA9696;	// Pressed shared note
	private final static int COLOR_BG_PRESS_NA	= 0xff96AAB4;	// Pressed other note
	private final static int COLOR_FG_LITE		= 0xff3A3A3A;
	private final static int COLOR_FG_DARK		= 0xffFFFFFF;
	private final static int COLOR_FG_PRESS		= 0xff202020;
	private final static int COLOR_MB_SEL		= 0xff65686E;
	private final static int COLOR_MB_PRESS		= 0xffE5E5E5;
	private final static int COLOR_MB_NOR		= 0xffFAFAFA;
	private final static int COLOR_MF_SEL		= 0xffFFFFFF;
	private final static int COLOR_MF_PRESS		= 0xff3A3A3A;
	private final static int COLOR_MF_NOR		= 0xff3A3A3A;

	/**
	 * For both ColorStateList and StateListDrawable the first matching entry wins, so selected
	 * outranks pressed, and the normal spec listed last serves any other state.
	 */
	private static final int[] sStatePressed	= new int[] { android.R.attr.state_pressed };
	private static final int[] sStateSelected	= new int[] { android.R.attr.state_selected };
	private static final int[] sStateNormal		= new int[] { 0 };
	/**
	 * Shared order for every state list here; each colour array below pairs position by position
	 * with this array.
	 */
	private static final int[][] states = new int[][]{ sStateSelected, sStatePressed, sStateNormal };

	/**
	 * Selected gets COLOR_FG_DARK, pressed COLOR_FG_PRESS, normal COLOR_FG_LITE; sColorTextDark
	 * swaps the selected and normal entries to match the swapped backgrounds in setTabColor.
	 */
	private static final ColorStateList sColorTextLite = new ColorStateList(
		states,
		new int[]{ COLOR_FG_DARK, COLOR_FG_PRESS, COLOR_FG_LITE }
	);
	private static final ColorStateList sColorTextDark = new ColorStateList(
			states,
			new int[]{ COLOR_FG_LITE, COLOR_FG_PRESS, COLOR_FG_DARK }
		);
	
	/**
	 * Created on the first call of setMenuItemDrawables and then shared by all menu items of every
	 * instance.
	 */
	private static ColorStateList	sColorTextMenu	= null;
	private static Drawable			sColorMbSel		= null;
	private static Drawable			sColorMbPress	= null;
	private static Drawable			sColorMbNor		= null;

	// ---------------------------------------------------------------------------------------------------------------------------------
	// class interface
	// ---------------------------------------------------------------------------------------------------------------------------------
	public HistoryBarDriver(Activity owner, OnHistoryBarHeightChangeListener aListener) {
		init(owner);
		
		setOnHeightChangedListener(aListener);
	}
	
	/**
	 * The owner's layout must contain historyBar with a FrameLayout historyTabBar and an
	 * ImageButton historyMoreButton inside it; a missing view makes the calls below throw.
	 */
	private void init(Activity owner) {
		mDensity				= CmUtils.getDisplayMetrics().density;
		// Rounded pixel sizes; for example at density 2.0 TAB_WIDTH is 280, TAB_MARGIN 10,
		// TAB_PADDING 6 and BAR_RIGHT_MARGIN 90.
		BAR_LEFT_MARGIN			= Math.round(mDensity * BAR_LEFT_MARGIN_DP);
		BAR_RIGHT_MARGIN		= Math.round(mDensity * BAR_RIGHT_MARGIN_DP);
		TAB_WIDTH				= Math.round(mDensity * TAB_WIDTH_DP); 
		TAB_MARGIN				= Math.round(mDensity * TAB_MARGIN_DP);
		TAB_PADDING				= Math.round(mDensity * TAB_PADDING_DP);

		View historyPane		= owner.findViewById(R.id.historyBar);
		mHistoryBarPane			= new WeakReference<View>(historyPane);
		ViewTreeObserver observer = historyPane.getViewTreeObserver();
		// From here every layout pass of the pane calls onGlobalLayout and thus updateViewSize.
		observer.addOnGlobalLayoutListener(this);
		
		FrameLayout barcanvas	= (FrameLayout)historyPane.findViewById(R.id.historyTabBar);
		mHistoryBar				= new DraggableStackPanel(barcanvas);
		mHistoryBar.setOnItemDropListener(this);
		ImageButton moreButton	= (ImageButton)historyPane.findViewById(R.id.historyMoreButton);
		mMoreButton				= new WeakReference<ImageButton>(moreButton);
		NtMRUDocList mru		= NtMRUDocList.getInstance();
		mru.addEventListener(this);
		
		// The listeners are kept in fields so dispose can pass the very same objects to the remove
		// calls.
		if (mOnClickMoreButtonListener == null) {
			mOnClickMoreButtonListener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					onMoreButtonClicked(v);
				}
			};
		}

		if (mOnUserDefaultsChangedListener == null) {
			mOnUserDefaultsChangedListener = new ICmEventHandler<NtUserDefaults>(){
				@Override
				public void invoke(NtUserDefaults arg) {
					onVisibilitySettingChanged(arg);
				}
			};
		}
		
		moreButton.setOnClickListener(mOnClickMoreButtonListener);
		NtUserDefaults uidef	= NtUserDefaults.getInstance();
		uidef.addOnChangeListener("MMJNtHistoryBarShow", mOnUserDefaultsChangedListener);
		// Applies the current setting and sizes the bar now instead of waiting for a setting
		// change or a layout pass.
		onVisibilitySettingChanged(uidef);
		updateViewSize();
	}
	/**
	 * Undoes what init registered and resets the MRU selection; afterwards mHistoryBar is null, so
	 * no other method of this driver may be called.
	 */
	public void dispose() {
		mHistoryBar.setOnItemDropListener(null);

		NtMRUDocList	mru		= NtMRUDocList.getInstance();
		mru.removeEventListener(this);
		mru.resetCurrentSelection();
		
		NtUserDefaults uidef	= NtUserDefaults.getInstance();
		uidef.removeOnChangeListener("MMJNtHistoryBarShow", mOnUserDefaultsChangedListener);

		ImageButton moreButton	= mMoreButton.get();
		if (moreButton != null) {
			moreButton.setOnClickListener(null);
		}
		
		View view				= mHistoryBarPane.get();
		if (view != null) {
			ViewTreeObserver observer = view.getViewTreeObserver();
			observer.removeGlobalOnLayoutListener(this);
		}
		
		mHistoryBar	= null;
	}

	/**
	 * The listener is held weakly, so the caller must keep it reachable; null clears it.
	 */
	public void setOnHeightChangedListener(OnHistoryBarHeightChangeListener aListener) {
		if (aListener != null) {
			mOnHeightChangedListener = new WeakReference<OnHistoryBarHeightChangeListener>(aListener);
		} else {
			mOnHeightChangedListener = null;
		}
	}
	
	/**
	 * Null when no listener was set or it has been collected.
	 */
	private OnHistoryBarHeightChangeListener getOnHeightChangedListener() {
		OnHistoryBarHeightChangeListener listener = (mOnHeightChangedListener != null)? mOnHeightChangedListener.get() : null;
		return listener;
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	// private methods
	// ---------------------------------------------------------------------------------------------------------------------------------
	private void setTabColor(HistoryTab tab, boolean isShareNote, boolean isTemplate, boolean collaboMode) {
		ColorStateList		fg;
		StateListDrawable	bg = new StateListDrawable();
		StateListDrawable	icon = new StateListDrawable();
		Resources			res = CmUtils.getApplicationContext().getResources();

		if (collaboMode) {
			fg = sColorTextLite;
			bg.addState(sStateSelected, new ColorDrawable(COLOR_BG_DARK));
			bg.addState(sStatePressed,  new ColorDrawable(isShareNote ? COLOR_BG_PRESS_SA : COLOR_BG_PRESS_NA));
			bg.addState(sStateNormal,   new ColorDrawable(COLOR_BG_LITE));

			if (isTemplate) {
				Drawable dr = res.getDrawable(R.drawable.htab_tmpl_icon_dark);
				icon.addState(sStateSelected, dr);
				icon.addState(sStatePressed, dr);
				icon.addState(sStateNormal, res.getDrawable(R.drawable.htab_tmpl_icon_lite));
			}
			else {
				if (isShareNote) {
					Drawable dr = res.getDrawable(R.drawable.htab_share_icon_dark);
					icon.addState(sStateSelected, dr);
					icon.addState(sStatePressed, dr);
					icon.addState(sStateNormal, res.getDrawable(R.drawable.htab_share_icon_lite));
				}
				else {
					Drawable dr = res.getDrawable(R.drawable.htab_note_icon_dark);
					icon.addState(sStateSelected, dr);
					icon.addState(sStatePressed, dr);
					icon.addState(sStateNormal, res.getDrawable(R.drawable.htab_note_icon_lite));
				}
			}
		} else {
			fg = sColorTextDark;
			bg.addState(sStateSelected, new ColorDrawable(COLOR_BG_LITE));
			bg.addState(sStatePressed,  new ColorDrawable(isShareNote ? COLOR_BG_PRESS_SA : COLOR_BG_PRESS_NA));
			bg.addState(sStateNormal,   new ColorDrawable(COLOR_BG_DARK));
			
			if (isTemplate) {
				Drawable dr = res.getDrawable(R.drawable.htab_tmpl_icon_lite);
				icon.addState(sStateSelected, dr);
				icon.addState(sStatePressed, dr);
				icon.addState(sStateNormal, res.getDrawable(R.drawable.htab_tmpl_icon_dark));
			}
			else {
				if (isShareNote) {
					Drawable dr = res.getDrawable(R.drawable.htab_share_icon_lite);
					icon.addState(sStateSelected, dr);
					icon.addState(sStatePressed, dr);
					icon.addState(sStateNormal, res.getDrawable(R.drawable.htab_share_icon_dark));
				}
				else {
					Drawable dr = res.getDrawable(R.drawable.htab_note_icon_lite);
					icon.addState(sStateSelected, dr);
					icon.addState(sStatePressed, dr);
					icon.addState(sStateNormal, res.getDrawable(R.drawable.htab_note_icon_dark));
				}
			}
		}

		tab.setDrawables(fg, bg, icon);
	}
	private HistoryTab createTab(NtMRUDocList.Item item, boolean collabo) {
		// Requires mHistoryBar, so it cannot run after dispose.
		HistoryTab		tab		= new HistoryTab(mHistoryBar.asView().getContext());
		tab.setClientData(item);
		boolean current	= isCurrentDoc(item.docId());
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(TAB_WIDTH, FrameLayout.LayoutParams.WRAP_CONTENT);
		param.rightMargin	= TAB_MARGIN;
		tab.setLayoutParams(param);
		tab.setHistoryTabEventListener(this);
		// setPadding here supersedes padding from the layout params path; only top and bottom are
		// set.
		tab.setPadding(0, TAB_PADDING, 0, TAB_PADDING);	// Top and bottom padding add to the height of the wrap-content tab.
		
		// For the current document the title comes from the open editor document when its id
		// matches, otherwise from the MRU record.
		if (current) {
			getCurrentDocumentInfo();
		} else {
			NtMRUDocList mru = NtMRUDocList.getInstance();
			mru.getDocInfo(item, mDocInfo);
		}
		tab.setText(mDocInfo.DocTitle);
		setTabColor(tab, mDocInfo.IsKindOfShare, mDocInfo.IsKindOfTemplate, collabo);
		tab.setSelected(current);
		
		return tab;
	}
	/**
	 * Refreshes title and colours of the tab at index; negative or beyond the tab count is
	 * ignored. It reads the MRU item at index, not the tab's client data, so it relies on tabs
	 * matching the MRU order.
	 */
	public void updateTabContent(int index) {
		if (index < 0) {
			return;
		}
		if (mHistoryBar.getChildCount() <= index) {
			return;
		}
		
		NtMRUDocList			mru = NtMRUDocList.getInstance();
		NtMRUDocList.Item		item = mru.getMruAt(index);
		HistoryTab				tab = (HistoryTab)mHistoryBar.getChildAt(index);
		if (tab == null) {
			return;
		}
		
		boolean isCurrent = isCurrentDoc(item.docId());
		if (isCurrent) {
			getCurrentDocumentInfo();
		} else {
			mru.getDocInfo(item, mDocInfo);
		}
		tab.setText(mDocInfo.DocTitle);
		setTabColor(tab, mDocInfo.IsKindOfShare, mDocInfo.IsKindOfTemplate, isCollaboMode());
	}
	
	private void initTabs() {
		// Removing from the last index down keeps the indices of the remaining children unchanged
		// during the loop.
		for (int i=mHistoryBar.getChildCount()-1; i>=0; i--) {
			mHistoryBar.removeChild(i);
		}

		boolean collabo = isCollaboMode();
		NtMRUDocList mru = NtMRUDocList.getInstance();
		// Example: tabCount 5 and count 3 give three tabs, and updateMoreButtonState then hides
		// the button.
		int ci = Math.min(mru.tabCount(), mru.count());
		for (int i=0; i<ci; i++) {
			HistoryTab tab = createTab(mru.getMruAt(i), collabo);
			mHistoryBar.addChild(tab);
		}
		
		updateMoreButtonState();
	}
	/**
	 * Moves an MRU item that lies past the visible tabs into the last visible slot; for example
	 * tabCount 4 and index 6 call moveMru(6, 3). Out-of-range indices and a tabCount of 0 leave
	 * the list as is.
	 */
	private void ensureTabVisible(int index) {
		NtMRUDocList mru = NtMRUDocList.getInstance();
		if (index < 0 || index >= mru.count()) {
			return;
		}
		
		int tabcount = mru.tabCount();
		if (index >= tabcount && tabcount > 0) {
			mru.moveMru(index, tabcount - 1);
		}
	}
	/**
	 * Adjusts only the tail: it appends tabs for MRU positions from the current child count up to
	 * min(tabCount, count), or removes tabs from the end down to tabCount. Example: tabCount 2,
	 * count 3 and three children take the removing branch and drop index 2.
	 */
	private void updateTabs() {
		NtMRUDocList mru = NtMRUDocList.getInstance();
		// Nothing to do when the child count already equals tabCount, or when every MRU item fits
		// and each has a tab (for example tabCount 5, count 3, three children).
		if (mru.tabCount() == mHistoryBar.getChildCount()
			|| (mru.count() <= mru.tabCount() && mru.count() == mHistoryBar.getChildCount())) {
			return;
		}
		
		boolean collabo = isCollaboMode();
		int ic = mHistoryBar.getChildCount();
		if (mru.tabCount() > ic) {
			int ci = Math.min(mru.tabCount(), mru.count());
			for (int i=ic; i<ci; i++) {
				HistoryTab tab = createTab(mru.getMruAt(i), collabo);
				mHistoryBar.addChild(tab);
			}
		} else {
			int ci = mru.tabCount();
			for (int i=ic; i>ci; i--) {
				mHistoryBar.removeChild(i-1);
			}
		}
		
		updateMoreButtonState();
	}
	
	// Consistency of NtMRUDocList and displayed tabs
	private boolean checkConsistency() {
		boolean result = false;
		
		NtMRUDocList mru = NtMRUDocList.getInstance();
		
		if (mHistoryBar.getChildCount() <= mru.count()) {
			int ci = mHistoryBar.getChildCount();
			for (int i=0; i<ci; i++) {
				HistoryTab tab = (HistoryTab)mHistoryBar.getChildAt(i);
				if (mru.getMruAt(i) != tab.getClientData()) {
					CmLog.warn("HistoryBarDriver:Inconsistency: tab order.");
					return result;
				}
				
			}
		} else {
			CmLog.warn("HistoryBarDriver:Inconsistency: tab count.");
			return result;
		}
		result = true;
		
		return result;
	}
	
	// Fills mDocInfo with the current document's info, from the open document if it matches.
	private void getCurrentDocumentInfo() {
		// Clearing first means that in the open-document branch, which sets only IsKindOfShare and
		// DocTitle, other fields keep what clear() leaves rather than values of an earlier read.
		mDocInfo.clear();
		NtEditorWindowController editor = NtEditorWindowController.getInstance();
		if (editor != null) {
			NtDocument doc = editor.getDocument();

			String curid = currentDocumentId();
			if (doc != null && curid != null && doc.getDocumentID().equals(curid)) {
				mDocInfo.IsKindOfShare	= doc.isCollabo();
				mDocInfo.DocTitle = doc.getDocumentTitle();
			} else {
				// Without a matching open document the record comes from the MRU entry at the
				// current selection index.
				NtMRUDocList.Item item = NtMRUDocList.getInstance().getMruAt(currentIndex());
				NtMRUDocList.getInstance().getDocInfo(item, mDocInfo);
			}
		} else {
			NtMRUDocList.Item item = NtMRUDocList.getInstance().getMruAt(currentIndex());
			NtMRUDocList.getInstance().getDocInfo(item, mDocInfo);
		}
	}
	// Returns the document id of the current MRU selection.
	// This method may return null
	private String currentDocumentId() {
		NtMRUDocList.Item item = NtMRUDocList.getInstance().getCurrentSelection();
		return (item != null)? item.docId() : null;
	}
	private int currentIndex() {
		return NtMRUDocList.getInstance().getCurrentSelectionIndex();
	}
	/**
	 * A null id never counts as current, nor does any id while there is no selection.
	 */
	private boolean isCurrentDoc(String docid) {
		boolean result = false;
		if (docid != null) {
			String doc = currentDocumentId();
			if (doc != null && doc.equals(docid)) {
				result = true;
			}
		}
		return result;
	}
	/**
	 * Selects by position only; -1 or any index past the tabs deselects every tab.
	 */
	private void selectItem(int select) {
		int ci = mHistoryBar.getChildCount();
		for (int i=0; i<ci; i++) {
			HistoryTab tab	= (HistoryTab)mHistoryBar.getChildAt(i);
			if (tab != null) {
				tab.setSelected(select == i);
			}
		}
	}
	/**
	 * Selects each tab whose MRU item at the same position has the current document's id; this
	 * matches the tab's own item only while tabs and MRU order agree.
	 */
	public void selectItem() {
		NtMRUDocList mru = NtMRUDocList.getInstance();
		boolean select;
		
		int ci = mHistoryBar.getChildCount();
		for (int i=0; i<ci; i++) {
			NtMRUDocList.Item item	= mru.getMruAt(i);
			HistoryTab tab			= (HistoryTab)mHistoryBar.getChildAt(i);
			if (tab != null) {
				select = isCurrentDoc(item.docId());
				tab.setSelected(select);
			}
		}
	}
	/**
	 * Returns the item of the first selected tab, or null when none is selected.
	 */
	public NtMRUDocList.Item currentSelectedTab() {
		NtMRUDocList.Item item = null;
		int ci = mHistoryBar.getChildCount();
		for (int i=0; i<ci; i++) {
			HistoryTab tab = (HistoryTab)mHistoryBar.getChildAt(i);
			if (tab != null && tab.isSelected()) {
				item = (NtMRUDocList.Item)tab.getClientData();
				break;
			}
		}
		return item;
	}
	private HistoryTab tabAt(int i) {
		HistoryTab tab = (i >= 0 && mHistoryBar.getChildCount() > i)? (HistoryTab)mHistoryBar.getChildAt(i) : null;
		return tab;
	}
	/**
	 * Returns the position of the first tab whose item has docId, or -1 when that document has no
	 * visible tab.
	 */
	private int findTab(String docId) {
		int ci = mHistoryBar.getChildCount();
		for (int i=0; i<ci; i++) {
			HistoryTab tab	= (HistoryTab)mHistoryBar.getChildAt(i);
			if (tab != null) {
				NtMRUDocList.Item item = (NtMRUDocList.Item)tab.getClientData();
				if (item.docId().equals(docId)) return i;
			}
		}
		return -1;
	}
	/**
	 * Truncating division; example at density 2.0 with width 1080: (1080 - 0 - 90) / (280 + 10) =
	 * 3.41, so 3 tabs. As the margins are less than one tab step, any non-negative width yields at
	 * least 0.
	 */
	private int calcTabCount(float totalWidth) {
		return (int)((totalWidth - BAR_LEFT_MARGIN - BAR_RIGHT_MARGIN) / (TAB_WIDTH + TAB_MARGIN));
	}
	/**
	 * Example: tabCount 3 at density 2.0 gives 3 * 290 + 0 = 870 pixels; the trailing margin of
	 * the last tab is included.
	 */
	private float tabBarWidth() {
		int count = NtMRUDocList.getInstance().tabCount();
		float	width = count * (TAB_WIDTH + TAB_MARGIN) + BAR_LEFT_MARGIN;
		return width;
	}
	/**
	 * Called on every layout pass; it acts only when the pane's width changed and no drag is
	 * running.
	 */
	private void updateViewSize() {
		// Auto-update tabCount of NtMRUDocList
		View pane = mHistoryBarPane.get();
		if (pane == null) return;
		
		int	width	= pane.getWidth();
		
		if (width == mPrevBarWidth) {
			return;
		}
		
		// Tabs must not be rebuilt or moved while a tab is being dragged. The width is stored only
		// after this check, so a width change seen during a drag is applied on a later layout.
		if (mHistoryBar.isDragging()) return;
		
		mPrevBarWidth	= width;
		
		DisplayMetrics dm = CmUtils.getDisplayMetrics();
		NtMRUDocList mru = NtMRUDocList.getInstance();
		// Tablets fit as many tabs as the width allows; other devices always get exactly one tab.
		if (CmUtils.isTabletSize()) {
			mru.setTabCount(calcTabCount(width));
			// Example at density 2.0 on a 1920 by 1080 screen: (1920 - 90) / 290 = 6.31, so the
			// maximum is 6.
			mru.setMaxTabCount(calcTabCount(Math.max(dm.widthPixels, dm.heightPixels)));	// Maximum tab count for the longer screen side
		} else {
			mru.setTabCount(1);
			mru.setMaxTabCount(1);
		}

		// The new tabCount must be stored first, since updateTabs and ensureTabVisible both read
		// it.
		updateTabs();
		
		// ++++++++ Adjusting position: if the current item is not in a visible range, then place it at the tail +++++++
		
		ensureTabVisible(currentIndex());
		
		// ---- Adjusting position: ----
		
		// Let the bar adjust itself to the length of the tabs.
		ViewGroup.LayoutParams	params	= mHistoryBar.asView().getLayoutParams();
		// The panel is sized to its tabs, not to the pane, so the area left of the more button is
		// not filled by the panel.
		params.width	= Math.round(tabBarWidth());
		mHistoryBar.asView().setLayoutParams(params);
		
		// Callback for a resize event.
		OnHistoryBarHeightChangeListener listener = getOnHeightChangedListener();
		if (listener != null) {
			listener.onHistoryBarHeightChanged();
		}
		
		updateMoreButtonState();
		checkConsistency();
	}
	private void onVisibilitySettingChanged(NtUserDefaults udef) {
		CmUtils.isTabletSize();
		boolean show = false;	// the bar is kept hidden regardless of the setting
		if (show) {
			show = udef.getBoolValue("MMJNtHistoryBarShow", true);
		}
		// With show false this hides the pane and notifies the height listener if the pane was
		// visible.
		setVisibility(show);
	}
	
	/**
	 * Only a false argument acts: it sets a visible pane to GONE and fires the height callback; a
	 * true argument leaves the pane as it is.
	 */
	public void setVisibility(boolean visible) {
		if (!visible) {
			View view = mHistoryBarPane.get();
			if (view != null && isHistoryBarVisible() != visible) {
				view.setVisibility(visible? View.VISIBLE : View.GONE);

				// Callback for a resize event.
				OnHistoryBarHeightChangeListener listener = getOnHeightChangedListener();
				if (listener != null) {
					listener.onHistoryBarHeightChanged();
				}
			}
		}
	}
	
	/**
	 * Hides a visible pane; on a hidden pane it calls setVisibility(true), which leaves it hidden.
	 */
	public void toggleVisibility() {
		setVisibility(!isHistoryBarVisible());
	}
	
	/**
	 * A collected pane counts as not visible.
	 */
	public boolean isHistoryBarVisible() {
		boolean result = false;
		View view = mHistoryBarPane.get();
		if (view != null) {
			result = (view.getVisibility() == View.VISIBLE);
		}
		return	result;
	}
	/**
	 * Example: count 7 and tabCount 5 show the button, whose menu then lists the two items at
	 * positions 5 and 6.
	 */
	private void updateMoreButtonState() {
		ImageButton btn = mMoreButton.get();
		if (btn != null) {
			NtMRUDocList mru = NtMRUDocList.getInstance();
			if (mru.count() > mru.tabCount()) {
				btn.setVisibility(View.VISIBLE);
			} else {
				btn.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Collabo mode needs a manager that is in a collaboration and whose mode is COLLABO; a missing
	 * manager means false.
	 */
	private boolean isCollaboMode() {
		NsCollaboManager collaboManager = NsCollaboManager.getInstance();
		return (collaboManager != null && collaboManager.isCollabo() && collaboManager.collaboMode() == NsCollaboManager.CollaboMode.COLLABO);
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------
	// public methods
	// ---------------------------------------------------------------------------------------------------------------------------------
	public void onCollaboModeChanged(boolean collabo) {
		int ci = mHistoryBar.getChildCount();
		for (int i=0; i<ci; i++) {
			HistoryTab tab	= (HistoryTab)mHistoryBar.getChildAt(i);
			if (tab != null) {
				NtMRUDocList.getInstance().getDocInfo((NtMRUDocList.Item)tab.getClientData(), mDocInfo);
				setTabColor(tab, mDocInfo.IsKindOfShare, mDocInfo.IsKindOfTemplate, collabo);
			}
		}
		
		Resources	res = CmUtils.getApplicationContext().getResources();
		int			color = (collabo)? res.getColor(R.color.historytabbar_background_lite) : res.getColor(R.color.historytabbar_background_dark);
		View		v = mHistoryBarPane.get();
		v.setBackgroundColor(color);
	}
	
	/**
	 * Updates only the tab at the current selection index; a selection past the visible tabs
	 * changes nothing.
	 */
	public void notifyTitleChanged() {
		HistoryTab tab = tabAt(currentIndex());
		if (tab != null) {
			getCurrentDocumentInfo();
			tab.setText(mDocInfo.DocTitle);
		}
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------
	// event handlers
	// ---------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onItemMoved(View item, int from, int to) {
		NtMRUDocList.getInstance().moveMru(from, to);
	}
	
	@Override
	public void onMruItemOpened(final NtMRUDocList mru, final NtMRUDocList.Item item) {
		final int index = mru.findMruIndex(item.docId());
		if (index < 0) return;

		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
			@Override
			public void run() {
				// Bring the opened item into a visible slot, mark it selected, then refresh its
				// title from the open document.
				ensureTabVisible(index);
				selectItem();
				HistoryTab tab = tabAt(currentIndex());
				if (tab != null) {
					getCurrentDocumentInfo();
					tab.setText(mDocInfo.DocTitle);
				}
			}
		});
	}

	@Override
	public void onMruItemAppended(final NtMRUDocList mru, final NtMRUDocList.Item item) {
		// Suppressed during a batch; initTabs at the end of the batch covers every skipped change.
		if (mMulti) {
			return;
		}
		
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
			@Override
			public void run() {
				// An appended item is expected at MRU position 0; anything else is treated as a
				// mismatch and the tabs are rebuilt.
				if (mru.findMruIndex(item.docId()) == 0) {
					HistoryTab tab = createTab(item, isCollaboMode());
					// Inserting at the front can leave one tab too many; updateTabs then trims the
					// tail, e.g. tabCount 3 with four children removes index 3.
					mHistoryBar.insertChild(0, tab);

					selectItem(0);
					updateTabs();
					checkConsistency();
				} else {
					// an inconsistent state
					CmLog.debug("HistoryBarDriver.onMruItemAppended error. reinitialize tabs.");
					initTabs();
				}
			}
		});
	}
	
	@Override
	public void onMruItemDeleted(final NtMRUDocList mru, final String removedDocId) {
		if (mMulti) {
			return;
		}
		
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
			@Override
			public void run() {
				// A null id triggers a full rebuild.
				if (removedDocId == null) {
					initTabs();
				} else {
					int i = findTab(removedDocId);
					if (i >= 0) {
						// After removing the tab, updateTabs appends the MRU item that moved into
						// the last visible slot, and selectItem restores the highlight by id.
						mHistoryBar.removeChild(i);

						updateTabs();
						selectItem();
					} else {
						// The deleted document had no tab (it was only in the menu), so only the
						// more button may need to change.
						updateMoreButtonState();
					}
					checkConsistency();
				}
			}
		});
	}

	@Override
	public void onMruItemMoved(final NtMRUDocList mru, final NtMRUDocList.Item item, final int from,
			final int to) {
		if (mMulti) {
			return;
		}
		
		// With no tabs yet, for example before the first sized layout, there is nothing to move.
		if (mHistoryBar.getChildCount() == 0) {
			return;
		}
		// Runs on the calling thread before posting. If the tab at the target already holds the
		// item, the move came from a drag in the bar itself, and the tabs already match. A target
		// past the visible tabs has no tab and goes on to the update below.
		if (to < mHistoryBar.getChildCount() && ((HistoryTab)mHistoryBar.getChildAt(to)).getClientData() == item) {
			return;
		}
		
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
			@Override
			public void run() {
				int ci = mHistoryBar.getChildCount();
				// Both ends visible: move the tab. From outside into the bar: insert a new tab,
				// then updateTabs trims the surplus. From the bar to outside: drop the tab, then
				// updateTabs appends the item now at the last visible position. Both outside: no
				// tab is affected.
				if (from < ci && to < ci) {
					mHistoryBar.moveChild(from, to);
				} else if (from < ci || to < ci) {
					if (from >= ci) {
						HistoryTab tab = createTab(item, isCollaboMode());
						mHistoryBar.insertChild(to, tab);
						updateTabs();
					} else {
						createTab(item, isCollaboMode());	// Just for creating a doc title of "item"
						mHistoryBar.removeChild(from);
						updateTabs();
					}
				} else {
					// It may be an inconsistent state
					// Do nothing.
				}
			}
		});
	}
	
	@Override
	public void onMruItemStatusChanged(final NtMRUDocList mru, final NtMRUDocList.Item item, boolean changeContents) {
		if (mMulti) {
			return;
		}
		// The index is captured before posting; updateTabContent ignores -1 and positions without
		// a tab.
		final int index = mru.findMruIndex(item.docId());
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
			@Override
			public void run() {
				updateTabContent(index);
			}
		});
	}
	
	@Override
	public void onMruMultiItemEvent(NtMRUDocList mru, boolean begin) {
		if (begin) {
			mMulti = true;
		} else {
			mMulti = false;
			initTabs();
		}
	}
	
	@Override
	public void selectMe(Object itsme) {
		selectMeInner(itsme, true);
	}
	
	/**
	 * Accepts a HistoryTab or an Item; anything else throws IllegalArgumentException. It does
	 * nothing for an item missing from the MRU list, the current item, or while the task manager
	 * is busy.
	 */
	private void selectMeInner(Object itsme, boolean recordingCheck) {
		NtMRUDocList.Item item;
		if (itsme instanceof HistoryTab) {
			item = (NtMRUDocList.Item)(((HistoryTab)itsme).getClientData());
		} else if (itsme instanceof NtMRUDocList.Item) {
			item = (NtMRUDocList.Item)itsme;
		} else {
			throw new IllegalArgumentException("HistoryBarDriver.selectMe: unknown data type.");
		}
		
		final int i = NtMRUDocList.getInstance().findMruIndex(item.docId());
		if (i < 0 || i == currentIndex()) return;
		
		// Ignore selection while busy
		if (CmTaskManager.getInstance().isBusy()) {
			return;
		}
		final NtMRUDocList.Item finalItem = item;
		
		// proc selects the tab by position first, then opens the document; an exception while
		// opening is only logged.
		Runnable proc = new Runnable() {
			@Override
			public void run() {
				selectItem(i);
				try {
					NtEditorWindowController.openDocumentFromTab(finalItem, false, true);
				} catch (Exception e) {
					CmLog.error(e, "HistoryBarDriver.onItemSelected: error in opening note.");
				}
			}
		};

		// While recording, the work waits for the dialog; the click handler starts a background
		// task that posts proc back to the UI thread, so proc runs after the handler has returned.
		// recordingCheck false skips this step.
		if (recordingCheck && VcRecorder.VC_RECORDING_STATUS.RECORDING == VcRecorder.getSharedInstance().getRecordingStatus()) {
			CmUtils.yesNoDialog(R.string.Voice_StopRecording, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CmTaskManager.getInstance().runOnBackground(new Runnable() {
						@Override
						public void run() {
							CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
								@Override
								public void run() {
									proc.run();
								}
							});
						};
					});
				}
			}, false);
		} else {
			proc.run();
		}
	}

	@Override
	public void deleteMe(Object itsme) {
		NtMRUDocList.Item item;
		if (itsme instanceof HistoryTab) {
			item = (NtMRUDocList.Item)(((HistoryTab)itsme).getClientData());
		} else if (itsme instanceof NtMRUDocList.Item) {
			item = (NtMRUDocList.Item)itsme;
		} else {
			throw new IllegalArgumentException("HistoryBarDriver.deleteMe: unknown data type.");
		}
		final NtMRUDocList	mru = NtMRUDocList.getInstance();
		final int			cur = currentIndex();
		final int	finalIndex	= mru.findMruIndex(item.docId());
		// Captured before removal; proc compares cur against the last tab position as it was
		// before the delete.
		final int	tabcount	= mHistoryBar.getChildCount();
		final NtMRUDocList.Item	finalItem	= item;
		
		if (cur != finalIndex) {
			mru.removeUsedDoc(finalItem.docId());
		} else {
			Runnable proc =  new Runnable() {
				@Override
				public void run() {
					mru.removeUsedDoc(finalItem.docId());
					// With the list empty there is nothing left to show, so the document is
					// closed.
					if (mru.count() == 0) {
						NtEditorWindowController.editorDelegate().closeDocument();
					} else {
						updateTabs();
						int index = cur;
						// The successor keeps the same position, except when the deleted tab was
						// last; e.g. with four tabs, deleting position 3 selects 2 and deleting
						// position 1 selects the tab that slid into 1.
						if (index == tabcount - 1) --index;
						if (index >= 0 && mru.count() > index && mHistoryBar.getChildCount() > index) {	// Integrity check.
							// recordingCheck is false because the recording question was already
							// settled before proc ran.
							selectMeInner(mHistoryBar.getChildAt(index), false);
						} else {
							// Unexpected error
							CmLog.error("HistoryBarDriver.onItemDeleted(): logical error. (out of range)");
							NtEditorWindowController.editorDelegate().closeDocument();
						}
					}
				}
			};
			
			// Show warning message box when recording.
			if (VcRecorder.VC_RECORDING_STATUS.RECORDING == VcRecorder.getSharedInstance().getRecordingStatus()) {
				CmUtils.yesNoDialog(R.string.Voice_StopRecording, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CmTaskManager.getInstance().runOnBackground(new Runnable() {
							@Override
							public void run() {
								CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
									@Override
									public void run() {
										proc.run();
									}
								});
							};
						});
					}
				}, false);
			} else {
				proc.run();
			}
		}
	}
	
	@Override
	public void onGlobalLayout() {
		updateViewSize();
	}
	
	/**
	 * Unlike tabs, menu items use the lite icon for pressed and normal and the dark icon only when
	 * selected, and share one set of background colours regardless of collabo mode.
	 */
	public void setMenuItemDrawables(HistoryMenuItemView	menuItem, boolean isShareNote, boolean isTemplate) {
		StateListDrawable	bg		= new StateListDrawable();
		StateListDrawable	icon	= new StateListDrawable();
		Resources			res		= CmUtils.getApplicationContext().getResources();
		ColorStateList		fg;
		Drawable			dr;
		
		if (sColorTextMenu == null) {
			sColorTextMenu	= new ColorStateList(
					states,
					new int[]{ COLOR_MF_SEL, COLOR_MF_PRESS, COLOR_MF_NOR }
				);
			sColorMbSel		= new ColorDrawable(COLOR_MB_SEL);
			sColorMbPress	= new ColorDrawable(COLOR_MB_PRESS);
			sColorMbNor		= new ColorDrawable(COLOR_MB_NOR);
		}
		fg = sColorTextMenu;
		
		bg.addState(sStateSelected,	sColorMbSel);
		bg.addState(sStatePressed,	sColorMbPress);
		bg.addState(sStateNormal,	sColorMbNor);

		if (isTemplate) {
			dr = res.getDrawable(R.drawable.htab_tmpl_icon_lite);
			icon.addState(sStateSelected, res.getDrawable(R.drawable.htab_tmpl_icon_dark));
			icon.addState(sStatePressed, dr );
			icon.addState(sStateNormal, dr);
		}
		else {
			if (isShareNote) {
				dr = res.getDrawable(R.drawable.htab_share_icon_lite);
				icon.addState(sStateSelected, res.getDrawable(R.drawable.htab_share_icon_dark));
				icon.addState(sStatePressed, dr );
				icon.addState(sStateNormal, dr);
			}
			else {
				dr = res.getDrawable(R.drawable.htab_note_icon_lite);
				icon.addState(sStateSelected, res.getDrawable(R.drawable.htab_note_icon_dark));
				icon.addState(sStatePressed, dr );
				icon.addState(sStateNormal, dr);
			}
		}
		
		menuItem.setDrawables(fg, bg, icon);
	}
	private void onMoreButtonClicked(View	view) {
		CmLog.debug("more button pressed");
		
		ArrayList<UiMenuItem>	menuItems = createMenuItems(true);
		if (menuItems != null) {
			// The button's bounds are turned by CmUtils.transformRect into the target coordinates
			// and then grown by the margins; the button's layout params must be MarginLayoutParams
			// or the cast throws.
			Rect		anchor		= new Rect(0, 0, view.getWidth(), view.getHeight());
			anchor					= CmUtils.transformRect(anchor, view, null);
			// Enlarge a rect for a margin included in the view
			ViewGroup.MarginLayoutParams	layoutParams	= (ViewGroup.MarginLayoutParams)view.getLayoutParams();
			anchor.left			-= layoutParams.leftMargin;
			anchor.top			-= layoutParams.topMargin;
			anchor.right		+= layoutParams.rightMargin;
			anchor.bottom		+= layoutParams.bottomMargin;

			INtEditor editor = NtEditorWindowController.editorDelegate();
			if (editor != null) {
				CustomMenuView menu = editor.getMenu();
				menu.ShowActionMenu(menuItems, null, anchor);
			}
		}
	}
	/**
	 * Lists MRU items after the first tabCount positions, with tabCount being the live tab count
	 * for the more button or 1 otherwise. Example: count 7 and tabCount 5 give items 5 and 6.
	 * Returns null when there are no such items or no editor.
	 */
	private ArrayList<UiMenuItem> createMenuItems(boolean forMoreButton) {
		NtMRUDocList			mru					= NtMRUDocList.getInstance();
		int						tabCount			= (forMoreButton)? mru.tabCount() : 1;	// for the hidden tab
		int						ci					= mru.count() - tabCount;
		ArrayList<UiMenuItem>	menuItems			= null;
		if (ci > 0) {
			INtEditor editor = NtEditorWindowController.editorDelegate();
			if (editor != null) {
				CustomMenuView menu = editor.getMenu();
				// The handler is created once and reused by every later menu.
				if (mMenuEventListener == null) {
					mMenuEventListener = new HistoryMenuItemView.HistoryMenuEventHandler() {
						@Override
						public void onMenuItemSelect(NtMRUDocList.Item selItem) {
							NtMRUDocList mru = NtMRUDocList.getInstance();
							// Moving the chosen item into the last visible slot first makes it
							// become a tab before it is opened.
							mru.moveMru(mru.findMruIndex(selItem.docId()), mru.tabCount() - 1);
							selectMe(selItem);
							menu.CloseMenu();
						}
						@Override
						public void onMenuItemDelete(NtMRUDocList.Item selItem) {
							deleteMe(selItem);
							menu.CloseMenu();
						}
					};
				}

				menuItems = new ArrayList<UiMenuItem>();
				for (int i=0; i<ci; i++) {
					NtMRUDocList.Item	item		= mru.getMruAt(tabCount + i);
					HistoryMenuItemView	itemView	= null;
					
					mru.getDocInfo(item, mDocInfo);
					
					itemView = new HistoryMenuItemView(menu.getContext());
					setMenuItemDrawables(itemView, mDocInfo.IsKindOfShare, mDocInfo.IsKindOfTemplate);
					itemView.setText(mDocInfo.DocTitle);
					itemView.setMenuItemInfo(item, mMenuEventListener);
					menuItems.add(new UiMenuItem(item, null, itemView));
				}
			}
		}
		
		return menuItems;
	}
	/**
	 * Lists every MRU item except the first, regardless of how many tabs are shown.
	 */
	public ArrayList<UiMenuItem> getMenuItems() {
		return createMenuItems(false);
	}
	/**
	 * Created lazily in createMenuItems and shared by all menu item views this driver builds.
	 */
	private HistoryMenuItemView.HistoryMenuEventHandler mMenuEventListener = null;

}
