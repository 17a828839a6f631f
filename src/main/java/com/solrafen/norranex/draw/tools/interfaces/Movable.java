/*
 * Selectable tools that also take a move point and scale factor.
 */
package com.solrafen.norranex.draw.tools.interfaces;

import android.graphics.Point;

public interface Movable extends SelectableTool {

	Point move(Point point);

	float scale(float scale);
}
