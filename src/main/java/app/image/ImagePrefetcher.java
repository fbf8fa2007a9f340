/*
 * Rewrites the image URLs of a card or swipe message to density-specific variants and downloads
 * them ahead of display. prefetch picks the message type. The card or swipe method then gathers
 * header and block URLs through toDensityUrl and toDensityUrls, writes the rewritten URLs back
 * into the message, and hands the list to a PrefetchTask. The task fetches each URL off the UI
 * thread, stores decoded bitmaps in the shared cache under that same URL string, and reports one
 * success or failure to the callback.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.message.Block;
import app.message.CardMessage;
import app.message.CloseBlock;
import app.message.ImageBlock;
import app.message.Message;
import app.message.SwipeCard;
import app.message.SwipeMessage;

public class ImagePrefetcher {
   public interface Callback {
      void onSuccess();

      void onFailure();
   }

   public Message item;
   public float density;
   public Callback callback;

   public ImagePrefetcher(Message item, float density, Callback callback) {
      this.item = item;
      this.callback = callback;
      this.density = density;
   }

   // Inserts an "@Nx" density suffix before the file extension of the last path segment
   public final String toDensityUrl(String imageUrl) {
      // Fractional densities round up, so 1.5 becomes 2; anything at or below 1 leaves the URL
      // unchanged.
      int intDensity = (int) Math.ceil(density);

      if (intDensity <= 1) {
         return imageUrl;
      }

      String[] components = imageUrl.split("/");
      String filename = components[components.length - 1];
      // The suffix goes before the last dot; a name without one gets it at its end.
      int dot = filename.lastIndexOf('.');
      if (dot < 0) {
         dot = filename.length();
      }
      String densityFilename = String.format("%s@%dx%s", filename.substring(0, dot), intDensity, filename.substring(dot));
      return String.format("%s/%s", TextUtils.join("/", Arrays.copyOf(components, components.length - 1)), densityFilename);
   }

   /**
    * Only image and close blocks contribute. Their URLs are rewritten in place and returned in
    * block order.
    */
   public final List toDensityUrls(List blocks) {
      List urls = new ArrayList<>();

      for (Block block : (List<Block>) blocks) {
         switch (block.getType()) {
            case image :
               ImageBlock imageBlock = (ImageBlock) block;
               String url = toDensityUrl(imageBlock.getImage().getUrl());
               urls.add(url);
               imageBlock.getImage().setUrl(url);
               break;
            case close :
               CloseBlock closeBlock = (CloseBlock) block;
               url = toDensityUrl(closeBlock.getImage().getUrl());
               urls.add(url);
               closeBlock.getImage().setUrl(url);
               break;
            default :
               break;
         }
      }

      return urls;
   }

   /**
    * Only card and swipe messages start a download; for any other type nothing runs and the
    * callback is never called.
    */
   public void prefetch() {
      switch (item.getType()) {
         case card :
            prefetchCard((CardMessage) item);
            break;
         case swipe :
            prefetchSwipe((SwipeMessage) item);
            break;
         default :
            break;
      }
   }

   public final void prefetchCard(CardMessage card) {
      List<String> allImages = new ArrayList<>();

      // The header image is optional and, when present, goes first in the download list. Writing
      // the rewritten URL back makes the message refer to the exact string later used as the cache
      // key.
      if (card.getImage() != null && card.getImage().getUrl() != null) {
         String densityUrl = toDensityUrl(card.getImage().getUrl());
         card.getImage().setUrl(densityUrl);
         allImages.add(densityUrl);
      }

      allImages.addAll(toDensityUrls(card.getBlocks()));
      new PrefetchTask(callback).execute(allImages.toArray(new String[0]));
   }

   public final void prefetchSwipe(SwipeMessage swipe) {
      List<String> allImages = new ArrayList<>();
      // Unlike the card header, each swipe card's URL is rewritten without a null check.
      for (SwipeCard card : swipe.getCards()) {
         String densityUrl = toDensityUrl(card.getImageUrl());
         card.setImageUrl(densityUrl);
         allImages.add(densityUrl);
      }

      allImages.addAll(toDensityUrls(swipe.getBlocks()));
      // With no URLs at all, the task still runs and reports success.
      new PrefetchTask(callback).execute(allImages.toArray(new String[0]));
   }

   public static class PrefetchTask extends AsyncTask<String, Void, Boolean> {
      public Callback callback;

      public PrefetchTask(Callback callback) {
         this.callback = callback;
      }

      /**
       * Downloads run one after another. A non-2xx response is skipped without counting as
       * failure, while any exception abandons the remaining URLs and reports failure.
       */
      @Override
      public Boolean doInBackground(String... urls) {
         try {
            for (String url : urls) {
               HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
               conn.setRequestMethod("GET");
               // Each URL may wait up to 10 seconds to connect and another 10 seconds between
               // reads.
               conn.setConnectTimeout(10000);
               conn.setReadTimeout(10000);
               conn.connect();

               int responseCode = conn.getResponseCode();

               if (responseCode >= 200 && responseCode < 300) {
                  InputStream is = conn.getInputStream();
                  Bitmap bitmap = BitmapFactory.decodeStream(is);
                  is.close();
                  // If the stream cannot be decoded, the bitmap is null, which LruCache.put
                  // rejects with an exception, ending the run as a failure.
                  ImageCacheManager.getInstance().getBitmapCache().put(url, bitmap);
               }
               conn.disconnect();
            }
            return true;

         } catch (Exception e) {
            return false;
         }
      }

      @Override
      public void onPostExecute(Boolean result) {
         // Both callbacks run on the UI thread.
         if (result) {
            callback.onSuccess();
         } else {
            callback.onFailure();
         }
      }
   }
}
