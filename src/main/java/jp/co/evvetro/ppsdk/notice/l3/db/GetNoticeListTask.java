/*
 * Lists the notices for one integer id from the notice database, serialized with other users of
 * DbAccessor.LOCK. The result is null when no helper is obtained, and otherwise it is the DAO's
 * list.
 */
package jp.co.evvetro.ppsdk.notice.l3.db;

import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import jp.co.evvetro.ppsdk.notice.l3.db.dao.NoticeDao;
import jp.co.evvetro.ppsdk.notice.l3.db.helper.NoticeSqliteHelper;

public final class GetNoticeListTask extends DbOperation {
    public final DbAccessor accessor;
    public final int id;

    public GetNoticeListTask(DbAccessor dbAccessor, int id) {
        this.accessor = dbAccessor;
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
                // A readable handle suffices, and the DAO's raw ArrayList, null or empty included,
                // is returned without a copy or check.
                noticeList = new NoticeDao(helper.getReadableDatabase()).getNoticeList(id);
            } finally {
                // Closed on every path, so a failed query leaves no helper open.
                if (helper != null) {
                    helper.close();
                }
            }
            return noticeList;
        }
    }
}
