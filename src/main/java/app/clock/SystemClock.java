/*
 * Supplies wall-clock time through the Clock interface, from one lazily created shared instance
 * returning System.currentTimeMillis().
 */
package app.clock;

public class SystemClock implements Clock {
   public static SystemClock instance;

   public static SystemClock getInstance() {
      if (instance == null) {
         instance = new SystemClock();
      }
      return instance;
   }

   @Override
   public long currentTimeMillis() {
      return System.currentTimeMillis();
   }
}
