/*
 * Loads the whole notice event record that matches an id, type and value from the notice event
 * database, or returns null when no helper is obtained. Like the ID lookup, it runs under
 * NoticeEventRepository.LOCK on a readable database, and it closes the helper before returning the
 * entity.
 */
package jp.co.evvetro.ppsdk.notice.l3.db;

import android.database.sqlite.SQLiteOpenHelper;

import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeEventDBEntity;
import jp.co.evvetro.ppsdk.notice.l3.db.dao.NoticeEventDao;
import jp.co.evvetro.ppsdk.notice.l3.db.helper.NoticeEventSqliteHelper;

public final class GetNoticeEventTask extends DbOperation {
    public final NoticeEventRepository repository;
    public final Integer id;
    public final String type;
    public final String value;

    public GetNoticeEventTask(NoticeEventRepository noticeEventRepository, Integer id, String type, String value) {
        this.repository = noticeEventRepository;
        this.id = id;
        this.type = type;
        this.value = value;
    }

    @Override
    public final Object execute() {
        PP3NNoticeEventDBEntity entity;
        synchronized (NoticeEventRepository.LOCK) {
            SQLiteOpenHelper helper = null;
            try {
                helper = NoticeEventSqliteHelper.INSTANCE.getHelper(repository.context);
                if (helper == null) {
                    return null;
                }
                // The same three filter values as the ID lookup are passed, but here the DAO
                // yields the full entity, which is returned as is, null included.
                entity = new NoticeEventDao(helper.getReadableDatabase()).getNoticeEvent(id, type, value);
            } finally {
                if (helper != null) {
                    helper.close();
                }
            }
            return entity;
        }
    }
}
