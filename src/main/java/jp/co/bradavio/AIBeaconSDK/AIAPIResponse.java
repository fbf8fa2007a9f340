/*
 * Holds the outcome of one API call: a success flag, an optional error, the raw reply text and its
 * parsed JSON form, filled through chainable setters.
 */
package jp.co.bradavio.AIBeaconSDK;

class AIAPIResponse {
    /**
     * Set true only through the two-argument constructor; error results built with setError leave
     * it false.
     */
    boolean result = false;
    Error error = null;
    /**
     * Never null: the constructor and setJsonObject ignore null arguments, so this and jsonObject
     * keep their defaults.
     */
    String responseText = "";
    AIJSONObject jsonObject = new AIJSONObject();

    public AIAPIResponse() {
    }

    public AIAPIResponse(boolean result, String responseText) {
        this.result = result;
        if (responseText != null) this.responseText = responseText;
    }

    public AIAPIResponse setError(Error error) {
        this.error = error;
        return this;
    }

    public AIAPIResponse setError(String errorMessage) {
        this.error = new Error(errorMessage);
        return this;
    }

    public AIAPIResponse setJsonObject(AIJSONObject jsonObject) {
        if (jsonObject != null) this.jsonObject = jsonObject;
        return this;
    }

    @Override
    public String toString() {
        return
            "{" +
                    "result=" + this.result + "," +
                    "error=" + this.error + "," +
                    "responseText=" + this.responseText + "," +
                    "jsonObject=" + this.jsonObject +
                    "}";
    }

    static public enum Format {
        Plain,
        Json
    }
}
