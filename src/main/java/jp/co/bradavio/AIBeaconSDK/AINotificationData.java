/*
 * Read-only holder for one push notification's message, title and detail URL; the fields are
 * package-private, so only code in this package can set them.
 */
package jp.co.bradavio.AIBeaconSDK;

import java.net.URL;

/**
 * プッシュ通知データクラス<br>
 */
public class AINotificationData {
    /**
     * Any field never assigned reads back as null through its accessor.
     */
    String message;
    String title;
    URL url;

    /**
     * プッシュ通知のメッセージ文字列を返します<br>
     *
     * @return プッシュ通知のメッセージ文字列
     * @since 1.4.1
     */
    @PublicAPI(since = "1.4.1")
    public final String message() {
        return message;
    }

    /**
     * プッシュ通知のタイトル文字列を返します<br>
     *
     * @return プッシュ通知のタイトル文字列
     * @since 1.4.1
     */
    @PublicAPI(since = "1.4.1")
    public final String title() {
        return title;
    }

    /**
     * プッシュ通知詳細のURLを返します<br>
     *
     * @return プッシュ通知詳細のURL
     * @since 1.4.1
     */
    @PublicAPI(since = "1.4.1")
    public final URL url() {
        return url;
    }
}
