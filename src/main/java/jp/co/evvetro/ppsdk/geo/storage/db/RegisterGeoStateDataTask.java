/*
 * Saves one geo state entity as an upsert. Under GeoDbAccessor.LOCK it opens a writable database
 * and checks whether a row already exists for the entity's geo ID, then inserts or updates. The
 * DAO's Integer result is returned, and -1 comes back both when no helper is obtained and when the
 * DAO gives null, so callers cannot tell those cases from a real -1.
 */
package jp.co.evvetro.ppsdk.geo.storage.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoStateDBEntity;
import jp.co.evvetro.ppsdk.geo.l3.db.dao.GeoStateDao;
import jp.co.evvetro.ppsdk.geo.storage.db.helper.GeoDatabaseHelper;

public final class RegisterGeoStateDataTask extends GeoDbOperation {
    public final GeoDbAccessor accessor;
    public final PP3GGeoStateDBEntity entity;

    public RegisterGeoStateDataTask(GeoDbAccessor geoDbAccessor, PP3GGeoStateDBEntity entity) {
        this.accessor = geoDbAccessor;
        this.entity = entity;
    }

    @Override
    public final Object execute() {
        Integer result;
        synchronized (GeoDbAccessor.LOCK) {
            SQLiteOpenHelper helper = null;
            try {
                helper = GeoDatabaseHelper.INSTANCE.getHelper(accessor.context);
                if (helper == null) {
                    return -1;
                }
                // One writable handle serves both the existence check and the following write.
                // Holding the lock across both keeps another task under this lock from inserting
                // the same geo ID between the check and the insert.
                SQLiteDatabase database = helper.getWritableDatabase();
                // getGeoStateList takes a list of IDs, so the single geo ID is wrapped in a
                // one-element list for the check.
                ArrayList<Integer> geoIdList = new ArrayList<>();
                geoIdList.add(entity.getGeoID());
                ArrayList stateList = new GeoStateDao(database).getGeoStateList(geoIdList);
                // Insert when no row has this geo ID yet, otherwise update the existing one
                if (stateList == null || stateList.isEmpty()) {
                    result = new GeoStateDao(database).insertGeoState(entity);
                } else {
                    result = new GeoStateDao(database).updateGeoState(entity);
                }
            } finally {
                if (helper != null) {
                    helper.close();
                }
            }
            // result is null only when the DAO returned null, and that case is mapped to -1 before
            // the Integer is returned.
            if (result == null) {
                return -1;
            }
            return result;
        }
    }
}
