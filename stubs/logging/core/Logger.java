// Part of the replacement for the logging.core library (not served by any registry): hands each
// line to every writer added.
package logging.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Logger {
    private final List<LogWriter> writers = new CopyOnWriteArrayList<>();

    public void addWriter(LogWriter writer) {
        writers.add(writer);
    }

    void log(String line) {
        for (LogWriter writer : writers) {
            writer.write(line);
        }
    }
}
