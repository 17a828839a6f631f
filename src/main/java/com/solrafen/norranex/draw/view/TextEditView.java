package com.solrafen.norranex.draw.view;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solrafen.draw.R;
import com.solrafen.norranex.draw.ViewUtils;
import com.solrafen.norranex.draw.tools.TextTool;

/**
 * Field put over the drawing where the text tool touched it; the typed text goes into the drawing
 * (DrawView.finishTextEditing) when the editing ends.
 */
public class TextEditView extends FrameLayout {
	private final EditText editText;
	private Listener listener;

	public interface Listener {
		void onFinishEdit(TextEditView view);
	}

	public TextEditView(Context context) {
		super(context);
		editText = new EditText(context);
		editText.setBackgroundResource(R.drawable.selection);
		int padding = (int) ViewUtils.dpToPix(context, 2);
		editText.setPadding(padding, padding, padding, padding);
		editText.setMinWidth((int) ViewUtils.dpToPix(context, 48));
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editText.setSingleLine(true);
		editText.setTextColor(Color.BLACK);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (listener != null) {
						listener.onFinishEdit(TextEditView.this);
					}
					return true;
				}
				return false;
			}
		});
		addView(editText, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * @param textSize text size in points, as the text tool takes it
	 */
	public void setTextSize(int textSize) {
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextTool.getPixelTextSize(textSize));
	}

	public void setTextColor(int color) {
		editText.setTextColor(color);
	}

	/**
	 * Focuses the text field and returns it, for the keyboard to be shown for it
	 */
	public View focusThis() {
		editText.requestFocus();
		return editText;
	}

	// horizontal distance from the left of this view to where the text starts
	public float dX() {
		return editText.getLeft() + editText.getPaddingLeft();
	}

	// vertical distance from the top of this view to where the text starts
	public float dY() {
		return editText.getTop() + editText.getPaddingTop();
	}

	public String getText() {
		return editText.getText().toString();
	}
}
