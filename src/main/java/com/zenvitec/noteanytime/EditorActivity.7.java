package com.zenvitec.noteanytime;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.IntentContent;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.lb.LbInAppPurchaseManager;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtPenTemplate;
import com.zenvitec.nt.NtSetTextLocation;
import com.zenvitec.nt.NtSystemPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.HistoryBarDriver;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.WebPageActivity;
import com.zenvitec.ui.dialog.DocumentThumbnail;
import com.zenvitec.ui.dialog.PaperBackground;
import com.zenvitec.ui.dialog.ShapeList;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.library.item.LibraryViewDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EditorActivity extends Activity
	implements MenuEventListener, ActionBarButton.IActionBarContainer, INtEditor, HistoryBarDriver.OnHistoryBarHeightChangeListener {

	public enum RequestCode {
		AddImageUnit(1),
		EditImage(2),
		AddByCamera(4),
		GetImage(5),
		InAppPurchase(6),	////< 購入用
		AddWebPage(7),		////< Webページを開く
		UpdateWebPage(8),
		DocThumbnailImage(9),	////< 文書のサムネイル
		ExtensionKit(10),
		ExtensionKitCallGooglePlay(11),
		Unknown(-1),	// 不明なリクエストの振り分け先
		;
		
		private int _intValue;
		
		private RequestCode(int intValue) {
			_intValue = intValue;
		}
		
		public int intValue() {
			return _intValue;
		}
		
		/**
		 * Any code not in the table, including codes from unrelated requests, maps to Unknown
		 * instead of throwing.
		 */
		public static RequestCode valueOf(int intValue) {
			for(RequestCode value : RequestCode.values()) {
				if(value.intValue() == intValue) return value;
			}
			return Unknown;
		}
	}
	
	public void openActivity(RequestCode requestCode, Intent intent) {
		// Clears any callback left by a deprecated openActivity, so a stale callback never
		// receives this request's result.
		_onActivityResults = null;
		try {
			startActivityForResult(intent, requestCode.intValue());
		} catch(Throwable e) {
			//ActivityNotFoundExceptionが出るおそれがある
			CmLog.error(e, "cannot start activity.");
		}
	}
	
	@Deprecated
	public static abstract class OnActivityResult {
		public abstract void onActivityResult(RequestCode requestCode, int resultCode, Intent data);
		protected void execCommand(NtCommand command, CmContext cmCtx) {
			NtEditorWindowController.getInstance().getCommandManager().execCommand(command, cmCtx);
		}
	}
	private OnActivityResult _onActivityResults = null;
	
	@Deprecated
	public void openActivity(final RequestCode requestCode, Intent intent, final OnActivityResult onActivityResult) {
		_onActivityResults = onActivityResult;
		
		startActivityForResult(intent, requestCode.intValue());
	}
	
	@Deprecated
	public void openActivity(final RequestCode requestCode, PendingIntent intent, final OnActivityResult onActivityResult) 
		throws IntentSender.SendIntentException  {
		_onActivityResults = onActivityResult;

		startIntentSenderForResult(intent.getIntentSender(), requestCode.intValue(), new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
	}

	/*
	 * onActivityResultの横取り用
	 */
	protected void _onActivityResult(int requestCode, int resultCode, Intent data) {
		// Registers this activity again before any callback runs, so code reached from the
		// callback finds this activity as the current one.
		UiCurrentActivityManager.getInstance().registerActivity(this);
		// The callback runs at most once and is then cleared, so a later result of another request
		// does not reach it.
		if(_onActivityResults != null) {
			_onActivityResults.onActivityResult(RequestCode.valueOf(requestCode), resultCode, data);
			_onActivityResults = null;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		NtEditorWindowController editorWindow = NtEditorWindowController.getInstance();
		// With no editor window nothing can take the result, so it is dropped, including a
		// purchase result.
		if (editorWindow == null) {
			return;
		}
		// Purchase results go to the purchase manager whatever the result code; every other
		// request is handled only on RESULT_OK, so cancelled picks are ignored.
		if (RequestCode.valueOf(requestCode) == RequestCode.InAppPurchase) {
			LbInAppPurchaseManager.getInstance().handleActivityResult(requestCode, resultCode, data);
		} else if (resultCode == RESULT_OK) {
			CmContext cmCtx = null;
			NtCommand command = NtCommand.CMD_INVALID;
			switch (RequestCode.valueOf(requestCode)) {
			case AddWebPage:
				cmCtx = new CmContext();
				cmCtx.setExtData("url", data.getStringExtra("url"));
				cmCtx.setExtData("imageSource", WebPageActivity.capturedBlob);
				command = NtCommand.CMD_ADD_WEB_UNIT;
				break;
			case UpdateWebPage:
				cmCtx = new CmContext();
				cmCtx.setExtData("unitId", data.getStringExtra("unitId"));
				cmCtx.setExtData("url", data.getStringExtra("url"));
				cmCtx.setExtData("imageSource", WebPageActivity.capturedBlob);
				command = NtCommand.CMD_INTERNAL_UPDATE_WEB_PAGE;
				break;
			case AddImageUnit:
				cmCtx = new CmContext();
				cmCtx.setExtData("imageSource", data.getData());
				command = NtCommand.CMD_INTERNAL_ADD_IMAGE_UNIT;
				break;
			case AddByCamera:
				cmCtx = new CmContext();
				// s_photoFile is static because the camera app may run long enough for this
				// activity to be recreated, and the path has to survive until the result comes
				// back. It is cleared once handed over, so each capture uses a fresh file.
				cmCtx.setExtData("imageSource", s_photoFile);
				if (s_saveToGallery) {
					CmUtils.registerImageToGallery(s_photoFile.getPath(), null);
				} else {
					// ギャラリーに保存しない場合は取り込み後に一時ファイルを削除する
					cmCtx.setExtData("deleteFile", true);
				}
				s_photoFile = null;
				command = NtCommand.CMD_INTERNAL_ADD_IMAGE_UNIT;
				break;
			// This case only hands the picked image to the open PaperBackground fragment; command
			// stays CMD_INVALID, so nothing is queued. If the fragment is gone, the result is
			// dropped.
			case GetImage:
				{
					PaperBackground fragment = (PaperBackground) getFragmentManager().findFragmentByTag("PaperBackground");
					if (fragment != null) {
						fragment.setSelectImage(data.getData());
					}
					break;
				}
			// This case has no break: it falls into default, which forwards the result to
			// _onActivityResult and returns early.
			case DocThumbnailImage:
				{
					DocumentThumbnail fragment = (DocumentThumbnail) getFragmentManager().findFragmentByTag(DocumentThumbnail.TAG);
					if (fragment != null) {
						fragment.setSelectImage(data.getData());
					}
				}
			// Also reached by falling through from DocThumbnailImage, so after the thumbnail image
			// is set the result is still passed to _onActivityResult and the method returns here
			// without running a command.
			default:
				_onActivityResult(requestCode, resultCode, data);
				return;
			}
			if (NtCommand.CMD_INVALID != command) {
				// Commands go through _firstJob, so a result that arrives before the editor can
				// run commands is queued rather than lost.
				_firstJob.addOrExecute(command, cmCtx);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/*package*/ FirstJob		_firstJob                    = new FirstJob();
	/*package*/ NtSetTextLocation	    _textUnitLocation = null;		// テキストユニット表示位置指定UI
	/*package*/ NtEditorWindowController _editorWindow = null;

	void zoomAt(float amount, PointF point) {
		NtNoteController sheet = getMainSheet();
		if(sheet != null) {
			Viewport vp   = sheet.getViewport();
			Stage   stage = vp.getStage();

			NtPageController page = sheet.getCurrentPage();

			PointF offset = vp.getContentOffset();
						   offset = stage.stageToSprite(offset);
			// Keeps the point under the gesture fixed while zooming. With amount 2, point.x 100
			// and offset.x 300, the new offset.x is 100 + 200/2 = 200. The offset is first turned
			// into sprite coordinates so it is in the same space as point.
			offset.x = point.x + ((offset.x - point.x)/amount); 
			offset.y = point.y + ((offset.y - point.y)/amount); 

			sheet.setZoom(sheet.getZoom()*amount, true);

			// The offset is set after the zoom changes, so it is applied at the new scale.
			page.setViewportOffset(offset, false);
		}
	}

	@Override
	public void closeDetailWindowAndEnsurePenMode() {
		closeDetailWindow();
		NtNoteController sheet = getMainSheet();
		if (sheet != null) {
			// In text mode the switch to pen is always sent. In other modes it is sent only when
			// the sheet is not in EDITMODE.
			NtNoteController.NoteMode notemode = sheet.getNoteMode();
			if (notemode == NtNoteController.NoteMode.TEXT) {
				CmContext cmCtx = new CmContext();
				cmCtx.setExtData("index", NtNoteController.NoteMode.PEN);
				NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, cmCtx);
			} else {
				NtDocument.EditMode editmode = sheet.getEditMode();
				if( editmode != NtDocument.EditMode.EDITMODE ){
					CmContext cmCtx = new CmContext();
					cmCtx.setExtData("index", NtNoteController.NoteMode.PEN);
					NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, cmCtx);
				}
			}
		}
	}
	
	/** ライブラリからイメージ画像を選択する */
	@Override
	public void selectImageAndAddUnit() {
		closeDetailWindowAndEnsurePenMode();
		
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		final String title = getResources().getString(R.string.Library_Select_PhotoLibrary);
		openActivity(RequestCode.AddImageUnit, Intent.createChooser(intent, title));
	}
	
	/**
	 * Loops until it finds a name that does not exist yet. Names go tempIdent+date, then
	 * tempIdent+date+"0", tempIdent+date+"1", and so on, e.g. IMG_<date>.JPG, IMG_<date>0.JPG. The
	 * check and the later create are not atomic.
	 */
	File createUniqueFile(String tempIdent, String fileExtension, File directory) {
		String dateString = CmUtils.getDateStringNow();
		String tempFilePostfix = dateString;
		int suffix = 0;
		while (true) {
			String filename = tempIdent + tempFilePostfix + fileExtension;
			String path = directory.getPath() + "/" + filename;
			File file = new File(path);
			if (!file.exists()) {
				return file;
			}
			tempFilePostfix = dateString + Integer.toString(suffix);
			++suffix;
		}
	}
	
	/** カメラで撮影した画像の保存先 */
	static boolean s_saveToGallery = false;
	static File  s_photoFile     = null;

	/** カメラで画像を撮影してそのイメージを乗せる */
	@Override
	public void captureImageAndAddUnit() {
		closeDetailWindowAndEnsurePenMode();
	
		// ギャラリーに保存するか?
	    s_saveToGallery = NtUserDefaults.getInstance().getBoolValue("SaveCameraRoll", true);
	        
		final boolean isSDCardMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		File directory = null;
		if (isSDCardMounted) {
			// ギャラリーに保存する場合は"Pictures"ディレクトリ、取得できなければ外部キャッシュに作成する
			if (s_saveToGallery) {
				directory = CmUtils.getPictureDir();
			}
			if (directory == null) {
				// If the gallery directory cannot be had, the photo goes to a cache directory and
				// is deleted after import instead of being registered in the gallery.
				s_saveToGallery = false;
				directory = getExternalCacheDir();
			}
		} 
		// Falls back to internal cache when external storage is not mounted or gives no directory,
		// so directory is never null when the file is created.
		if (directory == null) {
			s_saveToGallery = false;
			directory = getCacheDir();
		}
	
		// ファイル名を決定し、File オブジェクトを生成
		s_photoFile = createUniqueFile("IMG_", ".JPG", directory);
		
		final Uri capturedImageUri = Uri.fromFile(s_photoFile);  // 撮影された画像を保存するファイルのURLを生成
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri); // インテントにファイルのURLを指定
		openActivity(RequestCode.AddByCamera, intent);
	}

	/** Webページを追加する */
	@Override
	public void addWebPage() {
		closeDetailWindowAndEnsurePenMode();
		this.prepareWebPage(null, null);
	}

	// unitId指定時は既存のWebユニットを更新する
	@Override
	public void prepareWebPage(final String unitId, String initUrl) {
		// The captured image is cleared before the page opens, so a result never carries the image
		// of an earlier visit.
		WebPageActivity.capturedBlob = null;
		Intent intent = new Intent(this, WebPageActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
        if (initUrl == null) {
            initUrl = "http://www.google.com";
        }
        RequestCode requestcode = RequestCode.AddWebPage;
        intent.putExtra("url", initUrl);
        // Giving unitId turns this into an update: the result comes back as UpdateWebPage with the
        // id to replace.
        if(unitId != null) {
	        intent.putExtra("unitId", unitId);
	        requestcode = RequestCode.UpdateWebPage;
        }
		openActivity(requestcode, intent);
	}

	@Override
	public void selectDocThumbnailImage() {
		// 現在のアクティビティを取得
		EditorActivity activity = (EditorActivity)NtEditorWindowController.getCurrentActivity();
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		final String title = getResources().getString(R.string.Documentsetting_Thumbnail);
		activity.openActivity(RequestCode.DocThumbnailImage, Intent.createChooser(intent, title));
	}
	
	@Override
	public void selectImageForPaperBackground() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		final String title = getResources().getString(R.string.SheetBackGround_Image);
		openActivity(RequestCode.GetImage, Intent.createChooser(intent, title));
	}
	// ライブラリからのパーツ追加画面
	@Override
	public void addPartsFromLibrary(final CmContext cmCtx) {
        FragmentManager fm = getFragmentManager();

		String fragmentTag = "NtEditorWindowController" + "#handlePutInParts";
		// A dialog with this tag already showing means it is open, so a second tap does nothing.
		// The notice and the library dialog share the tag for the same reason.
		if (fm.findFragmentByTag(fragmentTag) == null) {
			closeDetailWindowAndEnsurePenMode();

            NtUserDefaults ud = NtUserDefaults.getInstance();
            // ライブラリの初期化が終わっていなければ案内を表示する
            if (ud.getIntValue("LibraryItemVersion", -1) != 4) {
                Resources resources = getResources();
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(NtEditorWindowController.getCurrentActivity(), R.style.UiAlertDialogTheme);
                dlgBuilder.setTitle(resources.getString(R.string.Library_Title));
                dlgBuilder.setMessage(resources.getString(R.string.Library_Msg_Initializing));
                dlgBuilder.setPositiveButton(resources.getString(R.string.Msg_OK), null);
                UiAlertDialog dlg = new UiAlertDialog(dlgBuilder);
                dlg.show(fm, fragmentTag);
            } else {
                LibraryViewDialog dialog = new LibraryViewDialog();
                dialog.setCmContext(cmCtx);
                dialog.show(fm, fragmentTag);
            }
		}
	}

	// 図形追加画面
	@Override
	public void addShape(final CmContext cmCtx) {

		FragmentManager fm = getFragmentManager();
		String fragmentTag = "NtEditorWindowController"+"#handlePutInShape";

		if(fm.findFragmentByTag(fragmentTag) == null) {
			closeDetailWindowAndEnsurePenMode();
			
			ShapeList dlg = null;
			NtUserDefaults ud = NtUserDefaults.getInstance();
			
			List<Object> temp = (List<Object>)ud.getListValue("ShapeLineDash");
			List<Float> lineDash = null;
			if(temp != null) {
				lineDash = new ArrayList<Float>(temp.size());
				for (int i = 0; i < temp.size(); i++) {
					lineDash.add(CmUtils.toFloat(temp.get(i)));
				}
			}
			List<Integer> lineColors = (List<Integer>)ud.getListValue("ShapeLineColors");
			float lineAlpha = ud.getFloatValue("ShapeLineAlpha", 1);
			float lineWidth = ud.getFloatValue("ShapeLineWidth", 1);
			String fillType = ud.getStringValue("ShapeFillType");
			List<Integer> fillColors = (List<Integer>)ud.getListValue("ShapeFillColors");
			float fillAlpha = ud.getFloatValue("ShapeFillAlpha", 1);
			String arrowType = ud.getStringValue("ShapeArrowType");
			String arrowKinds = ud.getStringValue("ShapeArrowKinds");
			
			String penId;

			// A saved line dash selects the standard2 pen template; without one, standard1 is
			// used.
			if (lineDash == null) {
				penId = "com.zenvitec.pen.builtin.standard1";
			} else {
				penId = "com.zenvitec.pen.builtin.standard2";
			}
			
			NtSystemPenSettings systemPenSettings = (NtSystemPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemPenSettings");
			NtPenTemplate penTemplate = systemPenSettings.getPenTemplateById(penId);
			NtPenStyle style = penTemplate.getDefaultStyle();
			
			// With no saved line colors, a default blue with alpha and width 1 is used and also
			// written into both pen color histories, so the pickers start from it.
			if (lineColors == null) {
				lineColors = new ArrayList<Integer>() {{
				     add(Color.argb(255, 0, 122, 255));
				}};
				lineAlpha = 1;
				lineWidth = 1;
				NtInkManager.saveColorHistory(lineColors, "SetPenColorHistoryStandard");
				NtInkManager.saveColorHistory(lineColors, "SetPenColorHistoryGradation");
			}
			if (lineColors != null) {
				style.setInkColors(lineColors);
				style.setLineColor(style.getInkColors().get(0));
				style.inkType = "standard";
				style.lineAlpha = lineAlpha;
				style.lineWidth = lineWidth;
				style.lineDash = lineDash;
			}
				
			if (fillColors == null) {
				fillColors = new ArrayList<Integer>() {{
				     add(Color.argb(255, 195, 255, 255));
				}};
				fillAlpha = 1;
				NtInkManager.saveColorHistory(fillColors, "ShapeFillColorHistory");
			}
			if (fillColors != null) {
				// Without a saved fill type, more than one fill color means gradation and a single
				// color means standard.
				if (fillType == null) {
					if (fillColors.size() > 1) {
						style.fillType = "gradation";
					} else {
						style.fillType = "standard";
					}
				} else {
					style.fillType = fillType;
				}
				style.setFillColors(fillColors);
				style.fillAlpha = fillAlpha;
			}
			
			style.hasArrow = true;
			// With no saved arrow type, both type and kinds are reset together, so a saved kinds
			// value is not used without its type.
			if (arrowType == null) {
				arrowType = "none";
				arrowKinds = "default";
			}
			if (arrowType != null) {
				style.arrowType = arrowType;
				style.arrowKinds = arrowKinds;
			}
	
			dlg = new ShapeList(style);
			
			dlg.setCmContext(cmCtx);
			dlg.show(fm, fragmentTag);
		}
	}
	
	private void ensureEditMode() {
		// ペンモードにしてペンツールを選択する
		CmContext cmCtx = new CmContext();
		cmCtx.setExtData("index", NtNoteController.NoteMode.PEN);
		_editorWindow.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, cmCtx);
		_editorWindow.getCommandManager().execCommand(NtCommand.CMD_NAV_PENTOOL, null);
	}
	
	private void setPasteImageJob(Intent intent) {
		// 送り手から渡された画像・テキスト・ページを読み込む
		String type = intent.getType();
		// Only these image types are imported as images; other image types and unknown types are
		// ignored.
		if (type.equalsIgnoreCase("image/jpeg") ||
			type.equalsIgnoreCase("image/png")  ||
			type.equalsIgnoreCase("image/gif")  ||
			type.equalsIgnoreCase("image/*")) {
			// Switches to pen mode and the pen tool before each queued add, so shared content
			// arrives in edit mode.
			ensureEditMode();
			
			IntentContent content = IntentContent.getContent(intent, getContentResolver(), null);
			CmContext cmCtx = new CmContext();
			cmCtx.setExtData("imageSource", content);
			_firstJob.addOrExecute(NtCommand.CMD_INTERNAL_ADD_IMAGE_UNIT, cmCtx);
			
		} else if (type.equalsIgnoreCase("text/plain")) {
			String strext = intent.getStringExtra(Intent.EXTRA_TEXT);
			if(strext != null) {
				ensureEditMode();
				
				CmContext cmCtx = new CmContext();
			    cmCtx.setExtData("insText", strext);
				_firstJob.addOrExecute(NtCommand.CMD_INTERNAL_ADD_TEXT_UNIT, cmCtx);
			}
		} else if (type.equalsIgnoreCase("application/vnd.zenvitec.atdoc.page")) {
			Uri url = intent.getData();
			if(url!=null) {
				ensureEditMode();
				CmContext cmCtx = new CmContext();
				cmCtx.setExtData("insPage", url);
				_firstJob.addOrExecute(NtCommand.CMD_INTERNAL_ADD_PAGE, cmCtx);
			}
		}
	}

	/** キーを押したときのフック */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//Mazecが処理したイベントは消費済みとして抜ける
		if (NtMazecImsManager.isUseMazec()) {
			if (NtMazecImsManager.getInstance().onKeyDown(keyCode, event)) {
				return true;
			}
		}
		final boolean isConsumed = true;

		// Ctrl shortcuts return before the switch below, so Ctrl with Back or Escape is still
		// handled there only if the letter does not match.
		if (event.isCtrlPressed()) {
			switch(keyCode) {
			case KeyEvent.KEYCODE_Z:	// Cmd-Z
				_editorWindow.getCommandManager().execCommand(NtCommand.CMD_UNDO, null);
				return isConsumed;
			case KeyEvent.KEYCODE_Y:	// Cmd-Y
				_editorWindow.getCommandManager().execCommand(NtCommand.CMD_REDO, null);
				return isConsumed;
			case KeyEvent.KEYCODE_X:
				_editorWindow.getCommandManager().execCommand(NtCommand.CMD_CUT, null);
				return isConsumed;
			case KeyEvent.KEYCODE_C:
				_editorWindow.getCommandManager().execCommand(NtCommand.CMD_COPY, null);
				return isConsumed;
			case KeyEvent.KEYCODE_V:
				_editorWindow.getCommandManager().execCommand(NtCommand.CMD_PASTE, new CmContext());
				return isConsumed;
			}
		}

		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 閉じるものがなく、ユーザービューも開いていなければキャビネットに戻る
			if (handleEscapeKey()) {
				return isConsumed;
			}
			if (!isUserViewOpen()) {
				returnToCabinet();
				return isConsumed;
			}
			break;
		case KeyEvent.KEYCODE_MENU:
			// Menu toggles: it closes an open menu, or opens the main menu when none was open. It
			// then falls through to the default handling.
			if (!NtEditorWindowController.closeMenu()) {
				openMainMenu(null);
			}
			break;
		case KeyEvent.KEYCODE_ESCAPE:
			handleEscapeKey();
			return isConsumed;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * エスケープキーの処理
	 * @return trueなら処理済み、falseなら未処理
	 */
	private boolean handleEscapeKey() {
		// Order sets priority: the text location UI first, then a menu, then the detail window.
		// false means nothing was open.
		if (_textUnitLocation != null && _textUnitLocation.isVisible()) {
			_textUnitLocation.cancel();
		} else if(!NtEditorWindowController.closeMenu()) {
			if(!isDetailWindowOpen()) {
				return false;
			}
			closeDetailWindow();
		}
		return true;
	}
	
	/** キーを離したときのフック */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		//Mazecが処理したイベントは消費済みとして抜ける
		if (NtMazecImsManager.isUseMazec()) {
			if (NtMazecImsManager.getInstance().onKeyUp(keyCode, event)) {
				return true;
			}
		}

		return super.onKeyUp(keyCode, event);
	}
	
	/** メモリ状況のログ用文字列 */
	private String getMemoryInfo() {
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memoryInfo);
		return String.format(Locale.US, "Memory Available=%d, threshold=%d (lowMemory=%s)",
							memoryInfo.availMem, memoryInfo.threshold, Boolean.toString(memoryInfo.lowMemory));
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		try {

			CmLog.info("onLowMemory..." + getMemoryInfo());

			// メモリ不足をノートに通知
			final NtNoteController noteController = getMainSheet();
			if (noteController != null) {
				noteController.onMemoryWarning();
			}
		} catch (Exception e) {
			CmLog.error(e);
		}
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);

		// Memory is logged before and after the note is warned, so the log shows what the warning
		// freed.
		CmLog.info("onTrimMemory(%d)...before" + getMemoryInfo(), level);

		// メモリ不足をノートに通知
		final NtNoteController noteController = getMainSheet();
		if (noteController != null) {
			noteController.onMemoryWarning();
		}

		CmLog.info("onTrimMemory(%d)...after " + getMemoryInfo(), level);
	}
}
