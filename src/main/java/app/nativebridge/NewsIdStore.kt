/*
 * Keeps two string sets for each kind of notice in one private SharedPreferences file: the full
 * list of notice IDs and the set of IDs already read. Campaigns and announcements each have their
 * own pair of keys, built from IdType.typeKey(). initialize makes sure all four keys exist and
 * removes read entries whose IDs are no longer in the full list. saveIdList replaces the full
 * list, markAsRead adds one ID to the read set, and getIdList returns the read set. Each method
 * reopens the same preferences file by name, so the stored sets are the only state they share.
 */
package app.nativebridge

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * クラス名	NewsIdStore
 * 処理概要	お知らせID・既読お知らせIDの格納キーとプリファレンスへの読み書き
 * 詳細	お知らせIDの格納と既読の記録のために、get,setの共通格納キーとする。
 */
abstract class NewsIdStore {
    /**
     * Every key comes from IdType.typeKey(). The full list and the read set of one type differ
     * only by the "_read" suffix, so changing typeKey or a suffix leaves the data already stored
     * under the old keys unreachable.
     */
    companion object {

        // 格納キー（キャンペーン）
        private val campaignIdKey: String = "${IdType.Campaign.typeKey()}_id_news"
        // 格納キー（既読キャンペーン）
        private val campaignReadKey = "${IdType.Campaign.typeKey()}_id_news_read"
        // 格納キー（お知らせ）
        private val announcementIdKey: String = "${IdType.Announcement.typeKey()}_id_news"
        // 格納キー（既読お知らせ）
        private val announcementReadKey = "${IdType.Announcement.typeKey()}_id_news_read"
        // 共通格納キー
        private const val prefsName = "quarotia_preferences"
        // ログタグ
        private const val logTag: String = "NewsIdManager"

        /**
         * 関数名	getAnnouncementIdKey
         * 処理概要	お知らせIDの格納キーの値を返す
         * 返り値	string：格納キーの値
         */
        // お知らせIDの格納キーの値を返す
        fun getAnnouncementIdKey(): String {
            return announcementIdKey
        }

        /**
         * 関数名	getAnnouncementReadKey
         * 処理概要	お知らせ既読IDの格納キーの値を返す
         * 返り値	String：格納キーの値
         */
        // お知らせ既読IDの格納キーの値を返す
        fun getAnnouncementReadKey(): String {
            return announcementReadKey
        }

        /**
         * 関数名	getCampaignIdKey
         * 処理概要	キャンペーンの格納キーの値を返す
         * 返り値	String:格納キーの値
         */
        // キャンペーンの格納キーの値を返す
        fun getCampaignIdKey(): String {
            return campaignIdKey
        }

        /**
         * 関数名	getCampaignReadKey
         * 処理概要	キャンペーン既読IDの格納キーの値を返す
         * 返り値	String:　格納キーの値
         */
        // キャンペーン既読IDの格納キーの値を返す
        fun getCampaignReadKey(): String {
            return campaignReadKey
        }

        /**
         * 関数名	getPrefsName
         * 処理概要	共通格納キーの値を返す
         * 返り値	String：共通格納キーの値
         */
        // 共通格納キーの値を返す
        fun getPrefsName(): String {
            return prefsName
        }

        /**
         * 関数名	getIdList
         * 処理概要	プリファレンスから既読お知らせIDを取得
         * 返り値	Set：既読お知らせID群
         */
        // プリファレンスから既読お知らせIDを取得
        fun getIdList(context: Context, idType: IdType): Set<String> {
            // Only Campaign maps to the campaign key. Every other IdType value falls to the
            // announcement read set, so a new IdType would share that set.
            val readKey = when (idType) {
                IdType.Campaign -> getCampaignReadKey()
                else -> getAnnouncementReadKey()
            }
            val prefs: SharedPreferences =
                context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE)
            // The !! holds because a non-null default is passed: an absent key returns the empty
            // default. The returned set belongs to SharedPreferences and must not be changed in
            // place, so callers should copy it before editing.
            return prefs.getStringSet(readKey, mutableSetOf<String>())!!
        }

        // ログタグを返す
        fun getLogTag(): String {
            return logTag
        }

        /**
         * 関数名	saveIdList
         * 処理概要	プリファレンスにお知らせIDを格納
         * 返り値	なし
         */
        // プリファレンスにお知らせIDを格納
        fun saveIdList(context: Context, idType: IdType, idList: Set<String>) {
            // This uses the same type mapping as getIdList, but it targets the full-ID key instead
            // of the read key.
            val idKey = when (idType) {
                IdType.Campaign -> getCampaignIdKey()
                else -> getAnnouncementIdKey()
            }

            val prefs: SharedPreferences =
                context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE)
            val editor = prefs.edit()
            // putStringSet replaces the whole stored set, so IDs missing from idList drop out of
            // the full list. Their read entries are only pruned later, when initialize runs.
            editor.putStringSet(idKey, idList)
            // commit writes synchronously. Its Boolean success result is ignored.
            editor.commit()

