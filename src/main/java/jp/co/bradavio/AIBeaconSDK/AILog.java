/*
 * Static logging helpers that tag messages "AIBeaconSDK". d and v discard everything, while e, i
 * and w write to android.util.Log at their level and print to standard output if that call throws
 * a RuntimeException.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.util.Log;

final class AILog {
    private AILog() {}

    /**
     * デバッグログは出力しない
     */
    static public void d(String message, int stackLevel){
    }

    static public void d(String message) {
        // Delegates to the empty two-argument overload, so debug messages are never written.
        d(message, 1);
    }

    static public void e(String message, int stackLevel){
        // A negative stackLevel drops the prefix; the one-argument overloads pass 1, so e("x")
        // logs AIUtils.getMetaInfo(1) + ": x".
        String meta = stackLevel < 0 ? "" : AIUtils.getMetaInfo(stackLevel) + ": ";
        String fmt = meta + message;
        try{
            Log.e("AIBeaconSDK", fmt);
        }catch (RuntimeException e){
            // The fallback line imitates logcat's level/tag format, e.g. "E/AIBeaconSDK: x".
            System.out.println("E/AIBeaconSDK: " + fmt);
        }
    }
    static public void e(String message) {
        e(message, 1);
    }

    static public void i(String message, int stackLevel){
        String meta = stackLevel < 0 ? "" : AIUtils.getMetaInfo(stackLevel) + ": ";
        String fmt = meta + message;
        try{
            Log.i("AIBeaconSDK", fmt);
        }catch (RuntimeException e){
            System.out.println("I/AIBeaconSDK: " + fmt);
        }
    }

    static public void i(String message) {
        i(message, 1);
    }

    /**
     * 詳細ログは出力しない
     */
    static public void v(String message, int stackLevel){
    }
    static public void v(String message){
        v(message, 1);
    }

    /**
     * ログ出力時に発生した例外をキャッチし、コンソールに出力するメソッド<br>
     * JUnit等呼び出し先でLogが実装されていない場合にJVM内で例外が発生するのを防ぐ
     */
    static public void w(String message, int stackLevel){
        String meta = stackLevel < 0 ? "" : AIUtils.getMetaInfo(stackLevel) + ": ";
        String fmt = meta + message;
        try{
            Log.w("AIBeaconSDK", fmt);
        }catch (RuntimeException e){
            System.out.println("W/AIBeaconSDK: " + fmt);
        }
    }

    /**
     * ログ出力時に発生した例外をキャッチし、コンソールに出力するメソッド<br>
     * JUnit等呼び出し先でLogが実装されていない場合にJVM内で例外が発生するのを防ぐ
     */
    static public void w(String message){
        w(message, 1);
    }
}
