/*
 * Runs a note's pages: which page is shown, the note mode, zoom, link jumps, page editing and
 * command routing. Page models are the root model's children. restoreChildren rebuilds the page
 * controllers from them, setCurrentPage builds the chosen page's layers in the background, and
 * showPage then places its sprite on the viewport stage. Each page edit runs between beginEdit and
 * endEdit, so it is one undo step, and then controllers are rebuilt and a page is redisplayed.
 * Commands not handled here go to the recordings controller, then the focused unit, then the
 * current page's root unit. initSheet creates the recordings controller and, if the screen has not
 * already done so, the link-jump manager that later commands use.
 */
package com.zenvitec.nt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.cv.xml.CvZippedXMLKind;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.PageEventContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.library.sheet.LibrarySheetViewDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ノート (メインシート, $freenote) のコントローラ。頁の一覧と表示中の頁、モード、ズーム、リンクジャンプを持ち、
 * 頁とユニットのコマンドを受ける (頁で受けないコマンドはフォーカスのユニット、頁の書き込みユニットの順に渡す)。
 * <p>
 * 頁のコマンドの指定 (CmContext の ExtData):
 * index = 頁番号 (CMD_PAGE_JUMP)、リンクジャンプの番号 (CMD_JUMP_JUMP, CMD_DELETE_JUMP, CMD_MOVE_JUMP)、
 * モード (CMD_SET_NOTEMODE: NoteMode)。pages = 頁番号のリスト (CMD_PAGE_COPY/CUT/DELETE/MOVE、無ければ表示中の頁)。
 * to = 移動先の頁番号 (CMD_PAGE_MOVE: 動かす頁を除いた並びでの位置)。
 */
public class NtNoteController extends DfNoteController implements INtAppFrame, ICommandProcessor {
	/**
	 * The int values are stored in the edit status under noteMode, and valueOf(int) maps them
	 * back. This overload sits beside the enum's built-in valueOf(String).
	 */
	public enum NoteMode {
		NONE(0),
		VIEW(1),
		PEN(2),
		TEXT(3),
		/** リンクジャンプの場所を決めている */
		JUMP_SETTING(4);

		private final int _intValue;

		NoteMode(int value) {
			_intValue = value;
		}

		public int intValue() {
			return _intValue;
		}

		/** 知らない値なら NONE */
		public static NoteMode valueOf(int value) {
			for (NoteMode mode : values()) {
				if (mode._intValue == value) {
					return mode;
				}
			}
			return NONE;
		}
	}

	/**
	 * Keys of the CmContext ext data, each shared by several commands as described in the class
	 * comment.
	 */
	public static final String OPT_INDEX = "index";
	public static final String OPT_PAGES = "pages";
	public static final String OPT_TO = "to";

	/**
	 * Stored on the root model: initSheet reads it as the initial zoom and onStateDataSaving
	 * writes the viewport zoom back.
	 */
	static final String PROP_ZOOM = "zoom";
	private static final String STATUS_CURRENT_PAGE = "currentPage";
	private static final String STATUS_NOTE_MODE = "noteMode";
	private static final String STATUS_OFFSET_X = "offsetX";
	private static final String STATUS_OFFSET_Y = "offsetY";
	/**
	 * Type name passed to getDocumentSettingsForType when a cover is added or changed.
	 */
	private static final String SETTINGS_DOCUMENT = "MMJNtDocumentSettings";

	/** 頁のクリップボード (アプリの一時フォルダのストア、ルートの子が頁) */
	private static IModelManager _pageClipboard = null;

	/**
	 * Changed at once by setCurrentPage, before the page's layers are built, so for a short time
	 * it can name a page other than _shownPage.
	 */
	private int _currentPageIndex = 0;
	/**
	 * The page whose sprite is on the stage. It is set and cleared under this object's lock in
	 * showPage and hidePage.
	 */
	private NtPageController _shownPage = null;
	/**
	 * Offset in page coordinates that the next showPage uses once and then clears. It comes from
	 * the saved status or from jumpTo.
	 */
	private PointF _pendingOffset = null;
	/** 最初に頁を出すときの倍率 (0 なら頁の幅に合わせる)。その後はビューの倍率のまま */
	private float _initialZoom = 0;
	/**
	 * The first showPage applies the initial zoom once. setZoom also sets this flag, so later page
	 * changes keep the zoom the user chose.
	 */
	private boolean _zoomApplied = false;
	/**
	 * Context of the background page build in progress. Replacing it cancels the previous build.
	 */
	private ControllerContext _restoreContext = null;
	/**
	 * True from currentPageRestored until shutdownViewport.
	 */
	private boolean _ready = false;
	private NoteMode _noteMode = NoteMode.PEN;
	/**
	 * Mode that endJumpSetting returns to. It is also saved in place of JUMP_SETTING.
	 */
	private NoteMode _modeBeforeJumpSetting = NoteMode.PEN;
	/**
	 * Link jump whose location is being set, or -1 outside JUMP_SETTING.
	 */
	private int _jumpSettingIndex = -1;
	private NtDocument.EditMode _editMode = NtDocument.EditMode.EDITMODE;
	private boolean _detailWindowMode = false;
	/**
	 * Set whenever the page or the mode changes, and cleared by onStateDataSaved. While it is
	 * false, saving leaves the stored page and mode alone.
	 */
	private boolean _viewStateDirty = false;
	/**
	 * While false, CMD_UNDO and CMD_REDO are inhibited and do nothing.
	 */
	private boolean _undoPerformersRegistered = false;
	private NtUnitController _focusUnit = null;
	private NtLinkJumpManager _linkJumpManager = null;
	private VcRecordingsController _recordingsController = null;
	private NtSetTextLocation _setTextLocation = null;

	public NtNoteController() {
	}

	@Override
	public NtDocument getDocument() {
		return (NtDocument)super.getDocument();
	}

