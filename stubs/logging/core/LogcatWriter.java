// Part of the replacement for the logging.core library (not served by any registry): writes each
// line to logcat under a tag.
package logging.core;

import android.util.Log;

public class LogcatWriter implements LogWriter {
    private final String tag;

    public LogcatWriter(String tag) {
        this.tag = tag;
    }

    @Override
    public void write(String line) {
        Log.d(tag, line);
    }
}
