/*
 * Groups the SDK's callback interfaces, each with a single call method so lambdas can be passed
 * for them. ResultContainer carries a result object, its declared class and an Error in one value.
 * The interfaces differ only in what they hand over: nothing, an API response, a Boolean, String,
 * Error or Object, or a String, list, Object or map paired with an Error.
 */
package jp.co.bradavio.AIBeaconSDK;

import java.util.HashMap;
import java.util.List;

/**
 * すべてのコールバックに関してはこのファイルに定義する
 */
final class AICallbacks {

    private AICallbacks() {
    }

    // ------------------------------------------
    // 一般
    // ------------------------------------------

    /** 引数なしのコールバック */
    public interface Callable {

        void call();
    }

    /** API レスポンスを受け取るコールバック */
    public interface WithAPIResponse {
        
        /**
         * @param response AI API RESPONSE
         */
        void call(AIAPIResponse response);
    }

    public interface WithBoolean {

        void call(Boolean b);
    }

    public interface WithString {

        void call(String aString);
    }

    public interface WithError {

        void call(Error error);
    }

    public interface WithObject {

        /**
         * @param anObject [I] オブジェクト
         */
        void call(Object anObject);
    }

    // ------------------------------------------
    // 型・例外付き
    // ------------------------------------------

    /** 文字列とエラーを受け取るコールバック */
    public interface WithStringError {

        /**
         * @param aString [I] 文字列型
         * @param error [I] Error
         */
        void call(String aString, Error error);
    }

    public interface WithListError {

        /**
         * @param aListObject [I] オブジェクトリスト
         * @param error [I] Error
         */
        void call(List<Object> aListObject, Error error);
    }

    public interface WithObjectError {

        /**
         * @param anObject [I] オブジェクト
         * @param error [I] Error
         */
        void call(Object anObject, Error error);
    }

    public interface WithHashMapError {

        void call(HashMap<String, Object> aHashMap, Error error);
    }

    /** 結果とエラーの格納クラス */
    public static class ResultContainer {

        /**
         * Stays null unless setError is called; an error and results can both be set on the same
         * container.
         */
        Error error = null;

        /**
         * Starts as Object.class and is reset to it whenever setResults gets a null type, so these
         * setters never leave it null.
         */
        Class resultType = Object.class;

        /**
         * Each setter returns this so calls chain, for example new
         * ResultContainer().setResults(list, List.class).setError(e).
         */
        public ResultContainer setError(Error error) {

            this.error = error;

            return this;
        }

        Object results = null;

        public ResultContainer setResults(Object results) {

            // Passing null as the type here makes resultType Object.class.
            return setResults(results, null);
        }

        public ResultContainer setResults(Object results, Class resultType) {

            this.results = results;

            this.resultType = (null != resultType) ? resultType : Object.class;

            return this;
        }
    }
}
