/*
 * Shows a push message as an OK/Cancel alert, titled with the app's label and icon. The host
 * activity is finished whenever the dialog closes. OK passes the host activity's intent to the
 * listener stored on AlertCustomActivityQuarotia and cancels the push notification. Cancel only
 * closes the dialog.
 */
package app.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import jp.co.valnonix.quarotia.push.AlertCustomActivityQuarotia;

import pushhandler.ReceiveHandler;

public class PushDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Returns null when the app's own package info cannot be read, which makes onCreateDialog fall
     * back to the default dialog.
     */
    private Dialog buildDialog() {
        PackageManager pm = getActivity().getPackageManager();
        ApplicationInfo info;
        try {
            info = pm.getApplicationInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        // The text comes from the fragment arguments, so they must be set before the dialog is
        // created. A missing message key shows no body.
        @SuppressWarnings("deprecation") Dialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(pm.getApplicationIcon(info))
                .setTitle(pm.getApplicationLabel(info))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton("OK", this)
                .setNegativeButton("Cancel", this)
                .create();

        // The transparent window background removes the default dialog frame, and a touch outside
        // the dialog does not close it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                dismissAndLaunch(dialog);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                dismissAndFinish(dialog);
                break;
        }
    }

    /**
     * Any dismissal finishes the host activity if the activity is still attached, so the activity
     * lasts only as long as the dialog.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        Activity activity = getActivity();

        if (activity != null) {
            activity.finish();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = buildDialog();

        return (null != dialog) ? dialog : super.onCreateDialog(savedInstanceState);
    }

    private void dismissAndLaunch(DialogInterface dialog) {
        dialog.dismiss();

        ReceiveHandler.Callback listener = AlertCustomActivityQuarotia.getListener();

        // If no alert has set a listener, nothing is opened, but the notification below is still
        // cancelled.
        if (listener != null)
            listener.onOpen(getActivity(), getActivity().getIntent());

        if (getActivity() != null) {
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

            // This uses the same tag and id as GrowthPushReceiver.postNotification, so the tray
            // copy of this message is removed.
            if (null != notificationManager)
                notificationManager.cancel("GrowthPush" + getActivity().getPackageName(), 1);
        }
    }

    private void dismissAndFinish(DialogInterface dialog) {
        dialog.dismiss();

        Activity activity = getActivity();

        if (activity != null) {
            activity.finish();
        }
    }
}
