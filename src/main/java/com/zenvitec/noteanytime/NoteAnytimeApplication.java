/*
 * Sets up the app process: the constructor records the instance as a static singleton, and
 * onCreate initializes logging, user defaults, utilities, crash handling, the task manager, byte
 * buffers, serializable classes and model module info before calling super. Uncaught exceptions go
 * first to the registered fatal error listeners and then, if none of them consumes the exception,
 * to the default handler that was in place earlier. Low-memory signals from both the platform and
 * ICmAppLowMemory go to a single shared listener list. The class also answers ICmApplication
 * queries for the UI provider, the debug flag and the tablet layout.
 */
package com.zenvitec.noteanytime;

import android.app.Application;
import android.content.Context;

import com.zenvitec.cm.CmByteBuffer;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ErrorInfo;
import com.zenvitec.cm.ICmAppLowMemory;
import com.zenvitec.cm.ICmApplication;
import com.zenvitec.cm.ICmUIProvider;
import com.zenvitec.df.model.ModelModuleInfo;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiDialogProvider;
import com.zenvitec.ui.dialog.UiProgressRing;

import java.util.Iterator;
import java.util.LinkedList;

public class NoteAnytimeApplication extends Application 
implements ICmAppLowMemory, ICmApplication{

	public interface IFatalErrorListener {
		public boolean onFatalError(Thread thread, Throwable ex);
	}
	
	/**
	 * 未処理例外をリスナーに通知し、どのリスナーも処理しなければ元のハンドラに委ねる。
	 */
	public static class FatalErrorEvent implements Thread.UncaughtExceptionHandler {
		/**
		 * Null until initialize runs, and getInstance returns it as it stands, so listeners cannot
		 * be added before onCreate.
		 */
		private static FatalErrorEvent _instance = null;
		/**
		 * The default handler that was installed before this one; it receives each exception that
		 * no listener consumes.
		 */
		private static Thread.UncaughtExceptionHandler _orgHandler = null;
		private final LinkedList<IFatalErrorListener> _listeners = new LinkedList<IFatalErrorListener>();
		
		private FatalErrorEvent() {
		};
		
		static FatalErrorEvent getInstance() { return _instance; }
		
		static void initialize() {
			// Repeated calls do nothing, so the handler is saved and replaced only once and the
			// saved handler is never this instance.
			if (_instance == null) {
				_instance = new FatalErrorEvent();
				_orgHandler = Thread.getDefaultUncaughtExceptionHandler();
				Thread.setDefaultUncaughtExceptionHandler(_instance);
			}
		}
		
		public void uncaughtException(Thread thread, Throwable ex) {
			synchronized(_listeners) {
				for (IFatalErrorListener listener : _listeners) {
					// The first listener that returns true ends handling: later listeners are not
					// called, no error is written and the saved handler is not invoked.
					if (listener.onFatalError(thread, ex) == true) {
						return;		// handled
					}
				}
			}
			
			// The error is written before the saved handler runs, and that handler may end the
			// process.
			ErrorInfo.writeError(ex, "uncaughtException");
			// let original handler to terminate application.
			if (_orgHandler != null) {
				_orgHandler.uncaughtException(thread, ex);
			}
		}

		public void add(IFatalErrorListener listener) {
			synchronized(_listeners) {
				_listeners.add(listener);
			}
		}
		public void remove(IFatalErrorListener listener) {
			synchronized(_listeners) {
				_listeners.remove(listener);
			}
		}
	}
	
	private static class LowMemoryEvent {
		private static LowMemoryEvent _instance = null;
		private final LinkedList<ILowMemoryListener> _listeners = new LinkedList<ILowMemoryListener>();
		
		/**
		 * Created on first use; the static onLowMemoryEvent field calls this when the class is
		 * loaded.
		 */
		public static LowMemoryEvent getInstance() {
			if (_instance == null) {
				_instance = new LowMemoryEvent();
			}
			return _instance;
		}
		
		public void add(ICmAppLowMemory.ILowMemoryListener listener) {
			synchronized(_listeners) {
				_listeners.add(listener);
			}
		}
		public void remove(ICmAppLowMemory.ILowMemoryListener listener) {
			synchronized(_listeners) {
				_listeners.remove(listener);
			}
		}
		public void invoke() {
			synchronized(_listeners) {
				// The try encloses the whole loop, so an exception from one listener is logged and
				// the listeners after it are not called for that event.
				try {
					for (ILowMemoryListener handler : _listeners) {
						handler.didReceiveMemoryWarning();
					}
				}
				catch (Throwable ex) {
					CmLog.error(ex);
				}
			}
		}
	}

	private static NoteAnytimeApplication sInstance = null;
	
	public static NoteAnytimeApplication getInstance() {
		return sInstance;
	}
	/**
	 * getInstance returns null until the platform has constructed the application.
	 */
	public NoteAnytimeApplication() {
		sInstance = this;
	}
	private static LowMemoryEvent onLowMemoryEvent = LowMemoryEvent.getInstance();

	private static final String FILELOG_CTRL_FILENAME = "NoteAnytimeDbgCtrl.txt";

	@Override
	public ICmAppLowMemory getLowMemoryManager() {
		return this;
	}

	@Override
	public ICmUIProvider getUIProvider() {
		return UiDialogProvider.getInstance();
	}

	@Override
	public boolean isDebug() {
		return false;
	}

	@Override
	public boolean isTabletSize(Context context) {
		
		// fall back to the current activity, then the application context
		if (context == null) {
			context = UiCurrentActivityManager.getInstance().getCurrentActivity();
			if (context == null) {
				context = getApplicationContext();
			}
		}
		
		// Read from the resources of whichever context was chosen, so a caller that passes an
		// activity gets that activity's configuration.
		boolean bTab = context.getResources().getBoolean(R.bool.isTabletSize);
		
		return bTab;
	}

	////////////////////////////////////////////////////////////////////////
	// ICmAppLowMemory implementation
	@Override
	public void onApplicationLowMemory() {
		CmLog.info("NoteAnytimeApp:applicationLowMemory");
		// This path and the platform's onLowMemory notify the same listener list.
		onLowMemoryEvent.invoke();
	}
	@Override
	public void addLowMemoryEventListener(ILowMemoryListener listener) {
		onLowMemoryEvent.add(listener);
	}
	@Override
	public void removeLowMemoryEventListener(ILowMemoryListener listener) {
		onLowMemoryEvent.remove(listener);
	}
	////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate() {
		CmLog.initialize(false, ModelInfo.BuildOptions.BUILD_PRODUCT_NAME, getResources().getString(R.string.app_name), FILELOG_CTRL_FILENAME);
		NtUserDefaults.initialize(this);
		CmUtils.initialize(this, getApplicationContext());
		
		FatalErrorEvent.initialize();
		
		NtUserDefaults.initialize(this);

		CmTaskManager.initialize(new UiProgressRing.UiWaitingScreen(), this);
		CmByteBuffer.initialize(this);
		
		
		// serializable classes initialize
		SerializableClasses.initialize();
		
		// for DF modules
		ModelModuleInfo mminfo = ModelModuleInfo.getDefaultModelModuleInfo();
		// The default module info takes its product name from the build options and its version
		// from CmUtils, by way of ModelInfo.
		mminfo.setProductName(ModelInfo.BuildOptions.BUILD_PRODUCT_NAME);
		mminfo.setProductVersion(ModelInfo.getProductVersion());

		// The framework's onCreate runs last, after every module above has been initialized.
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		// Shuts down in the reverse of the order used in onCreate, which starts the task manager
		// before the byte buffers.
		CmByteBuffer.terminate();
		CmTaskManager.terminate();
		
		super.onTerminate();
	}

	public void onLowMemory(){
		super.onLowMemory();
		CmLog.info("NoteAnytimeApp:onLowMemory");
		onLowMemoryEvent.invoke();
	}
}
