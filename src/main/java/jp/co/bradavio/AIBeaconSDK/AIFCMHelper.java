/*
 * Looks up the Firebase app's sender id and fetches a Firebase Cloud Messaging registration token.
 * getSenderId resolves a FirebaseApp, trying the instance named AIBeaconFCM before the default
 * one, and reads the sender id from its options. Every token fetch goes through getFcmToken, which
 * blocks on the default FirebaseMessaging instance and wraps the result, with an optional Error,
 * in Token. senderId is only checked for null there and is not passed to Firebase. Callers either
 * wait for the token through AIUtils.performSyncOnOtherThread or receive it on a fresh thread
 * through a completion callback.
 */
package jp.co.bradavio.AIBeaconSDK;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutionException;


class AIFCMHelper {
    /**
     * Private constructor: the class offers static helpers only.
     */
    private AIFCMHelper() {
    }

    /**
     * A null senderId gives a Token with a null value and an Error. A failed fetch gives a null
     * value with no error, so callers must check value as well. getToken blocks, so this must not
     * run on the main thread.
     */
    private static Token getFcmToken(String senderId) {
        AILog.d("invoke");
        AILog.d("senderId = " + senderId);
        String registrationToken = null;
        if (senderId == null) {
            AILog.d("senderId is null");
            return new Token(null, new Error("senderId is null"));
        }
        try {
            // Blocks until the task completes; any failure is only logged and leaves the token
            // null.
            registrationToken = Tasks.await(FirebaseMessaging.getInstance().getToken());
        } catch (ExecutionException | InterruptedException | RuntimeException e) {
            AILog.d("token not fetched: message = " + e.getMessage());
        }
        AILog.d("token = " + registrationToken);
        return new Token(registrationToken, null);
    }

    /**
     * Result pair: value holds the token or null, and error is set only for a null senderId.
     */
    public static class Token {
        String value;
        Error error;

        public Token(String value, Error error) {
            this.value = value;
            this.error = error;
        }
    }

    public static Token getToken(String senderId) {
        return AIFCMHelper.getFcmToken(senderId);
    }

    public static String getRegistrationToken(String senderId) {
        AILog.d("invoke");
        AILog.d("senderId = " + senderId);
        // A local holder, because the anonymous callable can only capture effectively final
        // variables; it writes into a field of the final ret instead.
        class Container {
            Token token;
        }
        final Container ret = new Container();
        AIUtils.performSyncOnOtherThread(new AICallbacks.Callable() {
            @Override
            public void call() {
                ret.token = AIFCMHelper.getToken(senderId);
            }
        });
        // Reading ret.token here assumes the callable has already run. The returned string is null
        // when fetching failed or senderId was null.
        String registrationToken = ret.token.value;
        AILog.d("registrationToken = " + registrationToken);
        return registrationToken;
    }

    public static String getSenderId() {
        // A null name means the AIBeaconFCM instance is tried first, then the default one.
        return getSenderId(null);
    }

    public static boolean isAvailable() {
        // Checks by class name, so the presence of Firebase Messaging can be tested without
        // referring to the class in code.
        return AIUtils.existsClass("com.google.firebase.messaging.FirebaseMessaging");
    }

    public static String getSenderId(String name) {
        AILog.d("invoke");
        String senderId = null;
        FirebaseApp firebaseApp = null;
        try {
            if (name == null) {
                // 'AIBeaconFCM'という名前のインスタンスが取得できない場合はデフォルトインスタンスを使う
                try {
                    AILog.d("get 'AIBeaconFCM' instance");
                    // getInstance throws IllegalStateException when no app with that name was
                    // initialised, which triggers the fallback to the default app.
                    firebaseApp = FirebaseApp.getInstance("AIBeaconFCM");
                } catch (IllegalStateException e) {
                    AILog.d("IllegalStateException: message = " + e.getMessage());
                    AILog.d("get default instance");
                    firebaseApp = FirebaseApp.getInstance();
                }
            } else {
                AILog.d("get '" + name + "' instance");
                firebaseApp = FirebaseApp.getInstance(name);
            }
        } catch (IllegalStateException e) {
            AILog.d("IllegalStateException: message = " + e.getMessage());
            return null;
        }
        if (firebaseApp == null) {
            AILog.d("firebaseApp is null");
            return null;
        }
        FirebaseOptions firebaseOptions = firebaseApp.getOptions();
        AILog.d("firebaseOptions = " + firebaseOptions);
        // Null when the options carry no sender id.
        senderId = firebaseOptions.getGcmSenderId();
        AILog.d("senderId = " + senderId);
        return senderId;
    }

    public static void getRegistrationToken(final String senderId, final AICallbacks.WithStringError completion) {
        AILog.d("invoke");
        AILog.d("senderId = " + senderId);
        // Starts a new thread on each call, and completion runs on it with the token's error.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Token token = AIFCMHelper.getToken(senderId);
                String registrationToken = token.value;
                AILog.d("registrationToken = " + registrationToken);
                // With a null completion the token is still fetched, but it is only logged.
                if (completion != null) {
                    completion.call(registrationToken, token.error);
                }
            }
        }).start();
    }
}
