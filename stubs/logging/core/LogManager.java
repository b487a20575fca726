// Part of the replacement for the logging.core library (not served by any registry): holds the one
// configured Logger and its level (android.util.Log's numbers: 3 is DEBUG).
package logging.core;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogManager {
    private static Logger logger = null;
    private static int level = Log.DEBUG;

    public static synchronized void configure(Logger newLogger, int newLevel) {
        logger = newLogger;
        level = newLevel;
    }

    /** Writes a DEBUG line through the configured logger, if there is one and its level allows it. */
    public static void debug(String message) {
        Logger current;
        synchronized (LogManager.class) {
            current = level <= Log.DEBUG ? logger : null;
        }
        if (current != null) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            current.log(time + " D " + message);
        }
    }
}
