package com.zenvitec.noteanytime;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.INtOwnerView;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtErrorCode;
import com.zenvitec.nt.NtLinkJumpManager;
import com.zenvitec.nt.NtMRUDocList;
import com.zenvitec.nt.NtRetainData;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.ui.HistoryBarDriver;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.un.text.TextCursors;
import com.zenvitec.un.text.UnTextUnit;
import java.util.ArrayList;

public class EditorActivity extends Activity
        implements MenuEventListener, ActionBarButton.IActionBarContainer, INtEditor, HistoryBarDriver.OnHistoryBarHeightChangeListener {
    /**
     * このアプリのルートViewportコントローラ
     */
    NtDocumentEditor _documentEditor;
    /**
     * このアプリのルートViewport
     */
    MainViewport _rootView;
    static class FatalErrorListener implements NoteAnytimeApplication.IFatalErrorListener {

        boolean mAlive = false;

        @Override
        public boolean onFatalError(Thread thread, Throwable ex)
        {
            try {
                // The flag is raised only while the editor is between onResume and onPause, so a
                // crash while it is in the background is not recorded as an editing failure.
                if(mAlive) {
                    NtUserDefaults.getInstance().setValue("FatalErrorOnEditing", true);
                }
            } catch (Throwable innerException) {
                CmLog.error(innerException);
            }
            // Returning false leaves the error to be handled further by the caller; this listener
            // only records it.
            return false;
        }

        /**
         * Clears the flag left by an earlier run before registering, so each new editor starts
         * with no recorded crash.
         */
        void onCreate() {
            mAlive = true;
            NtUserDefaults.getInstance().setValue("FatalErrorOnEditing", false);
            NoteAnytimeApplication.FatalErrorEvent.getInstance().add(this);
        }

        void onDestroy() {
            NoteAnytimeApplication.FatalErrorEvent.getInstance().remove(this);
        }

        void onResume() {
            mAlive = true;
        }

        void onPause() {
            mAlive = false;
        }
    }
    private static EditorActivity _instance;
    private static final INtOwnerView ownerView = new OwnerView();
    /**
     * Static bridge to whichever EditorActivity is current. addMainView checks for a missing
     * instance, but getViewport does not and throws when _instance is null; the other getters
     * return null.
     */
    static final class OwnerView implements INtOwnerView
    {
        @Override
        public void addMainView(DfNoteController rootController) {
            if(_instance != null)
                _instance.addMainView(rootController);
        }

        @Override
        public Context getAndroidContext() {
            return _instance;
        }

        @Override
        public Viewport getViewport() {
            return _instance.getViewport();
        }
        @Override
        public INtEditor getEditor() {
            return _instance;
        }
    }

    /** 開こうとしているドキュメントのID */
    String _documentID = null;

    /** 開こうとしているドキュメントのドライブID */
    String _driveID = null;

    /** コピーして開こうとしているドキュメントのID */
    String _copiedDocID = null;

    /** 開こうとしているドキュメントが読み取り専用かどうか */
    boolean _isReadOnly = false;

    /**
     * Holds commands that arrive before the note has loaded and replays them, in order, once
     * noteLoaded is called. It is kept in the retained data under "firstJob".
     */
    static class FirstJob {

        private ArrayList<Runnable> _jobs = null;
        private boolean _isLoading = false;

        public void startLoading() {
            synchronized (this) {
                _isLoading = true;
            }
        }
        public boolean isLoading() {
            synchronized (this) {
                return _isLoading;
            }
        }
        /**
         * Does nothing when there is no window controller or command manager, so a queued command
         * is dropped silently in that case.
         */
        private void exec(final NtCommand command, final CmContext context) {
            NtEditorWindowController editor = NtEditorWindowController.getInstance();
            if (editor != null) {
                NtCommandManager cm = editor.getCommandManager();
                if (cm != null) {
                    cm.execCommand(command, context);
                }
            }
        }
        private void addInternal(final NtCommand command, final CmContext context) {
            if (_jobs == null) {
                _jobs = new ArrayList<Runnable>();
            }
            _jobs.add(new Runnable() {
                @Override
                public void run() {
                    exec(command, context);
                }
            });
        }
        public void add(final NtCommand command, final CmContext context) {
            synchronized (this) {
                addInternal(command, context);
            }
        }
        /**
         * Queues the command while a note is still loading, otherwise runs it on a background
         * thread. The lock is released before scheduling, so the command itself never runs under
         * it.
         */
        public void addOrExecute(final NtCommand command, final CmContext context) {
            synchronized (this) {
                if (_isLoading) {
                    addInternal(command, context);
                    return;
                }
            }
            CmTaskManager tm = CmTaskManager.getInstance();
            tm.ensureRunOnBackground(new Runnable() {
                @Override
                public void run() {
                    exec(command, context);
                }
            }, null, null);
        }
        public void noteLoaded() {
            synchronized (this) {
                if (_jobs != null) {
                    // The list is detached before the background run so that commands added after
                    // this point start a fresh list instead of being appended to one already being
                    // replayed.
                    final ArrayList<Runnable> jobs = _jobs;
                    _jobs = null;
                    CmTaskManager tm = CmTaskManager.getInstance();
                    tm.ensureRunOnBackground(new Runnable() {
                        @Override
                        public void run() {
                            // The batch runs under the same lock that add and addOrExecute take,
                            // so a command queued while it runs waits and cannot interleave with
                            // the replayed jobs; jobs run in the order they were added.
                            synchronized (FirstJob.this) {
                                for (Runnable job : jobs) {
                                    job.run();
                                }
                                jobs.clear();
                            }
                        }
                    }, null, null);
                }
                // Loading ends even when nothing was queued, so later addOrExecute calls run at
                // once on a background thread instead of queueing.
                _isLoading = false;
            }
        }
    }

    private static class RetainData {

        private static final String KEY_FIRSTJOB = "firstJob";
        private static final String KEY_MAINVIEWPORT = "mainViewport";
        private static final String KEY_VIEWFORSOFTINPUT = "viewForSoftInput";

        private static NtRetainData getRetainData() {
            NtEditorWindowController window = NtEditorWindowController.getInstance();
            return window != null ? window.getRetainData() : null;
        }
        private static NtRetainData createRetainData() {
            NtEditorWindowController window = NtEditorWindowController.getInstance();
            return window != null ? window.createRetainData() : null;
        }
        /**
         * Writes go through createRetainData while reads use getRetainData, so reading before
         * anything is stored gives null. When there is no window controller, writes are dropped
         * and reads return null.
         */
        private static void setData(String key, Object value) {
            NtRetainData rd = createRetainData();
            if (rd != null) {
                rd.set(key, value);
            }
        }
        private static Object getData(String key) {
            NtRetainData rd = getRetainData();
            if (rd != null) {
                return rd.get(key);
            }
            return null;
        }
        public static void clearData() {
            NtRetainData rd = getRetainData();
            if (rd != null) {
                rd.clear();
            }
        }
        public static void setDocumentEditor(NtDocumentEditor documentEditor) {
            setData("documentEditor", documentEditor);
        }
        public static NtDocumentEditor getDocumentEditor() {
            return (NtDocumentEditor)getData("documentEditor");
        }
        public static void setViewport(MainViewport viewport) {
            setData(KEY_MAINVIEWPORT, viewport);
        }
        public static MainViewport getViewport() {
            return (MainViewport)getData(KEY_MAINVIEWPORT);
        }
        public static void setTextCursors(TextCursors textCursors) {
            setData("textCursors", textCursors);
        }
        public static TextCursors getTextCursors() {
            return (TextCursors)getData("textCursors");
        }
        public static void setViewForSoftInput(View viewForSoftInput) {
            setData(KEY_VIEWFORSOFTINPUT, viewForSoftInput);
        }
        public static View getViewForSoftInput() {
            return (View)getData(KEY_VIEWFORSOFTINPUT);
        }
        public static void setFirstJob(FirstJob firstJob) {
            setData(KEY_FIRSTJOB, firstJob);
        }
        public static FirstJob getFirstJob() {
            return (FirstJob)getData(KEY_FIRSTJOB);
        }
    }

    private static class MainViewport extends Viewport {
        private boolean _initialized = false;
        private CmEventListener<ViewSizeChangedArg> onSizeChangedListener;
        /**
         * Opens the document of the current activity in the window controller. An MRU item is
         * passed only when a copied document ID is set and not empty.
         */
        private void editDocument(NtEditorWindowController.EditOperation mode) {
            final NtEditorWindowController editorWindow = NtEditorWindowController.getInstance();
            if(editorWindow != null) {
                final EditorActivity activity = EditorActivity._instance;
                try {
                    NtMRUDocList.ItemBase mruItem = null;
                    if(activity._copiedDocID != null && !activity._copiedDocID.isEmpty()) {
                        mruItem = new NtMRUDocList.MinItem(activity._driveID,
                                activity._documentID,
                                activity._isReadOnly);
                    }

                    editorWindow.editDocument(ownerView, activity._documentEditor, activity.getDisplaySize(), mode, mruItem,
                            new NtEditorWindowController.ILoadCompleted() {
                        @Override
                        public void onDocumentCompleted(boolean isAlreadyOpenedFromUri, Throwable error) {
                            if (error == null) {
                                // A successful load resets the restore counter to 0 before the
                                // first jobs run.
                                NtUserDefaults.getInstance().setValue("DocumentEditorRestoringCount", 0);
                                activity.doAtFirst();
                            } else {
                                if (error instanceof CmException) {
                                    // A cancelled password prompt returns to the cabinet and is
                                    // not reported as a load error.
                                    if (((CmException)error).getCode() == NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue()) {
                                        // ユーザがパスワード入力をキャンセルしたらキャビネットに戻る
                                        activity.returnToCabinet();
                                        return;
                                    }
                                }
                                activity.onNoteLoadError(error);
                            }
                        }
                    });
                } catch(Throwable e) {
                    activity.onNoteLoadError(e);
                }
            }
        }
       private ICmEventHandler<ViewSizeChangedArg> _handler = null;
        /**
         * Defers opening until the first size change, because the display size passed to
         * editDocument is not known before layout.
         */
        private void initOpenDocumentHandler(final NtEditorWindowController.EditOperation mode) {
            _handler = new ICmEventHandler<ViewSizeChangedArg>() {
                @Override
                public void invoke(ViewSizeChangedArg arg) {
                    editDocument(mode);
                }
            };
            onSizeChangedListener = new CmEventListener<ViewSizeChangedArg>();
            onSizeChangedListener.add(_handler);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Only the first size change opens the document. The handler is removed and dropped
            // afterwards, so later resizes never reopen it.
            if(!_initialized) {
                _initialized = true;
                if(onSizeChangedListener != null) {
                    onSizeChangedListener.fire(new ViewSizeChangedArg(w, h, oldw, oldh));
                    onSizeChangedListener.remove(_handler);
                }
                _handler = null;
            }
        }
        /**
         * Always continues on the UI thread. Before the first layout it only arms the size-change
         * handler; after layout it opens the document at once.
         */
        public void documentEditorPrepared(final NtEditorWindowController.EditOperation mode) {
            CmTaskManager tm = CmTaskManager.getInstance();
            if(!tm.isUIThread()) {
                tm.safeRunOnUIThread(new Runnable(){
                    @Override
                    public void run() {
                        documentEditorPrepared(mode);
                    }
                });
                return;
            }
            if(!_initialized) {
                initOpenDocumentHandler(mode);
            } else {
                editDocument(mode);
            }
        }

        public MainViewport(Context context) {
            super(context);
        }

        public MainViewport(Context context, NtEditorWindowController.EditOperation mode) {
            super(context);
            initOpenDocumentHandler(mode);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                // Acts only on a finger release over a focusable viewport that has lost focus,
                // then lets the normal touch handling run.
                if (isFocusable() && isFocusableInTouchMode() && !isFocused()) {
                    // 自身にフォーカスがない場合は、フォーカス中のテキストユニットか自身にフォーカスを戻す。
                    UnTextUnit textUnit = UnTextUnit.getFocusedTextUnit();
                    if (textUnit != null) {
                        textUnit.focusToViewForSoftInputAndShowSoftInput(true);
                    } else {
                        requestFocus();
                    }
                }
            }
            return super.onTouchEvent(ev);
        }
    }

    @Deprecated
    public static abstract class OnActivityResult {
        public abstract void onActivityResult(RequestCode requestCode, int resultCode, Intent data);
        protected void execCommand(NtCommand cmd, CmContext ctx) {
            // Assumes the window controller and its command manager exist; if either is null this
            // throws.
            NtEditorWindowController.getInstance().getCommandManager().execCommand(cmd, ctx);
        }
    }
    public enum RequestCode {
        AddImageUnit(1),
        EditImage(2),
        AddByCamera(4),
        GetImage(5),
        InAppPurchase(6),
        AddWebPage(7),
        UpdateWebPage(8),
        DocThumbnailImage(9),
        ExtensionKit(10),
        ExtensionKitCallGooglePlay(11),
        /**
         * Unknown is only a fallback for valueOf and uses -1.
         */
        Unknown(-1);

        private int _intValue;
        RequestCode(int intValue) {
            this._intValue = intValue;
        }
        public int intValue() {
            return this._intValue;
        }

        /**
         * Maps a request code back to its constant. Codes that match no constant, including 3,
         * give Unknown rather than an exception.
         */
        public static RequestCode valueOf(int intValue) {
            for(RequestCode val : RequestCode.values())
            {
                if(val.intValue() == intValue)
                    return val;
            }
            return Unknown;
        }
    }
    static class ViewSizeChangedArg {
        public int w;
        public int h;
        public int oldw;
        public int oldh;
        public ViewSizeChangedArg(int w, int h, int oldw, int oldh) {
            this.w = w;
            this.h = h;
            this.oldw = oldw;
            this.oldh = oldh;
        }
    }
    static class LinkJumpChangeListener implements NtLinkJumpManager.NtLinkJumpManagerChangeListener {
        EditorActivity mOwner;
        LinkJumpChangeListener(EditorActivity owner) {
            mOwner = owner;
        }
        @Override
        public void sizeChanged() {
            // Size changes may be reported off the UI thread, so the label update is posted to the
            // UI thread.
            CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                @Override
                public void run() {
                    mOwner.updateJumpLabel();
                }
            });
        }

        /**
         * After dispose, a posted update that has not yet run will find mOwner null.
         */
        public void dispose() {
            mOwner = null;
        }
    }
    private class PaintResponseChangedEventListener implements ICmEventHandler<NtUserDefaults> {
        @Override
        public void invoke(NtUserDefaults arg) {
            // Applies the paint interval to the current root view each time the user defaults
            // raise this event.
            setMinPaintInterval(arg, _rootView);
        }
    }

}
