/*
 * Maps a method name sent from the Flutter side to a new NativeLogic instance that handles it.
 * Each createLogic call builds a fresh object, so nothing here keeps logic state between calls.
 * Unknown names yield null. "appKill" also yields null, but first clears the application's
 * mainActivity reference as a side effect.
 */
package app.bridge

import app.base.NativeLogic
import jp.co.quarotia.QuarotiaFlutterApplication

/**
 * Flutter向けAPIのファクトリ.
 */
class DefaultNativeLogicFactory {
    companion object {
        private const val TAG = "DefaultNativeLogicFactory"
    }

    /**
     * メソッド名 と 実現のマッピング.
     * @param methodName メソッド名
     * @return ロジック
     */
    fun createLogic(methodName: String): NativeLogic? {
        // Names are matched exactly and case-sensitively. Several differ from their class:
        // "getCurrentLocation" returns NoPermissionLogic, "EvveTro" returns PpSdkLogic, and
        // "isAvailableNetwork" returns CheckNetworkStatusLogic.
        when (methodName) {
            // キャッシュ予約情報の削除
            "clearCachedReservations" -> return ClearCachedReservationsLogic()
            // ユーザ情報の初期化処理
            "clearUserInfo" -> return ClearUserInfoLogic()
            // アプリ終了処理
            "appKill" -> {
                // getApplication()!! throws if no application is available. After the clear, the
                // when ends without a return, so the caller gets null and no logic to execute.
                QuarotiaFlutterApplication.getApplication()!!.mainActivity = null
            }
            // 地域設定系
            "getDefaultRegion" -> return DefaultRegionLogic()
            // 顧客IDの送信
            "sendCustomerId2GP" -> return SendCustomerIdLogic()
            // profile passport
            "EvveTro" -> return PpSdkLogic()
            // ユーザ と パスワード の保存
            "saveUserAndPass" -> return StoreAuthInfoLogic()
            // 端末のロケール状態
            "getDeviceLocale" -> return DeviceLocaleInfoLogic()
            // 端末の位置情報サービス許可状態
            "getLocationServiceStat" -> return CheckLocAccessPermissionLogic()
            // 内部ストレージの設定に関する解釈/保存処理
            "storePreferences" -> return StorePreferencesLogic()
            // ユーザプロフィール更新
            "applyUserProfile" -> return ApplyUserProfileLogic()
            // 環境パラメータ通知
            "applyEnvParams2Native" -> return ApplyEnvParamsLogic()
            // レビュー回数カウントアップ
            "countupReserved" -> return CountupReservedLogic()
            // アプリケーションの開始や復帰
            "startApplication" -> return StartAppLogic()
            // SUPCOLO起動
            "supcoloWebView" -> return SupcoloContentsLogic()
            // 現在位置の取得
            "getCurrentLocation" -> return NoPermissionLogic()
            // 次回の起動後処理の有無
            "confirmHasProcForReturnBG" -> return ConfirmAfterProcForRetBGLogic()
            // 初回起動か否か
            "isAppFirstOpen" -> return ConfirmAppFirstOpenLogic()
            // サーバーPUSH権限付与
            "hasReceiveSrvPushAuth" -> return ConfirmServerPushAuthLogic()
            // 画面の明るさ変更
            "changeBrightness" -> return ChangeBrightnessLogic()
            // トラッキングイベント
            "trackingEvent" -> return AppTrackingLogic()
            // 外部ブラウザ起動
            "openUrlOnOtherApp" -> return OpenUrlOnOtherAppLogic()
            // 位置情報権限の設定画面を開く
            "openLocPermissionView" -> return OpenLocationPermissionLogic()
            // アプリ設定画面を開く
            "openAppSettingView" -> return OpenAppSettingViewLogic()
            // キーボード入出力の切替制御
            "changeSoftInputMode" -> return ChangeSoftInputModeLogic()
            // ニュースID別管理
            "manageNewsIds" -> return NewsIdManageLogic()
            // AIビーコンプッシュフラグ設定
            "AIBeaconPush" -> return SetAiBeaconPushFlgLogic()
            // ネットワーク接続確認
            "isAvailableNetwork" -> return CheckNetworkStatusLogic()
        }
        // Reached for unrecognised names and for "appKill", so a null result does not by itself
        // mean the name was unknown.
        return null
    }
}
