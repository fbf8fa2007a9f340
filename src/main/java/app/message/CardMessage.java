/*
 * Builds a single-card message from its JSON. The image is optional and stays null when absent,
 * and the blocks come from Block.listFromJson.
 */
package app.message;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class CardMessage extends Message {
   public final Image image;
   public final List<Block> blocks;

   public CardMessage(JSONObject json) throws JSONException {
      image = json.has("image") ? new Image(json.getJSONObject("image")) : null;
      // Missing blocks give an empty list, not null.
      blocks = Block.listFromJson(json.optJSONArray("blocks"));
   }

   @Override
   public Type getType() {
      return Type.card;
   }

   public Image getImage() {
      return image;
   }

   public List<Block> getBlocks() {
      return blocks;
   }
}
