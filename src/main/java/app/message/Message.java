package app.message;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app message: a card or a swipe of cards, each with its blocks. */
public abstract class Message {
   public enum Type { card, swipe }

   public abstract Type getType();

   public static Message fromJson(JSONObject json) throws JSONException {
      return Type.valueOf(json.getString("type")) == Type.card ? new CardMessage(json) : new SwipeMessage(json);
   }
}
