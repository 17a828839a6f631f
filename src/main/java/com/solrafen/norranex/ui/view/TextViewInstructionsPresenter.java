/*
 * Shows a control's instructions in a single-line, end-ellipsized TextView. showError switches it
 * to the error message in the error color, and hideError restores the instructions text and color.
 * When the chosen message is null, the view becomes invisible instead.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Instructions;

public class TextViewInstructionsPresenter implements InstructionsPresenter {

    private Instructions instructions;
    private TextView textView;

    public TextViewInstructionsPresenter(Context context, Instructions instructions) {
        this.instructions = instructions;
        this.textView = new TextView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The top margin comes straight from the instructions config, in pixels.
        layoutParams.topMargin = instructions.getMargin();
        textView.setLayoutParams(layoutParams);
        // Hide multi line behaviour
        textView.setLines(1);
        textView.setSingleLine(true);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // The configured font size is multiplied by the app scale and then truncated to whole
        // pixels. For example, 15 × 1.5 = 22.5 becomes 22 px.
        float scaledFontSize = (float) (instructions.getFontSize() * NorranexApplication.getConfig().getScale());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) scaledFontSize);
    }

    @Override
    public View getView() {
        return textView;
    }


    @Override
    public void showError() {
        // When no error message is configured, the instructions text is shown, but still in the
        // error color.
        setTextAndColor(instructions.getErrorMessage() != null ?
                instructions.getErrorMessage() : instructions.getInstructionsMessage(), instructions.getErrorMessageFontColor());
    }

    @Override
    public void hideError() {
        showInstructions();
    }

    private void setTextAndColor(String message, int color) {
        if (message != null) {
            textView.setText(message);
            textView.setTextColor(color);
            textView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the row's space in the layout, so surrounding views do not shift
            // when a message appears or disappears.
            textView.setVisibility(View.INVISIBLE);
        }
    }

    private void showInstructions() {
        setTextAndColor(instructions.getInstructionsMessage(), instructions.getInstructionsFontColor());
    }
}
