/*
 * Counts one more created ticket and decides whether the app should ask the user for a review. The
 * stored counter is read, incremented, saved and read again. A review is wanted only when no
 * request has been recorded yet and the new count reaches the threshold. The threshold defaults to
 * REVIEW_THRESHOLD, and a "shouldRequestReviewCount" parameter overrides it.
 */
package app.bridge

import android.content.Context
import android.util.Log
import app.base.BaseFlutterAppNativeLogic
import app.base.JsonLogic
import app.storage.Preferences
import org.json.JSONObject

/**
 * 券発行回数等のカウントアップ.
 */
class CountupReservedLogic : BaseFlutterAppNativeLogic(), JsonLogic {
    companion object {
        private const val TAG15 = "CountupReservedLogic"
        private const val REVIEW_THRESHOLD = 3
    }

    /**
     * 実行.
     */
    override fun execute(ctx: Context, params: JSONObject?): JSONObject {
        val result = createResultJson()
        try {
            // reviewを依頼する閾値
            var shouldRequestReviewCount = REVIEW_THRESHOLD
            // Without params, or without the key, the default threshold of 3 stays in force.
            if (params != null) {
                // 閾値を更新
                if (params.has("shouldRequestReviewCount")) {
                    // 現在の更新状態
                    shouldRequestReviewCount = params.getInt("shouldRequestReviewCount")
                }
            }
            // 券作成回数をカウントアップ
            val reservedCnt = Preferences.getNbTicketsCreated(ctx)!! + 1
            // A null stored count makes the !! above throw, which lands in the catch and marks the
            // result failed. The value read back after saving is the one that drives the decision
            // and the reply.
            Preferences.setNbTicketsCreated(ctx, reservedCnt)
            val reservedCount: Int? = Preferences.getNbTicketsCreated(ctx)
            // 既に、レビュー表示依頼済みとの判定.
            val isReviewAsked =
                Preferences.getReviewAsked(ctx) == "true"
            // レビューの表示依頼が必要な状態か確認.
            // ※ 既に依頼済み ＝⇒ 対象ではない
            // ※ 閾値未満の ＝⇒ 対象ではない
            var shouldAsk = true
            // Example with threshold 3: counts 1 and 2 give shouldAsk false, and count 3 or more
            // gives true. This holds unless getReviewAsked already returns "true", the flag
            // StorePreferencesLogic sets on "showRequestReview".
            if (isReviewAsked) {
                shouldAsk = false
            } else if (reservedCount!! < shouldRequestReviewCount) {
                // 券作成回数が足りない場合
                shouldAsk = false
            }
            Log.d(
                TAG15, "@@@ " +
                        "after count:$reservedCount/ isReviewAsked*$isReviewAsked " +
                        "/ threshold: $shouldRequestReviewCount"
            )
            // レビューの依頼が必要
            Log.d(TAG15, "@@@ shouldAskReview: $shouldAsk")
            // 結果を設定
            result.put("reservedCnt", reservedCount!!) // カウント値
            result.put("isReviewAsked", isReviewAsked) // 表示済みか
            result.put("shouldAskReview", shouldAsk) // 要求が必要か
            // ネイティブAPIでのレビュー表示は行わない
            result.put("shouldOpenReviewByNativeAPI", false)
            // The "shouldOpenReviewByNativeAPI" entry is always false, so showing the review is
            // left to the caller.
            setResultTrue(result)
        } catch (ex: Throwable) {
            Log.e(TAG15, "error occured,", ex)
            result.put("exception", ex.toString())
            setResultFalse(result)
        }
        return result
    }
}
