package com.dralevel.common.utils;

import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * Turns a call that may throw into an Optional.
 */
public final class OptTry {
    private OptTry() {
    }

    /**
     * The call's result, or an empty Optional when the call throws or gives null.
     */
    public static <T> Optional<T> of(final Callable<T> call) {
        try {
            return Optional.ofNullable(call.call());
        } catch (final Exception e) {
            return Optional.empty();
        }
    }
}
