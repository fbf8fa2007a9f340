/*
 * Holds the option keys an app passes when initialising AIBeaconManager, and a default value for
 * each of them. Both nested holders cannot be instantiated: Keys gives the names to use and
 * Defaults the package-internal fallback values.
 */
package jp.co.bradavio.AIBeaconSDK;

/**
 * AIBeaconManager 初期化時に外部から指定するオプションキー、その既定値を定義するクラス
 */
public class AIBeaconManagerInitOption {

    /**
     * Private constructor, because only the static nested members are used.
     */
    private AIBeaconManagerInitOption() {}

    /** オプションキーの既定値の Helper クラス */
    public static class Defaults {

        /**
         * The defaults are static but not final, so code in this package can change them at run
         * time and later readers see the new value. AIBeaconScanOperationType.getValidValue falls
         * back to AiBeaconScanOperationType here for out-of-range input.
         */
        private Defaults() {}

        /** プッシュ通知を有効にするか? */
        static boolean PushNotificationEnabled = false;
        /** 端末に通知を表示するか? */
        static boolean WillShowNotificationMessageDefaultReturnValue = true;
        /** プッシュ通知を受信するか? */
        static boolean WillReceiveNotificationDefaultReturnValue = true;
        /** 自動サービス登録を有効にするか? */
        static boolean AutoServiceRegistrationEnabled = false;
        /** AIBeacon スキャン処理のオペレーションタイプ */
        static int AiBeaconScanOperationType = AIBeaconScanOperationType.Always;
        /** 全ての接触情報を通知するか? */
        static boolean NotifyAllContactInformation = false;
        /** AIBeacon モニタリング処理が開始している場合のみ、通知を表示するか? */
        static boolean DisplayNotificationOnlyWhenMonitoringStarted = false;
        /** デバッグログが必要か? */
        static boolean DebugEnabled = false;
    }

    /** オプションキー */
    public static class Keys {

        /**
         * Each key pairs with the same-named default field above. NotifyAllContactInformation is
         * package-private, so code outside the package cannot reference that key, while the others
         * are public. None of the strings are final.
         */
        private Keys() {}

        /** プッシュ通知を有効にするか? */
        public static String PushNotificationEnabled = "kAIBeaconManagerInitOptionKeyPushNotificationEnabled";
        /** 端末に通知を表示するか? */
        public static String WillShowNotificationMessageDefaultReturnValue = "kAIBeaconManagerInitOptionKeyWillShowNotificationMessageDefaultReturnValue";
        /** プッシュ通知を受信するか? */
        public static String WillReceiveNotificationDefaultReturnValue = "kAIBeaconManagerInitOptionKeyWillReceiveNotificationDefaultReturnValue";
        /** 自動サービス登録を有効にするか? */
        public static String AutoServiceRegistrationEnabled = "kAIBeaconManagerInitOptionKeyAutoServiceRegistrationEnabled";
        /** AIBeacon スキャン処理のオペレーションタイプ */
        public static String AiBeaconScanOperationType = "kAIBeaconManagerInitOptionKeyAiBeaconScanOperationType";
        /** 全ての接触情報を通知するか? */
        static String NotifyAllContactInformation = "kAIBeaconManagerInitOptionKeyNotifyAllContactInformation";
        /** AIBeacon モニタリング処理が開始している場合のみ、通知を表示するか? */
        public static String DisplayNotificationOnlyWhenMonitoringStarted = "kAIBeaconManagerInitOptionKeyDisplayNotificationOnlyWhenMonitoringStarted";
        /** デバッグログが必要か? */
        public static String DebugEnabled = "kAIBeaconManagerInitOptionKeyDebugEnabled";
    }
}
