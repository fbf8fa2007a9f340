/*
 * Pairs a string uuid with a Message. It can be built directly, from a JSON object, or through
 * CREATOR from a parcel holding that object as a JSON string.
 */
package app.image;

import android.os.Parcel;
import android.os.Parcelable;

import app.exception.JsonParsingException;
import app.message.Message;
import app.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Payload {
  public String uuid;
  public Message message;

  public Payload(String uuid, Message message) {
    this.setUuid(uuid);
    this.setMessage(message);
  }

  /**
   * Absent keys leave their field null. A JSONException stops parsing and keeps only what was
   * already set, so uuid can survive a bad message.
   */
  public Payload(JSONObject obj) {
    try {
      if (JsonUtils.hasKey(obj, "uuid")) {
        setUuid(obj.getString("uuid"));
      }
      if (JsonUtils.hasKey(obj, "message")) {
        setMessage(Message.fromJson(obj.getJSONObject("message")));
      }
    } catch (JSONException ignored) {
    }
  }

  public Message getMessage() {
    return message;
  }

  public String getUuid() {
    return uuid;
  }

  public void setMessage(Message message) {
    this.message = message;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public static final Parcelable.Creator CREATOR =
      new Parcelable.Creator() {
        @Override
        public Payload createFromParcel(Parcel parcel) {
          // The whole payload travels as one JSON string; malformed text surfaces as an unchecked
          // JsonParsingException carrying the parser's message.
          JSONObject json;
          try {
            json = new JSONObject(parcel.readString());
          } catch (JSONException e) {
            throw new JsonParsingException("Failed to parse JSON. " + e.getMessage(), e);
          }

          return new Payload(json);
        }

        @Override
        public Payload[] newArray(int i) {
          return new Payload[i];
        }
      };
}
