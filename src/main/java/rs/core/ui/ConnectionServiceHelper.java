/*
 * Wraps one CoreConnector built for a listener, and binds or unbinds the core service through a
 * given context. The static slot is separate from instances created with new; getInstance returns
 * null until setParam fills it.
 */
package rs.core.ui;

import android.content.Context;

import rs.core.CoreInterface;
import rs.core.Utils;

public class ConnectionServiceHelper {
    private static ConnectionServiceHelper _instance;
    private CoreConnector.CoreListener listener;
    private Context context;
    private CoreConnector connector;

    public ConnectionServiceHelper(CoreConnector.CoreListener listener, Context context) {
        this.listener = listener;
        this.context = context;
        connector = new CoreConnector(listener);
    }

    public static ConnectionServiceHelper getInstance() {
        return _instance;
    }

    public static void setParam(CoreConnector.CoreListener listener, Context context) {
        _instance = new ConnectionServiceHelper(listener, context);
    }

    /**
     * Flags 0 omit BIND_AUTO_CREATE, so the connection completes only once the service has been
     * started elsewhere. Returns the platform's bindService result.
     */
    public boolean bindService() {
        return context.bindService(Utils.CORE_SERVICE_INTENT, connector, 0);
    }

    public void unbindService() {
        try {
            // Exceptions, such as unbinding a connection that was never bound, are swallowed.
            context.unbindService(connector);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the static interface that all connectors share, so it may come from another screen's
     * binding; returns null until one has connected.
     */
    public CoreInterface getCoreInterface() {
        if (CoreConnector.checkBind() && CoreConnector._core != null) {
            return CoreConnector._core;
        } else {
            return null;
        }
    }
}
