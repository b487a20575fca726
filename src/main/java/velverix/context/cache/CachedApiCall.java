/*
 * Holds one row of the cache table as a plain mutable bean, with one field per column and id
 * carrying the row's _id. LocalDatabase copies the ten non-id fields into ContentValues on insert
 * and update, builds instances from cursor rows in fromCursor, and uses id as the key for update
 * and delete. A record must therefore carry the id of its stored row before it can be changed or
 * removed.
 */
package velverix.context.cache;

public class CachedApiCall {
    private long id;
    private String name;                //name
    private String pkg;                 //package
    private long firstInstall;          //first
    private long lastUpdate;            //updated
    private int usedCount;              //counts
    private long lastUsed;              //lastused
    private long timestamp;             //timestamp
    private String data;                //data
    private int urlType;                //urltype
    private int apiType;                //apitype

    /**
     * Id -1 marks a record with no stored row, since SQLite autoincrement keys start at 1. Numbers
     * start at 0 and strings start empty, except name, which stays null until setName is called.
     */
    public  CachedApiCall() {
        id = -1;
        pkg = "";
        firstInstall = 0;
        lastUpdate = 0;
        usedCount = 0;
        lastUsed = 0;
        timestamp = 0;
        data = "";
        urlType = 0;
        apiType = 0;
    }

    @Override
    public String toString() {
        // Joins every field on one line for logging; a name that was never set prints as null.
        String str = "";
        
        str += "rowid: " + id;
        str += " , name: " + name;
        str += " , package: " + pkg;
        str += " , firstinstall: " + firstInstall;
        str += " , lastupdate: " + lastUpdate;
        str += " , usedcount: " + usedCount;
        str += " , lastused: " + lastUsed;
        str += " , timestmp: " + timestamp;
        str += " , data: " + data;
        str += " , urltype: " + urlType;
        str += " , apitype: " + apiType;
        
        return str;
    }

    public void setId(long data) { id = data; }
    public long getId() { return id; }

    public void setName(String data) { name = data; }
    public String getName() { return name; }

    public void setPackage(String data) { pkg = data; }
    public String getPackage() { return pkg; }

    public void setFirstInstall(long data) { firstInstall = data; }
    public long getFirstInstall() { return firstInstall; }

    public void setLastUpdate(long data) { lastUpdate = data; }
    public long getLastUpdate() { return lastUpdate; }

    public void setUsedCount(int data) { usedCount = data; }
    public int getUsedCount() { return usedCount; }

    public void setLastUsed(long data) { lastUsed = data; }
    public long getLastUsed() { return lastUsed; }

    public void setTimestamp(long data) { timestamp = data; }
    public long getTimestamp() { return timestamp; }

    public void setData(String data) { this.data = data; }
    public String getData() { return data; }

    public void setUrlType(int data) { urlType = data; }
    public int getUrlType() { return urlType; }

    public void setApiType(int data) { apiType = data; }
    public int getApiType() { return apiType; }
}
