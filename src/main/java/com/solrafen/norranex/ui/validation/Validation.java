package com.solrafen.norranex.ui.validation;

import com.solrafen.norranex.values.SValue;

/**
 * A rule that the value of an input must follow.
 */
public interface Validation {

    /**
     * @return {@link ValidationResult#OK} or a result with a non-zero status and the localization key of the message
     */
    ValidationResult validate(SValue value);
}
