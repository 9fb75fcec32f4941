/*
 * Mutable holder for one shouldLock flag set at construction, with an is-prefixed getter and a
 * matching setter.
 */
package com.synetro.android.events;

public class LockOrientationEvent {

    private boolean shouldLock;

    public LockOrientationEvent(boolean shouldLock) {
        this.shouldLock = shouldLock;
    }

    public boolean isShouldLock() {
        return shouldLock;
    }

    public void setShouldLock(boolean shouldLock) {
        this.shouldLock = shouldLock;
    }

}
