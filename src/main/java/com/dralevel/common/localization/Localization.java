package com.dralevel.common.localization;

/**
 * A source of localized texts.
 */
public interface Localization {
}
