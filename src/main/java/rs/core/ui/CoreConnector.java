/*
 * Receives the core service's binder, converts it to CoreInterface and passes the connect,
 * disconnect and extension events to a single listener. After connecting, it polls the core every
 * 100 ms on the main looper until the extensions report loaded, then hands their list to the
 * listener once.
 */
package rs.core.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import rs.core.CoreInterface;
import rs.core.ui.utils.RSCoreUILog;

public class CoreConnector implements ServiceConnection {
    private CoreListener _listener;
    /**
     * Static, so every connector shares the last interface received, and it is cleared on
     * disconnect.
     */
    public static CoreInterface _core;

    public interface CoreListener {
        void onConnected(CoreInterface core);
        void onDisconnected();
        void onLoadExtension(String list);
        void onReloadExtension();
    }

    public CoreConnector(CoreListener listener) {
        this._listener = listener;
    }

    public static CoreInterface getInstance() {
        return _core;
    }

    public static boolean checkBind() {
        return _core != null;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Cleared before the listener runs, so checkBind already reports false inside
        // onDisconnected.
        _core = null;
        _listener.onDisconnected();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Stored before the listener runs, so the listener can also reach it through getInstance.
        _core = CoreInterface.Stub.asInterface(service);
        _listener.onConnected(_core);
        // Checks until the core has loaded its extensions, then hands their list to the listener.
        SCRIPTS_STATE_CHECKER.run();
    }

    private Runnable SCRIPTS_STATE_CHECKER = new Runnable() {
        @Override
        public void run() {
            try {
                if (_core.isExtensionsLoaded()) {
                    _listener.onLoadExtension(_core.getExtensions());
                } else {
                    // Reposts this same runnable 100 ms later on the main thread, with no limit on
                    // the number of tries.
                    new Handler(Looper.getMainLooper()).postDelayed(this, 100);
                }
            } catch (Exception e) {
                RSCoreUILog.e("Не удалось получить список расширений! " + e.getMessage());
            }
        }
    };

    /**
     * The listener hears about the reload only if reloadExtensions returns without throwing.
     * Nothing here waits for the extensions to finish loading again.
     */
    public void reloadScripts() {
        try {
            _core.reloadExtensions();
            _listener.onReloadExtension();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
