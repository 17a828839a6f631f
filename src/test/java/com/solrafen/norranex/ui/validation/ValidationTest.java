/*
 * Checks the rules from ValidationsFactory, each on one passing and one or more failing texts,
 * through two assertion helpers that wrap a text in an SValue. The last test joins an email rule
 * and a length rule in a CompoundValidation and checks which message a failing text gets.
 */
package com.solrafen.norranex.ui.validation;

import android.app.Application;

import com.solrafen.norranex.values.SValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The rules ValidationsFactory makes, on good and bad input, and joined as STextInputView joins them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ValidationTest {

    private static SValue text(String text) {
        SValue value = new SValue("input");
        value.setTextValue(text);
        // The empty flag follows only the text length, so "   " is not flagged as empty when it is
        // wrapped here.
        value.setEmpty(text.isEmpty());
        return value;
    }

    /**
     * A pass must have STATUS_OK and no message at all.
     */
    private static void assertPasses(Validation validation, String text) {
        ValidationResult result = validation.validate(text(text));
        assertEquals("\"" + text + "\" should pass", ValidationResult.STATUS_OK, result.getStatus());
        assertNull(result.getMessage());
    }

    private static void assertFails(Validation validation, String text, String message) {
        ValidationResult result = validation.validate(text(text));
        assertEquals("\"" + text + "\" should fail", ValidationResult.STATUS_FAILED, result.getStatus());
        assertEquals(message, result.getMessage());
    }

    @Test
    public void maxChars() {
        Validation maxChars = ValidationsFactory.maxChars(5);
        assertPasses(maxChars, "abcde");
        // Exactly 5 characters passes, so the limit is inclusive.
        assertFails(maxChars, "abcdef", "validationMaxCharsMessage");
    }

    @Test
    public void maxNumber() {
        Validation maxNumber = ValidationsFactory.maxNumber(BigDecimal.valueOf(100));
        // 100 passes, so the maximum is inclusive. A negative decimal passes too, and text that is
        // not a number fails with the same message.
        assertPasses(maxNumber, "100");
        assertPasses(maxNumber, "-5.5");
        assertFails(maxNumber, "100.01", "validationMaxNumberMessage");
        assertFails(maxNumber, "ten", "validationMaxNumberMessage");
    }

    @Test
    public void password() {
        Validation password = ValidationsFactory.password();
        assertPasses(password, "secret123");
        // The empty text fails with its own message, not the length one.
        assertFails(password, "short", "passwordLengthMessage");
        assertFails(password, "", "passwordNeededMessage");
    }

    @Test
    public void regexp() {
        Validation zip = ValidationsFactory.customRegex("\\d{5}");
        assertPasses(zip, "12345");
        assertFails(zip, "1234a", "validationFormatMessage");
        // Six digits fail, so the pattern has to match the whole text, not just a part of it.
        assertFails(zip, "123456", "validationFormatMessage");

        Validation phone = ValidationsFactory.phone();
        assertPasses(phone, "5551234567");
        assertFails(phone, "call me", "validationFormatMessage");

        Validation web = ValidationsFactory.webAddress();
        assertPasses(web, "https://www.example.com/page");
        assertFails(web, "not a web address", "validationFormatMessage");
    }

    @Test
    public void joinedRulesGiveTheFirstFailure() {
        // an email input with a maximum length, as STextInputView.createView builds it
        CompoundValidation validation = new CompoundValidation();
        // A new CompoundValidation holds no rules.
        assertEquals(true, validation.isEmpty());
        validation.add(ValidationsFactory.email());
        validation.add(ValidationsFactory.maxChars(16));

        assertPasses(validation, "jo@example.com");
        // Rules are checked in the order they were added. Here the address itself fails and the
        // email message wins; at 10 characters it is within the limit anyway.
        assertFails(validation, "jo@example", "validationEmailMessage");
        // A valid address of 20 characters is over the limit of 16, so the second rule's message
        // is given.
        assertFails(validation, "jonathan@example.com", "validationMaxCharsMessage");
        // an empty input is the required flag's business, and blanks count as empty there
        assertPasses(validation, "");
        // Because text() does not flag blanks as empty, this failure comes from the empty rule's
        // own check.
        assertFails(ValidationsFactory.empty(), "   ", "filledMandatoryFields");
    }
}