	/**
	 * ドキュメントを開いたときに呼ぶ (バックグラウンドで)。編集の状態を用意し、前回の頁とモードを戻す。
	 */
	public void initSheet(NtEditorWindowController.EditOperation editOperation) {
		// Creates the edit status model if the document has none yet, so the saves below always
		// have a place to write.
		IModelManager modelManager = getModelManager();
		IModel root = getModel();
		IModel status = root.getPropertyAsModel(NtDocumentEditor.EDIT_STATUS_PROPERTY);
		if (status == null) {
			status = NtDocumentTemplate.createModel(modelManager, NtDocumentTemplate.KIND_EDIT_STATUS);
			root.setProperty(NtDocumentEditor.EDIT_STATUS_PROPERTY, status);
		}
		// A note with no pages gets one new page, and its controller is built right away so that
		// getPage(0) exists.
		if (root.getChildCount() == 0) {
			root.appendChild(NtDocumentTemplate.newPage(modelManager, null));
			restoreChildren(null);
		}
		// 白紙のノートは頁のモデルだけで作られるので、レイヤを入れる
		for (IModel page = root.getFirstChild(); page != null; page = page.getNextSibling()) {
			NtDocumentTemplate.addStandardLayers(page);
		}
		applyAutoPaper();

		// Only these four operations resume the saved page, mode and offset. Any other operation
		// starts in PEN and leaves _currentPageIndex as it is.
		boolean resume = (editOperation == NtEditorWindowController.EditOperation.Edit
			|| editOperation == NtEditorWindowController.EditOperation.Reload
			|| editOperation == NtEditorWindowController.EditOperation.Restore
			|| editOperation == NtEditorWindowController.EditOperation.FromHistory);
		NoteMode mode = NoteMode.PEN;
		if (resume) {
			// A saved page id that no longer exists gives -1, which is clamped to page 0.
			_currentPageIndex = Math.max(0, indexOfPageId(status.getPropertyAsString(STATUS_CURRENT_PAGE)));
			mode = NoteMode.valueOf(status.getPropertyAsInt(STATUS_NOTE_MODE, NoteMode.PEN.intValue()));
			// The offset is restored only when offsetX was stored, and a missing offsetY becomes
			// 0.
			if (status.hasProperty(STATUS_OFFSET_X)) {
				_pendingOffset = new PointF(status.getPropertyAsFloat(STATUS_OFFSET_X, 0), status.getPropertyAsFloat(STATUS_OFFSET_Y, 0));
			}
		}
		// NONE and JUMP_SETTING are never resumed, because the saved status keeps no link-jump
		// index to resume with.
		if (mode == NoteMode.NONE || mode == NoteMode.JUMP_SETTING) {
			mode = NoteMode.PEN;
		}
		// A read-only document opened in an editor always starts in VIEW, whatever mode was saved.
		if (getDocument().getDocumentEditor() != null && getDocument().isReadOnly()) {
			mode = NoteMode.VIEW;
		}
		_noteMode = mode;
		_modeBeforeJumpSetting = mode;
		_editMode = editModeOf(mode);
		// 0 when the note stores no zoom, which makes showPage fit the page width.
		_initialZoom = root.getPropertyAsFloat(PROP_ZOOM, 0);
		// Called only to create the manager if it does not exist yet.
		getLinkJumpManager();
		_recordingsController = new VcRecordingsController(this);
		NtCommandManager commandManager = getDocument().getCommandManager();
		if (commandManager != null) {
			// Marks the starting mode as selected in the command UI.
			commandManager.selectCommand(NtCommand.CMD_SET_NOTEMODE, mode.intValue());
		}
	}

	/** autoPaper の頁の用紙を、幅はそのまま画面の縦横の比にする (一度だけ) */
	private void applyAutoPaper() {
		SizeF display = getDocument().getDisplaySize();
		if (display == null || display.width <= 0 || display.height <= 0) {
			return;
		}
		// Long side over short side, so the result is the same in either orientation and pages
		// always come out at least as tall as they are wide. For example, a 1080×1920 display
		// gives about 1.78, and a page 600 wide gets a height of about 1067.
		float ratio = Math.max(display.width, display.height) / Math.min(display.width, display.height);
		for (IModel page = getModel().getFirstChild(); page != null; page = page.getNextSibling()) {
			if (page.getPropertyAsInt(NtPageController.PROP_AUTO_PAPER, 0) == 1) {
				float w = page.getPropertyAsFloat(NtPageController.PROP_WIDTH, NtDocumentTemplate.DEFAULT_PAPER_SIZE.width);
				SizeF size = new SizeF(w, w * ratio);
				// The same size is written as both the paper size and the print size.
				NtPageController.setPaperSizeToModel(page, size, size);
				// Removing the flag means the page is adjusted only the first time the note is
				// opened.
				page.deleteProperty(NtPageController.PROP_AUTO_PAPER);
			}
		}
	}

	//------------------------------------------------------------------------
	// 頁

	public int getNumberOfPages() {
		return getChildren().size();
	}

	/** 範囲外なら null */
	public NtPageController getPage(int index) {
		DfController page = getChild(index);
		return (page instanceof NtPageController) ? (NtPageController)page : null;
	}

	public int getCurrentPageIndex() {
		return _currentPageIndex;
	}

	public NtPageController getCurrentPage() {
		return getPage(_currentPageIndex);
	}

	/** 頁の ID (頁のモデルの ID) の番号。無ければ -1 */
	public int indexOfPageId(String pageId) {
		List<DfController> pages = getChildren();
		// A null pageId skips the loop and gives -1.
		for (int i = 0; pageId != null && i < pages.size(); i++) {
			if (pageId.equals(pages.get(i).getModel().getId())) {
				return i;
			}
		}
		return -1;
	}

	/** モデルに合わせて頁のコントローラを作り直す。頁が無くなったコントローラは破棄する */
	@Override
	public void restoreChildren(ControllerContext context) {
		// The lists from before and after the rebuild are compared, so that controllers whose
		// models are gone get destroyed.
		List<DfController> before = getChildren();
		super.restoreChildren(context);
		List<DfController> after = getChildren();
		NtUnitController.destroyDropped(before, after, context);
		// If the shown page's controller was dropped, its sprite leaves the stage. Nothing is
		// shown until setCurrentPage runs again.
		if (_shownPage != null && !after.contains(_shownPage)) {
			hidePage();
		}
	}

	/** 表示中の頁のレイヤを作り終えた (ドキュメントを開いたとき)。ここから操作を受ける */
	public void currentPageRestored() {
		_ready = true;
		// A previous index of -1 tells listeners that no page was shown before this one.
		onPageChangedEventListener.fire(new PageEventContext(_currentPageIndex, -1));
		updateCommandStates();
	}

	public boolean isReady() {
		return _ready;
	}

	/**
	 * 表示する頁を変える。レイヤを作って表示するのはバックグラウンドで ("RestoringPage")。
	 * 同じ番号でも頁が入れ替わっていれば表示し直す。
	 */
	public void setCurrentPage(int index) {
		int count = getNumberOfPages();
		if (count == 0) {
			return;
		}
		// Clamped to the valid range. With 5 pages, 7 becomes 4 and -1 becomes 0, so
		// CMD_PAGE_BACKW on the first page redisplays that page.
		index = Math.max(0, Math.min(index, count - 1));
		final int previous = _currentPageIndex;
		final NtPageController page = getPage(index);
		// The same page at the same index is not rebuilt. Listeners and command states are only
		// refreshed.
		if (page == _shownPage && index == previous) {
			onPageChangedEventListener.fire(new PageEventContext(index, previous));
			updateCommandStates();
			return;
		}
		// The new index is set before the background build, so commands and saving already refer
		// to the new page. Focus and the pending text location belong to the old page, so they are
		// cleared.
		_currentPageIndex = index;
		_viewStateDirty = true;
		requestSetFocus(null);
		cancelSetTextLocation();

		final int newIndex = index;
		final ControllerContext context = new ControllerContext();
		// Cancelling the previous context under the lock stops an earlier, slower page switch from
		// showing its page after this one.
		synchronized (this) {
			if (_restoreContext != null) {
				_restoreContext.cancel();
			}
			_restoreContext = context;
		}
		Runnable restore = new Runnable() {
			@Override
			public void run() {
				// Cancellation is checked both before and after restoreChildren, because building
				// layers can take long and a newer switch may arrive meanwhile.
				if (context.isCancelled() || getDocument() == null) {
					return;
				}
				page.restoreChildren(context);
				if (context.isCancelled()) {
					return;
				}
				// Activating the page puts it on screen. Then layers of pages further than one
				// away are released.
				page.notifyPageActivated();
				releasePages(1);
				onPageChangedEventListener.fire(new PageEventContext(newIndex, previous));
				updateCommandStates();
			}
		};
		CmTaskManager tm = CmTaskManager.getInstance();
		// Called from the background, the build runs inline. Otherwise it is queued under the task
		// name "RestoringPage".
		if (tm.isBackgroundThread()) {
			restore.run();
		} else {
			tm.cancelAndRunOnBackground("RestoringPage", restore);
		}
	}

