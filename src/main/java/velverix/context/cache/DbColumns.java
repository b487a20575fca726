/*
 * Opens the userdata.db SQLite file and creates its single table the first time the file is
 * opened. COLUMNS lists the column names in schema order, and LocalDatabase writes values and
 * reads cursor columns by these same indexes.
 */
package velverix.context.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbColumns extends SQLiteOpenHelper {
    /**
     * onUpgrade does nothing, so raising this number would leave an existing table unchanged.
     */
    final static int version = 1;
    final static String database = "userdata.db";
    final static String TABLE_CACHE_INTERCEPTED_APIS = "currentappdata";
    public final static String[] COLUMNS = {
            "_id",
            "name",
            "package",
            "first",
            "updated",
            "counts",
            "lastused",
            "timestamp_epoch",
            "data",
            "urltype",
            "apitype"
    };

    public DbColumns(Context context) {
        super(context, database, null, version);
    }

    // Method is called during database creation
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Index 0 is the autoincrement key. Indexes 3 to 7, 9 and 10 are integers and 1, 2 and 8
        // are text, matching the getLong, getInt and getString calls in LocalDatabase.fromCursor.
        database.execSQL("create table " + TABLE_CACHE_INTERCEPTED_APIS + "(" +
                COLUMNS[0] + " integer primary key autoincrement, " +
                COLUMNS[1] + " text, " +
                COLUMNS[2] + " text, " +
                COLUMNS[3] + " integer, " +
                COLUMNS[4] + " integer, " +
                COLUMNS[5] + " integer, " +
                COLUMNS[6] + " integer, " +
                COLUMNS[7] + " integer, " +
                COLUMNS[8] + " text, " +
                COLUMNS[9] + " integer, " +
                COLUMNS[10] + " integer " +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
