package jp.co.valnonix.quarotia.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Abstract broadcast receiver for handling Google Cloud Messaging registration results
 * and messages.
 */
public abstract class AbstractBroadcastReceiver extends BroadcastReceiver {

    /**
     * Notifies that the application has been successfully registered in
     * Google Cloud Messaging services.
     *
     * <p>
     * It typically involves notifying the server about the new registration id.
     *
     * @param context        application's context.
     * @param registrationId registration id.
     */
    public abstract void onRegistered(Context context, String registrationId);

    /**
     * Notifies that the application has been unregistered.
     *
     * <p>
     * Typically, it should notify the app server about the unregistration.
     *
     * @param context application's context.
     */
    public abstract void onUnregistered(Context context);

    /**
     * Notifies that a message has been received.
     *
     * <p>
     * It typically invokes {@link Intent#getExtras()} on the
     * {@link Intent} to obtain available extras.
     *
     * @param context application's context.
     * @param intent  intent containing the message payload as extras.
     */
    public abstract void onMessage(
            Context context, Intent intent);

    /**
     * Notifies that an error has occurred, as defined by GCM docs.
     *
     * @param context application's context.
     * @param errorId error id.
     */
    public abstract void onError(Context context, String errorId);


    /**
     * Method called on device registration.
     *
     * <p>
     * Do not override it.
     *
     * @param context application's context.
     * @param intent  intent received.
     */
    public final void handleRegistrationResult(Context context, Intent intent) {
        // All three extras are read before any callback runs.
        String error = intent.getStringExtra("error");
        String removed = intent.getStringExtra("unregistered");
        String registrationId = intent.getStringExtra("registration_id");
        // Fixed priority: an error wins over an unregister flag, which wins over a registration
        // id. Only one callback runs per intent. If none of the extras is present, nothing is
        // called.
        if (error != null) onError(context, error);
        else if (removed != null) onUnregistered(context);
        else if (registrationId != null) onRegistered(context, registrationId);
    }


    /**
     * {@inheritDoc}
     *
     * @param intent Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the REGISTRATION and RECEIVE actions are dispatched. Any other action is ignored.
        String action = intent.getAction();

        if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
            // REGISTRATION results go through the final handler, so subclasses only see the three
            // split callbacks.
            handleRegistrationResult(context, intent);
        } else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
            onMessage(context, intent);
        }
    }
}
