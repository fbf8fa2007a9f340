/*
 * Turns a message's blocks array into typed blocks. Image and close entries get their own
 * subclasses, which read their image, and every other entry becomes a bare block of type other, so
 * the list keeps one entry per array element in array order.
 */
package app.message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** One block of a message's layout: an image or a close button; other types are kept untyped. */
public class Block {
   /**
    * The constant names are matched exactly and case-sensitively against the JSON type strings.
    */
   public enum Type { image, close, other }

   public final Type type;

   public Block(Type type) {
      this.type = type;
   }

   public Type getType() {
      return type;
   }

   public static List<Block> listFromJson(JSONArray array) throws JSONException {
      List<Block> blocks = new ArrayList<>();
      // A null array gives an empty list.
      for (int i = 0; array != null && i < array.length(); i++) {
         // Throws JSONException if an element is not an object.
         JSONObject json = array.getJSONObject(i);
         // A missing type reads as the empty string, which falls through to other.
         String type = json.optString("type");
         if (Type.image.name().equals(type)) {
            blocks.add(new ImageBlock(json));
         } else if (Type.close.name().equals(type)) {
            blocks.add(new CloseBlock(json));
         } else {
            blocks.add(new Block(Type.other));
         }
      }
      return blocks;
   }
}
