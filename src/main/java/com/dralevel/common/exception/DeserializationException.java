package com.dralevel.common.exception;

import com.dralevel.common.localization.LocalizationMessage;

import java.util.List;

import lombok.Getter;

/**
 * Unchecked, since it is thrown inside lambdas while a request body or a definition is read.
 */
@Getter
public class DeserializationException extends RuntimeException {
    private final List<LocalizationMessage> messages;

    /**
     * A single message is kept as a one-element list.
     */
    public DeserializationException(final LocalizationMessage message) {
        this(List.of(message));
    }

    public DeserializationException(final List<LocalizationMessage> messages) {
        // getMessage is the texts joined one per line, so it reads the same as the list.
        super(LocalizationMessage.join(messages));
        this.messages = messages;
    }
}
