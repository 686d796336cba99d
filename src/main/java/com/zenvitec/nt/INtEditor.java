/*
 * Interface through which the window controller and the note reach the editor screen. Its methods
 * fall into groups: document loading, command and state notices, adding content, bars and menus,
 * the collaboration bar, and page and jump lists. Further groups cover the audio player and the
 * soft keyboard and text tools. It declares methods only and states no threading or call-order
 * rules of its own.
 */
package com.zenvitec.nt;

import android.app.Activity;
import android.graphics.PointF;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.PBE;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.media.voice.ui.VcPlayerBar;
import com.zenvitec.media.voice.ui.VcPlaylist;
import com.zenvitec.noteanytime.FrameLayoutDetectableSoftInput;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.itemlist.NtJumpList;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.DetailWindow;
import com.zenvitec.ui.TrialModeBar;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.un.text.UnTextEditUserInfoView;

import java.util.ArrayList;
import java.util.Map;

/**
 * エディタ画面 (EditorActivity)。NtEditorWindowController とノートから画面を操作する窓口。
 */
public interface INtEditor {
	Activity getActivity();
	INtOwnerView getOwnerView();
	SizeF getDisplaySize();
	Viewport getViewport();
	boolean isInstance(Object cls);
	boolean isClosing();

	//------------------------------------------------------------------------
	// ドキュメント
	void editDocument(String driveId, String docId, PBE encryptor, NtEditorWindowController.EditOperation editOperation, Map<String, Object> srcInfo);
	/**
	 * Replaces the editor's document editor after editDocument, which takes drive and document
	 * ids, a PBE object, an edit operation and a source-info map.
	 */
	void updateDocumentEditor(NtDocumentEditor documentEditor);
	void closeDocument();
	void errorInLoadingNote(Throwable e);
	void resetNoteLoadingError();

	//------------------------------------------------------------------------
	// コマンドと状態の通知
	void notifyEnableCommand(NtCommand command, boolean enabled);
	/**
	 * Same (command, int) shape as ICommandProcessor.processSelectCommand, but unlike
	 * notifyEnableCommand it returns a boolean.
	 */
	boolean notifySelectCommand(NtCommand cmd, int result);
	void notifyEditModeChanged(NtDocument.EditMode editMode);
	void notifyTitleUpdated(String title);
	void collaboModeChanged(boolean isCollaboMode);
	void updateButtonStatus();
	void updateSharePallet(boolean isLayoutUpdate);

	//------------------------------------------------------------------------
	// 追加 (画像・図形・部品・Web ページ)
	void addPartsFromLibrary(CmContext cmCtx);
	void addShape(CmContext cmCtx);
	void addWebPage();
	void prepareWebPage(String unitId, String initUrl);
	void captureImageAndAddUnit();
	void selectImageAndAddUnit();
	void selectImageForPaperBackground();
	void selectDocThumbnailImage();

	//------------------------------------------------------------------------
	// バー、メニュー、ウィンドウ
	CustomMenuView getMenu();
	CustomHoverSelectorView getHover();
	FxManager getFxmanager();
	ArrayList<UiMenuItem> getMruItemMenu();
	int getTopAppBarHeight();
	boolean isShowEditorBars();
	void showEditorBars();
	void hideEditorBars();
	void showBottomBar();
	void hideBottomBar();
	void showStatusBar();
	boolean containsInEditorBars(PointF preEventPoint);
	DetailWindow getDetailWindow();
	void closeDetailWindow();
	void closeDetailWindowAndEnsurePenMode();
	void refreshDetailWindow();
	TrialModeBar getTrialModeBar();
	void showDebugMenu();

	//------------------------------------------------------------------------
	// 共同編集
	NsCollaboModeViewBase getCollaboModeBar();
	/**
	 * The getter above returns the base type, so callers get either the tablet bar or the phone
	 * dialog; only the bar variant reports width changes.
	 */
	void openCollaboModeBar();
	void closeCollaboModeBar();
	/**
	 * Like containsInEditorBars, takes a point and answers with a boolean.
	 */
	boolean containsInCollaboModeBar(PointF preEventPoint);

	//------------------------------------------------------------------------
	// 頁一覧・ジャンプ一覧
	int getPageListViewStatus();
	void setPageListViewStatus(int stat);
	int getJumpListViewStatus();
	void setJumpListViewStatus(int stat);
	NtJumpList<?> getJumpList();
	RelativeLayout GetJumpLocationView();
	void performLinkJumpBackward();
	void performLinkJumpForward();
	void updateJumpLabel();
	void updatePageLabel();
	void updatePageButtonInfoIcon();
	/**
	 * Overload taking a visibility value beside the no-argument form.
	 */
	void updatePageButtonInfoIcon(int visibility);
	void updatePageListInfoIcon(String pageId);
	void setStopUpdateListLabel(boolean isStop);

	//------------------------------------------------------------------------
	// 音声
	VcPlayerBar getPlayerBar();
	VcPlaylist getPlaylist();
	Boolean isShowPlayerBar();
	Boolean isShowPlaylist();
	void showPlayerBar(boolean show_play_list);
	void showPlaylist();
	void hidePlayerBar();
	void hidePlaylist();

	//------------------------------------------------------------------------
	// ソフトキーボードとテキスト
	boolean isSoftInputVisible();
	void setSoftInputDetectable(boolean detectable);
	void setOnShowHideSoftInputListener(FrameLayoutDetectableSoftInput.OnShowHideSoftInputListener listener);
	void attachViewForSoftInput(View view);
	void detachViewForSoftInput(View view);
	void updatePageNavigationButtonsByShowSoftInput(boolean isShowSoftInput);
	NtSearchTextBar getSearchTextBar();
	void updateSearchTextBarPosition();
	NtTextUnitInputStyleBar getTextUnitInputStyleBar();
	boolean getTextUnitInputStyleBarVisible();
	void setTextUnitInputStyleBarVisible(boolean visible);
	UnTextEditUserInfoView getUnTextEditUserInfoView();
	void setTextEditUserInfoViewVisibility(int visibility);
	boolean isShowTextUnitLocationView();
	void showSetTextUnitLocationView(NtNoteController note, NtSetTextLocation.NtSetTextLocationListener listener);
	void closeSetTextUnitLocationView();
	void cancelSetTextUnitLocationView();
	/**
	 * Takes both the user defaults and a viewport.
	 */
	void setMinPaintInterval(NtUserDefaults userDefaults, Viewport viewport);
}
