/*
 * Collects the UI parts that belong to the requested help groups, places a help item beside each
 * of them inside the help view without overlaps, and fades the help view in and out. showHelp and
 * restoreVisibleList add groups to m_dispGroup and call delayDisp, which gets the CustomHelpView
 * from the FxManager and lays it out again every 500 ms until the view is at least 100 px tall.
 * Each layout pass turns the groups into FxId lists, wraps the matching parts as HelpItems, and
 * places each item clear of the rectangles in m_escapeViews. It then adds the placed item's
 * rectangle to that list and gives each placed item a button that opens a support page through
 * linktap. m_state follows the fades, and hideHelp and HideAll check it before they hide the view.
 */
package com.zenvitec.ui.help;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.CustomHelpView;
import com.zenvitec.ui.cabinet.NoteListViewFragment;
import com.zenvitec.ui.flexible.FxItem;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManager.FxAnchorState;
import com.zenvitec.ui.flexible.FxManager.FxHelpId;
import com.zenvitec.ui.flexible.FxManagerDef.FxId;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 *   @brief    操作ヘルプアイテムに係るコントローラクラス
 **/
public class HelpController
{
	/**
	 * Fade stages of the help view: the WHILE_ values hold while a fade or hide is under way, HIDE
	 * and SHOW once it has ended; hideHelp only acts in SHOW and HideAll only in WHILE_HIDE.
	 */
	enum HelpControllerState
	{
		MMJFX_ENUM_HC_NON,
		MMJFX_ENUM_HC_WHILE_HIDE,
		MMJFX_ENUM_HC_HIDE,
		MMJFX_ENUM_HC_WHILE_ITEM_UPDATE,
		MMJFX_ENUM_HC_WHILE_SHOW,
		MMJFX_ENUM_HC_SHOW,
	};

	/**
	 * The four HC_DIR values are the shift directions for dirFunc, and layout also uses them as
	 * indices into its CENTER table (TOP, BOTTOM, RIGHT, LEFT), so a TOP try is pushed down and a
	 * BOTTOM try is pushed up; renumbering them breaks that pairing.
	 */
	static int HC_DIR_DOWN = 0;

	static int HC_DIR_UP = 1;

	static int HC_DIR_RIGHT = 2;

	static int HC_DIR_LEFT = 3;

	/**
	 * Each group array must end with FXUIID_NON, because makeChkList reads forward with no length
	 * check until it meets that value.
	 */
	static FxId basehelp[] =
	{
		FxId.FXUIID_BACK_CABINET,
		FxId.FXUIID_SEND_MENU,
		FxId.FXUIID_NON,
	};

	static FxId viewhelp[] =
	{
		FxId.FXUIID_MAIN_MENU,
		FxId.FXUIID_HIDE_BAR,
		FxId.FXUIID_PAGE_TAB,
		FxId.FXUIID_NON
	};

	static FxId penhelp[] =
	{
		FxId.FXUIID_WRISTGUARD,
		FxId.FXUIID_DETAILWINDOW,
		FxId.FXUIID_NON,
	};

	static FxId cabinetbasehelp[] =
	{
			FxId.FXUIID_CABINET_ADD_MENU,
			FxId.FXUIID_CABINET_CREATE_NOTE,
			FxId.FXUIID_CABINET_SYNC_BTN,
			FxId.FXUIID_NON,
	};

	static FxId cabinetbackhelp[] =
	{
			FxId.FXUIID_CABINET_COMMAND_MENU,
			FxId.FXUIID_CABINET_SEARCH_MENU,
			FxId.FXUIID_CABINET_EDIT_BTN,
			FxId.FXUIID_NON,
	};

	static FxId sharehelp[] =
	{
			FxId.FXUIID_COLLABO_PRIVATE_MODE_BTN,
			FxId.FXUIID_COLLABO_SHARE_MODE_BTN,
			FxId.FXUIID_COLLABO_USER_VIEW,
			FxId.FXUIID_COLLABO_CHAT_VIEW,
			FxId.FXUIID_COLLABO_BAR_OPEN_BTN,
			FxId.FXUIID_COLLABO_BAR_CLOSE_BTN,
			FxId.FXUIID_NON,
	};

	static FxId sharenewhelp[] =
	{
			FxId.FXUIID_COLLABO_MENU,
			FxId.FXUIID_COLLABO_NEW_DOCUMENT,
			FxId.FXUIID_NON,
	};

	//描画コントローラ
	WeakReference<FxManager> _fxmanager;

	//操作ヘルプView
	CustomHelpView m_view;

	//状態
	HelpControllerState m_state;

	//表示対象
	ArrayList<HelpItem> m_helpList;

	//ジャンルリスト
	ArrayList<FxHelpId> m_dispGroup;

