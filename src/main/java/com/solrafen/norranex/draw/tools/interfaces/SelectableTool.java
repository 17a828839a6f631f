/*
 * Tools that can be selected, hidden, hit-tested at a point, and report a selection rectangle.
 */
package com.solrafen.norranex.draw.tools.interfaces;

import android.graphics.RectF;

public interface SelectableTool {

	void setSelected(boolean selected);

	boolean isSelected();

	boolean contains(float x, float y);

	RectF getSelectionRect();

	void setHidden(boolean hidden);

	boolean isHidden();
}
