/*
 * Broadcast receiver that routes two actions to AIBeaconManager: Bluetooth adapter state changes
 * and the manager's own BLE scan-result action. Adapter on restarts monitoring, and adapter
 * turning off stops the detection cycle. Scan results from Android O onward are unpacked and
 * passed one by one to the manager. Null intents, null actions and other actions are ignored.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

public class AIBeaconReceiver extends BroadcastReceiver {

    /**
     * BLE スキャン結果受信時の処理
     *
     * @param intent [I]...
     *
     * @return void
     */
    private void bleReceivedAction(Intent intent) {

        AILog.d("invoke");

        AIBeaconManager aiBeaconManager = AIBeaconManager.sharedInstance();

        AILog.d("aiBeaconManager = " + aiBeaconManager);

        // Scanner
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // A missing error code reads as -1, so any other value means the scan reported an
            // error and its results are skipped.
            int errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, -1);

            if (errorCode != -1) {

                AILog.d("error: errorCode = " + errorCode);
            } else {

                int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);

                AILog.d("callbackType = " + callbackType);

                ArrayList<ScanResult> scanResults = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);

                AILog.d("scanResults.size = " + scanResults.size());

                for (ScanResult scanResult : scanResults) {

                    // Each result is passed as device, RSSI and raw advertisement bytes; a result
                    // without a scan record sends an empty array rather than null.
                    aiBeaconManager.bleScanResult(scanResult.getDevice(), scanResult.getRssi(),
                            (null != scanResult.getScanRecord()) ? scanResult.getScanRecord().getBytes() : new byte[] {});
                }
            }
        } else {

            AILog.d("error: PendingIntent is not supported under Android 8.0");
        }
    }

    /**
     * BluetoothOFF->ON, ON->OFF 時の処理
     *
     * @param intent [I]...
     *
     * @return void
     */
    private void bluetoothStateChangedAction(Intent intent) {

        AILog.d("invoke");

        Bundle bundle = intent.getExtras();

        if (null == bundle) {

            AILog.d("extras is null");

            return;
        }

        AIBeaconManager aiBeaconManager = AIBeaconManager.sharedInstance();

        AILog.d("aiBeaconManager = " + aiBeaconManager);

        // Adapter
        int bluetoothState = bundle.getInt(BluetoothAdapter.EXTRA_STATE);

        AILog.d("BluetoothAdapter: state = " + bluetoothState);

        // Only STATE_ON and STATE_TURNING_OFF act. STATE_OFF, STATE_TURNING_ON and a missing
        // extra, which getInt reads as 0, fall to the default branch.
        switch (bluetoothState) {

            // 端末の Bluetooth アダプタが有効になった
            case BluetoothAdapter.STATE_ON:

                aiBeaconManager.restartAiBeaconMonitoring();
                break;

            // 端末の Bluetooth アダプタが無効化中
            case BluetoothAdapter.STATE_TURNING_OFF:

                // Detection stops while the adapter is still turning off, before it reaches the
                // off state.
                aiBeaconManager.stopCycleAiBeaconDetection();
                break;

            default:
                break;
        }
    }

    /**
     * ブロードキャスト受信時の処理
     *
     * @param context [I]...
     * @param intent [I]...
     *
     * @return void
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        AILog.d("invoke");

        if (null == intent) {

            AILog.d("error: intent is null");

            return;
        }

        String action = intent.getAction();

        AILog.d("action = " + action);

        if (null == action) {

            AILog.d("action is null");

            return;
        }

        // A switch on a String throws NullPointerException for null, which is why the null action
        // returns early above.
        switch (action) {

            case BluetoothAdapter.ACTION_STATE_CHANGED:

                bluetoothStateChangedAction(intent);
                break;

            case AIBeaconManager.ACTION_BLE_RECEIVED:

                bleReceivedAction(intent);
                break;

            default:
                break;
        }
    }
}
