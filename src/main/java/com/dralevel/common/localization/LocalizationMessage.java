package com.dralevel.common.localization;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A message that can be shown to a user.
 */
public interface LocalizationMessage {
    String getText();

    /**
     * The texts of the messages, one per line.
     */
    static String join(final List<LocalizationMessage> messages) {
        // Messages "a" and "b" give "a\nb", with no trailing newline.
        return messages.stream().map(LocalizationMessage::getText).collect(Collectors.joining("\n"));
    }
}