	/** 表示中の頁から distance より離れた頁のレイヤを、サムネイルを描いてから捨てる */
	private void releasePages(int distance) {
		List<DfController> pages = getChildren();
		for (int i = 0; i < pages.size(); i++) {
			NtPageController page = (NtPageController)pages.get(i);
			// With current page 3 and distance 1, pages 2 to 4 keep their layers and every other
			// built page is released. Distance 0 keeps only the current page. The thumbnail is
			// drawn first, while the layers still exist.
			if (Math.abs(i - _currentPageIndex) > distance && page.isRestored()) {
				page.updateThumbnail(false);
				page.releaseChildren(null);
			}
		}
	}

	/** 頁 (NtPageController.notifyPageActivated) をビューに出す。表示していた頁は外す */
	void showPage(NtPageController page) {
		Viewport viewport = getViewport();
		synchronized (this) {
			// The previous sprite is removed under the lock, so _shownPage and the stage change
			// together.
			if (_shownPage != null && _shownPage != page && viewport != null) {
				viewport.getStage().removeChild(_shownPage.getSprite());
			}
			_shownPage = page;
		}
		if (viewport == null) {
			return;
		}
		Stage stage = viewport.getStage();
		stage.addChild(page.getSprite());
		stage.setWidth(page.getPaperWidth());
		stage.setHeight(page.getPaperHeight());
		if (!_zoomApplied) {
			// For a new note with no stored zoom, this fits the page width. Later pages keep
			// whatever zoom is current.
			viewport.setZoom(_initialZoom > 0 ? _initialZoom : fitZoom(page, false));
			_zoomApplied = true;
		}
		// The pending offset is used once. Without one, the page opens at its top-left corner.
		PointF offset = _pendingOffset;
		_pendingOffset = null;
		page.setViewportOffset(offset != null ? offset : new PointF(0, 0), false);
	}

	private void hidePage() {
		Viewport viewport = getViewport();
		synchronized (this) {
			if (_shownPage != null && viewport != null) {
				viewport.getStage().removeChild(_shownPage.getSprite());
			}
			_shownPage = null;
		}
	}

	/** 頁の用紙の大きさが変わった */
	void pageSizeChanged(NtPageController page) {
		Viewport viewport = getViewport();
		if (page == _shownPage && viewport != null) {
			viewport.getStage().setWidth(page.getPaperWidth());
			viewport.getStage().setHeight(page.getPaperHeight());
			viewport.setContentOffset(viewport.getContentOffset());
		}
	}

	/** 表示をやめる (エディタを閉じる前)。表示中の頁を外し、頁の作成を止める */
	public void shutdownViewport() {
		// Cancelling first stops a page build still in progress from showing a page after the
		// viewport was shut down.
		synchronized (this) {
			if (_restoreContext != null) {
				_restoreContext.cancel();
				_restoreContext = null;
			}
		}
		hidePage();
		_ready = false;
	}

	//------------------------------------------------------------------------
	// 頁の編集 (1 回の操作が 1 回のアンドゥ)

	private void insertPages(List<IModel> pages, int index) {
		IModel root = getModel();
		// ref is null when index is at or past the end, for example index 3 in a 3-page note.
		// Inserting each page before the same ref keeps the list order.
		IModel ref = (index >= 0 && index < root.getChildCount()) ? root.getChildAt(index) : null;
		for (IModel page : pages) {
			root.insertBefore(ref, page);
		}
	}

	/** 表示中の頁の後ろに、同じ用紙・背景・用紙の書式の頁を加える */
	private void addNewPage() {
		IModelManager modelManager = getModelManager();
		NtPageController current = getCurrentPage();
		NtPageController.CreateModelParams params = new NtPageController.CreateModelParams();
		if (current != null) {
			// Without a current page, the new page uses the template defaults.
			params.paperSize = new SizeF(current.getPaperWidth(), current.getPaperHeight());
			params.printSize = new SizeF(current.getPrintWidth(), current.getPrintHeight());
			params.bgImageParams = current.getBackgroundImageParams();
		}
		IModel page = NtDocumentTemplate.newPage(modelManager, params);
		if (current != null) {
			// The new page's form layer is replaced by a copy of the current page's form layer.
			replaceLayer(page, current.getModel(), NtLayerController.LayerIndex.FORM.layerType());
		}
		// One undo step. Then the controllers are rebuilt and the new page, right after the
		// current one, is displayed.
		int index = _currentPageIndex + 1;
		EditContext edit = beginEdit(null);
		try {
			insertPages(Collections.singletonList(page), index);
		} finally {
			endEdit(edit);
		}
		restoreChildren(null);
		setCurrentPage(index);
	}

	/** src のストアの頁をすべて写して index に入れ、その最初の頁を表示する */
	private void insertPagesFrom(IModelManager src, int index) {
		List<IModel> pages = new ArrayList<IModel>();
		// Each page is copied into this note's own model manager, because src is a separate store.
		for (IModel page = src.getRootModel().getFirstChild(); page != null; page = page.getNextSibling()) {
			pages.add(NtDocumentTemplate.copyModel(page, getModelManager()));
		}
		// An empty source makes no edit, so no empty undo step is recorded.
		if (pages.isEmpty()) {
			return;
		}
		EditContext edit = beginEdit(null);
		try {
			insertPages(pages, index);
		} finally {
			endEdit(edit);
		}
		restoreChildren(null);
		setCurrentPage(index);
	}

	/** page の layerType のレイヤを、srcPage (別のストアでもよい) の同じ種類のレイヤの写しに置き換える */
	private static void replaceLayer(IModel page, IModel srcPage, String layerType) {
		IModel src = findLayer(srcPage, layerType);
		if (src == null) {
			return;
		}
		// The copy is made in the target page's own manager. It is inserted before the old layer,
		// which is then removed, so the layer keeps its position among the others.
		IModel copy = NtDocumentTemplate.copyModel(src, page.getModelManager());
		IModel old = findLayer(page, layerType);
		page.insertBefore(old, copy);
		if (old != null) {
			page.removeChild(old);
		}
	}

	private static IModel findLayer(IModel page, String layerType) {
		for (IModel layer = page.getFirstChild(); layer != null; layer = layer.getNextSibling()) {
			// layerType is the receiver of equals, so a layer without a type property simply does
			// not match.
			if (layerType.equals(layer.getPropertyAsString(NtLayerController.PROP_LAYER_TYPE))) {
				return layer;
			}
		}
		return null;
	}

