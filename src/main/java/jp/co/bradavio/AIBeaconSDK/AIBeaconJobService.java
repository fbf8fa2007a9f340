/*
 * Restarts the SDK's beacon service from JobScheduler. It needs AIBeaconManager to already hold a
 * context and the permissions of request code 0; it then starts the service, and the callback
 * resumes location collection before beacon detection.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

/**
 * JobScheduler から AIBeacon サービスを再開するための JobService
 */
public class AIBeaconJobService extends JobService {

    /**
     * Returning false on every path tells JobScheduler that no work is left running, so the job
     * ends when this method returns. A null context or a missing permission ends it without
     * starting anything.
     */
    @Override
    public boolean onStartJob(JobParameters params) {

        AILog.d("params = " + params);

        Context context = AIBeaconManager.getContext();

        AILog.d("context = " + context);

        if (null == context) {

            return false;
        }

        // 適切な permission がない場合は何もしない
        if (!AIBeaconPermissions.checkRequiredPermissions(context, 0)) {

            AILog.d("required permission not granted");

            return false;
        }

        // AIBeacon サービス開始
        AIBeaconManager.startAiBeaconService(true, () -> {

            // 位置情報収集を再開する
            AILocationManager.sharedInstance().restartCollectingLocationInformationAsNecessary();

            // AIBeaconDetection の再開
            AIBeaconManager.sharedInstance().restartAiBeaconDetection();
        });

        return false;
    }

    /**
     * Nothing is held open by the job, so false asks for no reschedule.
     */
    @Override
    public boolean onStopJob(JobParameters params) {

        AILog.d("params = " + params);

        return false;
    }
}
