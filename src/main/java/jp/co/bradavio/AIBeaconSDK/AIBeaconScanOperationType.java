package jp.co.bradavio.AIBeaconSDK;

/**
 * AIBeacon のスキャン処理オペレーションタイプについての定義用クラス
 */
public final class AIBeaconScanOperationType {

    private AIBeaconScanOperationType() {
    }

    /** 常時 */
    public static final int Always = 0;
    /** アプリ使用中のみ */
    public static final int WhenInUse = 1;

    /**
     * 有効なオペレーションタイプを返す (範囲外の値は既定値)
     *
     * @param aiBeaconScanOperationType [I] AI ビーコンのスキャンオペレーションタイプ
     *
     * @return int 有効なオペレーションタイプ
     */
    public static int getValidValue(int aiBeaconScanOperationType) {

        // Only 0 and 1 are valid. Any other value, such as 5 or -1, falls back to the default in
        // AIBeaconManagerInitOption.Defaults, which is Always (0).
        if ((aiBeaconScanOperationType >= AIBeaconScanOperationType.Always) &&
            aiBeaconScanOperationType <= AIBeaconScanOperationType.WhenInUse) {

            return aiBeaconScanOperationType;

        }

        return AIBeaconManagerInitOption.Defaults.AiBeaconScanOperationType;
    }

    /**
     * 名前を返す
     *
     * @param aiBeaconScanOperationType [I] AI ビーコンのスキャンオペレーションタイプ
     *
     * @return String AI ビーコンのスキャンオペレーションタイプの名前
     */
    public static String logicalNameOf(int aiBeaconScanOperationType) {

        // Unknown values give an empty string rather than null.
        switch(aiBeaconScanOperationType) {

            case Always:
                return "Always";

            case WhenInUse:
                return "When in use";

            default:
                return "";

        }

    }
};
