package com.dralevel.common.localization;

import lombok.RequiredArgsConstructor;

/**
 * The localization of the messages declared by one class.
 */
@RequiredArgsConstructor
public class StandardLocalization implements Localization {
    /**
     * The class whose declared messages this covers, set once when it is made.
     */
    private final Class<?> owner;
}
