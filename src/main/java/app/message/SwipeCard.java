/*
 * One card of a swipe message, holding its imageUrl string, or null when the key is absent.
 */
package app.message;

import org.json.JSONObject;

public class SwipeCard {
   public String imageUrl;

   public SwipeCard(JSONObject json) {
      imageUrl = json.optString("imageUrl", null);
   }

   public String getImageUrl() {
      return imageUrl;
   }

   public void setImageUrl(String imageUrl) {
      this.imageUrl = imageUrl;
   }
}
