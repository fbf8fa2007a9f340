/*
 * Lists notices that match a string key and an integer id from the notice database under
 * DbAccessor.LOCK. A missing helper gives null, and otherwise the DAO's list is returned after the
 * helper is closed.
 */
package jp.co.evvetro.ppsdk.notice.l3.db;

import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import jp.co.evvetro.ppsdk.notice.l3.db.dao.NoticeDao;
import jp.co.evvetro.ppsdk.notice.l3.db.helper.NoticeSqliteHelper;

public final class GetNoticeListByKeyTask extends DbOperation {
    public final DbAccessor accessor;
    public final String key;
    public final int id;

    public GetNoticeListByKeyTask(DbAccessor dbAccessor, String key, int id) {
        this.accessor = dbAccessor;
        this.key = key;
        this.id = id;
    }

    @Override
    public final Object execute() {
        ArrayList noticeList;
        synchronized (DbAccessor.LOCK) {
            SQLiteOpenHelper helper = null;
            try {
                helper = NoticeSqliteHelper.INSTANCE.getHelper(accessor.context);
                if (helper == null) {
                    return null;
                }
                // key and id go straight to the DAO. Its raw ArrayList comes back typed only as
                // Object, so callers must cast it.
                noticeList = new NoticeDao(helper.getReadableDatabase()).getNoticeListByKey(key, id);
            } finally {
                // helper is null when getHelper threw or gave none. Otherwise it is closed.
                if (helper != null) {
                    helper.close();
                }
            }
            return noticeList;
        }
    }
}
