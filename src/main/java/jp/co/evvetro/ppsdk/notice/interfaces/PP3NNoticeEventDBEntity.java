/*
 * Holds one notice_event row as a plain bean. NoticeEventDao fills every field when it reads a
 * row, and NoticeEventRepository sets created just before an insert.
 */
package jp.co.evvetro.ppsdk.notice.interfaces;

/** One thing that happened to a notice ("push", "click"), and when (UTC "yyyy/MM/dd HH:mm:ss.SSS"). */
public class PP3NNoticeEventDBEntity {
    /**
     * This is the row's _id. Insert does not write it, so it stays 0 on an entity built for
     * storing.
     */
    private long id;
    private int noticeID;
    private String noticeAction;
    private String created;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getNoticeID() {
        return noticeID;
    }

    public void setNoticeID(int noticeID) {
        this.noticeID = noticeID;
    }

    public String getNoticeAction() {
        return noticeAction;
    }

    public void setNoticeAction(String noticeAction) {
        this.noticeAction = noticeAction;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }
}
