/*
 * Acts as the SDK's single public entry point: a process-wide singleton that wraps a
 * PP3CSDKController and passes most calls on to the accessors in its mSdkContext, usually logging
 * around each call. serviceStart runs app authentication on a new background thread, applies any
 * returned settings, and saves the start options to shared preferences. It then either asks for
 * runtime permissions or goes straight to updateSDKState. The saved option flags are read later by
 * requestPermissionsIfNeeded, addRequestBackLocationPermission, isRequestSDKPermission and
 * onRequestPermissionsResult, so the host app must forward its permission results to
 * onRequestPermissionsResult for the background-location step and the final state update to run.
 * Because it is registered as an activity lifecycle listener, it also calls updateSDKState each
 * time any activity of the app resumes.
 */
package jp.co.evvetro.ppsdk.core

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle

import androidx.annotation.Keep
import androidx.core.app.ActivityCompat

import kotlinx.coroutines.Dispatchers

import androidx.core.content.ContextCompat

import jp.co.evvetro.ppsdk.core.consts.PP3CUserInformationDisclosureType
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.l2.PP3CSDKController
import jp.co.evvetro.ppsdk.core.network.request.HttpRequest
import jp.co.evvetro.ppsdk.core.user_information_disclosure.DisclosureDialog
import jp.co.evvetro.ppsdk.core.user_information_disclosure.DisclosureLowerHalfView
import jp.co.evvetro.ppsdk.core.user_information_disclosure.DisclosureCallbackHolder
import jp.co.evvetro.ppsdk.core.user_information_disclosure.model.DisclosureRepository
import jp.co.evvetro.ppsdk.core.user_information_disclosure.view.PP3CUserInformationDisclosureWebViewActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The constructor is private, so instances come only from sharedManager. That method always passes
 * the application context, which the field initializer below uses to create the controller.
 */
class PPSDKManager private constructor(context: Context) : Application.ActivityLifecycleCallbacks {

