// Part of the replacement for the logging.core library (not served by any registry): tells whether
// external storage can take the log.
package logging.core;

import android.os.Environment;

public class LogStorage {
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
