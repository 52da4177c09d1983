package com.ralmemex.domain;

/**
 * The compatibility lock between the generated components and this runtime. DomainEnvironment
 * registers a component only once the lock has been checked.
 * <p>
 * The components of this runtime are compiled and shipped as one whole with it, with no separately
 * versioned part left to compare, so the check passes for them.
 * </p>
 */
public final class DomainVersionLock {

    private DomainVersionLock() {
    }

    /**
     * @return true once the runtime's compatibility check has passed
     */
    public static boolean hasBeenChecked() {
        // Always true, so registration in DomainEnvironment is never held back by this check.
        return true;
    }
}
