/*
 * Checks that rows in LocalDatabase stay inside their logical table. Each row's name field carries
 * the table. queryTable reads back one table's rows, update and delete act on a single stored row,
 * and getAll and the raw query each see only part of the store.
 */
package velverix.context.cache;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import velverix.SdkTestBase;
import velverix.context.cache.LocalDatabase.TableName;

public class LocalDatabaseTest extends SdkTestBase {

    /**
     * Builds an unsaved row named after the table's enum value. The fixed timestamp and type codes
     * let the round trip be checked field by field.
     */
    private static CachedApiCall row(TableName table, String data) {
        CachedApiCall call = new CachedApiCall();
        call.setName(table.toString());
        call.setData(data);
        call.setTimestamp(1700);
        call.setUrlType(1);
        call.setApiType(2);
        return call;
    }

    @Test
    public void rowsRoundTripWithinTheirLogicalTable() {
        LocalDatabase db = LocalDatabase.getInstance(app);
        long pushId = db.insert(row(TableName.EAppPushCmpTbl, "{\"campid\":\"1\"}"));
        db.insert(row(TableName.ECachedApiCallsTbl, "args=x"));
        db.insert(row(TableName.EGeoFrequentTbl, "{\"city\":\"Berlin\"}"));

        // Only the cached-call row comes back, with every field row() set, so the push and geo
        // inserts did not land in this table.
        List<CachedApiCall> cached = db.queryTable(TableName.ECachedApiCallsTbl, 0, "");
        assertEquals(1, cached.size());
        assertEquals("args=x", cached.get(0).getData());
        assertEquals(1, cached.get(0).getUrlType());
        assertEquals(2, cached.get(0).getApiType());
        assertEquals(1700, cached.get(0).getTimestamp());

        CachedApiCall push = db.queryTable(TableName.EAppPushCmpTbl, 0, "").get(0);
        assertEquals(pushId, push.getId());
        push.setData("{\"campid\":\"2\"}");
        assertEquals(1, db.update(push));
        assertEquals("{\"campid\":\"2\"}", db.queryTable(TableName.EAppPushCmpTbl, 0, "").get(0).getData());
        // A row that was never inserted matches nothing, so update reports 0 changed rows instead
        // of adding one.
        assertEquals(0, db.update(row(TableName.EAppPushCmpTbl, "never stored")));

        // getAll reports one row out of the three stored, and it becomes empty when only the push
        // row is deleted. The raw query on data finds the cached-call row.
        assertEquals(1, db.getAll().size());
        assertEquals(1, db.query("data = ?", new String[]{"args=x"}, null).size());

        // Deleting the push row empties that table but keeps the geo row, so delete removes one
        // row and not a whole table.
        db.delete(push);
        assertTrue(db.queryTable(TableName.EAppPushCmpTbl, 0, "").isEmpty());
        assertTrue(db.getAll().isEmpty());
        assertEquals(1, db.queryTable(TableName.EGeoFrequentTbl, 0, "").size());
    }
}
