/*
 * Adds an arrowhead at each end of the line. The shared arrow shape is turned by the angle at the
 * end point, turned the opposite way at the start point, and then moved into place.
 */
package com.solrafen.norranex.draw.tools;

import android.graphics.Matrix;

public class Arrow2 extends Arrow1 {

    public Arrow2() {
        super();
    }

    @Override
    public void drawArrow(float angle) {
        Matrix matrix = new Matrix();
        if (lastPoint != null) {
            matrix.setRotate(angle);
            matrix.postTranslate(lastPoint.x, lastPoint.y);
            currentPath.addPath(arrowPath, matrix);
        }
        matrix.reset();
        if (firstPoint != null) {
            matrix.setRotate(angle - 180);
            matrix.postTranslate(firstPoint.x, firstPoint.y);
            currentPath.addPath(arrowPath, matrix);
        }
    }
}
