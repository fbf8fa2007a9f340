package app.message;

import org.json.JSONObject;

/** An image of a message, by its URL. */
public class Image {
   public String url;

   public Image(JSONObject json) {
      url = json.optString("url", null);
   }

   public String getUrl() {
      return url;
   }

   public void setUrl(String url) {
      this.url = url;
   }
}
