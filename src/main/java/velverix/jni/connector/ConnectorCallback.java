package velverix.jni.connector;

/**
 * Told when the connector's module has loaded.
 */
public interface ConnectorCallback {
    /**
     * Takes no arguments, so it reports only that loading finished.
     */
    void encryptModuleLoaded();
}
