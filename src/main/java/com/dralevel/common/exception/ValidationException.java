/*
 * Checked exception listing the user-facing messages of a failed check; its message text joins
 * their texts, one per line.
 */
package com.dralevel.common.exception;

import com.dralevel.common.localization.LocalizationMessage;

import java.util.List;

import lombok.Getter;

@Getter
public class ValidationException extends Exception {
    private final List<LocalizationMessage> messages;

    public ValidationException(final List<LocalizationMessage> messages) {
        super(LocalizationMessage.join(messages));
        this.messages = messages;
    }
}
