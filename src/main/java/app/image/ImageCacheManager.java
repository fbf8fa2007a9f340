package app.image;

/** Holds the one bitmap cache that prefetched images go into. */
public class ImageCacheManager {
   public static ImageCacheManager instance;

   public final BitmapMemoryCache bitmapCache = new BitmapMemoryCache();

   public static synchronized ImageCacheManager getInstance() {
      if (instance == null) {
         instance = new ImageCacheManager();
      }
      return instance;
   }

   public BitmapMemoryCache getBitmapCache() {
      return bitmapCache;
   }
}
