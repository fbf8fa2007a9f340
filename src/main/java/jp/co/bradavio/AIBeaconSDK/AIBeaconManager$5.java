package jp.co.bradavio.AIBeaconSDK;

import java.util.HashMap;

/**
 * A map preset with one entry: the key isNotificationSendToApp mapped to the boxed boolean
 * argument.
 */
class AIBeaconManager$5 extends HashMap<String, Object> {

    public AIBeaconManager$5(AIBeaconManager manager, boolean isNotificationSendToApp) {

        super();

        put("isNotificationSendToApp", isNotificationSendToApp);
    }
}