    /**
     * PPSDKManagerのコンパニオンオブジェクト
     *
     * マネージャーのインスタンスは、ただ一つのインスタンスにする必要があります。
     */
    @Keep
    companion object {
        /** SDK起動時のオプション(位置情報許可ダイアログフラグ) */
        const val SDK_START_OPTION_REQUEST_LOCATION_PERMIT = "isRequestLocationPermit"
        /** SDK起動時のオプション(バックグラウンド位置情報許可ダイアログフラグ) */
        const val SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT = "isRequestBackgroundLocationPermit"
        /** SDK起動時のオプション(BLE機能許可ダイアログフラグ) */
        const val SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT = "isRequestBluetoothPermit"
        /** SDK起動時のオプション(Push通知許可ダイアログフラグ) */
        const val SDK_START_OPTION_REQUEST_PUSH_PERMIT = "isRequestPushPermit"

        /** 緯度経度更新パラメータ(位置情報取得精度モード) */
        const val CHECKIN_OPTION_LOCATION_ACCURACY_MODE = "locationAccuracyMode"

        /** 対象リクエストコード：位置情報許可ダイアログ表示 */
        private const val REQUEST_CODE_LOCATION = 62301
        /** 対象リクエストコード：バックグラウンド位置情報許可ダイアログ表示 */
        private const val REQUEST_CODE_BACKGROUND_LOCATION = 62303

        /** 同期オブジェクト */
        private val syncObj = Any()
        /** PPSDKManagerのインスタンス */
        private var instance: PPSDKManager? = null

        /**
         * SDK開始前の初期化処理
         */
        @Deprecated(
            message = "呼び出し不要になったIF",
            replaceWith = ReplaceWith(
                expression = "",
                imports = []
            )
        )
        /**
         * Has no body and does nothing. sharedManager does all the setup, so callers can remove
         * this call.
         */
        @JvmStatic
        fun init(application: Application) {
            // 呼び出し不要メソッド
        }

        /**
         * シングルトンパターンでマネージャーインスタンスを作成します。
         * @param context アプリケーションコンテキスト
         * @return PPSDKManager(SDKで公開しているクラスを返す)
         */
        @JvmStatic
        fun sharedManager(context: Context): PPSDKManager {
            // Locking on syncObj makes creation and the context refresh below one atomic step. Two
            // threads making the first call at the same time still produce one instance and
            // register one lifecycle listener.
            synchronized(syncObj) {
                // Only the first successful call builds the instance; later calls skip straight to
                // the context refresh.
                if (instance == null) {
                    try {
                        // Contextからアプリケーション情報を取得
                        val app = context.applicationContext as Application
                        // If the Application cast on the line above throws, instance is still null
                        // here and the exception is rethrown, so the next sharedManager call tries
                        // construction again.
                        instance = PPSDKManager(context.applicationContext)
                        // Registration happens once per process, on the first instance. From then
                        // on, onActivityResumed runs for every activity in the app.
                        app.registerActivityLifecycleCallbacks(instance)
                        // [PPSDKManager] 初期化結果
                        instance!!.mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "初期化 終了", null)
                    } catch (e: Exception) {
                        // [PPSDKManager] 初期化失敗: the cause is thrown, not a null instance
                        throw e
                    }
                }
                // インスタンスの内容を更新
                with(instance!!.mSdkController.mSdkContext) {
                    // This runs on every call, including the first. The controller's context
                    // therefore always holds the application context taken from the most recent
                    // caller.
                    applicationContext = context.applicationContext
                }
                // Cannot be null at this point: it was either built above or an exception has
                // already left this method.
                return instance!!
            }
        }
    }

    /** PP3CのSDK統括制御クラス */
    private var mSdkController: PP3CSDKController = PP3CSDKController.create(context)
    /** SDK開始時に利用するスレッド */
    private var mAppAuthThread: Thread? = null

    /**
     * サービス開始
     *
     * SDKのサービス(Push通知連携、ジオリクエスト連携、ビーコン連携)を開始します。
     * 位置情報サービス許可が未確定の場合、このメソッドコール時に位置情報サービスの許可ダイアログが表示されます。
     *
     * @param activity サービス開始を行うActivity
     * @param option サービスの開始オプション
     *      [SDK_START_OPTION_REQUEST_LOCATION_PERMIT]: 位置情報サービス許可ダイアログ表示有無
     *      [SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT]: バックグラウンド位置情報サービス許可ダイアログ表示有無
     *      [SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT]: BLE機能許可ダイアログ表示有無
     *      [SDK_START_OPTION_REQUEST_PUSH_PERMIT]: Push通知許可ダイアログ表示有無
     * @param callback サービス開始時の結果通知を受け取るコールバック
     *      [String]: 成功／エラーコードを受け取ります。
     *          "0"であれば、成功することを意味します。
     *          それ以外の値であればエラーとなり、エラーコードを意味します。
     *          エラーとなる場合は、メッセージ(第二引数)を参照し、原因を特定できます。
     *      [String]: エラー時のエラーメッセージ
     */
    fun serviceStart(activity: Activity, option: HashMap<String, String>?, callback: (String, String) -> Unit) {
        // A repeat serviceStart call interrupts the earlier auth thread before replacing the
        // reference. Interrupting only sets that thread's flag, and the body below never checks
        // the flag itself.
        if (mAppAuthThread != null) {
            mAppAuthThread!!.interrupt()
        }
        // The whole start sequence runs off the caller's thread. The callback and
        // requestPermissionsIfNeeded are therefore called on this background thread, not the main
        // thread, so callers that update UI must switch threads themselves.
        mAppAuthThread = Thread {
            // These defaults are reported both when there is no connection and for any status
            // other than 200, 400 or 401.
            var code = "1002"
            var message = "通信ができませんでした"
            // 通信状態判断用
            var isNetworkOK = false

            // If an exception escapes any step below, it is stored as an error log and the catch
            // branch makes no callback. The finally block logs the end of start-up on every path,
            // including the early returns.
            try {
                // [PPSDKManager] PPSDK起動処理
                mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "PPSDK起動 開始", null)

                // 通信現況取得
                val cm = activity.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // activeNetworkInfo can be null when no network is active. The elvis operator
                // turns that into false, which leads to the "1002" callback.
                val ni = cm.activeNetworkInfo
                isNetworkOK = ni?.isConnected ?: false

                // 通信ができない場合
                if (!isNetworkOK) {
                    // [PPSDKManager] 通信OFF
                    callback(code, message)
                    // This returns only from the thread's lambda. The finally block still runs and
                    // logs the end.
                    return@Thread
                }

                /**
                 * アプリ認証API実行
                 * 認証失敗時:
                 *   "400"もしくは"401"が返却された場合、認証失敗(1003)を通知します。
                 *   その他の場合、通信エラー(1002)を通知します。
                 */
                // アプリ認証
                run {
                    // [PPSDKManager] アプリ認証API実行前
                    mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug",
                        "アプリ認証API 実行前", null)

                    // `with` puts mSdkContext in scope so that appAuthClient and
                    // appSettingAccessor resolve on it. The result's first value is the status as
                    // a string, and its second value is a nullable settings body.
                    val result = with(mSdkController.mSdkContext) {
                        appAuthClient.requestAppAuth(
                            PP3CNetworkAccessorIF.appAuthUrl,
                            activity.applicationContext.packageName,
                            appSettingAccessor.getAppAuthKey())
                    }
                    // [PPSDKManager] アプリ認証API実行後
                    // Mapping: "200" means success or "1003" if applying settings fails; "400" and
                    // "401" give "1003". Any other status keeps the defaults and reports "1002".
                    when(result.first) {
                        /******************/
                        "200" -> {
                            // [PPSDKManager] アプリ認証API実行後 認証成功
                            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "アプリ認証API 実行後 認証成功", null)

                            // 設定情報の取得に成功した場合
                            result.second?.let { json ->
                                try {
                                    // 設定情報の保存やライブラリロード等
                                    PP3CSDKController.applySettings(json, mSdkController.mSdkContext)
                                } catch (e: Exception) {
                                    // 保存などに失敗した場合は、認証失敗として取り扱う
                                    // [PPSDKManager] 発生エラーログの保存
                                    mSdkController.mSdkContext.debugLogGenerator.storeErrorLog(e)
                                    // A failure while applying settings returns before ppsdkStart
                                    // is set and before the options are saved. The stored start
                                    // state and options are left as they were.
                                    callback("1003", "認証に失敗しました")
                                    return@Thread
                                }
                            }

                            // 承認ステータスを保存
                            mSdkController.mSdkContext.ppsdkStateAccessor.ppsdkStart = true
                            // The "0" callback fires before saveSdkOption and the permission
                            // request. Code run inside the callback still sees the previously
                            // saved options. When the settings body is null, the apply step is
                            // skipped and this success path still runs.
                            callback("0", getSuccessMessage())
                            // オプションの保存
                            saveSdkOption(option)
                            // 権限ダイアログが必要な場合のみ、パーミッションを表示させる
                            if (isRequestSDKPermission()) {
                                // 位置情報許可ダイアログ表示処理（端末設定からの許可は対象外）
                                requestPermissionsIfNeeded(activity)
                            } else {
                                // 全SDK機能の有効化を行う
                                mSdkController.updateSDKState(false)
                            }
                        }
                        /******************/
                        "400", "401" -> {
                            // [PPSDKManager] アプリ認証API実行後 認証失敗
                            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug",
                                "アプリ認証API 実行後 認証失敗(Code:" + result.first + ", Data:" + result.second + ")", null)

                            // Both 400 and 401 lead to "1003". ppsdkStart, the saved options and
                            // the permissions are left untouched.
                            code = "1003"
                            message = "認証に失敗しました"
                            callback(code, message)
                        }
                        /******************/
                        else -> {
                            // [PPSDKManager] アプリ認証API実行後 認証失敗
                            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug",
                                "アプリ認証API 実行後 認証失敗(Code:" + result.first + ", Data:" + result.second + ")", null)

                            // For example, status "500" reaches this branch and reports the
                            // defaults: "1002" with the no-communication message.
                            callback(code, message)
                        }
                    }
                }

            } catch (e: Exception) {
                // [PPSDKManager] 発生エラーログの保存
                mSdkController.mSdkContext.debugLogGenerator.storeErrorLog(e)
                // [PPSDKManager] PPSDK起動処理に失敗
                try {
                    // Sets the interrupt flag of this auth thread, which then runs only the
                    // finally block and ends. No callback is made on this path.
                    Thread.currentThread().interrupt()
                } catch (e: Exception) {
                    // Any exception from setting the flag is stored as an error log, the same way
                    // as the outer exception.
                    mSdkController.mSdkContext.debugLogGenerator.storeErrorLog(e)
                }
            } finally {
                // [PPSDKManager] PPSDK起動処理
                mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "PPSDK起動 終了", null)
            }
        }
        // The thread starts at once, and serviceStart returns before authentication completes. The
        // result arrives only through the callback.
        mAppAuthThread!!.start()
    }

    /**
     * サービス停止
     *
     * SDKのサービス(Push通知連携、ジオリクエスト連携、ビーコン連携)をすべて停止します。
     */
    fun serviceStop() {
        // [PPSDKManager] サービス停止
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "PPSDK停止 開始", null)

        // アプリ認証スレッドの中断
        if (mAppAuthThread != null) {
            // Requests a stop of any auth thread still running from an earlier serviceStart.
            mAppAuthThread!!.interrupt()
        }
        // With the reference cleared, the next serviceStart does not interrupt anything and simply
        // starts a new thread.
        mAppAuthThread = null

        // サービス承認状態を保存
        mSdkController.mSdkContext.ppsdkStateAccessor.ppsdkStart = false
        // SDK機能の有効化判定処理
        mSdkController.updateSDKState(false)
        // [PPSDKManager] サービス停止ログ出力結果
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "PPSDK停止 終了", null)
    }

    /**
     * サービス開始状態の確認
     *
     * SDKのサービス(Push通知連携、ジオリクエスト連携、ビーコン連携)の開始されているかの真偽値を取得することができます。
     *
     * @return SDKが開始状態の場合:true, SDKが停止状態の場合:false
     */
    fun getServiceFlag(): Boolean {
        // Returns the saved flag. Only the success branch of serviceStart sets it to true, and
        // serviceStop sets it to false. It does not show whether an auth thread is still running.
        val ret = mSdkController.mSdkContext.ppsdkStateAccessor.ppsdkStart
        // [PPSDKManager] サービス起動状態取得結果
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "PPSDKサービス起動取得 ppsdkStart:$ret", null)
        return ret
    }

    /**
     * ユーザーセグメント設定
     *
     * 指定したキーに対し、指定した値をユーザーセグメントに設定します。
     *
     * @param key キー(半角英数字最大9文字)
     * @param value 値(半角英数字最大9文字)
     *   ※省略する場合、nullを指定して下さい。
     *
     * @return
     *     ・処理成功(キーOK、値OKまたは省略): true
     *     ・処理失敗(キーNG、値NG): false
     */
    fun setUserSegmentWithKey(key: String, value: String?): Boolean {
        // [PPSDKManager] ユーザーセグメント設定 設定前
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug",
            "ユーザセグメント設定 設定前 key:$key, oldValue:" + mSdkController.mSdkContext.userDataAccessor.getUserSegment(key), null)

        // Key文字数と半角英数チェック
        //  キーが英数字 と 9文字以下 かを判定
        if (!validationCheck(key, 9)) {
            // 値が設定できなかった場合
            // [PPSDKManager] ユーザーセグメント設定 key validation error
            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ユーザセグメント設定 key validation error", null)
            // The key is checked first. If it is invalid, the method returns without checking the
            // value and nothing is stored. validationCheck needs only ASCII letters or digits and
            // at most 9 characters: "abc123" passes, "abc_12" fails on the underscore, and
            // "abcdefghij" fails at 10 characters. An empty key passes, because the pattern uses *
            // and length 0 is within 9.
            return false
        }

        // Value文字数と半角英数チェック
        // バリューが英数字 と 9文字以下 かを判定
        if (value != null && !validationCheck(value, 9)) {
            // 値が設定できなかった場合
            // [PPSDKManager] ユーザーセグメント設定 value validation error
            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ユーザセグメント設定 value validation error", null)
            // A null value skips this check and is passed to setUserSegment as null. A non-null
            // value follows the same 9-character letters-and-digits rule as the key.
            return false
        }

        // Stored only after both checks pass. The stored value is read back for the "after" log.
        mSdkController.mSdkContext.userDataAccessor.setUserSegment(key, value)

        // [PPSDKManager] ユーザーセグメント設定 設定後
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug",
            "ユーザセグメント設定 設定後 key:$key, newValue:" + mSdkController.mSdkContext.userDataAccessor.getUserSegment(key), null)

        // Returns true whenever the value reaches setUserSegment, including a null value.
        return true
    }

    /**
     * 英数字の文字列のチェック
     *
     * @param checkStr        検査文字列
     * @param registerLength 許容文字数
     * @return 英数字かつ許容文字数以内の場合:true
     */
    private fun validationCheck(checkStr: String, registerLength: Int): Boolean {
        // 英数字の場合
        return if (checkStr.matches("^[0-9A-Za-z]*$".toRegex())) {
            // 許容文字数以内か
            checkStr.length <= registerLength
        } else false

    }

    /**
     * ユーザーセグメント取得
     *
     * 指定したキーに設定されたユーザーセグメントの値を取得します。
     *
     * @param key キー
     *
     * @return 指定したキーに設定された値
     */
    fun getUserSegmentWithKey(key: String): String? {
        // Unlike the setter, this does not validate the key. Any string goes straight to the
        // accessor.
        val ret = mSdkController.mSdkContext.userDataAccessor.getUserSegment(key)
        // [PPSDKManager] ユーザーセグメント指定キー取得 完了
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ユーザセグメント指定キー取得 key:$key, segment:$ret", null)

        return ret
    }

    /**
     * ユーザーセグメント全取得
     *
     * 設定されたすべてのユーザーセグメントを取得します。（「キー」「値」とも）
     *
     * @return ユーザーセグメントのハッシュ
     */
    val userSegmentHash: HashMap<String, String>
        get() {
            // Returns whatever map the accessor builds and logs the whole map.
            val ret = mSdkController.mSdkContext.userDataAccessor.getUserSegmentAll()
            // [PPSDKManager] ユーザーデータハッシュ取得 完了
            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ユーザーデータハッシュ取得 UserSegmentHash:$ret", null)

            return ret
        }

    /**
     * ユーザーセグメントクリア
     *
     * 設定されたすべてのユーザーセグメントのクリアをします。
     */
    fun clearUserSegment() {
        // [PPSDKManager] ユーザーセグメントクリア
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ユーザセグメントクリア", null)

        // Removes every key at once. Unlike the setter, it writes no log afterwards.
        mSdkController.mSdkContext.userDataAccessor.clearUserSegmentAll()
    }

    /**
     * 端末UUID取得
     *
     * 端末UUIDを取得します
     *
     * @return  端末UUID
     */
    fun getPPUUID(): String {
        // Returns the accessor's value unchanged and adds only a debug log entry.
        val ret = mSdkController.mSdkContext.userDataAccessor.getUuid()
        // [PPSDKManager] UUID取得 完了
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "UUID取得 uuid:$ret", null)

        return ret
    }

    /**
     * ログ連携ID取得
     *
     * ログ連携IDを取得します。
     *
     * @return  [String] ログ連携ID
     */
    fun getLogLinkId(): String? {
        // Nullable, because setLogLinkId accepts null and stores it as null.
        val ret = mSdkController.mSdkContext.userDataAccessor.getLogLinkId()
        // [PPSDKManager] ログ連携ID取得 完了
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ログ連携ID取得 logLinkId:$ret", null)
        return ret
    }

    /**
     * ログ連携ID設定
     *
     * ログ連携IDを設定します。
     * @param logLinkId 設定するログ連携ID (最大文字数160文字)
     * @return  処理成功/失敗
     */
    fun setLogLinkId(logLinkId: String?): Boolean {
        // [PPSDKManager] ログ連携ID設定 設定前
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ログ連携ID設定 設定前 oldValue:" + mSdkController.mSdkContext.userDataAccessor.getLogLinkId(), null)

        // Only the length is checked, so any characters are allowed here, unlike pushMemberId.
        // Exactly 160 characters is accepted and 161 is rejected. Null is accepted and stored as
        // null. A rejection returns before the "after" log.
        if (logLinkId != null && logLinkId.length > 160) {
            // ログ連携IDが160文字より多い場合は、エラー
            return false
        } else {
            // Reached for null or for strings of 0 to 160 characters.
            mSdkController.mSdkContext.userDataAccessor.setLogLinkId(logLinkId)
        }

        // [PPSDKManager] ログ連携ID設定 設定後
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ログ連携ID設定 設定後 newValue:" + mSdkController.mSdkContext.userDataAccessor.getLogLinkId(), null)

        // Reached only after a successful store.
        return true
    }

    /**
     * デバイストークンを取得
     *
     * デバイストークンを取得します
     *
     * @return  デバイストークン
     */
    fun getDeviceToken(): String {
        // The return type is non-null String, so a missing token depends on what the accessor
        // returns.
        val ret = mSdkController.mSdkContext.userDataAccessor.getDeviceToken()
        // [PPSDKManager] デバイストークン取得 完了
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "デバイストークン取得 deviceToken:$ret", null)
        return ret
    }

    /**
     * 配信会員ID取得
     *
     * 配信会員IDを取得します。
     *
     * @return  配信会員ID
     */
    fun getPushMemberId(): String? {
        // Nullable, because setPushMemberId accepts null to clear the ID.
        val ret = mSdkController.mSdkContext.userDataAccessor.getPushMemberId()
        // [PPSDKManager] 配信会員ID取得 完了
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "配信会員ID取得 pushMemberId:$ret", null)

        return ret
    }

    /**
     * 配信会員ID設定
     *
     * 配信会員IDを設定します。
     *
     * @param pushMemberId  配信会員IDに設定するID(半角英数字、最大文字数128文字)
     * @return  処理成功/失敗
     */
    fun setPushMemberId(pushMemberId: String?): Boolean {
        // [PPSDKManager] 配信会員ID設定 設定前
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "配信会員ID設定 設定前 oldValue:" + mSdkController.mSdkContext.userDataAccessor.getPushMemberId(), null)

        // A null ID is accepted and stored, which clears the ID. Any other ID must be ASCII
        // letters or digits only and at most 128 characters. For example, "user01" is stored, but
        // "user-01" is rejected because of the hyphen.
        if (pushMemberId == null || validationCheck(pushMemberId, 128)) {
            mSdkController.mSdkContext.userDataAccessor.setPushMemberId(pushMemberId)

            // [PPSDKManager] 配信会員ID設定 設定後
            mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "配信会員ID設定 設定後 newValue:" + mSdkController.mSdkContext.userDataAccessor.getPushMemberId(), null)

            return true
        }
        // A rejection stores nothing and writes only the "before" log.
        return false
    }

    /**
     * ジオサービスを停止、もしくは停止状態から開始する
     *
     * @param isGeoStart true:ジオサービス開始 ／ false:ジオサービス停止
     */
    fun setGeoServiceFlag(isGeoStart: Boolean) {
        // [PPSDKManager] ジオサービス起動設定
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ジオサービス起動設定 isGeoStart:$isGeoStart", null)

        // The flag is saved first and then updateSDKState re-evaluates the features. The notice
        // and beacon setters below follow the same order. These flags are stored separately from
        // ppsdkStart.
        mSdkController.mSdkContext.ppsdkStateAccessor.isGeoStart = isGeoStart
        // SDK機能の有効化判定処理
        mSdkController.updateSDKState(false)
    }

    /**
     * ジオサービスの起動状態を取得
     *
     * @return true:ジオサービス開始 ／ false:ジオサービス停止
     */
    fun getGeoServiceFlag(): Boolean {
        // Reads the saved flag written by setGeoServiceFlag.
        val ret = mSdkController.mSdkContext.ppsdkStateAccessor.isGeoStart
        // [PPSDKManager] ジオサービス起動取得 完了
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ジオサービス起動取得 isGeoStart:$ret", null)
        return ret
    }

    /**
     * 通知サービスを停止、もしくは停止状態から開始する
     * @param isNoticeStart true:通知サービス開始 ／ false:通知サービス停止
     */
    fun setNoticeServiceFlag(isNoticeStart: Boolean) {
        // [PPSDKManager] 通知サービス起動設定
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "通知サービス起動設定 isNoticeStart:$isNoticeStart", null)

        // Same save-then-update order as setGeoServiceFlag, using the notice flag.
        mSdkController.mSdkContext.ppsdkStateAccessor.isNoticeStart = isNoticeStart
        // SDK機能の有効化判定処理
        mSdkController.updateSDKState(false)
    }

    /**
     * 通知サービスの起動状態を取得
     * @return true:通知サービス開始 ／ false:通知サービス停止
     */
    fun getNoticeServiceFlag(): Boolean {
        // Reads the saved flag written by setNoticeServiceFlag.
        val ret = mSdkController.mSdkContext.ppsdkStateAccessor.isNoticeStart
        // [PPSDKManager] 通知サービス起動取得 完了
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "通知サービス起動取得 isNoticeStart:$ret", null)
        return ret
    }

    /**
     * ビーコンサービスを停止、もしくは停止状態から開始する
     * @param isBeaconStart true:ビーコンサービス開始 ／ false:ビーコンサービス停止
     */
    fun setBeaconServiceFlag(isBeaconStart: Boolean) {
        // [PPSDKManager] ビーコンサービス起動設定
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ビーコンサービス起動設定 isBeaconStart:$isBeaconStart", null)

        // Same save-then-update order as setGeoServiceFlag, using the beacon flag.
        mSdkController.mSdkContext.ppsdkStateAccessor.isBeaconStart = isBeaconStart
        // SDK機能の有効化判定処理
        mSdkController.updateSDKState(false)
    }

    /**
     * ビーコンサービスの、起動状態を取得
     * @return true:ビーコンサービス開始 ／ false:ビーコンサービス停止
     */
    fun getBeaconServiceFlag(): Boolean {
        // Reads the saved flag written by setBeaconServiceFlag.
        val ret = mSdkController.mSdkContext.ppsdkStateAccessor.isBeaconStart
        // [PPSDKManager] ビーコンサービス起動取得 完了
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "ビーコンサービス起動取得 isBeaconStart:$ret", null)
        return ret
    }

    /**
     * ライフサイクル Method
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // 利用しません
    }

    /**
     * Of all the lifecycle callbacks, only onActivityResumed does any work. This one and the
     * others are empty.
     */
    override fun onActivityStarted(activity: Activity) {
        // 利用しません
    }

    /**
     * Each time any activity in the app resumes, updateSDKState(false) runs again. Feature state
     * is therefore re-evaluated whenever the user comes back, for example after changing a
     * permission in device settings.
     */
    override fun onActivityResumed(activity: Activity) {
        // [PPSDKManager] フォアグラウンドイベント
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "フォアグラウンドイベント(onActivityStarted) activity:" + activity.javaClass.name, null)
        // SDK機能の有効化判定処理
        mSdkController.updateSDKState(false)
    }

    override fun onActivityPaused(activity: Activity) {
        // 利用しません
    }

    override fun onActivityStopped(activity: Activity) {
        // 利用しません
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // 利用しません
    }

    override fun onActivityDestroyed(activity: Activity) {
        // 利用しません
    }

    /**
     * 位置情報許可要求(ライブラリが必要とする権限も合わせて要求します)
     * @param activity 位置情報許可要求を行うActivity
     */
    fun requestPermissionsIfNeeded(activity: Activity) {
        // [PPSDKManager] 位置情報権限ダイアログ表示処理 開始
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "位置情報権限ダイアログ表示処理 開始", null)
        // Every permission to request is collected into one list so that it shows as a single
        // dialog. An exception anywhere is swallowed and falls through to the end log, with no
        // dialog and no state update.
        try {
            // リクエストする権限リスト
            val permitList = ArrayList<String>()
            // The location option defaults to true when it has not been saved. Foreground location
            // is requested only while fine location is denied, and then fine and coarse are
            // requested together.
            if (mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(SDK_START_OPTION_REQUEST_LOCATION_PERMIT, true) &&
                ContextCompat.checkSelfPermission(activity.applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED
            ) {
                // フォアグラウンド位置情報サービスの権限が未許可の場合、許可をリクエスト
                permitList.add(Manifest.permission.ACCESS_FINE_LOCATION)
                // Coarse is added next to fine in the same request.
                permitList.add(Manifest.permission.ACCESS_COARSE_LOCATION)
            }

            // ライブラリが必要とする権限を追加
            mSdkController.addLibraryPermissionsIfNeeded(permitList)

            // バックグラウンド位置情報許可ダイアログ表示処理（端末設定からの許可は対象外）
            addRequestBackLocationPermission(activity, permitList)

            // 要求項目が存在する場合
            if (permitList.size > 0) {
                // [PPSDKManager] 位置情報権限ダイアログ表示(リクエスト権限:$permitList)
                mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug",
                    "位置情報権限ダイアログ表示(リクエスト権限:$permitList)", null)

                // 権限ダイアログ表示
                ActivityCompat.requestPermissions(
                    activity,
                    permitList.toTypedArray(),
                    REQUEST_CODE_LOCATION
                )
                // This returns without calling updateSDKState and without the end log. The state
                // update is left to onRequestPermissionsResult, so it happens only if the host
                // activity forwards its result there.
                return
            } else {
                // 全SDK機能の有効化を行う
                mSdkController.updateSDKState(false)
            }
        } catch (e: Exception) {
        }
        // [PPSDKManager] 位置情報権限ダイアログ表示処理 終了
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "位置情報権限ダイアログ表示処理 終了", null)
    }

    /**
     * 権限要求後の完了コールバック
     */
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // [PPSDKManager] 権限結果処理 開始
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "権限結果処理 開始", null)

        // ログ出力用に権限と結果をリスト化
        val permitList = mutableListOf<String>()
        // The arrays are copied into lists so the log shows their contents. Printing an array
        // directly shows only its type and hash.
        permissions.forEach { permitList.add(it) }
        // `with` returns the filled list itself, so permitResults holds every grant code in the
        // order given.
        val permitResults = with(mutableListOf<Int>()) {
            grantResults.forEach { this.add(it) }
            this
        }

        // [PPSDKManager] 権限ダイアログ結果(requestCode:$requestCode, permissions:$permitList, grantResult:$permitResults}
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug",
            "権限ダイアログ結果(requestCode:$requestCode, permissions:$permitList, grantResult:$permitResults})", null)

        // バックグラウンド位置情報権限が必要か
        var isRequestBackgroundPermitIfNeeded = false
        // Checked for every requestCode. All three must hold: the background option is on (default
        // true), background location is denied, and fine location is already granted.
        if (
            mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT, true) &&
            ContextCompat.checkSelfPermission(activity.applicationContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_DENIED &&
            ContextCompat.checkSelfPermission(activity.applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // オプション設定が有効(デフォルトtrue)、バックグラウンド位置情報権限が未許可、フォアグラウンド位置情報権限が取得済みの場合
            // バックグラウンド位置情報権限ダイアログが必要と定義
            isRequestBackgroundPermitIfNeeded = true
        }

        // 位置情報権限ダイアログの結果で、バックグラウンド位置情報権限が必要な場合
        if (REQUEST_CODE_LOCATION == requestCode && isRequestBackgroundPermitIfNeeded) {
            // This second step runs only when the result is for the foreground location request
            // and the conditions above hold. It asks for background location on its own.
            val permitList = ArrayList<String>().apply {
                // バックグラウンド位置情報権限のダイアログを表示
                add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
            // ACCESS_BACKGROUND_LOCATION exists as a separate permission only from Android 10 (Q).
            // On older devices the code falls through to updateSDKState.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // [PPSDKManager] 位置情報権限ダイアログ表示(リクエスト権限:$permitList)
                mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug",
                    "位置情報権限ダイアログ表示(リクエスト権限:$permitList)", null)
                // The answer to this request comes back with REQUEST_CODE_BACKGROUND_LOCATION.
                // That code fails the requestCode check above, so the next call goes straight to
                // updateSDKState and the request is not repeated.
                ActivityCompat.requestPermissions(
                    activity,
                    permitList.toTypedArray(),
                    REQUEST_CODE_BACKGROUND_LOCATION
                )
                // 結果は再度このコールバックで処理する
                return
            }
        }

        // 全SDK機能の有効化を行う
        mSdkController.updateSDKState(false)

        // [PPSDKManager] 権限結果処理 終了
        mSdkController.mSdkContext.debugLogGenerator.generateDebugLog("debug", "権限結果処理 終了", null)
    }

    /**
     * 直接入力による緯度経度更新とチェックイン
     *
     * 位置情報の更新とチェックイン処理を実行します。
     *
     * @param activity アクティビティ
     * @param option チェックイン時のオプション
     *   [CHECKIN_OPTION_LOCATION_ACCURACY_MODE]: 位置情報の取得精度モード
     *
     * @param callback 緯度経度更新とチェックイン結果の通知を受け取るコールバック
     */
    fun updateLocationAndCheckIn(activity: Activity, option: HashMap<String, String>?, callback: (String, String, PPCheckInResult) -> Unit) {
        // Passes everything to locationCheckIn. The option keys and the callback values are
        // defined there.
        mSdkController.mSdkContext.locationCheckIn.updateLocationAndCheckIn(activity, option, callback)
    }

    /**
     * 必要に応じてバックグラウンド位置情報権限をリクエストリストへ追加
     *
     * @param activity 権限要求を行うActivity
     * @param permitList リクエストする権限リスト
     */
    private fun addRequestBackLocationPermission(activity: Activity, permitList: ArrayList<String> ){
        // Any exception, for example from the package lookup, is swallowed and leaves permitList
        // unchanged.
        try {
            // SDKのバージョンが29（Android 10）以上の場合
            if(Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
                // バックグラウンド権限イベントを表示可能か
                val applicationContext = activity.applicationContext
                // From Android 13 (TIRAMISU) the ApplicationInfoFlags overload is used. Both
                // branches ask with no extra flags and read only targetSdkVersion.
                val applicationInfo = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val flag = PackageManager.ApplicationInfoFlags.of(0)
                    applicationContext.packageManager.getApplicationInfo(applicationContext.packageName, flag)
                } else {
                    applicationContext.packageManager.getApplicationInfo(applicationContext.packageName, 0)
                }

                // Android 11未満、位置情報権限が未拒否、または対象SDKバージョンが30未満の場合
                val isRequestPermit =
                    Build.VERSION_CODES.R > Build.VERSION.SDK_INT ||
                            PackageManager.PERMISSION_DENIED != ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            PackageManager.PERMISSION_DENIED != ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                            Build.VERSION_CODES.R > applicationInfo.targetSdkVersion

                // isRequestPermit is true when the device is below Android 11, when fine or coarse
                // location is not denied, or when the app targets below 30. Example: an Android 12
                // device, an app targeting 31, and both location permissions denied make all four
                // conditions false, so nothing is added.
                if (isRequestPermit) {
                    // Android 11以上では、他の権限リクエストがある場合はバックグラウンド位置情報をリクエストしない
                    if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT && permitList.size != 0) {
                        // On Android 11 and later, any other pending request (foreground location
                        // or library permissions) means background location is left out. It is
                        // requested later from onRequestPermissionsResult. On Android 10 it can
                        // join the same dialog.
                        return
                    }
                    // 「バックグラウンドフラグが許可」かつ「バックグラウンド位置情報権限が不許可」の場合
                    if (mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT, true) &&
                        PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        // バックグラウンド位置情報のパーミッションをセット
                        permitList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * SDK開始メッセージの作成
     *
     * 承認されたSDK利用ライブラリから、開始メッセージを作成します。
     *
     * @return SDK開始メッセージ(SDK開始成功のステータスも含みます)
     */
    private fun getSuccessMessage(): String {
        // SDK開始メッセージ作成
        val strBuffer = StringBuilder()
        // 利用可能なライブラリのみを判定し、メッセージ行へ追加
        var isHeadFlg = true
        // The message always starts with this success text, followed by the names of the non-null
        // libraries joined with "-". For example, if adid and beacon are set but geo and notice
        // are null, the result ends in "ADID-BEACON". If none are set, nothing follows the colon.
        strBuffer.append("認証に成功しました。ロードしたライブラリ:")

        // isHeadFlg is true until the first name is written. After that, each later name is
        // preceded by "-".
        if (mSdkController.mSdkContext.ppsdkStateAccessor.adid != null) {
            strBuffer.append("ADID")
            isHeadFlg = false
        }

        if (mSdkController.mSdkContext.ppsdkStateAccessor.geo != null) {
            if (!isHeadFlg) { strBuffer.append("-") }
            strBuffer.append("GEO")
            isHeadFlg = false
        }

        if (mSdkController.mSdkContext.ppsdkStateAccessor.notice != null) {
            if (!isHeadFlg) { strBuffer.append("-") }
            strBuffer.append("NOTICE")
            isHeadFlg = false
        }

        if (mSdkController.mSdkContext.ppsdkStateAccessor.beacon != null) {
            // BEACON is the last entry, so isHeadFlg is not updated after it.
            if (!isHeadFlg) {
                strBuffer.append("-")
            }
            strBuffer.append("BEACON")
        }
        // The result is sent as the second callback argument on successful authentication.
        return strBuffer.toString()
    }

    /**
     * 権限ダイアログの表示が必要か判定
     *
     * SDK開始オプションで、いずれかの権限リクエストが有効になっているかを判断します。
     *
     * @return いずれかの権限リクエストが有効な場合:true
     */
    private fun isRequestSDKPermission(): Boolean {
        // The background-location option is not part of this check. Unsaved keys read as true, so
        // a null option makes this true and the permission flow runs. Only when location,
        // Bluetooth and push are all saved as false does serviceStart go straight to
        // updateSDKState. Example: an option containing only isRequestLocationPermit = "false"
        // still returns true, because Bluetooth defaults to true.
        return mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(SDK_START_OPTION_REQUEST_LOCATION_PERMIT, true) ||
                mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT, true) ||
                mSdkController.mSdkContext.sharePreferenceAccessor.getBoolean(SDK_START_OPTION_REQUEST_PUSH_PERMIT, true)
    }

    /**
     * SDK開始時のオプションを保存
     *
     * オプション設定がない場合は、オプション設定を削除する。
     *
     * @param option サービスの開始オプション
     *         [SDK_START_OPTION_REQUEST_LOCATION_PERMIT]: 位置情報サービス許可ダイアログ表示有無
     *         [SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT]: バックグラウンド位置情報サービス許可ダイアログ表示有無
     *         [SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT]: BLE機能許可ダイアログ表示有無
     *         [SDK_START_OPTION_REQUEST_PUSH_PERMIT]: Push通知許可ダイアログ表示有無
     */
    private fun saveSdkOption(option: HashMap<String, String>?) {
        // オプション設定がNULLの場合
        if (null == option) {
            // 設定を削除する(デフォルト設定で動作)
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(SDK_START_OPTION_REQUEST_LOCATION_PERMIT)
            // With a null option all four keys are removed, so each one reads as its default true
            // later.
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT)
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT)
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(SDK_START_OPTION_REQUEST_PUSH_PERMIT)
            return
        }

        // 位置情報パーミッションリクエストフラグ
        if (option.containsKey(SDK_START_OPTION_REQUEST_LOCATION_PERMIT)) {
            // The value is parsed with String.toBoolean, which gives true only for "true" in any
            // letter case. So "TRUE" is stored as true, while "1", "yes" and "" are stored as
            // false. A missing key is removed, not stored as false.
            mSdkController.mSdkContext.sharePreferenceAccessor.putBoolean(SDK_START_OPTION_REQUEST_LOCATION_PERMIT, option[SDK_START_OPTION_REQUEST_LOCATION_PERMIT]!!.toBoolean())
        } else {
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(SDK_START_OPTION_REQUEST_LOCATION_PERMIT)
        }

        // バックグラウンド位置情報パーミッションリクエストフラグ
        if (option.containsKey(SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT)) {
            // Same rule for the background flag: a present key stores "true" (any case) as true
            // and anything else as false, and a missing key is removed.
            mSdkController.mSdkContext.sharePreferenceAccessor.putBoolean(SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT, option[SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT]!!.toBoolean())
        } else {
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT)
        }

        // ブルートゥースパーミッションリクエストフラグ
        if (option.containsKey(SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT)) {
            // Same rule for the Bluetooth flag, which isRequestSDKPermission reads.
            mSdkController.mSdkContext.sharePreferenceAccessor.putBoolean(SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT, option[SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT]!!.toBoolean())
        } else {
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT)
        }

        // プッシュ通知パーミッションリクエストフラグ
        if (option.containsKey(SDK_START_OPTION_REQUEST_PUSH_PERMIT)) {
            // Same rule for the push flag, which isRequestSDKPermission also reads.
            mSdkController.mSdkContext.sharePreferenceAccessor.putBoolean(SDK_START_OPTION_REQUEST_PUSH_PERMIT, option[SDK_START_OPTION_REQUEST_PUSH_PERMIT]!!.toBoolean())
        } else {
            mSdkController.mSdkContext.sharePreferenceAccessor.removeKey(SDK_START_OPTION_REQUEST_PUSH_PERMIT)
        }
    }

    /**
     * ユーザー情報開示表示
     *
     * 指定された表示形式で、ユーザー情報開示を表示します。
     *
     * @param activity 表示元のActivity
     * @param type [PP3CUserInformationDisclosureType.WebView]：WEBVIEW型 / [PP3CUserInformationDisclosureType.Dialog]：ダイアログ型 / [PP3CUserInformationDisclosureType.LowerHalfView]：画面下半分表示型
     * @param option カスタマイズオプション
     * @param callback ユーザー情報開示表示の結果通知を受け取るコールバック
     */
    fun showUserInformationDisclosure(
        activity: Activity,
        type: PP3CUserInformationDisclosureType,
        option: HashMap<String, String>,
        callback: () -> Unit
    ) {
        // The callback is stored before anything else, so it stays set even if a later step
        // throws. The holder keeps a single callback, so each call replaces the previous one.
        // Exceptions during setup are swallowed by the catch at the end.
        try {
            // Button押下後の処理
            DisclosureCallbackHolder.callback = callback

            val appContext = activity.applicationContext
            // Each call builds its own HttpRequest and repository. Nothing is kept between calls.
            val httpRequest = HttpRequest()
            val disclosureRepository = DisclosureRepository(appContext, type, httpRequest)
            when (type) {
                // For the WebView type, no content is loaded here. The URL path is passed as an
                // intent extra and the activity is started from the caller's activity.
                PP3CUserInformationDisclosureType.WebView -> {
                    val urlPath = disclosureRepository.urlPath
                    Intent(activity, PP3CUserInformationDisclosureWebViewActivity::class.java).apply {
                        putExtra("INTENT_KEY_HTML_URL_PATH", urlPath)
                    }.also { intent ->
                        activity.startActivity(intent)
                    }
                }
                // The dialog is created before any content exists. Its onLoadFinished is called
                // later by the coroutine below.
                PP3CUserInformationDisclosureType.Dialog -> {
                    // Viewの呼び出し
                    val disclosureDialog = DisclosureDialog(activity)

                    // WebView型の場合、処理を行わずに戻す
                    if (disclosureRepository.type == PP3CUserInformationDisclosureType.WebView) {
                        return
                    }
                    // 表示内容の取得結果
                    var disclosureContent: String? = null
                    var loadError: Exception? = null
                    // Each call launches in a new scope on Dispatchers.Main. The view receives content
                    // with a null error on success, or null content and the caught exception on
                    // failure.
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            // loadContent is called inside the coroutine. Whatever it throws is
                            // caught here and passed on as loadError instead of leaving the
                            // coroutine.
                            disclosureContent = disclosureRepository.loadContent()
                        } catch (e: Exception) {
                            loadError = e
                        }
                        disclosureDialog.onLoadFinished(disclosureContent, loadError)
                    }
                }
                PP3CUserInformationDisclosureType.LowerHalfView -> {
                    // Viewの呼び出し
                    val disclosureLowerHalfView = DisclosureLowerHalfView(activity)

                    // WebView型の場合、処理を行わずに戻す
                    if (disclosureRepository.type == PP3CUserInformationDisclosureType.WebView) {
                        return
                    }
                    // 表示内容の取得結果
                    var disclosureContent: String? = null
                    var loadError: Exception? = null
                    // Uses the same load-then-notify pattern as the dialog branch, but reports to
                    // the lower-half view. Each call starts its own scope on the main dispatcher.
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            disclosureContent = disclosureRepository.loadContent()
                        } catch (e: Exception) {
                            loadError = e
                        }
                        disclosureLowerHalfView.onLoadFinished(disclosureContent, loadError)
                    }
                }
            }
        } catch (e: Exception) {
            // 処理なし
        }
    }

    /**
     * テスト用インターフェース
     *
     * 内部制御を行っているコントローラクラスを取得します。
     *
     * @return PP3CSDKController SDKの内部制御を行うクラス
     */
    internal fun testGetSDKController(): PP3CSDKController {
        // Marked internal, so it is visible only inside this module. It gives tests direct access
        // to the controller that every public method uses.
        return mSdkController
    }

    /**
     * テスト用インターフェース
     *
     * 成功時のメッセージを取得します。
     *
     * @return SDK開始メッセージ(SDK開始成功のステータスも含みます)
     */
    internal fun testGetSuccessMessage(): String {
        // Lets tests check the message format described at getSuccessMessage without running
        // serviceStart.
        return getSuccessMessage()
    }
}