            Log.d(getLogTag(), "@@@ set news id list:" + idList)
        }

        /**
         * 関数名	markAsRead
         * 処理概要	プリファレンスに指定した既読お知らせIDを追加
         * 返り値	Set：既読お知らせID群
         */
        // プリファレンスに指定した既読お知らせIDを追加
        fun markAsRead(context: Context, idType: IdType, readId: String):Set<String> {
            val prefs: SharedPreferences =
                context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE)

            val readKey = when (idType) {
                IdType.Campaign -> getCampaignReadKey()
                else -> getAnnouncementReadKey()
            }

            // For example, with a stored read set {"a"}, readId "b" commits and returns {"a","b"}.
            // readId "a" writes nothing and returns {"a"}, so a duplicate never grows the set.
            var readList: Set<String> = prefs.getStringSet(readKey, mutableSetOf<String>())!!
            if (!readList.contains(readId)) {
                val editor = prefs.edit()
                // 取得したSetは変更せず、新しいSetを作成して格納する
                val renewSet: Set<String> = mutableSetOf<String>().apply {
                    addAll(readList)
                    add(readId)
                }
                editor.putStringSet(readKey, renewSet)
                Log.d(getLogTag(), "@@@ 既読リスト再作成:")
                editor.commit()
                // Reassigning the variable makes the return value the set that was just committed
                // instead of the stale one read above.
                readList = renewSet
            }
            Log.d(getLogTag(), "@@@ add to read news(${idType.typeKey()}) :" + readId)

            return readList
        }

        /**
         * 関数名	initialize
         * 処理概要	お知らせID管理用プリファレンスを初期化し、既読リストを整理する
         * 返り値	なし
         */
        // お知らせID管理用プリファレンスを初期化し、既読リストを整理する
        fun initialize(context: Context) {
            val prefs: SharedPreferences =
                context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE)

            // 未設定のキーがあればお知らせID管理用プリファレンスを初期化
            if (!prefs.contains(getCampaignIdKey()) || !prefs.contains(getCampaignReadKey()) ||
                !prefs.contains(getAnnouncementIdKey()) || !prefs.contains(getAnnouncementReadKey())
            ) {
                // One editor writes an empty set for each missing key only, leaving existing keys
                // and their contents untouched, then commits once.
                val editor = prefs.edit()
                if (!prefs.contains(getCampaignIdKey())) {
                    editor.putStringSet(getCampaignIdKey(), mutableSetOf<String>())
                    Log.d(getLogTag(), "@@@ initialize KEY_ALL_ID")
                }
                if (!prefs.contains(getCampaignReadKey())) {
                    editor.putStringSet(getCampaignReadKey(), mutableSetOf<String>())
                    Log.d(getLogTag(), "@@@ initialize KEY_ALREADY_RED_IDS")
                }
                if (!prefs.contains(getAnnouncementIdKey())) {
                    editor.putStringSet(getAnnouncementIdKey(), mutableSetOf<String>())
                    Log.d(getLogTag(), "@@@ initialize KEY_ALL_ID")
                }
                if (!prefs.contains(getAnnouncementReadKey())) {
                    editor.putStringSet(getAnnouncementReadKey(), mutableSetOf<String>())
                    Log.d(getLogTag(), "@@@ initialize KEY_ALREADY_RED_IDS")
                }
                Log.d(getLogTag(), "@@@ おしらせID管理プリファレンス初期化")
                editor.commit()
            }

            // 既読リストから、全IDに含まれない古い既読情報を削除する
            val campaignAllId = prefs.getStringSet(getCampaignIdKey(), mutableSetOf<String>())
            // Both reads come after the commit above, so on a first run they see the empty sets
            // that were just written.
            val campaignReadList = prefs.getStringSet(getCampaignReadKey(), mutableSetOf<String>())
            // Pruning is skipped when either set is empty. An empty full list therefore keeps
            // every read ID rather than clearing them. Example: full {"1","2"} and read {"1","3"}
            // produce the new read set {"1"}.
            if (campaignAllId!!.isNotEmpty() && campaignReadList!!.isNotEmpty()) {
                val newCampaignReadList = mutableSetOf<String>()
                for (readId in campaignReadList) {
                    if (campaignAllId.contains(readId)) {
                        newCampaignReadList.add(readId)
                    }
                }

                // The new set is always a subset of the old one, so a size difference means
                // something was removed. Equal sizes skip the write.
                if (campaignReadList.size != newCampaignReadList.size) {
                    val editor = prefs.edit()
                    editor.putStringSet(getCampaignReadKey(), newCampaignReadList)
                    Log.d(getLogTag(), "@@@ 既読リスト再作成")
                    editor.commit()
                }
            }

            val announcementAllId = prefs.getStringSet(getAnnouncementIdKey(), mutableSetOf<String>())
            val announcementReadList = prefs.getStringSet(getAnnouncementReadKey(), mutableSetOf<String>())
            // Announcements get the same pruning as campaigns, with the same skip when either set
            // is empty.
            if (announcementAllId!!.isNotEmpty() && announcementReadList!!.isNotEmpty()) {
                val newAnnouncementReadList = mutableSetOf<String>()
                for (readId in announcementReadList) {
                    if (announcementAllId.contains(readId)) {
                        newAnnouncementReadList.add(readId)
                    }
                }

                if (announcementReadList.size != newAnnouncementReadList.size) {
                    val editor = prefs.edit()
                    editor.putStringSet(getAnnouncementReadKey(), newAnnouncementReadList)
                    Log.d(getLogTag(), "@@@ 既読リスト再作成")
                    editor.commit()
                }
            }
        }

    }
}
