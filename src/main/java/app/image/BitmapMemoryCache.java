/*
 * Holds decoded bitmaps in an LRU cache keyed by string, weighing each entry by its allocated
 * bytes so that the size limit is a byte budget.
 */
package app.image;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class BitmapMemoryCache extends LruCache<String, Bitmap> {

   public BitmapMemoryCache() {
      // The default budget is a quarter of the heap limit; for example, a 256 MB limit gives 64
      // MB.
      super((int) (Runtime.getRuntime().maxMemory() / 4L));
   }

   public BitmapMemoryCache(int sizeBytes) {
      super(sizeBytes);
   }

   @Override
   public int sizeOf(String key, Bitmap bitmap) {
      return sizeOfBitmap(key, bitmap);
   }

   public int sizeOfBitmap(String key, Bitmap bitmap) {
      return bitmap.getAllocationByteCount();
   }
}
