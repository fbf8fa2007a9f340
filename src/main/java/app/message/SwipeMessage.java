/*
 * Builds a swipe message from its JSON. The cards array is required and each element must be an
 * object; the blocks come from Block.listFromJson and are optional.
 */
package app.message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class SwipeMessage extends Message {
   public final List<SwipeCard> cards = new ArrayList<>();
   public final List<Block> blocks;

   public SwipeMessage(JSONObject json) throws JSONException {
      // A missing cards array throws JSONException and no message is built.
      JSONArray array = json.getJSONArray("cards");
      for (int i = 0; i < array.length(); i++) {
         cards.add(new SwipeCard(array.getJSONObject(i)));
      }
      // Missing blocks give an empty list, not null.
      blocks = Block.listFromJson(json.optJSONArray("blocks"));
   }

   @Override
   public Type getType() {
      return Type.swipe;
   }

   public List<SwipeCard> getCards() {
      return cards;
   }

   public List<Block> getBlocks() {
      return blocks;
   }
}
