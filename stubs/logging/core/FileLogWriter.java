// Part of the replacement for the logging.core library (not served by any registry): appends each
// line to dir/name, and moves a file grown past the maximum size to name.1 before writing on.
package logging.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileLogWriter implements LogWriter {
    private final File file;
    private long maxFileSize = Long.MAX_VALUE;

    public FileLogWriter(String dir, String name) {
        file = new File(dir, name);
    }

    public void setMaxFileSize(long bytes) {
        maxFileSize = bytes;
    }

    /** The directory given at construction already names the storage, so nothing changes here. */
    public void setUseInternalStorage(boolean flag) {
    }

    @Override
    public synchronized void write(String line) {
        try {
            file.getParentFile().mkdirs();
            if (file.length() > maxFileSize) {
                File old = new File(file.getPath() + ".1");
                old.delete();
                file.renameTo(old);
            }
            try (OutputStream out = new FileOutputStream(file, true)) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
        }
    }
}
