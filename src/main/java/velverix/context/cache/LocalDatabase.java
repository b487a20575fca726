/*
 * Stores and reads CachedApiCall records in the single table that DbColumns creates, through one
 * process-wide instance obtained from getInstance. Every record kind shares that table and is told
 * apart by its name column. queryTable maps each TableName to a filter on name, and for two kinds
 * also on timestamp_epoch, package or first. getAll merges four campaign kinds. Writes map bean
 * fields to COLUMNS positions 1 to 10 and fromCursor reads them back by the same positions, so
 * COLUMNS order and both mappings must stay aligned. Database errors are caught inside each public
 * method, which then returns -1, 0 or a possibly empty list instead of throwing.
 */
package velverix.context.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

public class LocalDatabase {
    private DbColumns dbHelper;
    private SQLiteDatabase database;
    /**
     * Created on the first getInstance call and kept in this static field from then on; nothing
     * here resets it.
     */
    private static LocalDatabase instance = null;
    static public boolean enabled = false;

    static public void setEnabled(boolean flag) {
        enabled = flag;
    }

    static public boolean debug = false;

    static public void setDebug(boolean flag) {
        debug = flag;
    }

    private LocalDatabase() {
    }

    /**
     * Lazily builds the shared instance. Only the context from the first call is used to open the
     * database; later calls return the existing instance and ignore their argument.
     */
    static public LocalDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new LocalDatabase();
            instance.init(context);
        }
        return instance;
    }

    /**
     * Builds the helper, then opens a writable handle; opening is what makes DbColumns.onCreate
     * run when the file does not exist yet. A failure in either step only triggers close(), so
     * database can stay null, and later calls then end in their own catch blocks and return their
     * empty results.
     */
    private void init(Context context) {
        try {
            dbHelper = new DbColumns(context);
        } catch (SQLiteException cse) {
            close();
        } catch (Exception e1) {
            close();
        }
        // Runs even when helper creation failed; the exception from the null helper is caught
        // below.
        try {
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteException cse) {
            close();
        } catch (Exception e1) {
            close();
        }
    }

    @Override
    public void finalize() {
        try {
            if (database != null && database.isOpen()) {
                database.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each close sits in its own try, so a failure or a null handle on the database does not stop
     * the helper from being closed.
     */
    private void close() {
        try {
            database.close();
        } catch (Exception e) {
        }
        try {
            dbHelper.close();
        } catch (Exception e) {
        }
    }

    /**
     * Writes every field except id and lets the autoincrement key assign the row number. Returns
     * that new row id, or -1 when the insert fails or throws. The passed object's id is not
     * changed, so a caller that later needs update or delete must store the returned value with
     * setId.
     */
    public long insert(CachedApiCall data) {
        long rowid = -1;
        try {
            ContentValues values = new ContentValues();
            values.put(DbColumns.COLUMNS[1], data.getName());                                         //name
            values.put(DbColumns.COLUMNS[2], data.getPackage());                                      //package
            values.put(DbColumns.COLUMNS[3], data.getFirstInstall());                                 //firstinstall
            values.put(DbColumns.COLUMNS[4], data.getLastUpdate());                                   //lastupdate
            values.put(DbColumns.COLUMNS[5], data.getUsedCount());                                    //usedcounts
            values.put(DbColumns.COLUMNS[6], data.getLastUsed());                                     //lastused
            values.put(DbColumns.COLUMNS[7], data.getTimestamp());                                    //timestamp
            values.put(DbColumns.COLUMNS[8], data.getData());                                         //data
            values.put(DbColumns.COLUMNS[9], data.getUrlType());                                      //urltype
            values.put(DbColumns.COLUMNS[10], data.getApiType());                                     //apitype

            try {
                rowid = database.insert(DbColumns.TABLE_CACHE_INTERCEPTED_APIS, null, values);
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
        }
        return rowid;
    }

    /**
     * Runs the statement as given, with no bind arguments; any error is swallowed, so the caller
     * cannot tell whether it ran.
     */
    public void execute(String sql) {
        try {
            database.execSQL(sql);
        } catch (Exception ex) {
        }
    }

    /**
     * Overwrites all ten data columns of the row whose _id equals data.getId(). Returns the number
     * of rows changed: 1 on a match, 0 when no row has that id (for example a fresh object with id
     * -1) or when anything throws.
     */
    public int update(CachedApiCall data) {
        int rowaffected = 0;
        try {

            ContentValues values = new ContentValues();
            values.put(DbColumns.COLUMNS[1], data.getName());                                         //name
            values.put(DbColumns.COLUMNS[2], data.getPackage());                                      //package
            values.put(DbColumns.COLUMNS[3], data.getFirstInstall());                                 //firstinstall
            values.put(DbColumns.COLUMNS[4], data.getLastUpdate());                                   //lastupdate
            values.put(DbColumns.COLUMNS[5], data.getUsedCount());                                    //usedcounts
            values.put(DbColumns.COLUMNS[6], data.getLastUsed());                                     //lastused
            values.put(DbColumns.COLUMNS[7], data.getTimestamp());                                    //timestamp
            values.put(DbColumns.COLUMNS[8], data.getData());                                         //data
            values.put(DbColumns.COLUMNS[9], data.getUrlType());                                      //urltype
            values.put(DbColumns.COLUMNS[10], data.getApiType());                                     //apitype
            // The id is a long, so it is concatenated straight into the clause; for id 42 the
            // clause is _id=42.
            String clause = DbColumns.COLUMNS[0] + "=" + data.getId();          //rowid

            rowaffected = database.update(DbColumns.TABLE_CACHE_INTERCEPTED_APIS, values, clause, null);
        } catch (Exception ex) {
        }
        return rowaffected;
    }

    /**
     * Removes the row whose _id matches the object's id; a missing row or an error leaves the
     * table unchanged and nothing is reported.
     */
    public void delete(CachedApiCall data) {
        long rowid = data.getId();

        try {
            database.delete(DbColumns.TABLE_CACHE_INTERCEPTED_APIS, DbColumns.COLUMNS[0] + " = " + rowid, null);
        } catch (Exception ex) {
        }
    }

    /**
     * Collects push, in-app, rating and survey campaign rows, in that order, by running queryTable
     * for each kind and appending the results. No other record kinds are included.
     */
    public List<CachedApiCall> getAll() {
        List<CachedApiCall> cachedApiCallList = new ArrayList<>();

        try {
            List<CachedApiCall> list;

            // The 0 and empty package arguments are ignored here, because queryTable uses them
            // only for EAppUsageSearch and EPlaceCurrentTbl.
            list = queryTable(TableName.EAppPushCmpTbl, 0, "");
            if (list != null && list.size() > 0) {
                for (CachedApiCall call : list) {
                    cachedApiCallList.add(call);
                }
            }

            list = queryTable(TableName.EAppInAppCmpTbl, 0, "");
            if (list != null && list.size() > 0) {
                for (CachedApiCall call : list) {
                    cachedApiCallList.add(call);
                }
            }

            list = queryTable(TableName.EAppRatingCmpTbl, 0, "");
            if (list != null && list.size() > 0) {
                for (CachedApiCall call : list) {
                    cachedApiCallList.add(call);
                }
            }

            list = queryTable(TableName.EAppSurveyCmpTbl, 0, "");
            if (list != null && list.size() > 0) {
                for (CachedApiCall call : list) {
                    cachedApiCallList.add(call);
                }
            }

        } catch (Exception ex) {
        }

        return cachedApiCallList;
    }

    /**
     * Runs a caller-built filter over the whole table with the full COLUMNS projection, so the
     * positional reads in fromCursor line up. Each result row becomes one CachedApiCall. On an
     * error it returns the rows read so far, or an empty list.
     */
    public List<CachedApiCall> query(String selection, String[] selectionArgs, String orderBy) {
        List<CachedApiCall> records = new ArrayList<CachedApiCall>();
        try {
            Cursor c = database.query(DbColumns.TABLE_CACHE_INTERCEPTED_APIS, DbColumns.COLUMNS,
                    selection, selectionArgs, null, null, orderBy);
            // moveToFirst is false for an empty result, which skips the loop and yields an empty
            // list.
            if (c != null && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    CachedApiCall data = fromCursor(c);
                    records.add(data);
                    c.moveToNext();
                }
            }

            // The cursor is closed once every row has been copied into beans, so the returned list
            // does not depend on it.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        } catch (Exception ex) {
        }
        return records;
    }

    /**
     * Chooses a filter for the record kind, then reads matching rows the same way query does. Most
     * kinds match rows whose name equals the enum's text; for example, EWifiScannedTbl selects
     * name = 'wifiscanned'. Only EPlaceCurrentTbl and EAppUsageSearch use ts, and only
     * EAppUsageSearch uses pkg.
     */
    public List<CachedApiCall> queryTable(TableName tableName, long ts, String pkg) {
        List<CachedApiCall> records = new ArrayList<CachedApiCall>();

        try {
            // With a null tableName no branch matches, and the empty selection adds no WHERE
            // clause, so every row in the table is returned.
            String where = "";
            String[] whereArgs = null;
            String orderBy = null;

            if (tableName == TableName.EAppUsageSearch) {
                where = "name = ? AND timestamp_epoch = ? AND package = ? ";
                // Looks up usage rows by exact match on name 'time', timestamp_epoch and package.
                // ts is bound as text, so a ts of 1500 becomes the argument '1500'.
                whereArgs = new String[]{"time", ts + "", pkg};
            } else if (tableName == TableName.EAppSessionTbl) {
                where = "name = ? OR name = ?";
                // Session rows are stored under two names and either one matches; this kind's enum
                // text is empty and is not used.
                whereArgs = new String[]{"start", "end"};
            } else if (tableName == TableName.EAppUsageTbl) {
                where = "name = ? ";
                // This kind's enum text is 'time', the same name EAppUsageSearch filters on, so
                // this returns every usage row whatever its timestamp or package.
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.EAppInstallTbl) {
                where = "name = ? OR name = ?";
                // Install and removal rows are both returned, selected by name as in the session
                // case.
                whereArgs = new String[]{"install", "remove"};
            } else if (tableName == TableName.EAppFeedbackCmpTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.EAppPushCmpTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.EAppInAppCmpTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.EAppRatingCmpTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.EAppSurveyCmpTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.EAppAtRiskCmpTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.EAppFunnelCmpTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.ELocationMatchedtbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.ELocationFrequentTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.EGeoFrequentTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.ELocationCachedTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.EWifiMatchedTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.EWifiFrequentTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.EWifiScannedTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.ENetworkCurrentTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.EBatteryCurrentTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.EBtCurrentTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.EPlaceCurrentTbl) {
                // With ts 0 all place rows are returned. Any other ts also requires the first
                // column to equal it, so a ts of 1200 binds '1200' to first.
                if (ts == 0) {
                    where = "name = ? ";
                    whereArgs = new String[]{tableName.toString()};
                } else {
                    where = "name = ? AND first = ? ";
                    whereArgs = new String[]{tableName.toString(), ts + ""};
                }
                // Place rows come back in ascending _id order; every other kind is queried with a
                // null orderBy.
                orderBy = "_id ASC";
            } else if (tableName == TableName.ECacheDemographicsTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.EGenderFrequentTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.EInterestFrequentTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.EEventsFrequentTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.EHeightFrequentTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.EWeightFrequentTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.EActivityCurrentTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.EActivityHistoryTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.EPedometerHistoryTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.EIPCurrentTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.EUserProfileTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.ECachedApiCallsTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.ECampaignHistoryTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            } else if (tableName == TableName.ECampaignExecStatsTbl) {
                where = "name = ? ";
                whereArgs = new String[]{tableName.toString()};
            }

            // Same read loop as query, with the full projection so that fromCursor's column
            // positions hold.
            Cursor c = database.query(DbColumns.TABLE_CACHE_INTERCEPTED_APIS, DbColumns.COLUMNS,
                    where, whereArgs, null, null, orderBy);
            if (c != null && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    CachedApiCall data = fromCursor(c);
                    records.add(data);
                    c.moveToNext();
                }
            }

            if (c != null && !c.isClosed()) {
                c.close();
            }
        } catch (Exception ex) {
        }
        return records;
    }

    /**
     * Reads columns by position 0 to 10, which matches DbColumns.COLUMNS because both query
     * methods pass that array as the projection. If a read throws, the remaining fields keep their
     * constructor defaults, and the partly filled object is still returned.
     */
    private CachedApiCall fromCursor(Cursor c) {
        CachedApiCall data = new CachedApiCall();
        try {
            data.setId(c.getLong(0));                                          //rowid
            data.setName(c.getString(1));                                      //name
            data.setPackage(c.getString(2));                                   //package
            data.setFirstInstall(c.getLong(3));                                //firstinstall
            data.setLastUpdate(c.getLong(4));                                  //lastupdate
            data.setUsedCount(c.getInt(5));                                    //usedcounts
            data.setLastUsed(c.getLong(6));                                    //lastused
            data.setTimestamp(c.getLong(7));                                   //timestamp
            data.setData(c.getString(8));                                      //data
            data.setUrlType(c.getInt(9));                                      //urltype
            data.setApiType(c.getInt(10));                                     //apitype
        } catch (Exception ex) {
        }
        return data;
    }

    /**
     * Record kinds kept in the shared table. toString returns the text given here, which
     * queryTable binds as the name value. For EAppUsageSearch, EAppSessionTbl and EAppInstallTbl
     * the text is empty, and queryTable uses literal names instead.
     */
    public enum TableName {
        EAppUsageTbl("time"),
        EAppUsageSearch(""),
        EAppSessionTbl(""),
        EAppInstallTbl(""),
        EAppFeedbackCmpTbl("feedback"),
        EAppPushCmpTbl("pushcmp"),
        EAppInAppCmpTbl("inappcmp"),
        EAppRatingCmpTbl("ratingcmp"),
        EAppSurveyCmpTbl("surveycmp"),
        EAppAtRiskCmpTbl("atriskcmp"),
        EAppFunnelCmpTbl("funnelcmp"),
        ELocationMatchedtbl("locationmatched"),
        ELocationFrequentTbl("locationfrequent"),
        EGeoFrequentTbl("geofrequent"),
        ELocationCachedTbl("locationcached"),
        EWifiMatchedTbl("wifimatched"),
        EWifiFrequentTbl("wififrequent"),
        EWifiScannedTbl("wifiscanned"),
        ENetworkCurrentTbl("networkcurrent"),
        EBatteryCurrentTbl("batterycurrent"),
        EBtCurrentTbl("btcurrent"),
        EPlaceCurrentTbl("placecurrent"),
        ECacheDemographicsTbl("cachedemographics"),
        EGenderFrequentTbl("genderfrequent"),
        EInterestFrequentTbl("interestfrequent"),
        EEventsFrequentTbl("eventsfrequent"),
        EHeightFrequentTbl("heightfrequent"),
        EWeightFrequentTbl("weightfrequent"),
        EActivityCurrentTbl("activitycurrent"),
        EActivityHistoryTbl("activityhistory"),
        EPedometerHistoryTbl("pedometerhistory"),
        EIPCurrentTbl("ipcurrent"),
        EUserProfileTbl("userprofile"),
        ECachedApiCallsTbl("cachedapicalls"),
        ECampaignHistoryTbl("campaignhistory"),
        ECampaignExecStatsTbl("cmpaignexecstats");

        private final String text;

        TableName(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