	/**
	 * Bounds of the usable area in help-view coordinates, reset by calcAvoidArea on each layout;
	 * chkUiArea clamps into them and chkIntersets rejects any rectangle that crosses them.
	 */
	float m_minx; 
	float m_miny;
	float m_maxx;
	float m_maxy;

	//回避エリア
	ArrayList<Rect> m_escapeViews;

	/**
	 * Set to true in the constructor and not read by any method here.
	 */
	boolean m_needsort;

	//Style barRect
	Rect m_styleBarRect;
	
	//MazecBarRect
	Rect m_mazecRect;

	//ヘルプ指定グループ
	public FxHelpId helpgrouplist[] =
	{
			FxHelpId.MMJFX_HELP_GROUP_BASE,
			FxHelpId.MMJFX_HELP_GROUP_VIEW,
			FxHelpId.MMJFX_HELP_GROUP_PEN,
			FxHelpId.MMJFX_HELP_GROUP_CABINET_BASE,
			FxHelpId.MMJFX_HELP_GROUP_CABINET_BACK,
			FxHelpId.MMJFX_HELP_GROUP_SHARE_NEW,
			FxHelpId.MMJFX_HELP_GROUP_SHARE,
	};

	//-------------------------------------------------------
	// @name MMJFxHelpController
	//-------------------------------------------------------
	//@{

	/// @brief  constructor
	/// @param  fxmanager   IN
	/// @note
	public HelpController(WeakReference<FxManager> fxmanager){
		// Only a weak reference is held, so each use calls get() and stops when the manager has
		// been collected.
		_fxmanager = fxmanager;
		m_state = HelpControllerState.MMJFX_ENUM_HC_NON;
		m_dispGroup = new ArrayList<FxHelpId>();
		m_escapeViews = new ArrayList<Rect>();
		m_state = HelpControllerState.MMJFX_ENUM_HC_NON;
		m_needsort = true;
	}

	/// @brief        指定グループのヘルプを表示する
	/// @param hid    IN
	/// @return       void
	/// @note
	public void showHelp(FxHelpId hid)
	{
		// A group that is already listed is ignored, so calling this again for the same group
		// neither fades nor lays out.
		if(m_dispGroup.indexOf(hid) < 0)
		{
			m_dispGroup.add(hid);
			// Fades out a help view that is already showing before delayDisp lays it out again
			// with the added group.
			updateViewPre();
			
			delayDisp();
		}
	}

	/// @brief        表示データをクリアする
	/// @return       void
	/// @note
	void clearData()
	{
		m_dispGroup.clear();
		m_helpList.clear();
	}

	/// @brief        表示中か
	/// @return       boolean
	/// @note
	public boolean isShown(){
		// True only once a view has been obtained and it is VISIBLE, which includes the time a
		// fade-in or fade-out is still running.
		return (m_view != null && m_view.getVisibility() == View.VISIBLE);
	}

	/// @brief        表示中ならフェードアウトする
	/// @return       void
	/// @note
	void updateViewPre()
	{
		if(m_view != null && m_view.getVisibility() == View.VISIBLE)
		{
			// A 250 ms fade from opaque to clear; fill-after keeps it transparent until the end
			// callback sets the view INVISIBLE.
			AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
			alpha.setDuration(250);
			alpha.setFillAfter(true);
			alpha.setAnimationListener(new AnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {

					m_view.clearAnimation();
					m_view.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {}
				});

			m_view.startAnimation(alpha);
		}
	}


	/// @brief        表示中なら再レイアウトする
	/// @return       void
	/// @note
	void updateView()
	{
		// Does nothing while the view is hidden, so callers can ask for a new layout at any time
		// without making the help appear.
		if(m_view != null && m_view.getVisibility() == View.VISIBLE){
			updateViewSub();
		}
	}

	/// @brief        必要ならViewを取得してから再レイアウトする
	/// @return       void
	/// @note
	void updateViewOrShow()
	{
		if(m_view == null)
		{
			// The first layout gets the view from the FxManager; if the manager is gone, m_view
			// stays null.
			addSubView();
			m_state = HelpControllerState.MMJFX_ENUM_HC_NON;
		}

		updateViewSub();
	}

