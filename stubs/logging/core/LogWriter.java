// Part of the replacement for the logging.core library (not served by any registry): one place a
// Logger writes its lines to.
package logging.core;

public interface LogWriter {
    void write(String line);
}
