/*
 * Reads one geotag record by integer id from the geo SQLite database and returns it as the
 * operation's result, or null when no helper is obtained. All the work runs inside the monitor of
 * GeoDbAccessor.LOCK, so it is serialized with other code holding that lock, and the helper is
 * closed before the result leaves the block.
 */
package jp.co.evvetro.ppsdk.geo.storage.db;

import android.database.sqlite.SQLiteOpenHelper;

import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoTagDataDBEntity;
import jp.co.evvetro.ppsdk.geo.l3.db.dao.GeoTagDataDao;
import jp.co.evvetro.ppsdk.geo.storage.db.helper.GeoDatabaseHelper;

public final class GetGeoTagDataListTask extends GeoDbOperation {
    public final GeoDbAccessor accessor;
    public final int id;

    public GetGeoTagDataListTask(GeoDbAccessor geoDbAccessor, int id) {
        this.accessor = geoDbAccessor;
        this.id = id;
    }

    @Override
    public final Object execute() {
        PP3GGeoTagDataDBEntity entity;
        synchronized (GeoDbAccessor.LOCK) {
            SQLiteOpenHelper helper = null;
            try {
                helper = GeoDatabaseHelper.INSTANCE.getHelper(accessor.context);
                if (helper == null) {
                    return null;
                }
                // A readable handle is enough for this lookup, and whatever the DAO returns,
                // including null, is passed back unchanged.
                entity = new GeoTagDataDao(helper.getReadableDatabase()).getGeoTagData(id);
            } finally {
                if (helper != null) {
                    helper.close();
                }
            }
            return entity;
        }
    }
}
