/*
 * An image block whose image object is required; getJSONObject throws JSONException if it is
 * missing.
 */
package app.message;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageBlock extends Block {
   public final Image image;

   public ImageBlock(JSONObject json) throws JSONException {
      super(Type.image);
      image = new Image(json.getJSONObject("image"));
   }

   public Image getImage() {
      return image;
   }
}
