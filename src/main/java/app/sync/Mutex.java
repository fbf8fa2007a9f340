/*
 * Lock and unlock contract keyed by an owner object; lock receives a Continuation to resume when
 * the lock is obtained.
 */
package app.sync;

import kotlin.coroutines.Continuation;

public interface Mutex {

  Object lock(Object owner, Continuation continuation);

  void unlock(Object owner);
}
