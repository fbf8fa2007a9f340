/*
 * Loads one notice entity by integer id from the notice database while holding DbAccessor.LOCK.
 * The helper is closed before the entity is returned, and the result is null when no helper is
 * obtained.
 */
package jp.co.evvetro.ppsdk.notice.l3.db;

import android.database.sqlite.SQLiteOpenHelper;

import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeDBEntity;
import jp.co.evvetro.ppsdk.notice.l3.db.dao.NoticeDao;
import jp.co.evvetro.ppsdk.notice.l3.db.helper.NoticeSqliteHelper;

public final class GetNoticeTask extends DbOperation {
    public final DbAccessor accessor;
    public final int id;

    public GetNoticeTask(DbAccessor dbAccessor, int id) {
        this.accessor = dbAccessor;
        this.id = id;
    }

    @Override
    public final Object execute() {
        PP3NNoticeDBEntity entity;
        synchronized (DbAccessor.LOCK) {
            SQLiteOpenHelper helper = null;
            try {
                helper = NoticeSqliteHelper.INSTANCE.getHelper(accessor.context);
                if (helper == null) {
                    return null;
                }
                // The DAO's entity, possibly null, is the operation's result, so null here can
                // mean either no helper or no match.
                entity = new NoticeDao(helper.getReadableDatabase()).getNotice(id);
            } finally {
                // helper stays null if getHelper threw, so there is nothing to close.
                if (helper != null) {
                    helper.close();
                }
            }
            return entity;
        }
    }
}
