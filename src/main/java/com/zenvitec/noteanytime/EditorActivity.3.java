package com.zenvitec.noteanytime;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.PBE;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerOpenMode;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtErrorCode;
import com.zenvitec.nt.NtSearchTextBar;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.ui.HistoryBarDriver;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiDungeonMapView;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.un.text.TextCursors;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class EditorActivity extends Activity
	implements
	MenuEventListener, ActionBarButton.IActionBarContainer,
	INtEditor,
	HistoryBarDriver.OnHistoryBarHeightChangeListener
{
	////////////////////////////////////////////////////////////////////////////
	String _documentID = null;
	String _driveID = null;

	MainViewport _rootView;

	int _showError = 0;

	private View _viewForSoftInput;

	UiDungeonMapView _dungeonMap;
	NtSearchTextBar _searchTextBar;

	private TextCursors _textCursors;

    NtDocumentEditor _documentEditor;

	NtEditorWindowController _editorWindow;
	HistoryBarDriver _historyBarDriver;

	FirstJob _firstJob = new FirstJob();

	private PaintResponseChangedEventListener _paintResponseChangedListener = new PaintResponseChangedEventListener();

	@Override
	public void onNewIntent(Intent intent) {
		CmLog.debug("EditorActivity.onNewIntent");
		try{
	        String action = intent.getAction();
	        if(action == null) {
	            Bundle extras = intent.getExtras();
	            String command = extras.getString("command");
	            if("editNote".equals(command) || "editImportedNote".equals(command)) {
	                String docid = extras.getString("docid");
	                // The same document is reopened only in trial mode. Otherwise a repeated
	                // editNote for the already open docid is ignored.
	                if(docid != null && (!docid.equals(_documentID) || NtTrialManager.getInstance().isTrialMode())) {
	                	CmContext context = new CmContext();
	                	context.setExtData("entityId", docid);
	                	
	                	String driveid = extras.getString("driveid");
	                	context.setExtData("driveId", driveid);
	                	
	                	PBE pbe = extras.getParcelable("pbe");
	                	if ( null != pbe ){
	                		context.setExtData("encryptor", pbe);
	                	}

	                	if ("editImportedNote".equals(command)){
	                		context.setExtData("editOperation", NtEditorWindowController.EditOperation.Import);
	                	}

		        		@SuppressWarnings("unchecked")
						Map<String, Object> srcInfo = (Map<String, Object>)extras.getSerializable("srcInfo");
	                	if(srcInfo != null){
	                		context.setExtData("srcInfo", srcInfo);
	                	}

	        			// If the first note load has not finished yet, the command may be queued
	        			// rather than run.
	        			_firstJob.addOrExecute(NtCommand.CMD_OPEN_DOCID, context);
	                }
	            } else if ("copyFromTemplate".equals(command)) {
	                String docid = extras.getString("docid");
	            	if (docid != null) {
	                	CmContext context = new CmContext();
	                	context.setExtData("entityId", docid);


		                File contentsFile = (File)extras.getSerializable("contentsFile");
		                context.setExtData("storageFile", contentsFile);

		                ArrayList<Object> objTypeTags = getTags(extras);
		                context.setExtData("tags", objTypeTags);

		        		_firstJob.addOrExecute(NtCommand.CMD_CREATE_DOCUMENT_FROM_DOCUMENTTEMPLATE, context);
	            	}
	            } else if ("discardActivity".equals(command)) {
        			_firstJob.addOrExecute(NtCommand.CMD_CLOSE_DOCUMENT, null);
	            }
	        }else if(Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)){
	        	setPasteImageJob(intent);
	    	}
		}catch(Exception e){
			CmLog.error(e);
		}
    }
	/* ---------------------------------------------------------------------------------------------
     *  EditorActivity, public methods
     * --------------------------------------------------------------------------------------------- */
	
	// open specified note
	@Override
	public void editDocument(String driveId, final String docId, PBE encryptor, NtEditorWindowController.EditOperation editOperation, Map<String, Object> srcInfo){
		// The viewport must already exist. The document is attached to it by
		// documentEditorPrepared at the end.
		assert(null != _rootView);

		_driveID    = driveId;
		_documentID = docId;

		// The current document is closed and all dialogs dismissed before the new editor is
		// assigned, so nothing still refers to the old document.
		_editorWindow.closeDocument(NtEditorWindowController.DiscardOption.Auto);
		UiDialog.dismissAllDialogs();

		// create document editor
		if(_driveID == null || _driveID.isEmpty()){
			// temporary note
			_documentEditor = NtDocument.popTemporaryDocument(_documentID);
			if(_documentEditor == null){

				// personal note
				DmDocumentManager dm = DmDocumentManager.getInstance();
				_documentEditor = (NtDocumentEditor)dm.openDocument(_documentID, DmDocumentManagerOpenMode.Edit);
			}

		} else {

			SdDriveDocumentManager sd = SdDriveManager.getInstance().getDocumentManagerByDriveId(_driveID);
			// _documentEditor is only set inside the success block. Whatever it holds after this
			// call is what gets stored below and handed to setEncryptor and setSrcInfo.
			sd.editDocument(_documentID, false, new SdSuccessBlock(){
					public Void call() throws Exception {
						Map<String, Object> maps = (Map<String, Object>) getArgument();
						_documentEditor = (NtDocumentEditor)maps.get("editor");
						return null;
					}
				},
				null
			);
		};

		// The editor is also stored in RetainData, apart from the activity field.
		RetainData.setDocumentEditor(_documentEditor);

		if(encryptor != null){
			_documentEditor.setEncryptor(encryptor);
		}
		setSrcInfo(_documentEditor, srcInfo);

		// setup viewport
		_rootView.documentEditorPrepared(editOperation);
	}

	private ArrayList<Object> getTags(Bundle extras) {
		ArrayList<CharSequence> tags = extras.getCharSequenceArrayList("tags");
		ArrayList<Object> objTypeTags = new ArrayList<Object>();
		if (tags != null) {
			// Each CharSequence is copied into a list of Object. A missing "tags" extra gives an
			// empty list, not null.
			for (int i=0, length=tags.size(); i<length; i++) {
		    	objTypeTags.add(((CharSequence) tags.get(i)));
			}
		}
		return objTypeTags;
	}

	private void setSrcInfo(NtDocumentEditor documentEditor, Map<String, Object> srcInfo) {
		if(srcInfo != null){

			IModelManager mgr = documentEditor.getModelManager();
			IModel rootModel = mgr.getRootModel();
			// srcInfo is written only when the root model has an "?editstatus" node. Otherwise it
			// is silently dropped.
			IModel editStatusNode = rootModel.getPropertyAsModel("?editstatus");

			if(editStatusNode != null){
				editStatusNode.setProperty("srcInfo", srcInfo);
			}
		}
	}

	/* ---------------------------------------------------------------------------------------------
     *  EditorActivity, dialog / return to cabinet (private)
     * --------------------------------------------------------------------------------------------- */
    // show error message on Modal dialog & return to cabinet
	private void showErrorAndBackToCabinet(final String msg, final String title){

		// the modal dialog blocks, so it is not shown on the ui thread.
		final CmTaskManager tm = CmTaskManager.getInstance();
		// The modal confirm dialog blocks its thread, so on the UI thread this method re-runs
		// itself on a background thread. returnToCabinet then runs only after the user confirms.
		if(tm.isUIThread()){
			tm.ensureRunOnBackground(new Runnable(){
				public void run() {
					showErrorAndBackToCabinet(msg, title);
		
				}
			}, null, null);

		}else{
			CmUtils.modalConfirmDialog(msg, title);

			// return cabinet activity with message
			returnToCabinet();
		}
	}

	private String ntGetErrorMessage(Throwable e){

		// Both known error codes and every other exception map to a message string. Only
		// ERROR_MODEL_COMPATIBILITY gets the unsupported-version text.
		if( e instanceof CmException == true){
			if( ((CmException)e).getCode() == NtErrorCode.ERROR_MODEL_COMPATIBILITY.intValue()){
				return CmUtils.loadString(R.string.Msg_Error_UnsupportedVersion);
			}else if(((CmException)e).getCode() == NtErrorCode.ERROR_MODEL_COMPATIBILITY_INVALID_COMPANYID.intValue()) {
				return CmUtils.loadString(R.string.Msg_Error_Import_Note);
			}
		}
		return CmUtils.loadString(R.string.Msg_Error_Import_Note);

	}

	private void onNoteLoadError(Throwable e){

	    // throwable logging
		if(e != null){
            CmLog.error(e, "EditorActivity.onNoteLoadError");
		}

    	// transit to error display (load error)
    	transitionToErrorView(1);

		// show modal dialog and return to cabinet
        showErrorAndBackToCabinet(ntGetErrorMessage(e), CmUtils.loadString(R.string.Msg_Error_Load_Note_Title));
	}

	private void onDocumentManagerError(CmException e){

	    // throwable logging
		if(e != null){
            CmLog.error(e, "EditorActivity.onDocumentManagerError");
		}

    	// transit to error display (file access error)
    	transitionToErrorView(2);

		// show modal dialog and return to cabinet
        showErrorAndBackToCabinet(CabinetUtils.dmGetErrorMessage(e), CmUtils.loadString(R.string.Msg_Error_Load_Note_Title));
	}

	private void onDriveDocumentManagerError(SdError e){

    	// transit to error display (file access error)
    	transitionToErrorView(2);

		// show modal dialog and return to cabinet
        showErrorAndBackToCabinet(CabinetUtils.sdGetErrorMessage(e), CmUtils.loadString(R.string.Msg_Error_Load_Note_Title));
	}

    /* ---------------------------------------------------------------------------------------------
     * error view
     * 		error type: 1 = load error, 2 = file access error, 3 = external trigger
     * --------------------------------------------------------------------------------------------- */
	private void transitionToErrorView(int errorType){

		CmTaskManager tm = CmTaskManager.getInstance();
		// View changes must happen on the UI thread. If posting the Runnable fails, the activity
		// returns to the cabinet instead of leaving the editor half shown.
		if(tm.isUIThread() == false){

			// transition on ui thread
			if(tm.safeRunOnUIThread(new Runnable(){
					public void run(){
						transitionToErrorView(errorType);
			    	}
				}) == false
            ){
        		// return to cabinet by itself
        		returnToCabinet();
            }
		}else{

			// _showError holds the current error type, and 0 means the normal view. Only type 3
			// shows the error panel with a retry button.
			_showError = errorType;
			FragmentManager manager = getFragmentManager();

			View root = findViewById(R.id.editing_area_root);
			root.setVisibility(View.GONE);

			Fragment fragment = manager.findFragmentById(R.id.setTextUnitLocation);
			setFragmentState(fragment, View.GONE);

			fragment = manager.findFragmentById(R.id.bottombar);
			setFragmentState(fragment, View.GONE);

			findViewById(R.id.inputViewForTLE).setVisibility(View.GONE);
			findViewById(R.id.actionbar_left_sep).setVisibility(View.GONE);
			findViewById(R.id.editor_modebar).setVisibility(View.GONE);
			findViewById(R.id.editor_commandbar_btn_newdoc).setVisibility(View.GONE);
			root = findViewById(R.id.editor_title_text);
			// editor_title_text may be missing from the layout, so it is null-checked. The other
			// views are assumed to exist.
			if(root != null){
				root.setVisibility(View.GONE);
			}

			if(errorType == 3){
				View error = findViewById(R.id.error_info);
				error.setVisibility(View.VISIBLE);

				root = error.findViewById(R.id.button_retry);
				((UiButton)root).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// retry opening the note of the selected tab
						NtEditorWindowController.openDocumentFromTab(_historyBarDriver.currentSelectedTab(), true, true);
					}
				});
			}
		}
	}

	private void transitionToNormalView(){
		CmTaskManager tm = CmTaskManager.getInstance();
		if(tm.isUIThread() == false){

			// transition on ui thread
			tm.safeRunOnUIThread(new Runnable(){
				public void run(){
					transitionToNormalView();
		    	}
			});
		}else{

			_showError = 0;
			FragmentManager manager = getFragmentManager();

			View root = findViewById(R.id.editing_area_root);
			root.setVisibility(View.VISIBLE);

			// Only the bottom bar is made visible again here. The setTextUnitLocation fragment
			// hidden by the error view is not restored.
			Fragment fragment = manager.findFragmentById(R.id.bottombar);
			setFragmentState(fragment, View.VISIBLE);

			findViewById(R.id.inputViewForTLE).setVisibility(View.VISIBLE);
			findViewById(R.id.actionbar_left_sep).setVisibility(View.VISIBLE);
			findViewById(R.id.editor_modebar).setVisibility(View.VISIBLE);
			findViewById(R.id.editor_commandbar_btn_newdoc).setVisibility(View.VISIBLE);
			root = findViewById(R.id.editor_title_text);
			if(root != null){
				root.setVisibility(View.VISIBLE);
			}

			View error = findViewById(R.id.error_info);
			error.setVisibility(View.GONE);
		}
	}

	@Override
	public void errorInLoadingNote(Throwable e){
		if(e != null){

			CmLog.error(e, "EditorActivity.errorInLoadingNote");
		}
		transitionToErrorView(3);
	}

	@Override
	public void resetNoteLoadingError(){

		transitionToNormalView();
	}

	/* ---------------------------------------------------------------------------------------------
     *		viewport creation
     * --------------------------------------------------------------------------------------------- */
	private void createViewport(NtEditorWindowController.EditOperation editOperation){

		// create viewport
		_firstJob.startLoading();

		_rootView = new MainViewport(getApplicationContext(), editOperation);
		initViewport();
	}

	private void createEmptyViewport() {

		// create viewport
		_firstJob.startLoading();

		_rootView = new MainViewport(getApplicationContext());
		initViewport();
	}

	private ImageView createTextCursorImageView(int id, int width, int height, float translationX, float translationY) {
		ImageView view = new ImageView(getApplicationContext());

		view.setImageResource(id);
		view.setLayoutParams(new android.widget.FrameLayout.LayoutParams((int)Math.round(CmUtils.dipToPx(width)), (int)Math.round(CmUtils.dipToPx(height))));
		view.setTranslationX(CmUtils.dipToPx(translationX));
		view.setTranslationY(CmUtils.dipToPx(translationY));
		// The pivot is set to the negated translation, so rotation and scaling happen around the
		// point the cursor is anchored to, not around the image's own corner.
		view.setPivotX(-(CmUtils.dipToPx(translationX)));
		view.setPivotY(-(CmUtils.dipToPx(translationY)));
		view.setVisibility(View.INVISIBLE);

		return view;
	}

	private void createTextCursorView() {
    	_textCursors = new TextCursors();
		// Sizes and offsets are in dip. The insertion cursor is 42x42 and is shifted left by half
		// its width (-21) so it is centred on the caret.
		_textCursors._ins  = createTextCursorImageView(R.drawable.text_ins_cur,  42, 42, -21.0f, 0.0f);
		_textCursors._selL = createTextCursorImageView(R.drawable.text_sel_cur_l, 28, 35, -24.0f, -1.0f);
		_textCursors._selR = createTextCursorImageView(R.drawable.text_sel_cur_r, 28, 35,  -5.0f, -1.0f);

    	initTextCursorView();
	}

	private void initViewForSoftInput() {
		if (_viewForSoftInput != null) {
			attachViewForSoftInput();
		}
	}

    @Override
	public void attachViewForSoftInput(View view) {
    	// Any previous soft-input view is removed before the new one is stored. Without this, two
    	// views would stay attached and the old one would lose its reference.
    	detachViewForSoftInput(_viewForSoftInput);
		_viewForSoftInput = view;
		attachViewForSoftInput();
	}

	private void attachViewForSoftInput() {
		if (_viewForSoftInput != null) {
			View mainLayout = this.findViewById(R.id.main);
			ViewGroup parentLayout = (ViewGroup) mainLayout.getParent();
			int index = parentLayout.indexOfChild(mainLayout);
			// The soft-input view is placed at index - 1, in front of the view that sat just
			// before R.id.main. If R.id.main is the first child, this index is -1, which
			// ViewGroup.addView treats as appending at the end.
			parentLayout.addView(_viewForSoftInput, index - 1);
			_viewForSoftInput.requestFocus();
		}
	}

    @Override
	public void detachViewForSoftInput(View view) {
		// A view is removed only if it is the one currently held. A stale caller passing an old
		// view leaves the current one in place.
		if (_viewForSoftInput == view) {
			detachViewForSoftInput();
		}
	}

	private void detachViewForSoftInput() {
		if (_viewForSoftInput != null) {
			ViewGroup parent = (ViewGroup) _viewForSoftInput.getParent();
			if (parent != null) {
				parent.removeView(_viewForSoftInput);
			}
			_viewForSoftInput = null;
		}
	}

    /* ---------------------------------------------------------------------------------------------
     * viewport init
     * --------------------------------------------------------------------------------------------- */
	void doAtFirst() {
		// Marks the first note as loaded, so commands queued through _firstJob can run.
		_firstJob.noteLoaded();
	}

	void initViewport() {
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.main);

		rl.addView(_rootView);

		DisplayMetrics	metrics = CmUtils.getDisplayMetrics();
		// 0.11737089 dots per inch is about 1/8.52 inch. At 320 dpi that gives a drag threshold of
		// about 37.6 px, so the threshold stays the same physical distance on every screen
		// density.
		float	dragThreshold = 0.11737089f * metrics.densityDpi;
		_rootView.setDragThreshold(dragThreshold);
		// The pan threshold works the same way with a four times larger factor. At 320 dpi it
		// comes to about 150.2 px.
		float	panThreshold = 0.46948355f * metrics.densityDpi;
		_rootView.setPanThreshold(panThreshold);

        // set Scrollable margin
        SizeF size = getDisplaySize();
        // Half the display size is allowed as scroll overrun on each edge. A 1280x800 display
        // gives 640 left and right, 400 top and bottom.
        _rootView.setScrollableMargin(size.width/2 , size.height/2, size.width/2, size.height/2);

		_rootView.setTurnOverMediator(new EditorTurnPage(this));

		NtUserDefaults userDefaults = NtUserDefaults.getInstance();
        // The listener is run once before it is registered, so the current PaintResponse value is
        // applied to the new viewport. Registering alone would only react to later changes.
        _paintResponseChangedListener.invoke(userDefaults);
        userDefaults.addOnChangeListener("PaintResponse", _paintResponseChangedListener);

    	// The dungeon map and search bar are added after _rootView, so they draw above the
    	// viewport.
    	if (_dungeonMap != null) {
    		rl.addView(_dungeonMap);
    	}
    	if (_searchTextBar != null) {
        	rl.addView(_searchTextBar);
    	}
	}

    @Override
    public void setMinPaintInterval(NtUserDefaults userDefaults, Viewport viewport) {
        if (viewport != null) {
            // PaintResponse 1 maps to 30 and 2 maps to 60. Any other value, including an unset
            // preference (default 0), gives 0.
            int paintResponse = userDefaults.getIntValue("PaintResponse", 0);
            int minPaintInterval = 0;
            switch (paintResponse) {
            case 1:
                minPaintInterval = 30;
                break;
            case 2:
                minPaintInterval = 60;
                break;
            default:
                break;
            }
            viewport.setMinPaintInterval(minPaintInterval);
        }
	}

	private void initTextCursorView() {
		View mainLayout = this.findViewById(R.id.main);
		ViewGroup parentLayout = (ViewGroup) mainLayout.getParent();
		int index = parentLayout.indexOfChild(mainLayout);

		// place the cursors right after the main layout
		index++;
		parentLayout.addView(_textCursors._ins, index);
		index++;
		parentLayout.addView(_textCursors._selL, index);
		index++;
		parentLayout.addView(_textCursors._selR, index);
	}
}
