/*
 * Adapts a zzff object to the zzlx interface so that code written against zzlx can use it. Each
 * method calls one zzff method, often under a different name, passes its arguments in the same
 * order, and returns the delegate's result unchanged.
 */
package app.measurement;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.zzff;
import com.google.android.gms.measurement.internal.zzkb;
import com.google.android.gms.measurement.internal.zzkc;
import com.google.android.gms.measurement.internal.zzlx;

import java.util.List;
import java.util.Map;

// Passes every interface call straight through to the wrapped zzff instance.
public final class MeasurementForwarder implements zzlx {
   /**
    * Set once in the constructor and read by every method, so all calls on this object reach the
    * same zzff.
    */
   public final zzff delegate;

   /**
    * The reference is stored as given, and a null delegate would throw a NullPointerException on
    * the first forwarded call.
    */
   public MeasurementForwarder(zzff delegate) {
      this.delegate = delegate;
   }

   @Override
   public final int zza(String key) {
      return this.delegate.zza(key);
   }

   @Override
   public final long zzb() {
      return this.delegate.zzb();
   }

   @Override
   public final Object zzg(int type) {
      // The pairings are not name-for-name, so edits must keep each mapping as written.
      return this.delegate.zzi(type);
   }

   @Override
   public final String zzh() {
      return this.delegate.zzm();
   }

   @Override
   public final String zzi() {
      return this.delegate.zzn();
   }

   @Override
   public final String zzj() {
      return this.delegate.zzo();
   }

   @Override
   public final String zzk() {
      return this.delegate.zzp();
   }

   @Override
   public final List zzm(String first, String second) {
      // The list comes back exactly as the delegate returns it, with no copy made here.
      return this.delegate.zzq(first, second);
   }

   @Override
   public final Map zzo(String first, String second, boolean flag) {
      return this.delegate.zzr(first, second, flag);
   }

   @Override
   public final void zzp(String value) {
      this.delegate.zzv(value);
   }

   @Override
   public final void zzq(String first, String second, Bundle bundle) {
      this.delegate.zzw(first, second, bundle);
   }

   @Override
   public final void zzr(String value) {
      this.delegate.zzx(value);
   }

   @Override
   public final void zzs(String first, String second, Bundle bundle) {
      this.delegate.zzz(first, second, bundle);
   }

   @Override
   public final void zzt(String first, String second, Bundle bundle, long time) {
      this.delegate.zzA(first, second, bundle, time);
   }

   @Override
   public final void zzu(zzkc listener) {
      // zzu and zzx both take a zzkc but reach different delegate methods, zzC and zzQ, so the two
      // cannot be swapped.
      this.delegate.zzC(listener);
   }

   @Override
   public final void zzv(Bundle bundle) {
      this.delegate.zzF(bundle);
   }

   @Override
   public final void zzw(zzkb interceptor) {
      this.delegate.zzK(interceptor);
   }

   @Override
   public final void zzx(zzkc listener) {
      this.delegate.zzQ(listener);
   }
}
