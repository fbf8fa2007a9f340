/*
 * A close block whose image object is required; getJSONObject throws JSONException if it is
 * missing.
 */
package app.message;

import org.json.JSONException;
import org.json.JSONObject;

public class CloseBlock extends Block {
   public final Image image;

   public CloseBlock(JSONObject json) throws JSONException {
      super(Type.close);
      image = new Image(json.getJSONObject("image"));
   }

   public Image getImage() {
      return image;
   }
}
