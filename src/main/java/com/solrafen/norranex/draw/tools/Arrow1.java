/*
 * Adds an arrowhead at the end point of the line drawn by LineTool. On each progress update the
 * head's rotation is recomputed from the line's first and last points. When drawing, the rotated
 * head is placed at the last point and appended to currentPath after the line tool's own drawing
 * step.
 */
package com.solrafen.norranex.draw.tools;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;

import com.solrafen.norranex.draw.tools.interfaces.DrawTool;

import java.util.List;

public class Arrow1 extends LineTool implements DrawTool {

    protected Path arrowPath;
    private float angle;

    public Arrow1() {
        super();
    }

    @Override
    public void init() {
        super.init();
        arrowPath = new Path();
        // Builds a V with its tip at (0,0) and its arms at (±50, 50), so before rotation it points
        // toward negative y, which is up on screen.
        arrowPath.moveTo(-50, 50);
        arrowPath.lineTo(0, 0);
        arrowPath.lineTo(50, 50);
    }

    @Override
    void drawToCurrentPath(Path currentPath, Canvas canvas) {
        super.drawToCurrentPath(currentPath, canvas);
        drawArrow(angle);
    }

    @Override
    public void progress(List<Point> points) {
        super.progress(points);
        angle = getAngle(firstPoint, lastPoint);
    }

    private float getAngle(Point firstPoint, Point lastPoint) {
        // The result is 450 minus the screen angle. For a line pointing right, angleOf gives 0 and
        // the rotation is 450, which equals 90 degrees clockwise and turns the head to point
        // right.
        return 180f - angleOf(firstPoint, lastPoint) + 270;
    }

    public void drawArrow(float angle) {
        // Does nothing until a last point exists. Otherwise it adds to currentPath, so the head is
        // stroked along with the line.
        if (lastPoint != null) {
            Matrix matrix = new Matrix();
            matrix.setRotate(angle);
            matrix.postTranslate(lastPoint.x, lastPoint.y);
            currentPath.addPath(arrowPath, matrix);
        }
    }

    public static float angleOf(Point p1, Point p2) {
        double angle;
        // Subtracts in the order p1.y minus p2.y to flip screen y, so angles run counterclockwise
        // from +x and fall in [0,360). For example, from (0,0) to (0,-10) the result is 90.
        final double deltaY = (p1.y - p2.y);
        final double deltaX = (p2.x - p1.x);
        final double result = Math.toDegrees(Math.atan2(deltaY, deltaX));
        angle = (result < 0) ? (360.0 + result) : result;
        return (float) angle;
    }


}