	/// @brief        レイアウトし、表示アイテムがあればフェードインする
	/// @return       void
	/// @note
	void updateViewSub()
	{
		// Clears the buttons from the previous pass, because layout adds a new button for each
		// placed item.
		m_view.removeAllViews();
		// layout returns how many items were placed; with none, the view is hidden and the state
		// becomes HIDE instead of fading in an empty overlay.
		if(layout() > 0)
		{
			// WHILE_SHOW blocks hideHelp until the 250 ms fade-in ends and its callback sets SHOW.
			m_state = HelpControllerState.MMJFX_ENUM_HC_WHILE_SHOW;
			AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
			alpha.setDuration(250);
			alpha.setFillAfter(true);
			m_view.setVisibility(View.VISIBLE);
			m_view.invalidate();
			alpha.setAnimationListener(new AnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {
					m_view.clearAnimation();
					m_state = HelpControllerState.MMJFX_ENUM_HC_SHOW;
				}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationStart(Animation animation) {}
				});
			m_view.startAnimation(alpha);
		}else{
			m_view.setVisibility(View.INVISIBLE);
			m_state = HelpControllerState.MMJFX_ENUM_HC_HIDE;
		}
	}

	/// @brief        操作ヘルプViewを取得する
	/// @return       void
	/// @note
	void addSubView()
	{
		FxManager fxmanager = _fxmanager.get();
		if(fxmanager != null){
			m_view = fxmanager.getHelpView();
			// Registers this controller with the view, giving the view a way back to it, for
			// example for drawRect.
			m_view.setHelpController(this);
		}
	}

	/// @brief        表示中のアイテムを描画する
	/// @param c      IN
	/// @param r      IN
	/// @return       void
	/// @note
	public void drawRect(Canvas c, Rect r){
		// Walks the list from its end, so the item at index 0 is painted last and lies on top; a
		// null entry ends the walk early.
		for(int index = m_helpList.size() - 1; index >= 0; index--){
			HelpItem item = m_helpList.get(index);
			if(item == null){
				break;
			}
			
			if(item.isVisible()){
				item.drawRect(c, r);
			}
		}
	}

	/// @brief	タブレットサイズか
	/// @return	true		tablet
	/// @return false		not tablet
	/// @note
	private boolean MMJCM_IS_PAD()
	{
		return CmUtils.isTabletSize();
	}


	/// @brief  calcAvoidArea
	/// @note
	void	calcAvoidArea()
	{
		// Both rectangles start empty on each pass, so the containment checks in layout and the
		// m_mazecRect escape entry only match once something fills them.
		m_styleBarRect = new Rect();
		m_mazecRect = new Rect();

		m_minx = 0;
		m_maxx = m_view.getWidth();
		m_miny = 0;
		// On tablet-sized screens the bottom 30 px of the view are kept out of the usable area.
		m_maxy = m_view.getHeight() - (MMJCM_IS_PAD() ? 30 : 0);

		FxManager fxmanager = _fxmanager.get();
		if(fxmanager == null){
			return;
		}

		Activity activity = fxmanager.GetActivity();
		if(activity instanceof EditorActivity){
			EditorActivity editor = (EditorActivity)activity;
			if(editor.isShowEditorBars()){
				// When the editor bars are showing, items may not start above the bottom of the
				// top app bar.
				m_miny = editor.getTopAppBarHeight();
			}
		}
	}

	/// @brief        表示対象のヘルプアイテムを集める
	/// @return       ArrayList<HelpItem>
	/// @note
	ArrayList<HelpItem> getHelpItemList()
	{
		//有効コンポーネントのみ追加
		ArrayList<FxId> chklist = makeChkList();

		FxManager fxmanager = _fxmanager.get();
		if(fxmanager == null){
			// A null result tells layout that nothing can be placed; an empty list means the
			// manager exists but no part matched.
			return null;
		}

		ArrayList<FxItem> uiitems = fxmanager.getUiPartList();
		ArrayList<HelpItem> helpItemList = new ArrayList<HelpItem>();

		for(FxItem item : uiitems){
			// Only parts whose id is in one of the requested groups get a HelpItem; the list keeps
			// the order returned by getUiPartList.
			if(chklist.indexOf(item.fxid) >= 0){
				HelpItem helpitem = new HelpItem(item);
				helpItemList.add(helpitem);
			}
		}

		//キャビネットだけ特別扱い.UIItemではないが扱う.
		if(chklist.indexOf(FxId.FXUIID_CABINET_CREATE_NOTE) >= 0)
		{
			Activity activity = fxmanager.GetActivity();
			if(activity != null){
				NoteListViewFragment notelist = MainActivity.getNoteListViewFragment(activity);
				if(notelist != null){
					View view = notelist.getNewNoteView();
					if(view != null){

						// The new-note view in the note list is not in the FxManager's part list,
						// so its item is built by hand with an empty anchor rectangle and a CENTER
						// anchor.
						HelpItem helpitem = new HelpItem(FxId.FXUIID_CABINET_CREATE_NOTE);
						helpitem.uiPartView = view;
						helpitem.anchorRect = new Rect();
						helpitem.anchorState = FxAnchorState.CENTER;
						helpitem.anchorStateReal = helpitem.anchorState;
						helpItemList.add(helpitem);
					}
				}
			}
		}

		return helpItemList;
	}

	/// @brief        makeChkList
	/// @param    None
	/// @return       ArrayList<FxId>
	/// @note
	ArrayList<FxId> makeChkList()
	{
		// The ALL group turns on every group in helpgrouplist, whatever else m_dispGroup holds.
		boolean allhelp = (m_dispGroup.indexOf(FxHelpId.MMJFX_HELP_GROUP_ALL) < 0 ? false : true);
		ArrayList<FxId> chklist = new ArrayList<FxId>();

		// Ids are added in helpgrouplist order, not in the order groups were requested; for
		// example, m_dispGroup = [VIEW] gives [MAIN_MENU, HIDE_BAR, PAGE_TAB].
		for(int ix = 0;ix < helpgrouplist.length;ix++){
			FxHelpId hid = helpgrouplist[ix];
			if((allhelp || m_dispGroup.indexOf(hid) != -1)){
				FxId[] target = null;
				switch(hid){
				// A group id with no array here adds nothing.
				default:break;
				case MMJFX_HELP_GROUP_BASE:{target = basehelp;break;}
				case MMJFX_HELP_GROUP_VIEW:{target = viewhelp;break;}
				case MMJFX_HELP_GROUP_PEN:{target = penhelp;break;}
				case MMJFX_HELP_GROUP_CABINET_BASE:{target = cabinetbasehelp;break;}
				case MMJFX_HELP_GROUP_CABINET_BACK:{target = cabinetbackhelp;break;}
				case MMJFX_HELP_GROUP_SHARE_NEW:{target = sharenewhelp;break;}
				case MMJFX_HELP_GROUP_SHARE:{target = sharehelp;break;}
				}

				if(target != null){
					for(int cx = 0;;cx++){
						FxId fxid = target[cx];
						if(fxid == FxId.FXUIID_NON){
							break;
						}

						chklist.add(fxid);
					}
				}
			}
		}

		return chklist;

	}
	
	/**
	 * fromの座標系の矩形をtoの座標系に変換する
	 */
	private Rect convertRect(Rect rc, View from, View to){
		// Only the top-left corner is mapped into the other view's coordinates; the size is kept
		// and the mapped corner is cut to int.
		PointF pt = new PointF(rc.left,rc.top);
		CmUtils.transformPoint(pt, from, to);
		return new Rect((int)pt.x,(int)pt.y,(int)pt.x + rc.width(),(int)pt.y + rc.height());
	}

	/// @brief        ヘルプアイテムを配置する
	/// @return       int 表示したアイテム数
	/// @note
	int layout()
	{
		//回避エリア計算
		calcAvoidArea();

		//対象抽出
		ArrayList<HelpItem> helpList = getHelpItemList();
		// Null once the FxManager is gone: nothing to place.
		if (helpList == null) {
			return 0;
		}
		Iterator<HelpItem> iter = helpList.iterator();
		
		//表示状態変更
		while(iter.hasNext()){
			HelpItem item = iter.next();
			// First pass: each item is laid out at its own anchor side before any overlap is
			// checked.
			item.layout(m_view, item.anchorState);
		}

		//表示対象
		m_escapeViews.clear();
		iter = helpList.iterator();
		while(iter.hasNext()){
			HelpItem item = iter.next();
			if(item.anchorState == FxAnchorState.CENTER){
				View view = item.uiPartView;
				if(view.getVisibility() == View.VISIBLE){
					
					// Example: a visible 60x80 view whose top-left maps to (100,200) has its
					// center at (130,240) and gives the escape square (110,220)-(150,260), which
					// keeps the 40x40 center of each CENTER-anchored part clear of other items.
					PointF p1 = CmUtils.transformPoint(new PointF(0,0), view, m_view);
					RectF rect1 = new RectF(p1.x, p1.y, p1.x + view.getWidth(), p1.y + view.getHeight());
					PointF center = new PointF(rect1.centerX(), rect1.centerY());
					
					//中心の40x40を回避エリアにする
					rect1.left = center.x - 20.0f;
					rect1.top = center.y - 20.0f;
					rect1.right = rect1.left + 40.0f;
					rect1.bottom = rect1.top + 40.0f;					
					m_escapeViews.add(new Rect((int)rect1.left,(int)rect1.top,(int)rect1.right,(int)rect1.bottom));
				}
			}
		}
		
		//プレビュー領域を回避エリアに追加
		if(!m_mazecRect.isEmpty()){
			m_escapeViews.add(m_mazecRect);
		}
		
		//ソート
		Collections.sort(helpList, new HelpItemSortComparator());
		m_helpList = helpList;

		int count;

		//非表示チェック
		if(m_helpList == null){
			count = 0;
		}else{
			iter = m_helpList.iterator();
			//表示判定
			while (iter.hasNext()) {
				HelpItem item = iter.next();
				// Marks the item as not yet placed; only items that a later pass marks true get a
				// button and are counted.
				item.layoutFin(false);

				View view = item.uiPartView;
				if(view.getVisibility() != View.VISIBLE){
					//対象領域が存在しなければアイテム自身が表示されないので非表示
					item.enabled(false);
				}else{
					
					//中心点が回避領域に含まれるかで判定
					Rect rect1 = convertRect(new Rect(0,0,view.getWidth(),view.getHeight()),view,m_view);
					Point center = new Point(rect1.centerX(), rect1.centerY());
					if(m_mazecRect.contains(center.x,center.y)){
						item.enabled(false);
					}else if(m_styleBarRect.contains(center.x, center.y)){
						item.enabled(false);
					}
				}
			}

			//枠を最大枠で区切る
			iter = m_helpList.iterator();
			while (iter.hasNext()) {
				HelpItem item = iter.next();
				if(item.anchorState == FxAnchorState.TOP){
					if(item.isVisible()){
						Rect rect = item.frame();
						Rect rect2 = rect;
						rect2 = chkUiArea(rect2);
						// TOP items keep their column and are pushed down past the obstacles; an
						// empty result means no free spot inside the bounds.
						rect2 = chkIntersets(rect2,HC_DIR_DOWN);

						if(rect2.isEmpty()){
							//全域に被りがあるようなら非表示
							item.enabled(false);
						}else{
							if(!rect.equals(rect2)){
								item.setRect(rect2);
							}
							
							m_escapeViews.add(rect2);
							item.layoutFin(true);
						}
					}
				}
			}

			iter = m_helpList.iterator();
			while (iter.hasNext()) {
				HelpItem item = iter.next();
				if(item.anchorState == FxAnchorState.BOTTOM){
					if(item.isVisible()){
						Rect rect = item.frame();
						Rect rect2 = rect;
						rect2 = chkUiArea(rect2);
						// BOTTOM items are pushed upward past the obstacles instead.
						rect2 = chkIntersets(rect2,HC_DIR_UP);

						if(rect2.isEmpty()){
							//全域に被りがあるようなら非表示
							item.enabled(false);
						}else{
							if(!rect.equals(rect2)){
								item.setRect(rect2);
							}
							
							m_escapeViews.add(rect2);
							item.layoutFin(true);
						}
					}
				}
			}

			//Right
			iter = m_helpList.iterator();
			while (iter.hasNext()) {
				HelpItem item = iter.next();
				if(item.anchorState == FxAnchorState.RIGHT){
					if(item.isVisible()){
						Rect rect = item.frame();
						Rect rect2 = rect;
						rect2 = chkUiArea(rect2);
						// RIGHT items try both a shift to the left and a shift down, starting from
						// the same clamped rectangle.
						Rect rect1 = chkIntersets(rect2, HC_DIR_LEFT);
						rect2 = chkIntersets(rect2, HC_DIR_DOWN);

						if(rect2.isEmpty() && rect1.isEmpty()){
							//全域に被りがあるようなら非表示
							item.enabled(false);
						}else{
							//動かす方向を方向を決定
							if(rect2.isEmpty()){
								rect2 = rect1;
							}else if(!rect1.isEmpty()){
								// When both shifts fit, the smaller move wins: with left going
								// from 300 to 260 (offx 40) and top from 100 to 150 (offy 50), the
								// left shift is used; equal moves keep the downward one.
								final int offx = Math.abs(rect.left - rect1.left);
								final int offy = Math.abs(rect2.top - rect.top);
								if (offx < offy) {
									rect2 = rect1;
								}
							}

							if(!rect.equals(rect2)){
								item.setRect(rect2);
							}
							
							m_escapeViews.add(rect2);
							item.layoutFin(true);
						}
					}
				}
			}

			//Center
			iter = m_helpList.iterator();
			while (iter.hasNext()) {
				HelpItem item = iter.next();
				if(item.anchorState == FxAnchorState.CENTER){
					//上→下→右→左
					FxAnchorState[] table = {
							FxAnchorState.TOP,
							FxAnchorState.BOTTOM,
							FxAnchorState.RIGHT,
							FxAnchorState.LEFT,
					};

					if(item.isVisible()){
						for(int ix = 0;ix < table.length;ix++){
							// Each try lays the item out again at the next side; the index ix
							// doubles as the push direction, matching the HC_DIR numbering.
							item.layout(m_view, table[ix]);
							Rect rect = item.frame();
							Rect rect2 = rect;
							rect2 = chkUiArea(rect2);
							Rect rc = chkIntersets(rect2,ix);

							if(rc.isEmpty()){
								//表示範囲から出るようならば次を検査
								continue;
							}else{
								item.setRect(rc);
								m_escapeViews.add(rc);
								// Records the side that worked, while anchorState stays CENTER, so
								// later passes still treat this item as center-anchored.
								item.anchorStateReal = table[ix];
								item.layoutFin(true);
								break;
							}
						}

						// If no side fit inside the bounds, the item is turned off.
						if(!item.layoutFin()){
							item.enabled(false);
						}
					}
				}
			}

			//displayチェック
			count = 0;
			iter = m_helpList.iterator();
			while (iter.hasNext()) {
				HelpItem item = iter.next();
				if(item.layoutFin()){
					// Every placed item is counted, whether or not layoutButton returns a button
					// for it.
					View btn = item.layoutButton(m_view);
					if(btn != null){
	
						//ボタンイベント登録
						final FxId fxid = item.fxid;
						// fxid is copied into a final local so each button opens the page for its
						// own item.
						btn.setOnClickListener(new OnClickListener(){
	
							@Override
							public void onClick(View v) {
								linktap(fxid);
							}
						});
					}
	
					count++;
				}
			}
		}

		return count;
	}

	/// @brief  ヘルプページを開いてヘルプを閉じる
	/// @param fxid  fxmanager id
	/// @note
	void linktap(FxId fxid)
	{
		// The key is passed on unchanged, and helpPageKey returns null for ids it has no case for.
		String key = helpPageKey(fxid);
		FxManager fxmanager = _fxmanager.get();
		if(fxmanager != null){ 
			fxmanager.showSupportWeb(key);
		}

		// Clears the requested groups and sets WHILE_HIDE so that HideAll goes on to hide the
		// view; a later showHelp starts from an empty group list.
		clearData();
		m_state = HelpControllerState.MMJFX_ENUM_HC_WHILE_HIDE;
		HideAll();
	}

	/// @brief        表示可能範囲内に移動する
	/// @param rect   IN/OUT
	/// @return       Rect
	/// @note
	Rect chkUiArea(Rect rect)
	{
		// Checks the right edge before the left and the top before the bottom, so in a rectangle
		// larger than the area the left and bottom edges win. For example, with m_maxx = 800, a
		// 200-wide rectangle at 700..900 moves to 600..800. The rectangle is handed to
		// FxManager.MoveRect and the same object is returned.
		if(m_maxx < rect.right){
			FxManager.MoveRect(rect,(int)(m_maxx - rect.width()),rect.top);

		}

		if(rect.left < m_minx){
			FxManager.MoveRect(rect,(int)m_minx,rect.top);

		}

		if(rect.top < m_miny){
			FxManager.MoveRect(rect,rect.left,(int)m_miny);

		}

		if(m_maxy < rect.bottom){
			FxManager.MoveRect(rect,rect.left,(int)(m_maxy - rect.height()));

		}

		return rect;
	}

	/// @brief        chkIntersets
	/// @param rect   IN
	/// @param dir    IN
	///@return Rect
	/// @note
	Rect chkIntersets(Rect rect, int dir)
	{
		// Works on a copy, so the caller's rectangle can still be compared with the result.
		Rect rectv = new Rect(rect);

		for (Rect rect1 : m_escapeViews) {
			if(!Rect.intersects(rect1, rectv)){
				continue;
			}
			
			//指定方向にずらす
			rectv = dirFunc(dir,rect1,rectv);

			//さらに再帰判定を行わないと次が当たってしまう場合がある
			rectv = chkIntersets(rectv,dir);
			if(rectv.isEmpty()){
				return rectv;
			}
		}

		// A rectangle pushed past any bound is replaced by an empty one, which callers read as no
		// place found.
		boolean nodisp = (m_maxy < rectv.bottom || m_minx > rectv.left || m_miny > rectv.top || m_maxx < rectv.right);
		if(nodisp){
			rectv = new Rect();
		}

		return rectv;
	}

	/// @brief        rect1に重ならない位置までrectvを指定方向に移動する
	/// @return       Rect
	/// @note
	Rect dirFunc(int dir, Rect rect1, Rect rectv)
	{
		if(dir == HC_DIR_DOWN){
			// Each shift leaves a 1 px gap. Down: with rect1.bottom = 100 and rectv.top = 90, dy =
			// 11 and rectv.top becomes 101. Up: with rect1.top = 200, height 50 and top 180, dy =
			// -31, giving 149..199.
			int dy = rect1.bottom + 1 - rectv.top;
			rectv.offset(0,dy);
		}else if(dir == HC_DIR_RIGHT){
			int dx = rect1.right + 1 - rectv.left;
			rectv.offset(dx,0);

		}else if(dir == HC_DIR_UP){
			int dy = rect1.top - rectv.height() - 1 - rectv.top;
			rectv.offset(0,dy);

		}else{
			int dx = rect1.left - rectv.width() - 1 - rectv.left;
			rectv.offset(dx,0);
		}
		
		return rectv;
	}

	/**
	 * Returns the localized help text for a part, or null for an id with no case, including
	 * FXUIID_NON.
	 */
	static String helpMessage(FxId fxid){
		String message = null;
		
		switch(fxid){
		default:break;
		case FXUIID_BACK_CABINET:{
			message = CmUtils.loadString(R.string.Help_Back_To_Cabinet);	// @help@メニューボタン
			break;
			}
		case FXUIID_SEND_MENU:{
			message = CmUtils.loadString(R.string.Help_Send_Memu_Kigyo); // @help@企業版
			break;
		}
		case FXUIID_MAIN_MENU:{
			message = CmUtils.loadString(R.string.Help_Command_Memu);// @help@機能ボタン
			break;	
		}
		case FXUIID_WRISTGUARD:{
			message = CmUtils.loadString(R.string.Help_WristGuard);	// @help@腕置き
			break;
		}
		case FXUIID_DETAILWINDOW:{
			message = CmUtils.loadString(R.string.Help_DetailWindow);	// @help@機能ボタン詳細表示
			break;
		}
		case FXUIID_HIDE_BAR:{
			message = CmUtils.loadString(R.string.Help_Hide_Bar);		// @help@バー非表示（スクリーンタッチで再表示）
			break;
		}
		case FXUIID_PAGE_TAB:{
			message = CmUtils.loadString(R.string.Help_Page_Tab);		// @help@ページ表示
			break;
		}
		case FXUIID_CABINET_ADD_MENU:{
			message = CmUtils.loadString(R.string.Help_Cabinet_Make_Folder_Kigyo);// @help@企業版　フォルダ作成
			break;
		}
		case FXUIID_CABINET_CREATE_NOTE:{
			message = CmUtils.loadString(R.string.Help_Cabinet_New_Note);// @help@新規ノート/ヨコ長/タテ長
			break;
		}
		case FXUIID_CABINET_SYNC_BTN:{
			message = CmUtils.loadString(R.string.Help_Cabinet_Sync_Btn);// @help@同期
			break;
		}
		case FXUIID_CABINET_COMMAND_MENU:{
			message = CmUtils.loadString(R.string.Help_Cabinet_Command_Memu_Biz);// @help@企業版　アイテム名編集・選択削除
			break;
		}
		case FXUIID_CABINET_SORT_BTN:{
			message = CmUtils.loadString(R.string.Help_Cabinet_Sort);// @help@ソート
			break;
		}
		case FXUIID_CABINET_SEARCH_MENU:{
			message = CmUtils.loadString(R.string.Help_Cabinet_Narrow);// @help@検索/絞り込み
			break;
		}
		case FXUIID_CABINET_EDIT_BTN:{
			message = CmUtils.loadString(R.string.Help_Cabinet_Edit_Btn);// @help@編集
			break;
		}
		case FXUIID_COLLABO_MENU:{
			message = CmUtils.loadString(R.string.Help_Share_Memu);// @help@機能ボタン
			break;
		}
		case FXUIID_COLLABO_NEW_DOCUMENT:{
			message = CmUtils.loadString(R.string.Help_Start_Share);// @help@新規共有
			break;
		}
		// The two mode buttons share one text, and so do the bar open and close buttons.
		case FXUIID_COLLABO_SHARE_MODE_BTN:
		case FXUIID_COLLABO_PRIVATE_MODE_BTN:{
			message = CmUtils.loadString(R.string.Help_Change_Share_Mode);// @help@モード切替
			break;
		}
		case FXUIID_COLLABO_USER_VIEW:{
			message = CmUtils.loadString(R.string.Help_Share_User_List);// @help@ユーザー一覧
			break;
		}
		case FXUIID_COLLABO_CHAT_VIEW:{
			message = CmUtils.loadString(R.string.Help_Share_Chat_List);// @help@チャット
			break;
		}
		case FXUIID_COLLABO_BAR_OPEN_BTN:
		case FXUIID_COLLABO_BAR_CLOSE_BTN:{
			message = CmUtils.loadString(R.string.Help_Share_Bat_Open_Close);// @help@オプションバーの開閉
			break;
		}
		}

		return message;
	}

	/// @brief        ヘルプページのキーを返す
	/// @param fxid   IN
	/// @return       String
	/// @note
	String helpPageKey(FxId fxid)
	{
		String key = null;

		// Each page key belongs to one id, except where two buttons share a key, as the mode
		// buttons and the bar buttons do.
		switch(fxid){
		default:break;
		case FXUIID_BACK_CABINET:{key = "back_cabinet";break;}
		case FXUIID_SEND_MENU:{key = "send_menu";break;}
		case FXUIID_MAIN_MENU:{key = "editor_menu";break;}
		case FXUIID_WRISTGUARD:{key = "wristguard";break;}
		case FXUIID_DETAILWINDOW:{key = "detailwindow";break;}
		case FXUIID_HIDE_BAR:{key = "hide_bar";break;}
		case FXUIID_PAGE_TAB:{key = "page_tab";break;}
		case FXUIID_CABINET_ADD_MENU:{key = "cabinet_add_menu";break;}
		case FXUIID_CABINET_CREATE_NOTE:{key = "cabinet_create_note";break;}
		case FXUIID_CABINET_SYNC_BTN:{key = "cabinet_sync_btn";break;}
		case FXUIID_CABINET_COMMAND_MENU:{key = "cabinet_menu";break;}
		case FXUIID_CABINET_SORT_BTN:{key = "cabinet_sort_btn";break;}
		case FXUIID_CABINET_SEARCH_MENU:{key = "cabinet_search";break;}
		case FXUIID_CABINET_EDIT_BTN:{key = "cabinet_edit_btn";break;}
		case FXUIID_COLLABO_MENU:{key = "collabo_menu";break;}
		case FXUIID_COLLABO_NEW_DOCUMENT:{key = "collabo_new_note";break;}
		case FXUIID_COLLABO_SHARE_MODE_BTN:
		case FXUIID_COLLABO_PRIVATE_MODE_BTN:{key= "collabo_mode_chg_btn";break;}
		case FXUIID_COLLABO_USER_VIEW:{key = "collabo_user_view";break;}
		case FXUIID_COLLABO_CHAT_VIEW:{key = "collabo_chat_view";break;}
		case FXUIID_COLLABO_BAR_OPEN_BTN:
		case FXUIID_COLLABO_BAR_CLOSE_BTN:{key = "collabo_bar_open_btn";break;}
		}

		return key;
	}

	/// @brief        hideHelp
	/// @return       void
	/// @note
	public void hideHelp(){
		// Hides only after the fade-in has ended; a call during WHILE_SHOW or while already hidden
		// does nothing.
		if(m_state == HelpControllerState.MMJFX_ENUM_HC_SHOW &&
		   m_state != HelpControllerState.MMJFX_ENUM_HC_WHILE_HIDE &&
		   m_view.getVisibility() == View.VISIBLE){
			clearData();
			m_state = HelpControllerState.MMJFX_ENUM_HC_WHILE_HIDE;
			HideAll();
		}
	}

	/// @brief        hideAll
	/// @return       void
	/// @note
	void HideAll()
	{
		// Acts only when the caller has set WHILE_HIDE first, and hides at once without a fade.
		if(m_state == HelpControllerState.MMJFX_ENUM_HC_WHILE_HIDE){
			m_view.setVisibility(View.INVISIBLE);
			m_view.invalidate();
			m_state = HelpControllerState.MMJFX_ENUM_HC_HIDE;
		}
	}

	/// @brief        操作ヘルプViewを返す
	/// @return       View
	/// @note
	public View getView(){
		return m_view;
	}

	/// @brief        表示中のヘルプグループ
	/// @return       int[] 表示ヘルプId
	/// @note
	public int[] getVisibleList() {
		// Returns the groups in the order they were added, as ints for saving; restoreVisibleList
		// reads them back.
		int[] data = new int[m_dispGroup.size()];
		for (int ix = 0; ix < data.length; ix++) {
			data[ix] = m_dispGroup.get(ix).intValue();
		}
		return data;
	}

	public void restoreVisibleList(int[] data) {
		if (data != null) {
			for (int ix = 0; ix < data.length; ix++) {
				// Adds to any groups already listed without removing duplicates, then shows them;
				// a null array does nothing.
				m_dispGroup.add(FxHelpId.valueOf(data[ix]));
			}
			delayDisp();
		}
	}

	// Viewの高さが確定するまで再試行する
	private void delayDisp() {
		updateViewOrShow();
		
		// A view shorter than 100 px is taken to be not yet measured, so layout runs again on the
		// task handler every 500 ms until the view reaches that height.
		if(m_view.getHeight() < 100){
			CmTaskManager.getInstance().getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					delayDisp();
				}
			}, 500);
		}
	}

	public void update() {
		// Same as updateView: lays out again only while the view is VISIBLE.
		if (m_view != null && m_view.getVisibility() == View.VISIBLE) {
			updateViewSub();
		}
	}

}
//終[MMJFxHelpController]
