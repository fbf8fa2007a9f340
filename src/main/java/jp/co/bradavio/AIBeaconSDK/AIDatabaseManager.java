/*
 * Stores beacon contact records and location records in a local SQLite database, and hands out row
 * ids from its own sequence table. A single instance is built when the class is initialised. Its
 * constructor starts a background HandlerThread and posts a task there that opens the database,
 * and perform queues further work on that thread in order. The static insert methods take the next
 * id from the sequence and write one row or one batch inside a transaction. The read methods page
 * through a table by ascending _id in chunks of at most 20000 rows, and the delete methods remove
 * a range of the lowest ids. Ids wrap back to 1 after 1000000, so a table holds at most that many
 * rows and INSERT OR REPLACE overwrites old rows.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.util.Arrays;

@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
class AIDatabaseManager extends SQLiteOpenHelper {

    // Prints only when the boolean build config entry named DEBUG_ plus this class's simple name
    // is true, so debug output can be switched on for this class alone.
    private static void DebugLog(String message) {
        if (AIUtils.getBuildConfigBoolean("DEBUG_" + AIDatabaseManager.class.getSimpleName())) {
            AILog.d(message, 1);
        }
    }

    // Public entry to the same gated debug output; the constructor's anonymous runnable uses it.
    public static void log(String message) {
        DebugLog(message);
    }

    // Marker type for work queued with perform; any Runnable body can be written as one.
    public interface PerformBlock extends Runnable {}

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "AIDatabase.db";

    private Context context = null;
    private String dbName = null;
    Handler handler;
    HandlerThread handlerThread;
    // Rows fetched per SELECT when reading; the read methods split a request into chunks of this
    // size.
    final static int maxRecordNumberOfSplittingQuery = 20000;
    final static int maxNumberOfRecordsProcessedAtOnce = 100000;
    // Upper bound of the id sequence. When the next id would exceed it, incrementSequence resets
    // the stored value to 1, so ids cycle from 1 to 1000000.
    final static int maxNumberOfRecordsPerTable = 1000000;

    // Built once when the class is initialised, so the application context read in getInstance
    // must already be set by then.
    private static AIDatabaseManager instance = AIDatabaseManager.getInstance();

    // _id is filled from the sequence table rather than left to SQLite, which is what lets an id
    // be reused after the sequence wraps.
    private static final String SQL_CREATE_CONTACT_INFO =
            "CREATE TABLE IF NOT EXISTS contact_info (" +
                    "_id INTEGER PRIMARY KEY," +
                    "unit_id TEXT," +
                    "range INTEGER," +
                    "rssi INTEGER," +
                    "time INTEGER)";

    private static final String SQL_DELETE_CONTACT_INFO =
            "DROP TABLE IF EXISTS contact_info";

    private static final String SQL_CREATE_LOCATION_INFO =
            "CREATE TABLE IF NOT EXISTS location_info (" +
                    "_id INTEGER PRIMARY KEY," +
                    "lat REAL," +
                    "lon REAL," +
                    "time INTEGER)";

    private static final String SQL_DELETE_LOCATION_INFO =
            "DROP TABLE IF EXISTS location_info";

    // With a null context the helper is still built, but onCreate then returns without creating
    // any table.
    static private AIDatabaseManager getInstance() {
        Context context = AIBeaconApplication.applicationContext;
        return new AIDatabaseManager(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private AIDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        DebugLog("instance created");
        this.context = context;
        this.dbName = name;
        DebugLog("context = " + this.context);
        DebugLog("dbName = " + this.dbName);

        // DB用スレッド生成
        final String threadName = AIDefines.kAIPackageName + ".AIDatabaseManagerThread";
        DebugLog("threadName = " + threadName);
        // Background priority keeps database work from competing with the UI thread.
        this.handlerThread = new HandlerThread(threadName, android.os.Process.THREAD_PRIORITY_BACKGROUND);
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());

        // DBを開いてバージョン取得
        final SQLiteOpenHelper self = this;
        // Opening the database is posted to the worker so that table creation in onCreate runs off
        // the caller's thread; the version query only feeds the debug log.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = self.getReadableDatabase();
                log("db = " + db);
                String version = AIDatabaseManager.getSqliteVersion(db);
                log("sqlite version: " + version);
            }
        });
    }

    // Returns the instance built at class initialisation; no lazy creation or locking happens
    // here.
    public static AIDatabaseManager sharedInstance() {
        return AIDatabaseManager.instance;
    }

    // Blocks run one at a time, in posting order, on the database thread; the static insert, read
    // and delete methods do not go through this queue themselves.
    public static void perform(final PerformBlock block) {
        AIDatabaseManager.sharedInstance().handler.post(block);
    }

    public void onCreate(SQLiteDatabase db) {
        DebugLog("invoke");
        if (this.context == null) {
            DebugLog("context is null");
            return;
        }
        // The path is looked up only to be logged.
        File file = this.context.getDatabasePath(this.dbName);
        DebugLog("filePath = " + file);

        try {
            DebugLog("create table 'contact_info'");
            db.execSQL(SQL_CREATE_CONTACT_INFO);
            DebugLog("create table 'location_info'");
            db.execSQL(SQL_CREATE_LOCATION_INFO);
            DebugLog("create sequence");
            // One row per data table holds the next id to hand out; seq defaults to 1, so the
            // first row written to each table gets _id 1.
            db.execSQL("CREATE TABLE IF NOT EXISTS sequence (name TEXT PRIMARY KEY, seq INTEGER DEFAULT 1);");
            // OR IGNORE keeps existing counters when onCreate runs over tables that survived, for
            // example after a failed drop in onUpgrade.
            db.execSQL("INSERT OR IGNORE INTO sequence (name) VALUES (?), (?);", new Object[]{"contact_info", "location_info"});
        } catch (SQLException e) {
            DebugLog("SQLException: message = " + e.getMessage());
        }
    }

    // A downgrade is handled exactly like an upgrade: all tables are dropped and rebuilt, and
    // stored rows are lost.
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DebugLog("invoke");
        onUpgrade(db, oldVersion, newVersion);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DebugLog("invoke");
        try {
            DebugLog("delete table 'contact_info'");
            db.execSQL(SQL_DELETE_CONTACT_INFO);
            DebugLog("delete table 'location_info'");
            db.execSQL(SQL_DELETE_LOCATION_INFO);
            DebugLog("delete sequence");
            // Without IF EXISTS this throws when the table is missing; the catch logs it and
            // onCreate below still runs.
            db.execSQL("DROP TABLE sequence;");
        } catch (SQLException e) {
            DebugLog("SQLException: message = " + e.getMessage());
        }
        // Recreation runs even after a failed drop, and onCreate's IF NOT EXISTS keeps whichever
        // tables survived.
        onCreate(db);
    }

    // contact_infoテーブルへ情報を登録する
    static public long insertContactInfo(AIContactInfo info) {
        // Returns -1 for null input or a failed insert. Otherwise it returns the id taken from the
        // sequence, and 0 when no sequence row exists.
        DebugLog("invoke");
        if (info == null) {
            return -1;
        }

        AIDatabaseManager manager = AIDatabaseManager.sharedInstance();
        SQLiteDatabase db = manager.getWritableDatabase();
        // The id is taken, and the stored counter advanced, before the insert transaction starts;
        // if the insert then fails, that id is skipped.
        long seq = manager.getSequence("contact_info");

        String unitId = info.unitId();
        Integer range = info.proximity();
        Integer rssi = info.rssi();
        Long t = info.time;
        try {
            db.beginTransaction();
            // OR REPLACE overwrites the row already holding this id, which happens once the
            // sequence has wrapped past 1000000 back to 1.
            db.execSQL(
                    "INSERT OR REPLACE INTO contact_info (_id, unit_id, range, rssi, time) VALUES (?, ?, ?, ?, ?);",
                    new Object[]{
                            seq, unitId, range, rssi, t
                    });
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            DebugLog("SQLException: message = " + e.getMessage());
            seq = -1;
        } finally {
            db.endTransaction();
        }
        return seq;
    }

    // location_infoテーブルへ情報を登録する
    static public long insertLocationInfo(AILocationInfo[] infoArray) {
        // Returns -1 for null or empty input or a failed batch; otherwise the id of the last row
        // written.
        DebugLog("invoke");
        if (infoArray == null) {
            return -1;
        }
        if (infoArray.length == 0) {
            return -1;
        }

        AIDatabaseManager manager = AIDatabaseManager.sharedInstance();
        SQLiteDatabase db = manager.getWritableDatabase();
        long seq = 0;

        try {
            db.beginTransaction();
            for (AILocationInfo info : infoArray) {
                // Each element takes its own id, so a batch of 3 starting at seq 10 writes ids 10,
                // 11 and 12 and returns 12.
                long nextSeq = manager.getSequence("location_info");
                Double lat = info.lat;
                Double lon = info.lon;
                Long t = info.time;
                db.execSQL(
                        "INSERT OR REPLACE INTO location_info (_id, lat, lon, time) VALUES (?, ?, ?, ?);",
                        new Object[]{
                                nextSeq, lat, lon, t
                        });
                // 登録に成功したシーケンス番号のみを戻り値とする
                seq = nextSeq;
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            DebugLog("SQLException: message = " + e.getMessage());
            // The whole batch is rolled back, so no row of it is saved.
            seq = -1;
        } finally {
            db.endTransaction();
        }
        return seq;
    }

    // contact_infoのデータを取得する
    static public AIContactInfo[] getContactInfo() {
        // Every stored row: the limit is the table's row count.
        return AIDatabaseManager.getContactInfo(0, DatabaseUtils.queryNumEntries(sharedInstance().getReadableDatabase(), "contact_info"));
    }

    static public AIContactInfo[] getContactInfo(long offset, long limit) {
        DebugLog("invoke");
        DebugLog("offset = " + offset + ", limit = " + limit);
        AIDatabaseManager manager = AIDatabaseManager.sharedInstance();
        SQLiteDatabase db = manager.getReadableDatabase();
        AIContactInfo[] infoArray;    // 関数の戻り値

        // 変数宣言
        long total = 0;
        Cursor cursor = null;
        {
            // workaround for 'CursorWindow: Window is full'
            // レコード取得数が多いとエラーメッセージ「CursorWindow: Window is full」が出ることへの対策
            DebugLog("query by splitting (workaround for 'CursorWindow: Window is full')");
            // Chunk count by ceiling division: limit 45000 gives 2 full chunks plus 1 for the 5000
            // remainder, so repeat is 3. Limit 0 gives 0, so no query runs and an empty array is
            // returned.
            long repeat = (limit / AIDatabaseManager.maxRecordNumberOfSplittingQuery)
                    + ((limit % AIDatabaseManager.maxRecordNumberOfSplittingQuery) != 0 ? 1 : 0);
            DebugLog("repeat = " + repeat);
            // Sized for the requested count and trimmed to the rows actually read at the end.
            infoArray = new AIContactInfo[(int) limit];
            // 変数宣言
            long remain = 0;
            long count;
            int j = 0;
            // All chunks are read inside one transaction. It is never marked successful, and
            // ending it discards nothing because only SELECTs run.
            db.beginTransaction();
            for (int i = 1; i <= repeat; i++) {
                // Rows still wanted before chunk i. On the last chunk this is the remainder, e.g.
                // 45000 - 40000 = 5000, or a full 20000 when limit is a multiple of it.
                remain = (limit - ((AIDatabaseManager.maxRecordNumberOfSplittingQuery * (i - 1))));
                count = (remain != 0 && repeat == i) ? remain : AIDatabaseManager.maxRecordNumberOfSplittingQuery;
                // Chunk i starts 20000*(i-1) rows past the caller's offset, so limit 45000 at
                // offset 0 reads from rows 0, 20000 and 40000.
                long tmpOffset = offset + (AIDatabaseManager.maxRecordNumberOfSplittingQuery * (i - 1));
                String sql =
                        "SELECT * FROM contact_info" +
                                " " +
                                " ORDER BY _id ASC" +
                                (limit > 0 ? " LIMIT " + tmpOffset + ", " + count : "") +
                                ";";
                cursor = db.rawQuery(sql, null);
                // Rows this chunk actually returned. It is fewer than count once the table runs
                // out, and the sum becomes the final array length.
                long c = cursor.getCount();
                total += c;
                while (cursor.moveToNext()) {
                    AIContactInfo info = new AIContactInfo();
                    info.unitId = cursor.getString(cursor.getColumnIndexOrThrow("unit_id"));
                    info.proximity = cursor.getInt(cursor.getColumnIndexOrThrow("range"));
                    info.rssi = cursor.getInt(cursor.getColumnIndexOrThrow("rssi"));
                    info.time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
                    // j keeps counting across chunks, so rows land in the array in ascending _id
                    // order.
                    infoArray[j++] = info;
                }
                cursor.close();
            }
            db.endTransaction();
            DebugLog("query end");
            // Drops the null tail when the table held fewer rows than limit, e.g. limit 100 with
            // 60 rows available gives 60 entries.
            infoArray = Arrays.copyOfRange(infoArray, 0, (int) total);
        }
        DebugLog("total = " + total);
        return infoArray;
    }

    // location_infoのデータを取得する
    static public AILocationInfo[] getLocationInfo(long offset, long limit) {
        DebugLog("invoke");
        DebugLog("offset = " + offset + ", limit = " + limit);
        AIDatabaseManager manager = AIDatabaseManager.sharedInstance();
        SQLiteDatabase db = manager.getReadableDatabase();
        AILocationInfo[] infoArray;

        // クエリを分割して取得件数の上限を越えないようにする
        DebugLog("query by splitting (workaround for 'CursorWindow: Window is full')");
        // Same ceiling division as getContactInfo: limit 45000 gives repeat 3.
        long repeat = (limit / AIDatabaseManager.maxRecordNumberOfSplittingQuery)
                + ((limit % AIDatabaseManager.maxRecordNumberOfSplittingQuery) != 0 ? 1 : 0);
        DebugLog("repeat = " + repeat);
        infoArray = new AILocationInfo[(int) limit];
        // Size of the final chunk when limit is not a multiple of 20000. Zero means every chunk is
        // full, e.g. limit 40000 gives two chunks of 20000.
        long remain = limit % AIDatabaseManager.maxRecordNumberOfSplittingQuery;
        long total = 0;
        long count;
        int j = 0;
        Cursor cursor = null;
        db.beginTransaction();
        for (int i = 1; i <= repeat; i++) {
            count = (remain != 0 && repeat == i)
                    ? remain
                    : AIDatabaseManager.maxRecordNumberOfSplittingQuery;
            String sql =
                    "SELECT * FROM location_info" +
                            " " +
                            " ORDER BY _id ASC" +
                            (limit > 0 ? " LIMIT " + offset + ", " + count : "") +
                            ";";
            cursor = db.rawQuery(sql, null);
            long c = cursor.getCount();
            total += c;
            // j runs across all chunks, so the array keeps ascending _id order.
            while (cursor.moveToNext()) {
                AILocationInfo info = new AILocationInfo(
                        cursor.getDouble(cursor.getColumnIndexOrThrow("lat")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("lon")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("time"))
                );
                infoArray[j++] = info;
            }
            cursor.close();
            // Advances the caller's offset by one chunk so the next SELECT starts where this one
            // ended.
            offset += count;
        }
        db.endTransaction();
        DebugLog("query end");
        // Removes the null tail left when fewer rows exist than limit asked for.
        infoArray = Arrays.copyOfRange(infoArray, 0, (int) total);
        DebugLog("total = " + total);

        return infoArray;
    }

    static public void deleteContactInfo(long offset, long limit) {
        DebugLog("invoke");
        SQLiteDatabase db = AIDatabaseManager.sharedInstance().getWritableDatabase();
        // With a positive limit, skips offset rows and deletes the next limit rows in ascending
        // _id order. With limit 0 or less the WHERE is empty, and every row is deleted.
        String where =
                (limit > 0 ?
                        " WHERE _id IN (" +
                                "SELECT _id FROM contact_info ORDER BY _id ASC LIMIT " + offset + ", " + limit +
                                ")"
                        : ""
                )
        ;
        String sql = "DELETE FROM contact_info" + where;
        DebugLog("sql = " + sql);

        try {
            db.beginTransaction();
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            DebugLog("SQLException: message = " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    static public void deleteLocationInfo(long offset, long limit) {
        DebugLog("invoke");
        SQLiteDatabase db = AIDatabaseManager.sharedInstance().getWritableDatabase();
        // Same selection rule as deleteContactInfo, applied to location_info.
        String where =
                (limit > 0 ?
                        " WHERE _id IN (" +
                                "SELECT _id FROM location_info ORDER BY _id ASC LIMIT " + offset + ", " + limit +
                                ")"
                        : ""
                );
        String sql = "DELETE FROM location_info" + where;
        DebugLog("sql = " + sql);

        try {
            db.beginTransaction();
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            DebugLog("SQLException: message = " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    // Returns the stored next id for the table and advances the stored value. It returns 0 when
    // the table has no sequence row or the query fails, and the counter is then left untouched.
    private long getSequence(String name) {
        DebugLog("invoke");
        DebugLog("tableName = " + name);
        SQLiteDatabase db = this.getReadableDatabase();
        long lastSeq = 0;

        try {
            String sql = "SELECT seq FROM sequence WHERE name=?;";
            Cursor cursor = db.rawQuery(sql, new String[]{name});
            if (cursor.moveToNext()) {
                lastSeq = cursor.getLong(cursor.getColumnIndexOrThrow("seq"));
                // The counter moves only when a row was found.
                incrementSequence(name, lastSeq);
            }
            cursor.close();
        } catch (SQLException e) {
            DebugLog("SQLException: message = " + e.getMessage());
        }
        DebugLog("seq = " + lastSeq);
        return lastSeq;
    }

    private void incrementSequence(String name, long seq) {
        DebugLog("invoke");
        SQLiteDatabase db = this.getWritableDatabase();
        long nextSeq = seq + 1;

        // After id 1000000 has been handed out, the next value would be 1000001, so the counter
        // goes back to 1 instead and the next insert overwrites the row with id 1.
        if (nextSeq > AIDatabaseManager.maxNumberOfRecordsPerTable) {
            DebugLog("reset due to over limit");
            this.resetSequence(name);
            return;
        }

        try {
            db.beginTransaction();
            String sql = "UPDATE sequence SET seq=? WHERE name=?;";
            db.execSQL(sql, new Object[]{nextSeq, name});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            DebugLog("SQLException: message = " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    private void resetSequence(String name) {
        DebugLog("invoke");
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            db.beginTransaction();
            // Sets the counter to 1, the same value the column default gives a fresh table.
            String sql = "UPDATE sequence SET seq=1 WHERE name=?;";
            db.execSQL(sql, new Object[]{name});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            DebugLog("SQLException: message = " + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    // Joins the first column of every row into one string; the query yields one row holding the
    // SQLite library version.
    static public String getSqliteVersion(SQLiteDatabase db) {
        String sql = "SELECT sqlite_version() AS sqlite_version;";
        Cursor cursor = db.rawQuery(sql, null);
        StringBuilder result = new StringBuilder();
        while (cursor.moveToNext()) {
            String text = cursor.getString(0);
            result.append(text);
        }
        cursor.close();
        return result.toString();
    }

    // Three result states whose numeric values -1, 0 and 1 are kept in value.
    public enum SentResultCode {
        Error(-1),
        ContinueSending(0),
        EndOfData(1);
        final int value;

        SentResultCode(int value) {
            this.value = value;
        }
    }

}
