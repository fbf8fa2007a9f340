package app.util;

import org.json.JSONObject;

public final class JsonUtils {
   private JsonUtils() {
   }

   /** Whether the object holds the key with a non-null value. */
   public static boolean hasKey(JSONObject obj, String key) {
      return obj != null && obj.has(key) && !obj.isNull(key);
   }
}
