/*
 * Receives a file through a view, send or custom edit intent and imports it as a note document,
 * first asking the user to confirm when a document linked to a send-back source app is open or
 * trial mode is active. The import runs on a background thread. Office files are tried first
 * through a Google Drive conversion, and the activity's own note document types and PDFs are
 * imported into stored documents. On success the editor activity is started with the new document
 * ID; failures show a dialog and finish. Results pass back from the lower import calls through a
 * shared options map holding the file name, decrypter and error code, while progress reaches the
 * bar and text view through a callback that posts to the UI thread.
 */
package com.zenvitec.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.IntentContent;
import com.zenvitec.cm.PBE;
import com.zenvitec.cv.CvResult;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.PDFPageInstruction;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Rasterizer;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.pdf.PDFDocument;
import com.zenvitec.df.sprite.pdf.PDFPage;
import com.zenvitec.df.sprite.pdf.PDFReader;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.ex.google.ExGoogleDriveManager;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtProgressUI;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtDocumentTemplate;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPDFImportOptions;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.doceditor.NtDocumentEditorForMetaData;
import com.zenvitec.ui.dialog.PDFImportOption;
import com.zenvitec.ui.dialog.UiDialog;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ImportActivity extends Activity {
	/**
	 * Boolean intent extra: when true, doImport first closes the paused editing document, but only
	 * if no editor window currently holds an open document.
	 */
	public static final String KEY_CloseDocument = "closeDocument"; 
	/**
	 * Key under which importFile stores the original file name in the options map, so
	 * importPdfCore can title the document from it instead of from the temporary file's name.
	 */
	private static final String OPTKEY_FILENAME = "import:filename"; 

	private ProgressBar _bar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NtStartup.initialize(this);

		// A non-null state means the activity is being recreated, so leftover dialogs are kept and
		// the import block below is skipped; this keeps a recreation from starting a second
		// import.
		if (savedInstanceState == null){
			UiDialog.dismissAllDialogs();
		}

		setContentView(R.layout.activity_import);

		// Registration is repeated in onResume and onActivityResult and undone in onPause.
		UiCurrentActivityManager.getInstance().registerActivity(this);

		_bar = (ProgressBar)findViewById(R.id.progress_bar);
		// The range 0 to 100 matches the progress callback, which scales a 0 to 1 fraction into
		// it.
		_bar.setMax(100);

		if (savedInstanceState == null) {

			final Intent intent = getIntent();
			String action = intent.getAction();

			final IntentContent content = IntentContent.getContent(intent, getContentResolver(), ".atdoc" );
			// Without readable content only an error dialog is shown, and dismissing it finishes
			// the activity.
			if ( content == null ) {
				CmUtils.confirmDialog( R.string.Send_Evernote_Error_04,	0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			} else if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action) || isCustomEditAction(intent)){
				// The checks run in order: send-back target, then trial mode, then a direct
				// import. At most one confirmation dialog appears, and declining it finishes
				// without importing.
				String sendbackTarget = confirmToCloseSendBackTargetDocument();
				if (sendbackTarget != null){
					String messageFormat = CmUtils.loadString( R.string.Import_Msg_CloseSendBackTargetDoc_Message );
					// The "%@" placeholder in the loaded text is replaced with the target app's
					// label.
					String message = messageFormat.replace("%@", sendbackTarget);
					CmUtils.yesNoDialog(message,	null,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if ( which == DialogInterface.BUTTON_POSITIVE ){
										doImport(intent, content);
									}
									else
										finish();
								}
							}, true);
				}
				else if( NtTrialManager.getInstance().isTrialMode() ) {
					CmUtils.yesNoDialog(R.string.Trial_Msg_Ask_Finish_Trial_Mode, 0,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									if ( which == DialogInterface.BUTTON_POSITIVE )
										doImport(intent, content);
									else
										finish();
								}
							},
							true);
				}
				else
					doImport(intent, content);
			}
		}
	}

	/**
	 * Thrown by importPdf when the PDF option step yields no options; doImport catches it and
	 * finishes without an error dialog.
	 */
	private class CancelException extends Exception {
		private static final long serialVersionUID = 1L;

	}

	/**
	 * Returns a display label when the editor's main sheet is a send-back target, otherwise null;
	 * the label falls back from "name" to "package" when the name is null or empty.
	 */
	private String confirmToCloseSendBackTargetDocument(){
		NtEditorWindowController controller = NtEditorWindowController.getInstance();
		if(controller == null){
			return null;
		}
		NtNoteController noteController = controller.getMainSheet();
		if(noteController == null){
			return null;
		}

		Map<String, Object> srcInfo = noteController.getEditValueAsDictionary("srcInfo");
		if(!NtEditorWindowController.isSendToSrcAppTarget(srcInfo)){
			return null;
		}

		String label = CmUtils.toString(srcInfo.get("name"));
		if(label == null || label.length() == 0){
			label = CmUtils.toString(srcInfo.get("package"));
		}
		return label;
	}

	/**
	 * Left empty without calling super or setIntent, so an intent delivered to a running instance
	 * is not imported; only the launching intent is.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
	}

	/**
	 * アクティビティを再開します。
	 */
	@Override
	protected void onResume() {
		super.onResume();
		UiCurrentActivityManager.getInstance().registerActivity(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		UiCurrentActivityManager.getInstance().registerActivity(this);
		// A cancelled return from the Google Play request finishes the activity; every other
		// result goes to the default handling.
		if (requestCode == EditorActivity.RequestCode.ExtensionKitCallGooglePlay.intValue()) {


			if (resultCode == Activity.RESULT_CANCELED) {
				// Google Playからの戻り
				finish();
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	/**
	 * アクティビティを一時停止します。
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Dialogs are dismissed only when the activity is really finishing, not on a temporary
		// pause.
		if (isFinishing()){
			UiDialog.dismissAllDialogs();
		}
		UiCurrentActivityManager.getInstance().unregisterActivity(this);
	}

	/**
	 * アクティビティを停止します。
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	public static boolean isCustomEditAction(Intent intent){
		String action = intent.getAction();
		return "com.zenvitec.note.CUSTOM_EDIT".equals(action);
	}
	/**
	 * Builds the send-back info for a custom edit intent from its extras, or returns null for
	 * other actions. Missing string extras are stored as null values and "discard" defaults to
	 * false; the "name" and "package" keys are the ones confirmToCloseSendBackTargetDocument later
	 * reads.
	 */
	private Map<String, Object> getSrcInfo(Intent intent){
		Map<String, Object> srcInfo = null;
		if(isCustomEditAction(intent)){
			// extraを取り出してsrcInfoを作る
			srcInfo = new HashMap<String, Object>();
			String srcname = intent.getStringExtra("srcname");
			srcInfo.put("name", srcname);
			String sendbackapp = intent.getStringExtra("sendbackapp");
			srcInfo.put("package", sendbackapp);
			String sendbackclass = intent.getStringExtra("sendbackclass");
			srcInfo.put("class", sendbackclass);
			String sendbackformat = intent.getStringExtra("sendbackformat");
			srcInfo.put("sendbackformat", sendbackformat);
			boolean discard = intent.getBooleanExtra("discard", false);
			srcInfo.put("discard", discard);
		}
		return srcInfo;
	}
	/**
	 * 取り込み（インポート）実行
	 */
	private void doImport(final Intent intent, final IntentContent content){
		// All import work runs off the UI thread; results and dialogs are posted back with
		// safeRunOnUIThread.
		CmTaskManager.getInstance().requestRunOnBackground(new Runnable() { 
			public void run() { 
				// The wait screen stays suppressed for the whole import and is restored in the
				// finally block whatever the outcome.
				CmTaskManager.getInstance().suppressWaitScreen(true);
				try {        	
					if ( intent.getBooleanExtra(KEY_CloseDocument, false) == true ) {
						NtEditorWindowController editor = NtEditorWindowController.getInstance();
						if ( editor == null || editor.getDocument() == null ) {
							// 一時停止文書の取り込みの場合
							NtDocumentEditor docEditor = NtDocumentEditor.restoreCurrentEditing();
							if(docEditor != null){
								CmLog.debug("Import: pausing document will be closed.");
								NtEditorWindowController.closeLastEditingDocument(docEditor);
							}
						}
					}

					// The Office conversion is tried first. SUCCESS finishes here,
					// WAITING_FOR_CONFIRMATION returns and leaves the activity open, ERROR shows
					// the generic failure, and NOT_OFFICE_FILE falls through to the regular
					// import.
					ExGoogleDriveManager.ConvertResult result = tryImportMSOfficeFile(intent, content);
					if (ExGoogleDriveManager.ConvertResult.SUCCESS == result) {
						// 正常に開けた場合、ここで終了
						finish();
						return;
					} else if (ExGoogleDriveManager.ConvertResult.WAITING_FOR_CONFIRMATION == result) {
						// 確認中であり、待ち状態ということ
						return;
					} else if (ExGoogleDriveManager.ConvertResult.ERROR == result) {
						// エラーがあったので、この後のimportは行わない
						onFailure(true, 0);
						return;
					}

					// 取り込む
					final HashMap<String, Object> options = new HashMap<String, Object>();
					// In discard mode, requested by the custom edit extra, the imported document
					// is flagged as temporary.
					boolean isDiscardMode = isCustomEditAction(intent) && intent.getBooleanExtra("discard", false);
					if(isDiscardMode){
						options.put("NtDocument:temporary", true);
					}
					final String docID = importFile(content, options);
					// These entries are filled into options by the import calls; both stay null
					// when not set.
					final PBE pbe = (PBE)options.get("doc_decrypter");
					final CvResult.Import errorInfo = (CvResult.Import)options.get("errorCode");
					CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() { 
						@Override 
						public void run() { 
							if (docID != null) {
								Intent editorIntent = new Intent(ImportActivity.this, EditorActivity.class);
								editorIntent.putExtra("command", "editImportedNote");
								editorIntent.putExtra("docid", docID);
								if ( pbe != null ) editorIntent.putExtra("pbe", pbe);
								// CLEAR_TOP brings an existing editor activity forward instead of
								// stacking another copy.
								editorIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);							
								// srcInfo を編集ノートのextraとして送る
								Map<String, Object> srcInfo = getSrcInfo(intent);
								if(srcInfo != null){
									editorIntent.putExtra("srcInfo", (Serializable)srcInfo);
								}
								startActivity(editorIntent);
								finish();	
							}
							else {
								int messageId = 0;
								// Only an edition failure gets its own message; otherwise
								// messageId stays 0 and onFailure shows the generic import error.
								if(errorInfo == CvResult.Import.FailEdition){
									messageId = R.string.Cabinet_NA_Open_ShareFile_Failed;
								}
								onFailure(true, messageId);
							}

						} 
					} );
				}
				catch( CancelException e )
				{
					// A user cancellation ends the activity silently, with no error dialog.
					onFailure(false, 0);
				}
				catch( final Exception e )
				{
					CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() { 
						@Override 
						public void run() {
							reportError(e);
							onFailure(true, 0);
						} 
					} );
				}
				finally
				{
					// The content is disposed on every path, including the Office success and
					// waiting returns.
					if(content != null){
						content.dispose();
					}
					CmTaskManager.getInstance().suppressWaitScreen(false);
				}
			}
		});
	}

	/** 取り込み失敗のとき */
	private void onFailure(boolean showErr, int msgID) {
		if(showErr){
			// A msgID of 0 selects the generic import error text.
			CmUtils.confirmDialog((msgID != 0) ? msgID : R.string.Msg_ImportNoteError,
				0, new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(
					android.content.DialogInterface dialog, int which) {
						finish();
				}
			});
		}
		else{
			finish();
		}
	}

	/** Google Drive を経由して、Office形式のファイルを取り込む処理を行う */
	private ExGoogleDriveManager.ConvertResult tryImportMSOfficeFile(Intent intent, IntentContent content) {
		// MS Officeファイル
		File ios = content.getFile();
		// Without a local file the result is ERROR, so doImport shows the failure and never
		// reaches importFile.
		if ( ios == null ){
			return ExGoogleDriveManager.ConvertResult.ERROR;
		}

		final String mimeType = content.getMimeType();
		final String fileName = content.getFilename();

		// 対応しているMimeTypeかをチェックする
		final boolean supported = ExGoogleDriveManager.supportMimeType(mimeType,
				ios);
		if (supported) {
			// 対応しているMimeTypeだった場合に処理する
			ExGoogleDriveManager manager = new ExGoogleDriveManager(this);
			return manager.importMsOffice(intent, ios, mimeType, fileName);
		}

		// NOT_OFFICE_FILE tells doImport to go on with the regular import.
		return ExGoogleDriveManager.ConvertResult.NOT_OFFICE_FILE;
	}


	/**
	 * ファイルを開く。
	 * @param content IntentContent
	 * @param options HashMap（doc_decrypter:PBE,errorCode:CvResult.Import）
	 * @return 開いたファイルのstate ID
	 * @throws CancelException
	 */
	private String importFile(IntentContent content, Map<String, Object> options) throws CancelException {
		String docID = null;

		Resources res = getResources();

		File ios = content.getFile();
		if ( ios == null ){
			// A missing file yields a null ID, which doImport reports with the generic failure
			// dialog.
			return docID;
		}

		options.put(OPTKEY_FILENAME, content.getFilename());

		String mimetype = content.getMimeType();

		try{
			// Four MIME types go to the note document import and PDF goes to the PDF import.
			// Office types were already handled in tryImportMSOfficeFile, and any other type
			// leaves docID null and so ends in the failure dialog.
			if (mimetype.equalsIgnoreCase( "application/vnd.zenvitec.atdoc" ) || 
					mimetype.equalsIgnoreCase( "application/atdoc" ) ||
					mimetype.equalsIgnoreCase( "application/vnd.zenvitec.atshare" ) ||
					mimetype.equalsIgnoreCase( "application/atshare" )) {
				// ハヤブサ文書をタイプを問わずインポート
				_progressUI.setProgressText( res.getString( R.string.Msg_Import_Note_Importing ) );
				docID = importHayabusaDoc(ios, _progressUI, options);
			} 
			else if (mimetype.equalsIgnoreCase("application/pdf")) {
				// PDF のインポート
				_progressUI.setProgressText( res.getString( R.string.Msg_Import_PDF_Importing ) );
				docID = importPdf(ios,_progressUI, options);
			} 
			else if ( ExGoogleDriveManager.supportMimeType(mimetype, ios) ) {
				// 別途、ハンドリング済みなので何もしない
			} 
		}finally{
			// The progress finish callback runs even when an import throws.
			_progressUI.finish();
		}

		return docID;
	}

	/** MultiPass資料のインポート */
	private String importStateFile(final File ios) {
		String docID = null;
		try {
			docID = NtDocument.importStateFile(ios, null);
		} catch (Exception e) {
			CmLog.error( e );
			reportError(e);
		}

		return docID;
	}

	/** ハヤブサ文書のインポート */
	private String importHayabusaDoc(File ios, INtProgressUI iui,
									Map<String, Object> options) {
		String docID = null;
		try {
			// Any exception becomes a null ID, which the caller turns into the failure dialog.
			docID = NtDocument.importHayabusaDoc(ios, iui, null, options, true);
		} catch (Exception e) {
			CmLog.error( e );
			reportError(e);
		}
		return docID;
	}

	/**
	 * Progress callback invoked from the background thread; each method posts its view update to
	 * the UI thread.
	 */
	private INtProgressUI _progressUI = new INtProgressUI() {
		@Override
		public void setProgressText(final String text) {
			CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() { 
				public void run() {
					TextView txt = (TextView)findViewById(R.id.progress_text);
					txt.setText(text);
				} } );
		}

		@Override
		public void progress(final float done) {
			CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() { 
				public void run() {
					// The fraction is floored into 0 to 100, for example 0.456 gives 45.
					_bar.setProgress((int)Math.floor( 100*done ));
				}} );
		}

		@Override
		public void finish() {
			CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() { 
				public void run() {
					// do nothing
				} } );
		}
	};


	// エラーを報告する（現在のところログ出力のみ）
	private void reportError(final Exception e) {
		CmLog.error( e );
	}
	
	/////////////////////////
	/// PDF Import
	/////////////////////////
	boolean _pdf_import_error = false;
	boolean doImportPdf=false; //片面両面ダイアログが途中でキャンセルされた場合のフラグ

	/**
	 * 1番目のページの画像を用紙に貼り付けたNtPDFImportOptionを作れればPDF文書として
	 * インポートする
	 */
	private String importPdf(final File pdfFile, 
							final INtProgressUI progress,
							final Map<String, Object> context)
									throws CancelException
	{

		// Defaults are no rotation and as-is placement before the option step adjusts them.
		NtPDFImportOptions options = new NtPDFImportOptions();
		options.setRotation(NtPDFImportOptions.NtPDFImportOptionRotation.NtPDFImportOptionRotation0);
		options.setLocation(NtPDFImportOptions.NtPDFImportOptionLocation.NtPDFImportOptionLocationAsIs);

		float pageW = 0;
		float pageH = 0;
		Bitmap b = null;

		//PDFファイルの1ページ目を画像にする
		PDFReader reader = new PDFReader();
		PDFDocument doc = reader.createDocument(pdfFile.getAbsolutePath(), "");
		if ( doc != null  ) {
			if ( doc.size() >= 1 ) {
				PDFPage page = doc.getPage(0);
				if ( page != null ) {
					pageW = page.getWidth();
					pageH = page.getHeight();

					// The first page is drawn over a white rectangle and rasterized at its own
					// size to make the preview bitmap passed to the option step. The size is
					// truncated to int, so a page of 595.3 by 841.9 gives a 595 by 841 bitmap.
					if ( pageW > 0 && pageH > 0 ) {
						Sprite content = new Sprite();
						content.setX( 0 );
						content.setY( 0 );
						content.setWidth( pageW );
						content.setHeight( pageH );

						Graphics gra = content.getGraphics();
						// 用紙:
						gra.setLinePaint( null );
						gra.setFillPaint( PaintSolid.WHITE );
						gra.drawRect( 0, 0, pageW, pageH );

						// PDFの内容:
						PDFPageInstruction ins = new PDFPageInstruction(page);
						gra.addInstruction(ins);

						Rasterizer rasterizer = new Rasterizer();
						rasterizer.setWidth((int) pageW);
						rasterizer.setHeight((int) pageH );
						rasterizer.paint(content, 0, 0, 1, 1);
						b = rasterizer.getImage();

					}
				}
				// The page and the document are closed after rendering whether or not a bitmap was
				// produced.
				if ( page != null )
					page.close();
			}
			if ( doc != null )
				doc.close();
		}
		if ( reader != null )
			reader.release();

		//片面両面ダイアログが途中でキャンセルされた場合のフラグを初期化する
		doImportPdf = false;

		// Without a bitmap an invalid-PDF message is shown and doImportPdf stays false.
		if ( b == null ) {
			doImportPdf = false;
			CmUtils.confirmDialog(R.string.Msg_Import_PDF_Invalid_PDF_Message,
					R.string.Msg_Import_PDF_Title, null);
		} else {
			_pdf_import_error = false;
			m_lockThread = this;
			try {
				// A null result leaves doImportPdf false and leads to CancelException below; an
				// exception instead sets the error flag.
				options = PDFImportOption.setPdfImportOption( options ,pageW ,pageH ,b);
				if ( options != null )
					doImportPdf = true;
			} catch (Exception e) {

				CmLog.error(e, "[ImportPDF] Error.");
				_pdf_import_error = true;
			}
		}
		if ( _pdf_import_error ){
			return null;
		}
		else
		{
			if ( !doImportPdf )
				throw new CancelException();

			// Reached only when the option step returned non-null options.
			return importPdfCore( pdfFile, options, progress, context );
		}
	}

	Object  m_lockThread;

	/**
	 *  PDFファイルをインポートする
	 *  @param pdfFile : インポートするPDFファイル
	 *  @return インポートされた文書のdocId  失敗した場合は null を返す。
	 */
	private String importPdfCore( final File pdfFile,
								final NtPDFImportOptions options,
								final INtProgressUI progress,
								final Map<String, Object> context )
	{
		String docID = null;
		File workDir = null;
		IModelManager manager = null;

		try
		{
			// 作業ディレクトリ
			File tempDir = CmUtils.getTemporaryDataDirectory();
			// The temporary path serves as the work location for the new document and is deleted
			// in the finally block.
			workDir = File.createTempFile("_pdf_work", ".state", tempDir);

			// A null manager means the PDF could not be turned into a document, so null is
			// returned.
			manager = NtDocumentTemplate.newDocumentFromPDF(workDir, pdfFile, options, progress);
			if ( manager == null )
			{
				CmLog.error("failed to load pdf");
				return  docID;
			}


			// The title comes from the original file name when one was stored, otherwise from the
			// PDF file's own name. The extension is stripped, so "report.pdf" becomes "report"
			// before validation.
			String filename = (String)context.get( OPTKEY_FILENAME );
			if ( filename == null )
				filename = pdfFile.getName();

			NtDocumentEditorForMetaData editor = new NtDocumentEditorForMetaData(manager);
			DmDocumentManager.getInstance().doInitMetaData(editor);
			editor.setMetaData("title", NtDocument.getValidDocumentTitle( CmUtils.stripExtension(filename)));

			// The state data must be saved before importDocumentBinary reads the work location.
			manager.ensureSavedToStateData( new ModelManagerSaveContext() );

			// フォルダに永続化する
			docID = NtDocument.importDocumentBinary( workDir, null, context );
		}
		catch(Throwable e)
		{
			// Every Throwable is logged and swallowed, so failure is reported only as a null
			// docID.
			CmLog.error(e, "import pdf error.");
		}
		finally
		{
			// The manager is closed and the work location deleted on every path, including after a
			// successful import.
			if ( manager != null )
				manager.close();
			if ( workDir != null  )
				CmUtils.deleteDirOrFile( workDir );
		}

		return	docID;
	}

}
