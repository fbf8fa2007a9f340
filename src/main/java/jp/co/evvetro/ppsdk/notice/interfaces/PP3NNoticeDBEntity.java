package jp.co.evvetro.ppsdk.notice.interfaces;

/** A stored notice: its id, its JSON, the data host file it came from and that file's last modification. */
public class PP3NNoticeDBEntity {
    private int noticeID;
    private String noticeData;
    private String noticeS3FilePath;
    private String lastUpdateTime;

    public int getNoticeID() {
        return noticeID;
    }

    public void setNoticeID(int noticeID) {
        this.noticeID = noticeID;
    }

    public String getNoticeData() {
        return noticeData;
    }

    public void setNoticeData(String noticeData) {
        this.noticeData = noticeData;
    }

    public String getNoticeS3FilePath() {
        return noticeS3FilePath;
    }

    public void setNoticeS3FilePath(String noticeS3FilePath) {
        this.noticeS3FilePath = noticeS3FilePath;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
