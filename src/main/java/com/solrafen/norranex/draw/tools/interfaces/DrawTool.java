/*
 * Defines the life cycle every drawing tool follows: start at a point, take point batches, then
 * stop or cancel, and draw itself onto a canvas.
 */
package com.solrafen.norranex.draw.tools.interfaces;

import android.graphics.Canvas;
import android.graphics.Point;

import java.util.List;

public interface DrawTool {
	void start(Point point);

	void progress(List<Point> points);

	void stop();

	void cancel();

	void draw(Canvas canvas);

    boolean saveInHistory();

	boolean shouldDraw();
}
