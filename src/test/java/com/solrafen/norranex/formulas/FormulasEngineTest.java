/*
 * Checks FormulasEngine on three kinds of input: a formula with a numeric field reference that is
 * substituted and then evaluated, a location tag while the device has no location, and a syntax
 * error, which executeExpression reports as null while getExpressionResultString throws
 * RecognitionException.
 */
package com.solrafen.norranex.formulas;

import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.values.SNumericValue;

import org.antlr.v4.runtime.RecognitionException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FormulasEngineTest {

    // replaces the field variables as the formulas managers do for datasource fields
    private static String replaceField(String formula, DataField field, SNumericValue value) {
        // group(1) is the variable's name and group(0) the whole tag; String.replace changes every
        // copy of the tag, so a field used twice is replaced in one step.
        Matcher matcher = FormulasEngine.variablesPattern.matcher(formula);
        while (matcher.find()) {
            if (matcher.group(1).equals(field.getId())) {
                formula = formula.replace(matcher.group(0), FormulasEngine.valueToString(field, value));
            }
        }
        return formula;
    }

    @Test
    public void arithmeticFunctionAndFieldReference() {
        DataField price = new DataField();
        price.setId("price");
        price.setFieldType("numeric");
        SNumericValue priceValue = new SNumericValue();
        priceValue.setTextValue("12.25");

        String formula = replaceField("ROUND(<price> * 3 + 10 / 4, 1)", price, priceValue);
        assertEquals("ROUND(NUMBER{\"12.25\"} * 3 + 10 / 4, 1)", formula);

        // 12.25 * 3 + 2.5 = 39.25, rounded half up to one digit
        assertEquals("39.3", FormulasEngine.executeExpression(formula, DataType.NUMBER));
    }

    @Test
    public void userLocationTagsAreEmptyTextsWhileTheDeviceHasNoLocation() {
        // Because the tag gives empty text while there is no location, the sum is only the
        // literal.
        assertEquals("at ", FormulasEngine.executeExpression("STRING{\"at \"} + <user.location>", DataType.TEXT));
    }

    @Test
    public void malformedFormula() throws Exception {
        // the engine logs the error and gives no result
        assertNull(FormulasEngine.executeExpression("2 * (3 + ", DataType.NUMBER));
        try {
            // Unlike executeExpression, this entry point does not swallow the parse error, so the
            // exception reaches the caller.
            FormulasEngine.getExpressionResultString("IN_TEXT(2 * (3 + )");
            fail("a malformed formula must not give a result");
        } catch (RecognitionException expected) {
            // syntax errors leave the parser as RecognitionException
        }
    }
}
