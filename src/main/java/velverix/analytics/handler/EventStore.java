package velverix.analytics.handler;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import velverix.context.utility.PreferenceStore;

/**
 * The queue of records waiting for upload, kept in SharedPreferences so it outlives the process.
 * Keys are a zero-padded sequence number, so their text order is the order of adding.
 */
public class EventStore {
    private static final String QUEUE_NAME = "velverix_event_queue";
    private Context context = null;
    private SharedPreferences queue = null;

    public EventStore(Context context) {
        this.context = context;
        this.queue = context.getSharedPreferences(QUEUE_NAME, Context.MODE_PRIVATE);
    }

    public void add(String data) {
        // The class lock makes the counter's read, increment and write atomic across instances, so
        // no two records share a key.
        synchronized (EventStore.class) {
            long sequence = PreferenceStore.getLong("eventQueueSequence", context) + 1;
            PreferenceStore.putLong("eventQueueSequence", sequence, context);
            // Nineteen digits hold any positive long, so text order matches numeric order: 9
            // becomes "0000000000000000009" and sorts before 10. The first key is 0, since a
            // missing counter reads as -1.
            queue.edit().putString(String.format(Locale.US, "%019d", sequence), data).commit();
        }
    }

    public boolean isEmpty() {
        return queue.getAll().isEmpty();
    }

    /**
     * The oldest record as {key, data}; data is null when the queue is empty.
     */
    public String[] next() {
        // TreeMap sorts keys as text, and with fixed-width keys that is the order they were added.
        TreeMap<String, ?> records = new TreeMap<String, Object>(queue.getAll());
        if (records.isEmpty()) {
            return new String[]{null, null};
        }
        Map.Entry<String, ?> oldest = records.firstEntry();
        return new String[]{oldest.getKey(), String.valueOf(oldest.getValue())};
    }

    public void remove(String key) {
        queue.edit().remove(key).commit();
    }
}