	/** options の pages (無ければ表示中の頁)。範囲外は除き、昇順 */
	private List<Integer> targetPages(CmContext options) {
		// Example with 5 pages: [3, 1, 3, 9] gives [1, 3], because duplicates and out-of-range
		// numbers are dropped. A missing or non-list value means the current page, and an empty
		// list stays empty.
		List<Integer> pages = new ArrayList<Integer>();
		Object value = (options != null) ? options.getExtData(OPT_PAGES) : null;
		if (value instanceof List) {
			for (Object o : (List<?>)value) {
				int i = CmUtils.toInt(o);
				if (i >= 0 && i < getNumberOfPages() && !pages.contains(i)) {
					pages.add(i);
				}
			}
		} else {
			pages.add(_currentPageIndex);
		}
		Collections.sort(pages);
		return pages;
	}

	private List<IModel> pageModels(List<Integer> indexes) {
		List<IModel> models = new ArrayList<IModel>();
		for (int i : indexes) {
			models.add(getPage(i).getModel());
		}
		return models;
	}

	/** 頁を消す。1 枚は残す */
	private boolean deletePages(List<Integer> indexes) {
		// At least one page must remain. Deleting all 3 pages of a 3-page note returns false and
		// changes nothing.
		if (indexes.isEmpty() || getNumberOfPages() - indexes.size() < 1) {
			return false;
		}
		List<IModel> models = pageModels(indexes);
		List<String> ids = new ArrayList<String>();
		// Ids are collected before removal, because the indexes are no longer valid afterwards.
		// The ids also let link jumps to the deleted pages be removed in the same undo step.
		int before = 0;
		for (int i : indexes) {
			ids.add(getPage(i).getModel().getId());
			if (i < _currentPageIndex) {
				before++;
			}
		}
		// Example with pages 0 to 5 and current page 4: deleting [1, 2] shows index 2, which is
		// the same page moved down. Deleting [3, 4] shows index 3, the page after the deleted
		// block, which setCurrentPage clamps if it falls past the end.
		int next = indexes.contains(_currentPageIndex) ? indexes.get(0) : _currentPageIndex - before;
		EditContext edit = beginEdit(null);
		try {
			for (IModel model : models) {
				getModel().removeChild(model);
			}
			_linkJumpManager.removeJumpsOfPages(ids);
		} finally {
			endEdit(edit);
		}
		restoreChildren(null);
		setCurrentPage(next);
		return true;
	}

	/** 頁を動かす。to は動かす頁を除いた並びでの位置 */
	private void movePages(List<Integer> indexes, int to) {
		if (indexes.isEmpty()) {
			return;
		}
		// The models are captured before removal, so the indexes still refer to the original
		// order.
		List<IModel> models = pageModels(indexes);
		IModel root = getModel();
		EditContext edit = beginEdit(null);
		try {
			for (IModel model : models) {
				root.removeChild(model);
			}
			// to counts positions among the remaining pages. Example with 5 pages: moving [0, 1]
			// to 3 leaves 3 pages, clamps to 3, and the moved pages end up at 3 and 4. The first
			// moved page is then displayed.
			to = Math.max(0, Math.min(to, root.getChildCount()));
			insertPages(models, to);
		} finally {
			endEdit(edit);
		}
		restoreChildren(null);
		setCurrentPage(to);
	}

	/**
	 * Static and synchronized on the class, the same lock that copyPages and pastePages hold. The
	 * store is a file in the temporary data directory, created only on the first copy.
	 */
	private static synchronized IModelManager pageClipboard(boolean create) {
		if (_pageClipboard == null && create) {
			File file = new File(CmUtils.getTemporaryDataDirectory(), "pageclipboard.state");
			_pageClipboard = ModelManagerFactory.newModelManager(file, "$pageclipboard");
		}
		return _pageClipboard;
	}

	/** 頁を頁のクリップボードに写す (前の中身は消す) */
	private void copyPages(List<Integer> indexes) {
		IModelManager clipboard = pageClipboard(true);
		if (clipboard == null) {
			return;
		}
		synchronized (NtNoteController.class) {
			IModel root = clipboard.getRootModel();
			// The previous contents are removed first, so the clipboard holds only the latest
			// copy.
			while (root.getChildCount() > 0) {
				root.removeChild(root.getFirstChild());
			}
			for (IModel model : pageModels(indexes)) {
				root.appendChild(NtDocumentTemplate.copyModel(model, clipboard));
			}
		}
	}

	private static boolean hasPageClipboard() {
		IModelManager clipboard = pageClipboard(false);
		// False when nothing was ever copied, because the store has not been created yet.
		return clipboard != null && clipboard.getRootModel().getChildCount() > 0;
	}

	/** 頁のクリップボードの頁を表示中の頁の後ろに入れる */
	private void pastePages() {
		IModelManager clipboard = pageClipboard(false);
		if (clipboard != null) {
			synchronized (NtNoteController.class) {
				// The class lock keeps a copy running at the same time from changing the clipboard
				// while its pages are inserted.
				insertPagesFrom(clipboard, _currentPageIndex + 1);
			}
		}
	}

	/**
	 * 別のノートの頁をすべて、表示中の頁の後ろに加える (バックグラウンドで)。
	 * driveId が null なら端末のノート、でなければ共有ドライブのノート。
	 */
	public void addPageWithDoc(final Object docId, final Object driveId) {
		if (docId == null) {
			return;
		}
		// Opening another document runs in the background. _currentPageIndex is read when the
		// insertion actually runs.
		CmTaskManager.getInstance().runOnBackground(new Runnable() {
			@Override
			public void run() {
				NtDocumentEditor editor;
				if (driveId == null) {
					editor = (NtDocumentEditor)DmDocumentManager.getInstance().editDocument((String)docId);
				} else {
					editor = NtEditorWindowController.getInstance().getDriveDocumentEditor((String)docId, (String)driveId, true);
				}
				if (editor == null) {
					CmLog.error("NtNoteController.addPageWithDoc: cannot open " + docId);
					return;
				}
				try {
					insertPagesFrom(editor.getModelManager(), _currentPageIndex + 1);
				} finally {
					// The source document is always closed with Discard, even if the insertion
					// throws, so it is not saved.
					if (driveId == null) {
						DmDocumentManager.getInstance().closeDocument(editor, DmDocumentManagerCloseMode.Discard);
					} else {
						SdDriveManager.getInstance().getDocumentManagerByDriveId((String)driveId).closeDocument(
							editor, DmDocumentManagerCloseMode.Discard, null, new SdFailureBlock() {
								@Override
								public Void call() throws Exception {
									CmLog.error("NtNoteController.addPageWithDoc: cannot close " + docId);
									return null;
								}
							});
					}
				}
			}
		});
	}

