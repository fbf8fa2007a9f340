/*
 * Sends POST requests and hands each result to an optional callback, either through an AsyncTask
 * or on the calling thread. Callers fill a RequestArgs and pass it to request, which builds an
 * anonymous ApiRequestTask: its request step opens the connection, sets headers from the
 * singleton's User-Agent and Accept-Language, writes a form-encoded query string or a gzipped
 * body, reads the reply and may parse it as JSON; its completion step runs the callback. Failures
 * become an AIAPIResponse carrying an Error, carried with the callback in a DeliveryContainer.
 * Helpers build the common JSON payload and header map.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.LocaleList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AIAPIManager {
    /**
     * Created eagerly when the class is first loaded, so the constructor reads AIBeaconManager's
     * app id and the application context at that moment; values set later never reach userAgent or
     * acceptLanguage.
     */
    private static AIAPIManager instance = new AIAPIManager();

    /**
     * Sent as User-Agent on every request: an SDK token, the Android release, device model and
     * build display, then the app id.
     */
    String userAgent;
    /**
     * Comma-separated language-country tags from the app's locales, sent as Accept-Language; it
     * can be empty.
     */
    String acceptLanguage;

    private AIAPIManager() {
        DebugLog("instance created");

        AIBeaconManager aiBeaconManager = AIBeaconManager.sharedInstance();
        DebugLog("AIBeaconManager.sharedInstance = " + aiBeaconManager);

        this.userAgent = "AIBeaconSDK/1.11.0 (Android " + Build.VERSION.RELEASE +
                "; " + Build.MODEL + " Build/" + Build.DISPLAY +
                ") AppID/" + aiBeaconManager.appId;
        DebugLog("userAgent = " + this.userAgent);

        // Starts empty so the first locale is added without a leading comma; it stays empty when
        // there is no application context or no locale.
        this.acceptLanguage = "";
        Context applicationContext = AIBeaconApplication.applicationContext;
        if (applicationContext != null) {
            ArrayList<Locale> localeList = new ArrayList<Locale>();
            // From API level 24 the configuration holds an ordered locale list; older levels
            // expose only the single locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList localeListFromList = applicationContext.getResources().getConfiguration().getLocales();
                int size = localeListFromList.size();
                for (int idx = 0; idx < size; idx++) {
                    Locale locale = localeListFromList.get(idx);
                    if (locale != null) {
                        localeList.add(locale);
                    }
                }
            } else {
                Locale locale = applicationContext.getResources().getConfiguration().locale;
                if (locale != null) {
                    localeList.add(locale);
                }
            }
            for (Locale locale: localeList) {
                // Trace: with locales ja_JP and en_US, the first pass appends "ja-JP" with no
                // comma and the second appends ",en-US", giving "ja-JP,en-US".
                this.acceptLanguage += ((this.acceptLanguage.isEmpty()) ? "" : ",") + locale.getLanguage() + "-" + locale.getCountry();
            }
        }
        DebugLog("acceptLanguage = " + this.acceptLanguage);
    }

    static private void DebugLog(String message) {
        // Logging is switched per class by a build-config flag named from the simple class name,
        // here DEBUG_AIAPIManager.
        if (AIUtils.getBuildConfigBoolean("DEBUG_" + AIAPIManager.class.getSimpleName())) {
            AILog.d(message, 1);
        }
    }

    /**
     * Public entry to the same gated debug log, used by the request task to trace each step.
     */
    static public void log(String message) {
        DebugLog(message);
    }

    static public AIAPIManager sharedInstance() {
        return instance;
    }

    /**
     * Flattens a HashMap of parameters into an application/x-www-form-urlencoded string; nesting
     * is handled by objectToQueryString.
     */
    static public String toQueryString(Object params) {
        return objectToQueryString(params);
    }

    /**
     * Builds a JSON string with appId, apiKey and sdkVer first, then every parameter; since
     * JSONObject.put replaces existing keys, a parameter with one of those names overrides the
     * common value. Returns null if any put throws JSONException, for example on a NaN or infinite
     * double.
     */
    static public String createRequestData(HashMap<String, Object> params) {
        DebugLog("invoke");

        AIBeaconManager aiBeaconManager = AIBeaconManager.sharedInstance();
        DebugLog("AIBeaconManager.sharedInstance = " + aiBeaconManager);

        JSONObject jsonObj = new JSONObject();
        try {
            // AIBeacon commons
            jsonObj.put("appId", aiBeaconManager.appId);
            jsonObj.put("apiKey", aiBeaconManager.apiKey);
            jsonObj.put("sdkVer", "1.11.0");
            // params
            if (params != null) {
                for (Map.Entry<String, Object> entry: params.entrySet()) {
                    jsonObj.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException exception) {
            DebugLog("JSONException: message = " + exception.getMessage());
            exception.printStackTrace();
            return null;
        }
        DebugLog("jsonObj = " + jsonObj);
        String dataString = jsonObj.toString();
        DebugLog("json = " + dataString);
        DebugLog("dataString = " + dataString);

        return dataString;
    }

    /**
     * Returns a new map with the app id, api key and SDK version headers, then copies
     * customHeaders over it so a custom entry with the same name replaces the common one; null
     * customHeaders leaves only the three common headers.
     */
    static public Map<String, String> getCommonRequestHeader(final Map<String, String> customHeaders) {
        DebugLog("invoke");

        AIBeaconManager aiBeaconManager = AIBeaconManager.sharedInstance();
        DebugLog("AIBeaconManager.sharedInstance = " + aiBeaconManager);

        final String appId = aiBeaconManager.appId;
        final String apiKey = aiBeaconManager.apiKey;

        // Filled by an instance initializer of an anonymous HashMap subclass, which captures appId
        // and apiKey as final locals.
        Map<String, String> commonRequestHeaders = new HashMap<String, String>() {
            {
                put("X-AIB-APP-ID", appId);
                put("X-AIB-API-KEY", apiKey);
                put("X-AIB-SDK-VER", "1.11.0");
            }
        };
        if (customHeaders != null) {
            for (Map.Entry<String, String> entry: customHeaders.entrySet()) {
                commonRequestHeaders.put(entry.getKey(), entry.getValue());
            }
        }

        return commonRequestHeaders;
    }

    /**
     * Top-level call: no accumulated result and no parent key yet.
     */
    static private String objectToQueryString(Object params) {
        return objectToQueryString(params, "", "");
    }

    /**
     * Recursively flattens nested HashMaps using bracket keys and URL-encodes every key and value
     * as UTF-8. For {a={b=1}, c="x y"} it yields a%5Bb%5D=1&c=x+y, in whatever order HashMap
     * iteration gives. Params that are not a HashMap, including null, return recursive_results
     * unchanged, so the top-level call gives an empty string.
     */
    static private String objectToQueryString(Object params, String recursive_results, String recursive_key) {
        String results = recursive_results;

        if (params instanceof HashMap) {
            HashMap<String,Object> hashParams = AIUtils.objectToHashMap(params, new HashMap<String,Object>());
            for (Map.Entry<String,Object> entry : hashParams.entrySet()) {
                // A separator is added only once something is already in results, so the first
                // pair of any level starts without an ampersand.
                String separator = (results.isEmpty()) ? "" : "&";
                String key = entry.getKey();
                // Child keys are wrapped in brackets under the parent path, e.g. parent a[b] and
                // key c give a[b][c].
                if (!recursive_key.isEmpty()) key = recursive_key + "[" + key + "]";
                // Nested keys are built from this unencoded key and encoded once.
                final String plainKey = key;
                Object value = entry.getValue();
                try {
                    // UTF-8 support is required of every Java platform, so the catch below is not
                    // expected to run.
                    key = URLEncoder.encode(key, "utf-8");
                } catch (UnsupportedEncodingException exception) {
                    exception.getMessage();
                }
                if (value instanceof HashMap) {
                    // the nested part starts empty; the separator already joins it to the results so far
                    results += separator + objectToQueryString(value, "", plainKey);
                } else {
                    // Non-map values use their toString text, so numbers and booleans become their
                    // decimal or true/false form before encoding.
                    String valueString = value.toString();
                    try {
                        valueString = URLEncoder.encode(valueString, "utf-8");
                    } catch (UnsupportedEncodingException exception) {
                        exception.getMessage();
                    }
                    // Spaces encode as + and reserved characters as %XX, e.g. the value a&b
                    // becomes a%26b.
                    results += separator + key + "=" + ((valueString != null) ? valueString : "");
                }
            }
        }

        return results;
    }

    /**
     * Selects the body sent: Legacy posts the form-encoded parameters, Since20180515 posts
     * requestBody compressed with gzip.
     */
    static public enum RequestType {
        Legacy,
        Since20180515 // 2018/05/15
    };

    /**
     * Request description filled by chained setters that each return this. The task reads these
     * fields when its request step runs, which for an asynchronous call is after request has
     * returned, so args should not be changed once passed.
     */
    static public class RequestArgs {
        /**
         * An empty url makes the request step fail early with the error "url is empty".
         */
        String url = "";
        RequestType requestType = RequestType.Legacy;
        Map<String, String> customHeaders = null;
        byte[] requestBody = null;
        /**
         * Defaults to an empty map, so with no parameters set the Legacy body is simply an empty
         * string.
         */
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        AIAPIResponse.Format responseFormat = AIAPIResponse.Format.Json;
        AICallbacks.WithAPIResponse callback = null;
        boolean synchronous = false;

        public RequestArgs setCallback(AICallbacks.WithAPIResponse callback) {
            this.callback = callback;
            return this;
        }

        public RequestArgs setCustomHeaders(Map<String, String> customHeaders) {
            this.customHeaders = customHeaders;
            return this;
        }

        /**
         * Copies the entries into a new HashMap so later changes to the caller's map do not reach
         * the request; the copy is shallow, so nested maps are still shared. Null keeps the
         * current parameters.
         */
        public RequestArgs setParameters(Map<String, Object> parameters) {
            if (parameters != null) this.parameters = new HashMap<String, Object>(parameters);
            return this;
        }

        public RequestArgs setRequestBody(byte[] requestBody) {
            this.requestBody = requestBody;
            return this;
        }

        /**
         * Null is ignored and the previous type, initially Legacy, is kept.
         */
        public RequestArgs setRequestType(RequestType requestType) {
            if (requestType != null) this.requestType = requestType;
            return this;
        }

        public RequestArgs setResponseFormat(AIAPIResponse.Format responseFormat) {
            this.responseFormat = responseFormat;
            return this;
        }

        public RequestArgs setSynchronous(boolean synchronous) {
            this.synchronous = synchronous;
            return this;
        }

        /**
         * The url passes through AIUtils.resolveApiUrl before being stored; null leaves the
         * current url unchanged.
         */
        public RequestArgs setUrl(String url) {
            if (url != null) this.url = AIUtils.resolveApiUrl(url);
            return this;
        }

        @Override
        public String toString() {
            return
                "{" +
                "url=" + this.url + "," +
                "parameters=" + this.parameters + "," +
                "responseFormat=" + this.responseFormat + "," +
                "callback=" + this.callback + "," +
                "synchronous=" + this.synchronous +
                "}";
        }
    }

    /**
     * Carries a result from the request step to completion together with the callback to invoke; a
     * null response is replaced by a default AIAPIResponse whose result is false.
     */
    static public class DeliveryContainer {
        AIAPIResponse response = new AIAPIResponse();
        AICallbacks.WithAPIResponse callback = null;

        public DeliveryContainer() {
        }

        public DeliveryContainer(AIAPIResponse response, AICallbacks.WithAPIResponse callback) {
            if (response != null) this.response = response;
            this.callback = callback;
        }

        @Override
        public String toString() {
            return
                "{" +
                "response=" + this.response + "," +
                "callback=" + this.callback +
                "}";
        }
    }

    /**
     * Base task whose request and completion steps do nothing and return null;
     * request(RequestArgs) supplies the real work through an anonymous subclass. Asynchronously,
     * AsyncTask runs doInBackground off the main thread and onPostExecute on it; synchronously,
     * both steps run one after another on the calling thread.
     */
    static public class ApiRequestTask extends AsyncTask<Void, Integer, DeliveryContainer> {
        /**
         * With synchronous false this starts the AsyncTask and returns null at once; with true it
         * runs request then completion in the caller's thread and returns whatever completion
         * gives back.
         */
        public AIAPIResponse execute(boolean synchronous) {
            if (synchronous == false) {
                execute();
                return null;
            }

            DeliveryContainer container = request();
            return completion(container);
        }

        /**
         * Private, so only code inside AIAPIManager can create or subclass it.
         */
        private ApiRequestTask() {
        }

        @Override
        public DeliveryContainer doInBackground(Void ...unused) {
            return request();
        }

        @Override
        public void onPostExecute(DeliveryContainer container) {
            completion(container);
        }

        public DeliveryContainer request() {
            return null;
        }

        public AIAPIResponse completion(DeliveryContainer container) {
            return null;
        }
    };

    /**
     * Runs one POST described by args, which must be non-null since its synchronous flag is read
     * right away. In synchronous mode it blocks until the reply is read and returns the response
     * after the callback has run; otherwise it returns null immediately and the callback receives
     * the response later.
     */
    static public AIAPIResponse request(final RequestArgs args) {
        DebugLog("invoke");

        // A fixed tag prefixed to every log line this task writes.
        final String taskId = "[0]";

        log(taskId + ": begin request task");
        log(taskId + ": taskId = 0");
        final AIAPIManager selfReference = AIAPIManager.sharedInstance();
        log(taskId + ": args = " + args);
        final boolean synchronous = args.synchronous;
        log(taskId + ": synchronous = " + synchronous);

        ApiRequestTask apiRequestTask = new ApiRequestTask() {
            @Override
            public DeliveryContainer request() {
                // unpack
                final String url = args.url;
                log(taskId + ": url = " + url);
                final RequestType requestType = args.requestType;
                log(taskId + ": requestType = " + requestType);
                final Map<String, String> customHeaders = args.customHeaders;
                log(taskId + ": customHeaders = " + customHeaders);
                final byte[] requestBody = args.requestBody;
                log(taskId + ": requestBody = " + ((requestBody != null) ? requestBody : ""));
                final HashMap<String, Object> params = args.parameters;
                log(taskId + ": params = " + params);
                final AIAPIResponse.Format responseFormat = args.responseFormat;
                log(taskId + ": responseFormat = " + responseFormat);
                final AICallbacks.WithAPIResponse callback = args.callback;
                final String userAgent = selfReference.userAgent;
                log(taskId + ": userAgent = " + userAgent);
                final String acceptLanguage = selfReference.acceptLanguage;
                log(taskId + ": acceptLanguage = " + acceptLanguage);
                // Computed for every request type, but written to the connection only for Legacy.
                final String queryString = AIAPIManager.toQueryString(params);
                log(taskId + ": queryString = " + queryString);
                // Since20180515 bodies are gzipped below, so they are labelled application/gzip;
                // Legacy bodies are the form-encoded query string.
                final String contentType = (requestType == RequestType.Since20180515) ? "application/gzip" : "application/x-www-form-urlencoded";
                log(taskId + ": contentType = " + contentType);

                // Checked before anything is opened, so an unset url never reaches new URL.
                if (url.isEmpty()) {
                    AILog.d(taskId + ": error: " + "url is empty");
                    return
                        new DeliveryContainer(
                            new AIAPIResponse().setError("url is empty"),
                            callback);
                }

                HttpURLConnection connection = null;
                try {
                    // Only a url starting with https is cast to HttpsURLConnection; any other
                    // scheme is cast to HttpURLConnection, so a scheme such as file: throws
                    // ClassCastException, which the generic catch logs while leaving connection
                    // null.
                    if (url.startsWith("https")) {
                        log(taskId + ": https connection");
                        connection = (HttpsURLConnection)new URL(url).openConnection();
                    } else {
                        connection = (HttpURLConnection)new URL(url).openConnection();
                    }
                } catch (MalformedURLException exception) {
                    String errorMessage = exception.getMessage();
                    log(taskId + ": MalformedURLException: message = " + errorMessage);
                    return
                        new DeliveryContainer(
                            new AIAPIResponse().setError(errorMessage),
                            callback);
                } catch (IOException exception) {
                    String errorMessage = exception.getMessage();
                    log(taskId + ": IOException: message = " + errorMessage);
                    return
                        new DeliveryContainer(
                            new AIAPIResponse().setError(errorMessage),
                            callback);
                } catch (Exception exception) {
                    // Other exceptions are only logged; connection stays null and the check below
                    // turns that into an error response.
                    log(taskId + ": Exception: " + exception.getClass().getName());
                    log(taskId + ": Exception: message = " + exception.getMessage());
                }

                if (connection == null) {
                    AILog.d(taskId + ": error: " + "connection is null");
                    return
                        new DeliveryContainer(
                            new AIAPIResponse().setError("connection is null"),
                            callback);
                }

                log(taskId + ": connection url = " + connection.getURL());

                connection.setUseCaches(false);
                // Ten seconds each to connect and to wait for data; a timeout surfaces as an
                // IOException in the write or read steps below.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try {
                    // Every request is a POST, whether its body is form parameters or gzip data.
                    connection.setRequestMethod("POST");
                } catch (ProtocolException exception) {
                    String errorMessage = exception.getMessage();
                    return
                        new DeliveryContainer(
                            new AIAPIResponse().setError(errorMessage),
                            callback);
                }

                // Custom headers are applied after these, and setRequestProperty replaces an
                // existing value, so a custom Content-Type, User-Agent or Accept-Language
                // overrides the defaults set here.
                connection.setRequestProperty("Content-Type", contentType);
                connection.setRequestProperty("User-Agent", userAgent);
                connection.setRequestProperty("Accept-Language", acceptLanguage);
                if (customHeaders != null) {
                    Iterator<Map.Entry<String,String>> iterator = customHeaders.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String,String> entry = iterator.next();
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
                log(taskId + ": requestHeaders = " + connection.getRequestProperties());

                connection.setDoInput(true);
                // Output must be enabled before getOutputStream is called, or the body stream
                // cannot be obtained.
                connection.setDoOutput(true);
                PrintStream printStream = null;
                try {
                    // With Since20180515 a null requestBody writes nothing, so the POST goes out
                    // with an empty body; with Legacy the whole query string is printed and the
                    // stream closed, which flushes it.
                    if (requestType == RequestType.Since20180515) {
                        if (requestBody != null) {
                            log(taskId + ": requestBody.length = " + requestBody.length);
                            byte[] gzipData = AIUtils.compressGzip(requestBody);
                            log(taskId + ": gzipData.length = " + gzipData.length);
                            connection.getOutputStream().write(gzipData);
                        }
                    } else {
                        printStream = new PrintStream(connection.getOutputStream());
                        printStream.print(queryString);
                        printStream.close();
                    }
                } catch (IOException exception) {
                    // A failure to connect or write, including a connect timeout, ends here with
                    // the connection released and the exception message as the error.
                    log(taskId + ": doInput = " + connection.getDoInput());
                    log(taskId + ": doOutput = " + connection.getDoOutput());
                    connection.disconnect();

                    String errorMessage = exception.getMessage();
                    return
                        new DeliveryContainer(
                            new AIAPIResponse().setError(errorMessage),
                            callback);
                }
                log(taskId + ": responseHeaders = " + connection.getHeaderFields());

                InputStream inputStream = null;
                try {
                    // For an HTTP status of 400 or above getInputStream throws IOException, so
                    // such replies become error responses here and their body is never read.
                    log(taskId + ": responseCode = " + connection.getResponseCode());
                    inputStream = connection.getInputStream();
                } catch (IOException exception) {
                    connection.disconnect();
                    String errorMessage = exception.getMessage();
                    log(taskId + ": IOException: message = " + errorMessage);
                    return
                        new DeliveryContainer(
                            new AIAPIResponse().setError(errorMessage),
                            callback);
                }

                // read the body
                int readByte = 0;
                ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
                // Copies the body one byte at a time until read returns -1 at end of stream; a
                // read failure midway drops the partial data and returns an error.
                while (true) {
                    try {
                        readByte = inputStream.read();
                        if (readByte < 0) break;
                        responseBytes.write(readByte);
                    } catch (IOException exception) {
                        connection.disconnect();
                        String errorMessage = exception.getMessage();
                        log(taskId + ": IOException: message = " + errorMessage);
                        return
                            new DeliveryContainer(
                                new AIAPIResponse().setError(errorMessage),
                                callback);
                    }
                }
                // Decoded as UTF-8 whatever charset the server declares.
                String responseText = new String(responseBytes.toByteArray(), StandardCharsets.UTF_8);
                log(taskId + ": responseText = " + responseText);
                connection.disconnect();

                // to JSONObject
                AIJSONObject jsonObject = null;
                // Any format other than Json, which here means Plain, keeps only the raw text and
                // leaves jsonObject null.
                switch (responseFormat) {
                    default:
                        log(taskId + ": response format: Plain Text");
                        break;
                    case Json:
                        log(taskId + ": response format: JSON");
                        log(taskId + ": json = " + responseText);
                        Object intermediateJsonObject = null;
                        // Tries an object first and falls back to an array; if both parses fail,
                        // intermediateJsonObject stays null.
                        try {
                            intermediateJsonObject = new JSONObject(responseText);
                        } catch (JSONException e1) {
                            log(taskId + ": not match JSONObject");
                            try {
                                intermediateJsonObject = new JSONArray(responseText);
                            } catch (JSONException e2) {
                                log(taskId + ": not match JSONArray");
                            }
                        }
                        log(taskId + ": intermediateJsonObject = " + intermediateJsonObject);
                        // Arrays and objects are converted to plain lists and maps through AIUtils
                        // before wrapping; a conversion error fails the whole response even though
                        // the text was received.
                        if (intermediateJsonObject instanceof JSONArray) {
                            try {
                                jsonObject = new AIJSONObject(AIUtils.jsonToList((JSONArray)intermediateJsonObject));
                            } catch (JSONException exception) {
                                return
                                    new DeliveryContainer(
                                        new AIAPIResponse().setError(exception.getMessage()),
                                        callback);
                            }
                        } else if (intermediateJsonObject instanceof JSONObject) {
                            try {
                                jsonObject = new AIJSONObject(AIUtils.jsonToMap((JSONObject)intermediateJsonObject));
                            } catch (JSONException exception) {
                                return
                                    new DeliveryContainer(
                                        new AIAPIResponse().setError(exception.getMessage()),
                                        callback);
                            }
                        } else {
                            // Text that is neither an object nor an array, such as a bare number
                            // or invalid JSON, is not an error: the response still reports success
                            // with the raw text.
                            log(taskId + ": JSON top-level support only array and object");
                        }
                        log(taskId + ": jsonObject = " + jsonObject);
                        break;
                }

                // Reaching here means a body was read, so result is true; a null jsonObject leaves
                // the response's default empty AIJSONObject in place, so callers never see null
                // there.
                return
                    new DeliveryContainer(
                        new AIAPIResponse(true, responseText)
                            .setJsonObject(jsonObject),
                        callback);
            }

            @Override
            public AIAPIResponse completion(DeliveryContainer container) {
                log(taskId + ": container = " + container);
                log(taskId + ": end request task");

                // The request override above returns a container on each of its return paths; null
                // comes only from the base ApiRequestTask.request.
                if (container == null) {
                    AILog.d(taskId + ": error: " + "container is null");
                    return null;
                }

                // The callback runs before the response is returned, so in synchronous mode it
                // finishes before request(RequestArgs) returns; in asynchronous mode it runs from
                // onPostExecute on the main thread.
                if (container.callback != null) {
                    log(taskId + ": invoke callback");
                    container.callback.call(container.response);
                } else {
                    log(taskId + ": callback is null");
                }

                return container.response;
            }
        };

        if (synchronous == false) {
            // Asynchronous path: AsyncTask.execute schedules doInBackground and onPostExecute, the
            // same as execute(false).
            apiRequestTask.execute();
            return null;
        }

        // Synchronous path: network I/O runs on the calling thread, so this must not be called
        // from the main thread, where Android rejects network access by default.
        return apiRequestTask.execute(true);
    }

    /**
     * Has no effect beyond a gated debug log line.
     */
    public void up() {
        DebugLog("invoke");
    }
}
