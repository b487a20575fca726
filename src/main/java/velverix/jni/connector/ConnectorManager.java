package velverix.jni.connector;

import android.content.Context;

/**
 * Loads the connector's module and reports it loaded to the kept callback. This build has no
 * native module to load, so it is reported loaded at once.
 */
public class ConnectorManager {
    /**
     * A single instance is shared by both getInstance overloads, and the instance is created on
     * first use.
     */
    private static ConnectorManager instance = null;
    private ConnectorCallback callback = null;

    public static ConnectorManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectorManager();
        }
        return instance;
    }

    public static ConnectorManager getInstance(Context context, ConnectorCallback callback) {
        ConnectorManager manager = getInstance(context);
        // The callback is kept before it is called, so forceLibVersionCheck can report to it
        // later. Each call replaces the callback kept before. A null callback is stored and then
        // throws here.
        manager.callback = callback;
        callback.encryptModuleLoaded();
        return manager;
    }

    /**
     * Reports the module loaded again; what the callback starts is idempotent.
     */
    public void forceLibVersionCheck() {
        if (callback != null) {
            callback.encryptModuleLoaded();
        }
    }
}
