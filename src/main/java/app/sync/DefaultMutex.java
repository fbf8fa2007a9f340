package app.sync;

import kotlin.coroutines.Continuation;

/** The Mutex that createMutex gives: hands each call on to kotlinx.coroutines' own mutex. */
public final class DefaultMutex implements Mutex {
    private final kotlinx.coroutines.sync.Mutex delegate;

    public DefaultMutex(boolean locked) {
        delegate = kotlinx.coroutines.sync.MutexKt.Mutex(locked);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object lock(Object owner, Continuation continuation) {
        return delegate.lock(owner, continuation);
    }

    @Override
    public void unlock(Object owner) {
        delegate.unlock(owner);
    }
}