	/** 他のアプリから渡された頁 (.atdoc) を表示中の頁の後ろに加える */
	private void addPageFromUri(Uri uri) {
		// The stream is copied to a temporary .atdoc file, imported into a temporary store, and
		// its pages are inserted. The finally block deletes both files whatever happens.
		File dir = CmUtils.getTemporaryDataDirectory();
		File atdoc = new File(dir, "insertpage.atdoc");
		File state = new File(dir, "insertpage.state");
		IModelManager modelManager = null;
		try {
			InputStream in = CmUtils.getApplicationContext().getContentResolver().openInputStream(uri);
			if (in == null) {
				return;
			}
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(atdoc);
				// The destination comes first in copyStream's argument list.
				CmUtils.copyStream(out, in);
			} finally {
				if (out != null) {
					out.close();
				}
				in.close();
			}
			modelManager = ModelManagerFactory.newModelManager(state, NtDocumentTemplate.KIND_NOTE);
			// Pages are inserted only when the import reports Success.
			if (modelManager != null && CvZippedXMLConvertUtils.importArchivedDoc(atdoc, modelManager,
				CvZippedXMLKind.Hayabusadoc, new HashMap<String, Object>(), null) == CvResult.Import.Success)
			{
				insertPagesFrom(modelManager, _currentPageIndex + 1);
			}
		} catch (IOException | CmException | SecurityException ex) {
			CmLog.error(ex, "NtNoteController.addPageFromUri");
		} finally {
			// The store is closed before its state file is deleted.
			if (modelManager != null) {
				modelManager.close();
			}
			atdoc.delete();
			state.delete();
		}
	}

	/**
	 * 用紙のテンプレート (src のストアの頁) を使う。AddPage は頁を加え、AddCover は表紙を先頭に入れ、
	 * ChangeCover は表紙を入れ替える。それ以外は表示中の頁の用紙・背景・用紙の書式を最初の頁のものにする。
	 */
	public boolean applyFormTemplate(IModelManager src, LibrarySheetViewDialog.SheetChangeType type) {
		IModel template = src.getRootModel().getFirstChild();
		if (template == null) {
			return false;
		}
		// AddPage inserts every template page. Every other type uses only the first template page.
		if (type == LibrarySheetViewDialog.SheetChangeType.AddPage) {
			insertPagesFrom(src, _currentPageIndex + 1);
			return true;
		}
		IModel root = getModel();
		if (type == LibrarySheetViewDialog.SheetChangeType.AddCover || type == LibrarySheetViewDialog.SheetChangeType.ChangeCover) {
			IModel cover = NtDocumentTemplate.copyModel(template, getModelManager());
			EditContext edit = beginEdit(null);
			try {
				// ChangeCover first removes the note's current first page. Both cover types then
				// insert the copy at the front and turn on the front-cover setting, all in one
				// undo step.
				if (type == LibrarySheetViewDialog.SheetChangeType.ChangeCover && root.getChildCount() > 0) {
					root.removeChild(root.getFirstChild());
				}
				root.insertBefore(root.getFirstChild(), cover);
				NtDocumentSettings settings = (NtDocumentSettings)getDocument().getDocumentSettingsForType(SETTINGS_DOCUMENT);
				if (settings != null) {
					settings.setFrontCover(true);
				}
			} finally {
				endEdit(edit);
			}
			restoreChildren(null);
			setCurrentPage(0);
			return true;
		}
		NtPageController page = getCurrentPage();
		if (page == null) {
			return false;
		}
		IModel pageModel = page.getModel();
		EditContext edit = beginEdit(null);
		try {
			// A missing width or height falls back to the default paper size, and a missing print
			// size falls back to the paper size.
			SizeF size = new SizeF(template.getPropertyAsFloat(NtPageController.PROP_WIDTH, NtDocumentTemplate.DEFAULT_PAPER_SIZE.width),
				template.getPropertyAsFloat(NtPageController.PROP_HEIGHT, NtDocumentTemplate.DEFAULT_PAPER_SIZE.height));
			SizeF print = new SizeF(template.getPropertyAsFloat(NtPageController.PROP_PRINT_WIDTH, size.width),
				template.getPropertyAsFloat(NtPageController.PROP_PRINT_HEIGHT, size.height));
			NtPageController.setPaperSizeToModel(pageModel, size, print);
			replaceLayer(pageModel, template, NtLayerController.LayerIndex.BACKGROUND.layerType());
			replaceLayer(pageModel, template, NtLayerController.LayerIndex.FORM.layerType());
		} finally {
			endEdit(edit);
		}
		// The page is reloaded so its controllers pick up the new size and layers.
		page.reloadFromModel(null);
		return true;
	}

	/** PDF の背景の置き方を選んで、表示中の頁に使う (options の EditorActivity、無ければ今の編集画面に選ぶ画面を出す) */
	private void choosePdfLocation(CmContext options) {
		final NtPageController page = getCurrentPage();
		Activity given = (options != null) ? CmUtils.as(options.getExtData("EditorActivity"), Activity.class) : null;
		final Activity activity = (given != null) ? given : NtEditorWindowController.getCurrentActivity();
		// Does nothing unless the current page has a PDF background and there is an activity to
		// show the dialog on.
		if (page == null || activity == null || !page.isBackgroundPDF()) {
			return;
		}
		// Matches the order of the dialog items, so the clicked position picks the matching
		// location string.
		final String[] locations = { "asIs", "center", "fit" };
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.UiAlertDialogTheme);
				builder.setTitle(R.string.Fx_PDF_LOCATION);
				builder.setItems(new CharSequence[] {
					activity.getString(R.string.PdfLocation_AsIs),
					activity.getString(R.string.PdfLocation_Center),
					activity.getString(R.string.PdfLocation_Fit)
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						page.setPdfLocation(locations[which]);
					}
				});
				new UiAlertDialog(builder).show(activity.getFragmentManager(), "PdfLocation");
			}
		});
	}

	//------------------------------------------------------------------------
	// アンドゥ

	/** NtFactoryMaps.registerUndoPerformers が、ドキュメントを開いている間だけアンドゥを受けるようにする */
	void setUndoPerformersRegistered(boolean registered) {
		_undoPerformersRegistered = registered;
	}

	private void performUndo(boolean redo) {
		IModelManager modelManager = getModelManager();
		// Does nothing when there is no step to undo or redo.
		if (redo ? !modelManager.canRedo() : !modelManager.canUndo()) {
			return;
		}
		requestSetFocus(null);
		// The shown page's id is kept so the same page can be shown again after its index moves.
		// If the page no longer exists, the current index is used, and setCurrentPage clamps it.
		String shownId = (_shownPage != null) ? _shownPage.getModel().getId() : null;
		if (redo) {
			modelManager.redo();
		} else {
			modelManager.undo();
		}
		restoreChildren(null);
		// Every page is reloaded, because one undo step can change any page.
		for (DfController page : getChildren()) {
			((NtPageController)page).reloadFromModel(null);
		}
		_linkJumpManager.notifySizeChanged();
		int index = indexOfPageId(shownId);
		setCurrentPage(index >= 0 ? index : _currentPageIndex);
		getDocument().updateUndoRedoCommandState();
	}

	//------------------------------------------------------------------------
	// モード

	public NoteMode getNoteMode() {
		return _noteMode;
	}

	/** getNoteMode と同じ (JUMP_SETTING も返す) */
	public NoteMode getCurrentNoteMode() {
		return _noteMode;
	}

	public NtDocument.EditMode getEditMode() {
		return _editMode;
	}

	private static NtDocument.EditMode editModeOf(NoteMode mode) {
		return (mode == NoteMode.VIEW) ? NtDocument.EditMode.VIEWMODE : NtDocument.EditMode.EDITMODE;
	}

	private void setNoteMode(NoteMode mode) {
		if (mode == null || mode == NoteMode.NONE) {
			return;
		}
		// Leaving jump setting through a mode change hides the location frame and drops the index
		// without storing a location.
		if (_noteMode == NoteMode.JUMP_SETTING) {
			showJumpLocationView(false);
			_jumpSettingIndex = -1;
		}
		changeNoteMode(mode);
	}

	private void changeNoteMode(NoteMode mode) {
		NtDocument.EditMode oldEditMode = _editMode;
		_noteMode = mode;
		// JUMP_SETTING keeps the edit mode that was in force before it.
		if (mode != NoteMode.JUMP_SETTING) {
			_editMode = editModeOf(mode);
		}
		_viewStateDirty = true;
		requestSetFocus(null);
		NtDocument document = getDocument();
		NtCommandManager commandManager = document.getCommandManager();
		if (commandManager != null) {
			commandManager.selectCommand(NtCommand.CMD_SET_NOTEMODE, mode.intValue());
		}
		// The window and the undo/redo state are updated only when switching between view and edit
		// changes the edit mode.
		if (oldEditMode != _editMode) {
			NtEditorWindowController window = document.getWindowController();
			if (window != null) {
				window.notifyEditModeChanged(_editMode);
			}
			document.updateUndoRedoCommandState();
		}
	}

	public boolean isDetailWindowMode() {
		return _detailWindowMode;
	}

	public void setDetailWindowMode(boolean detailWindowMode) {
		_detailWindowMode = detailWindowMode;
	}

	//------------------------------------------------------------------------
	// ズーム

	public float getZoom() {
		Viewport viewport = getViewport();
		// Without a viewport, reports the initial zoom, or 1 when none is stored.
		return (viewport != null) ? viewport.getZoom() : (_initialZoom > 0 ? _initialZoom : 1);
	}

	/** animated は、この Viewport では使わない */
	public void setZoom(float zoom, boolean animated) {
		Viewport viewport = getViewport();
		if (viewport != null) {
			viewport.setZoom(zoom);
			_zoomApplied = true;
		}
	}

	/** 頁の幅 (entire なら頁全体) が画面に収まる倍率 */
	private float fitZoom(NtPageController page, boolean entire) {
		Viewport viewport = getViewport();
		float w = (viewport != null) ? viewport.getWidth() : 0;
		float h = (viewport != null) ? viewport.getHeight() : 0;
		// If the viewport has no size yet, the display size is used instead. Example: a width of
		// 800 and a paper width of 600 give about 1.33. With entire, a height of 1000 and a paper
		// height of 900 give the smaller value, about 1.11.
		if (w <= 0 || h <= 0) {
			SizeF display = getDocument().getDisplaySize();
			w = display.width;
			h = display.height;
		}
		float zoom = w / page.getPaperWidth();
		return entire ? Math.min(zoom, h / page.getPaperHeight()) : zoom;
	}

	private void zoomToFit(boolean entire) {
		NtPageController page = getCurrentPage();
		Viewport viewport = getViewport();
		if (page == null || viewport == null) {
			return;
		}
		// The top edge in page coordinates is recorded before zooming. A width fit keeps that
		// vertical position, while an entire-page fit scrolls to the top.
		float top = viewport.getStage().stageToSprite(viewport.getContentOffset()).y;
		setZoom(fitZoom(page, entire), false);
		page.setViewportOffset(new PointF(0, entire ? 0 : top), false);
	}

	//------------------------------------------------------------------------
	// リンクジャンプ

	public synchronized NtLinkJumpManager getLinkJumpManager() {
		// 画面は initSheet より先に結び付くことがある (NtDocument.init の addMainView)
		if (_linkJumpManager == null && getModel() != null) {
			// Requires the root model. Before a model exists, the manager stays null.
			_linkJumpManager = new NtLinkJumpManager(getModel());
		}
		return _linkJumpManager;
	}

	/** 表示中の場所 (頁と、画面の左上の頁の座標、倍率) */
	private NtLinkJumpManager.LinkJump currentLocation() {
		NtPageController page = getCurrentPage();
		Viewport viewport = getViewport();
		if (page == null || viewport == null) {
			return null;
		}
		// Stored in page coordinates together with the zoom, so a jump restores the same view even
		// when the zoom differs.
		PointF offset = viewport.getStage().stageToSprite(viewport.getContentOffset());
		return new NtLinkJumpManager.LinkJump(page.getModel().getId(), offset.x, offset.y, viewport.getZoom());
	}

	private void jumpTo(NtLinkJumpManager.LinkJump jump) {
		int index = (jump != null) ? indexOfPageId(jump.pageId) : -1;
		if (index < 0) {
			return;
		}
		// setZoom also marks the zoom as applied, so a later showPage does not override the jump's
		// zoom.
		setZoom(jump.zoom, false);
		// On the shown page the offset applies at once. Otherwise it waits as the pending offset
		// until the target page is shown.
		if (getPage(index) == _shownPage) {
			_shownPage.setViewportOffset(new PointF(jump.x, jump.y), false);
		} else {
			_pendingOffset = new PointF(jump.x, jump.y);
			setCurrentPage(index);
		}
	}

	private void addLinkJump() {
		NtLinkJumpManager.LinkJump jump = currentLocation();
		if (jump != null) {
			EditContext edit = beginEdit(null);
			try {
				// Added as one undo step. Command states are refreshed afterwards, because the
				// number of jumps may have changed from zero.
				_linkJumpManager.add(jump);
			} finally {
				endEdit(edit);
			}
			updateCommandStates();
		}
	}

	private void deleteLinkJump(int index) {
		EditContext edit = beginEdit(null);
		try {
			_linkJumpManager.remove(index);
		} finally {
			endEdit(edit);
		}
		updateCommandStates();
	}

	/** リンクジャンプ index の場所を決め直すモードに入る。場所の枠をタップすると決まる */
	private void startJumpSetting(int index) {
		// An index with no link jump leaves the mode unchanged.
		if (_linkJumpManager.getLinkJump(index) == null) {
			return;
		}
		// The mode is remembered only on entry, so starting again while already in jump setting
		// keeps the original mode.
		if (_noteMode != NoteMode.JUMP_SETTING) {
			_modeBeforeJumpSetting = _noteMode;
		}
		_jumpSettingIndex = index;
		// Jumps to the stored location before changing mode, so the user adjusts from where that
		// jump currently points.
		jumpTo(_linkJumpManager.getLinkJump(index));
		changeNoteMode(NoteMode.JUMP_SETTING);
		showJumpLocationView(true);
	}

	/** 場所を決めるモードを終える。commit なら表示中の場所をリンクジャンプに入れる */
	private void endJumpSetting(boolean commit) {
		if (_noteMode != NoteMode.JUMP_SETTING) {
			return;
		}
		showJumpLocationView(false);
		NtLinkJumpManager.LinkJump jump = currentLocation();
		// The location is stored only on commit, with a valid index and a visible location.
		// Otherwise only the previous mode comes back.
		if (commit && jump != null && _jumpSettingIndex >= 0) {
			EditContext edit = beginEdit(null);
			try {
				_linkJumpManager.set(_jumpSettingIndex, jump);
			} finally {
				endEdit(edit);
			}
			_linkJumpManager.notifySizeChanged();
		}
		_jumpSettingIndex = -1;
		changeNoteMode(_modeBeforeJumpSetting);
	}

	/** Activity を作り直した後、場所を決めるモードの枠を出し直す */
	public void resumeJumpSettingMode() {
		if (_noteMode == NoteMode.JUMP_SETTING) {
			showJumpLocationView(true);
		}
	}

	private void showJumpLocationView(final boolean show) {
		final INtEditor editor = getDocument().getEditorDelegate();
		if (editor == null) {
			return;
		}
		// The frame's visibility and click handler change on the UI thread. Tapping the frame
		// commits the current location.
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				RelativeLayout view = editor.GetJumpLocationView();
				if (view == null) {
					return;
				}
				view.setVisibility(show ? View.VISIBLE : View.GONE);
				view.setOnClickListener(show ? new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						endJumpSetting(true);
					}
				} : null);
			}
		});
	}

	//------------------------------------------------------------------------
	// フォーカスとユニット

	public NtUnitController getFocusUnit() {
		return _focusUnit;
	}

	@Override
	public void requestSetFocus(Object target) {
		// Any target that is not a unit controller clears the focus.
		requestSetFocus((target instanceof NtUnitController) ? (NtUnitController)target : null, null);
	}

	/** unit にフォーカスを移す (null なら外す) */
	public void requestSetFocus(NtUnitController unit, NtFocusOption option) {
		NtUnitController old;
		// Swapped under the lock, but the callbacks run outside it. The old unit loses focus
		// before the new unit gains it.
		synchronized (this) {
			old = _focusUnit;
			if (old == unit) {
				return;
			}
			_focusUnit = unit;
		}
		if (old != null) {
			old.onFocusChanged(false, null);
		}
		if (unit != null) {
			unit.onFocusChanged(true, option);
		}
	}

	/** 表示中の頁の書き込みユニット */
	public NtUnitController getCurrentRootUnitController() {
		NtPageController page = getCurrentPage();
		return (page != null) ? page.getCurrentRootUnitController() : null;
	}

	/** レイヤを作ってある頁から、モデルの ID が unitId のユニットを探す。無ければ null */
	public NtUnitController findUnitById(String unitId) {
		for (DfController page : getChildren()) {
			NtUnitController unit = findUnit(page, unitId);
			if (unit != null) {
				return unit;
			}
		}
		return null;
	}

	/**
	 * Depth-first search through every controller below the page. Pages without built layers have
	 * no unit children to find.
	 */
	private static NtUnitController findUnit(DfController controller, String unitId) {
		for (DfController child : controller.getChildren()) {
			if (child instanceof NtUnitController && child.getModel().getId().equals(unitId)) {
				return (NtUnitController)child;
			}
			NtUnitController unit = findUnit(child, unitId);
			if (unit != null) {
				return unit;
			}
		}
		return null;
	}

	/** テキストを表示中の頁のテキストユニットにする (書き込みユニットが CMD_INTERNAL_ADD_TEXT_UNIT で受ける) */
	public void createTextUnitFromPlainText(String text, Object location) {
		NtUnitController root = getCurrentRootUnitController();
		if (root != null) {
			CmContext options = new CmContext();
			options.setExtData("insText", text);
			options.setExtData("location", location);
			root.performCommand(NtCommand.CMD_INTERNAL_ADD_TEXT_UNIT, options);
		}
	}

	/** テキストの位置を決めるビュー (頁を変えるときに取り消す) */
	public void setSetTextLocationViewSettings(NtSetTextLocation setTextLocation) {
		_setTextLocation = setTextLocation;
	}

	private void cancelSetTextLocation() {
		// The view is captured now, so a later setSetTextLocationViewSettings does not change
		// which view is cancelled.
		final NtSetTextLocation view = _setTextLocation;
		if (view != null) {
			CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
				@Override
				public void run() {
					view.cancel();
				}
			});
		}
	}

	//------------------------------------------------------------------------
	// 編集の状態

	/** 編集の状態 (?editstatus) の key の Map。無ければ null */
	public Map<String, Object> getEditValueAsDictionary(String key) {
		IModel status = getModel().getPropertyAsModel(NtDocumentEditor.EDIT_STATUS_PROPERTY);
		return (status != null) ? status.getPropertyAsDictionary(key) : null;
	}

	public VcRecordingsController getRecordingsController() {
		return _recordingsController;
	}

	/** 保存の前: 表示の状態をモデルに書く (頁とモードは変わったときだけ、倍率と位置は同じ値なら書かれない) */
	public void onStateDataSaving() {
		IModel status = getModel().getPropertyAsModel(NtDocumentEditor.EDIT_STATUS_PROPERTY);
		NtPageController page = getCurrentPage();
		Viewport viewport = getViewport();
		if (status == null || page == null) {
			return;
		}
		// Example: after a page change and a save, a second save without further changes leaves
		// the stored page and mode as they are.
		if (_viewStateDirty) {
			status.setProperty(STATUS_CURRENT_PAGE, page.getModel().getId());
			// JUMP_SETTING is never saved. The mode it will return to is saved instead.
			NoteMode mode = (_noteMode == NoteMode.JUMP_SETTING) ? _modeBeforeJumpSetting : _noteMode;
			status.setProperty(STATUS_NOTE_MODE, mode.intValue());
		}
		// Offset and zoom are saved only while the viewport shows the current page, so a page
		// still being built does not store the old page's offset.
		if (viewport != null && page == _shownPage) {
			PointF offset = viewport.getStage().stageToSprite(viewport.getContentOffset());
			status.setProperty(STATUS_OFFSET_X, offset.x);
			status.setProperty(STATUS_OFFSET_Y, offset.y);
			getModel().setProperty(PROP_ZOOM, viewport.getZoom());
		}
	}

	/** 保存した後: 表示の状態は書いたものと同じになった */
	public void onStateDataSaved() {
		_viewStateDirty = false;
	}

	/** メモリが足りない: 表示中の頁のほかはレイヤを捨てる */
	public void onMemoryWarning() {
		releasePages(0);
	}

	@Override
	public void preDestroyController(ControllerContext context) {
		// Shuts the viewport down and clears focus before the base class destroys the controllers.
		shutdownViewport();
		requestSetFocus(null);
		super.preDestroyController(context);
	}

	//------------------------------------------------------------------------
	// コマンド

	/** 頁とリンクジャンプのコマンドの有効状態を画面に伝え直す */
	private void updateCommandStates() {
		NtCommandManager commandManager = getDocument().getCommandManager();
		if (commandManager == null) {
			return;
		}
		// These eight commands depend on the page index, the page clipboard and the link jumps, so
		// they are re-evaluated after any of those changes.
		NtCommand[] commands = { NtCommand.CMD_PAGE_BACKW, NtCommand.CMD_PAGE_FORW, NtCommand.CMD_PAGE_DELETE,
			NtCommand.CMD_PAGE_CUT, NtCommand.CMD_PAGE_PASTE, NtCommand.CMD_JUMP_LIST_MODE,
			NtCommand.CMD_JUMP_BACKW, NtCommand.CMD_JUMP_FORW };
		for (NtCommand command : commands) {
			commandManager.enableCommand(command, NtCommandManager.Grayout.AUTO);
		}
	}

	private int intOption(CmContext options, String key, int defaultValue) {
		Object value = (options != null) ? options.getExtData(key) : null;
		// Without options or a value, the default is returned unchanged.
		return (value != null) ? CmUtils.toInt(value) : defaultValue;
	}

	@Override
	public boolean performCommand(NtCommand command, CmContext options) {
		switch (command) {
		case CMD_SET_NOTEMODE:
			// The mode must come as a NoteMode object under index, not as an int.
			if (options != null && options.getExtData(OPT_INDEX) instanceof NoteMode) {
				setNoteMode((NoteMode)options.getExtData(OPT_INDEX));
			}
			return true;
		case CMD_PAGE_BACKW:
			setCurrentPage(_currentPageIndex - 1);
			return true;
		case CMD_PAGE_FORW:
			setCurrentPage(_currentPageIndex + 1);
			return true;
		case CMD_PAGE_JUMP:
			// Without an index, the current page is redisplayed.
			setCurrentPage(intOption(options, OPT_INDEX, _currentPageIndex));
			return true;
		case CMD_NEW_PAGE:
			addNewPage();
			return true;
		case CMD_PAGE_COPY:
			copyPages(targetPages(options));
			updateCommandStates();
			return true;
		case CMD_PAGE_CUT: {
			List<Integer> pages = targetPages(options);
			copyPages(pages);
			deletePages(pages);
			return true;
		}
		case CMD_PAGE_PASTE:
			pastePages();
			return true;
		case CMD_PAGE_DELETE:
			deletePages(targetPages(options));
			return true;
		case CMD_PAGE_MOVE:
			// Without a to value, the pages move to the current index, counted among the remaining
			// pages.
			movePages(targetPages(options), intOption(options, OPT_TO, _currentPageIndex));
			return true;
		case CMD_INTERNAL_ADD_PAGE:
			if (options != null && options.getExtData("insPage") instanceof Uri) {
				addPageFromUri((Uri)options.getExtData("insPage"));
			}
			return true;
		case CMD_UNDO:
		case CMD_REDO:
			// While undo is not registered, the command is ignored but still reported as handled.
			if (_undoPerformersRegistered) {
				performUndo(command == NtCommand.CMD_REDO);
			}
			return true;
		case CMD_ZOOM_ENTIRE_PAPER:
			zoomToFit(true);
			return true;
		case CMD_ZOOM_FIT_PAPER_WIDTH:
			zoomToFit(false);
			return true;
		case CMD_PDF_LOCATION:
			choosePdfLocation(options);
			return true;
		case CMD_MEMORY_LOCATION:
			addLinkJump();
			return true;
		case CMD_DELETE_JUMP:
			deleteLinkJump(intOption(options, OPT_INDEX, -1));
			return true;
		case CMD_MOVE_JUMP:
			startJumpSetting(intOption(options, OPT_INDEX, -1));
			return true;
		case CMD_JUMP_JUMP:
			// An index with no link jump leaves jumpTo with nothing to do.
			jumpTo(_linkJumpManager.getLinkJump(intOption(options, OPT_INDEX, -1)));
			return true;
		case CMD_EXIT_JUMP_SETTING_MODE:
			endJumpSetting(false);
			return true;
		case CMD_JUMP_BACKW:
		case CMD_JUMP_FORW:
		// Shown or run by the editor on the UI thread. The jump list replaces the page list.
		case CMD_JUMP_LIST_MODE: {
			final NtCommand jumpCommand = command;
			final INtEditor editor = getDocument().getEditorDelegate();
			if (editor != null) {
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						if (jumpCommand == NtCommand.CMD_JUMP_BACKW) {
							editor.performLinkJumpBackward();
						} else if (jumpCommand == NtCommand.CMD_JUMP_FORW) {
							editor.performLinkJumpForward();
						} else {
							editor.setPageListViewStatus(View.GONE);
							editor.setJumpListViewStatus(View.VISIBLE);
						}
					}
				});
			}
			return true;
		}
		default:
			break;
		}
		// 録音・インデックス
		if (_recordingsController != null && _recordingsController.performCommand(command, options)) {
			return true;
		}
		// The focused unit goes first, and the root unit is skipped when it is the focused unit,
		// so no unit runs the command twice.
		NtUnitController focus = _focusUnit;
		if (focus != null && focus.performCommand(command, options)) {
			return true;
		}
		NtUnitController root = getCurrentRootUnitController();
		return root != null && root != focus && root.performCommand(command, options);
	}

	@Override
	public boolean processEnableCommand(NtCommand command, boolean enabled) {
		// Uses |= so both units are always notified, and the result is true if either one handled
		// the command.
		boolean ret = false;
		NtUnitController focus = _focusUnit;
		if (focus != null) {
			ret |= focus.processEnableCommand(command, enabled);
		}
		NtUnitController root = getCurrentRootUnitController();
		if (root != null && root != focus) {
			ret |= root.processEnableCommand(command, enabled);
		}
		return ret;
	}

	@Override
	public boolean processSelectCommand(NtCommand command, int selected) {
		boolean ret = false;
		NtUnitController focus = _focusUnit;
		if (focus != null) {
			ret |= focus.processSelectCommand(command, selected);
		}
		NtUnitController root = getCurrentRootUnitController();
		if (root != null && root != focus) {
			ret |= root.processSelectCommand(command, selected);
		}
		return ret;
	}

	@Override
	public boolean processInhibitCommand(NtCommand command) {
		switch (command) {
		case CMD_PAGE_BACKW:
			// Back is inhibited on the first page and forward on the last, and with a single page
			// both are.
			return _currentPageIndex <= 0;
		case CMD_PAGE_FORW:
			return _currentPageIndex >= getNumberOfPages() - 1;
		case CMD_PAGE_CUT:
		case CMD_PAGE_DELETE:
			// Mirrors deletePages, which refuses to remove the last page.
			return getNumberOfPages() <= 1;
		case CMD_PAGE_PASTE:
			return !hasPageClipboard();
		case CMD_UNDO:
		case CMD_REDO:
			return !_undoPerformersRegistered;
		case CMD_JUMP_BACKW:
		case CMD_JUMP_FORW:
		case CMD_JUMP_JUMP:
		case CMD_JUMP_LIST_MODE:
		case CMD_DELETE_JUMP:
		case CMD_MOVE_JUMP:
			// Every link-jump command is inhibited until a jump exists.
			return _linkJumpManager == null || _linkJumpManager.getCount() == 0;
		case CMD_EXIT_JUMP_SETTING_MODE:
			return _noteMode != NoteMode.JUMP_SETTING;
		default:
			break;
		}
		// Commands not handled here are inhibited when either the focused unit or the current
		// page's root unit inhibits them.
		NtUnitController focus = _focusUnit;
		if (focus != null && focus.processInhibitCommand(command)) {
			return true;
		}
		NtUnitController root = getCurrentRootUnitController();
		return root != null && root != focus && root.processInhibitCommand(command);
	}
}
