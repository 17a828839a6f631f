/*
 * Draws an oval inscribed in the rectangle between the first touch and the latest point, stroked
 * with the tool's own paint. Each draw rebuilds the path from those two points, then scales it
 * about its center and translates it by the MoveHelper state, so transforms never pile up in the
 * path. The selection rectangle and the hit test read the path as of the last draw. Color and
 * stroke width are kept in the paint.
 */
package com.solrafen.norranex.draw.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;

import com.solrafen.norranex.draw.ViewUtils;
import com.solrafen.norranex.draw.helpers.MoveHelper;
import com.solrafen.norranex.draw.helpers.SelectionDrawer;
import com.solrafen.norranex.draw.tools.interfaces.DrawTool;
import com.solrafen.norranex.draw.tools.interfaces.HasColor;
import com.solrafen.norranex.draw.tools.interfaces.Movable;
import com.solrafen.norranex.draw.tools.interfaces.StrokeWidth;

import java.util.List;

public class EllipseTool extends BaseTool implements DrawTool, HasColor, Movable, StrokeWidth {
    private Point lastPoint,
            firstPoint;
    private Paint paint;
    private Path currentPath;
    private MoveHelper moveHelper;
    private SelectionDrawer selectionDrawer;

    public EllipseTool() {
        init();
    }


    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn until start and progress have both supplied points.
        if (lastPoint != null && firstPoint != null) {
            if (isSelected()) {
                // Runs before the path is rebuilt, so the frame uses the bounds from the previous
                // draw.
                drawSelected(canvas);
            }

            currentPath.reset();
            currentPath.addOval(new RectF(firstPoint.x, firstPoint.y, lastPoint.x, lastPoint.y), Path.Direction.CCW);
            Matrix matrix = new Matrix();
            RectF rectF = new RectF();
            currentPath.computeBounds(rectF, true);
            // Scales about the untransformed oval's center and then translates. Bounds
            // (0,0,100,50) with scale 2 and offset (10,0) become (-40,-25,160,75).
            matrix.setScale(moveHelper.getScale(), moveHelper.getScale(), rectF.centerX(), rectF.centerY());
            matrix.postTranslate(moveHelper.getOffsetX(), moveHelper.getOffsetY());
            currentPath.transform(matrix);
            canvas.drawPath(currentPath, paint);
        }
    }

    @Override
    public boolean shouldDraw() {
        // Also skips shapes hidden through the MoveHelper, such as erased ones.
        return super.shouldDraw() && !moveHelper.isHidden();
    }

    @Override
    public void start(Point currentPoint) {
        // Stores the caller's Point object itself.
        firstPoint = currentPoint;
    }

    /**
     * Called from the constructor. The paint starts as a black stroke 10 px wide with round joins
     * and caps.
     */
    private void init() {
        moveHelper = new MoveHelper();
        selectionDrawer=new SelectionDrawer();
        //init paint
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(10);
        paint.setColor(Color.BLACK);
        //init currentpath for drawing
        currentPath = new Path();
    }

    @Override
    public void progress(List<Point> points) {
        // Uses the newest point. An empty list falls back to firstPoint only when no point exists
        // yet, so a tap without movement gives a zero-size oval at the start.
        if (points.size() > 0) {
            lastPoint = points.get(points.size() - 1);
        } else if(lastPoint == null) {
            lastPoint = firstPoint;
        }
    }

    @Override
    public void stop() {

    }

    @Override
    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    public int getColor() {
        return paint.getColor();
    }

    @Override
    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
    }

    @Override
    public float getStrokeWidth() {
        return paint.getStrokeWidth();
    }

    @Override
    public boolean saveInHistory() {
        return true;
    }

    @Override
    public Point move(Point offset) {
        moveHelper.move(offset);
        // Returns the MoveHelper's live offset Point.
        return moveHelper.getOffset();
    }

    @Override
    public float scale(float scale) {
        moveHelper.scale(scale);
        return moveHelper.getScale();
    }

    @Override
    public boolean isSelected() {
        return moveHelper.isSelected();
    }

    @Override
    public void setSelected(boolean selected) {
        moveHelper.setSelected(selected);
    }

    @Override
    public boolean contains(float x, float y) {
        // Hits anywhere in the padded bounding box count, including its corners outside the oval's
        // outline.
        RectF rect = getSelectionRect();
        return rect.contains(x, y);
    }

    public void drawSelected(Canvas canvas) {
        RectF rect = getSelectionRect();
        selectionDrawer.setRect(rect);
        selectionDrawer.draw(canvas);
    }

    @Override
    public RectF getSelectionRect() {
        final RectF pathRect = ViewUtils.getPathRect(currentPath);
        // Negative insets grow the box by the stroke width on every side: (0,0,100,50) with width
        // 10 becomes (-10,-10,110,60).
        pathRect.inset(-getStrokeWidth(), -getStrokeWidth());
        return pathRect;
    }

    @Override
    public void setHidden(boolean hidden) {
        moveHelper.setHidden(hidden);
    }

    @Override
    public boolean isHidden() {
        return moveHelper.isHidden();
    }
}
