package com.dralevel.common.localization;

import lombok.Data;

/**
 * A message whose text is fixed when it is made; the key and the arguments are kept beside it.
 */
@Data
public class FixedLocalizationMessage implements LocalizationMessage {
    private final Localization localization;
    private final String key;
    /**
     * The Lombok getter of this field is what implements LocalizationMessage.getText.
     */
    private final String text;
    private final Object[] args;
}
