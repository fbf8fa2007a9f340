/*
 * Looks up S3 file paths for a list of mesh entries, optionally leaving out those already
 * downloaded, and returns the list as the operation's result. The query runs under
 * GeoDbAccessor.LOCK on a readable database from the geo helper, which is closed in the finally
 * block before the list is returned. If no helper is obtained, the result is null instead of a
 * list.
 */
package jp.co.evvetro.ppsdk.geo.storage.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import jp.co.evvetro.ppsdk.geo.l3.db.dao.S3FilePathDao;
import jp.co.evvetro.ppsdk.geo.storage.db.helper.GeoDatabaseHelper;

public final class GetS3FilePathListByMeshListTask extends GeoDbOperation {
    public final GeoDbAccessor accessor;
    public final ArrayList meshList;
    public final boolean excludeDownloaded;

    public GetS3FilePathListByMeshListTask(GeoDbAccessor geoDbAccessor, ArrayList meshList, boolean excludeDownloaded) {
        this.accessor = geoDbAccessor;
        this.meshList = meshList;
        this.excludeDownloaded = excludeDownloaded;
    }

    @Override
    public final Object execute() {
        ArrayList filePathList;
        synchronized (GeoDbAccessor.LOCK) {
            SQLiteOpenHelper helper = null;
            try {
                helper = GeoDatabaseHelper.INSTANCE.getHelper(accessor.context);
                if (helper == null) {
                    return null;
                }
                SQLiteDatabase database = helper.getReadableDatabase();
                // An empty mesh list skips the DAO and yields a new empty list, so zero meshes
                // give an empty list rather than null once a helper exists. meshList must not be
                // null, since size() is called on it.
                if (meshList.size() != 0) {
                    filePathList = new S3FilePathDao(database).getS3FilePathList(meshList, excludeDownloaded);
                } else {
                    filePathList = new ArrayList<>();
                }
            } finally {
                if (helper != null) {
                    helper.close();
                }
            }
            return filePathList;
        }
    }
}
