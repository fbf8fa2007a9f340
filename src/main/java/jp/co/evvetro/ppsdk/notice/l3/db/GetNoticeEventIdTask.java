/*
 * Fetches the notice event ID that matches an id, type and value from the notice event database,
 * or returns null when no helper is obtained. The read holds NoticeEventRepository.LOCK for its
 * full length, including closing the helper in the finally block, so it does not overlap other
 * work under that lock.
 */
package jp.co.evvetro.ppsdk.notice.l3.db;

import android.database.sqlite.SQLiteOpenHelper;

import jp.co.evvetro.ppsdk.notice.l3.db.dao.NoticeEventDao;
import jp.co.evvetro.ppsdk.notice.l3.db.helper.NoticeEventSqliteHelper;

public final class GetNoticeEventIdTask extends DbOperation {
    public final NoticeEventRepository repository;
    public final Integer id;
    public final String type;
    public final String value;

    public GetNoticeEventIdTask(NoticeEventRepository noticeEventRepository, Integer id, String type, String value) {
        this.repository = noticeEventRepository;
        this.id = id;
        this.type = type;
        this.value = value;
    }

    @Override
    public final Object execute() {
        Integer eventId;
        synchronized (NoticeEventRepository.LOCK) {
            SQLiteOpenHelper helper = null;
            try {
                helper = NoticeEventSqliteHelper.INSTANCE.getHelper(repository.context);
                if (helper == null) {
                    return null;
                }
                // id is a boxed Integer, so a null id reaches the DAO as is, and the DAO's Integer
                // result, possibly null, is returned without conversion.
                eventId = new NoticeEventDao(helper.getReadableDatabase()).getNoticeEventId(id, type, value);
            } finally {
                if (helper != null) {
                    helper.close();
                }
            }
            return eventId;
        }
    }
}
