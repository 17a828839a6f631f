/*
 * Draws a stroked rectangle spanned by a start point and the latest progress point, with move
 * offset, scale, selection and hidden state kept in a MoveHelper. start sets one corner and
 * progress sets the opposite one. draw rebuilds the path from those two corners on each call,
 * scales it about its own centre and then translates it. That transformed path is what
 * getSelectionRect and contains measure, so they follow the most recent draw call. Colour and
 * stroke width live in one Paint, which also sets the padding of the selection box.
 */
package com.solrafen.norranex.draw.tools;

import android.graphics.Canvas;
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

/**
 * Draw tool used to draw on rectangle shape.
 */
public class RectangleTool extends BaseTool implements DrawTool, HasColor, Movable, StrokeWidth {
    private Paint paint;
    private Path currentPath;
    private Point firstPoint;
    private Point lastPoint;
    private MoveHelper moveHelper;
    private SelectionDrawer selectionDrawer;

    public RectangleTool() {
        init();
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn until start and at least one progress call have set both corners.
        if (firstPoint == null || lastPoint == null)
            return;
        // The selection frame is drawn from currentPath before it is rebuilt below, so it shows
        // the geometry from the previous draw call.
        if (isSelected()) {
            drawSelected(canvas);
        }
        currentPath.reset();
        RectF rect = new RectF(firstPoint.x, firstPoint.y, lastPoint.x, lastPoint.y);
        currentPath.addRect(rect, Path.Direction.CCW);
        Matrix matrix = new Matrix();
        RectF bounds = new RectF();
        currentPath.computeBounds(bounds, true);
        // The pivot is the path's own bounds centre, so the rectangle grows in place: bounds
        // 0..100 with scale 2 become -50..150. The translation is added after the scale, so the
        // offset itself is not scaled.
        matrix.setScale(moveHelper.getScale(), moveHelper.getScale(), bounds.centerX(), bounds.centerY());
        matrix.postTranslate(moveHelper.getOffsetX(), moveHelper.getOffsetY());
        // The path is transformed in place, so the path kept for selection and hit testing already
        // includes the offset and scale.
        currentPath.transform(matrix);
        canvas.drawPath(currentPath, paint);
    }

    @Override
    public boolean shouldDraw() {
        // A hidden rectangle is skipped even when the base class would draw it.
        return super.shouldDraw() && !moveHelper.isHidden();
    }

    @Override
    public void start(Point point) {
        firstPoint = point;
    }

    private void init() {
        selectionDrawer = new SelectionDrawer();
        moveHelper = new MoveHelper();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(10);
        paint.setColor(0xff000000);
        currentPath = new Path();
    }

    @Override
    public void progress(List<Point> points) {
        // An empty list keeps the current end corner. If there is none yet, the rectangle
        // collapses onto the start point, but only when start has already been called.
        if (points.size() > 0) {
            lastPoint = points.get(points.size() - 1);
        } else if (lastPoint == null) {
            lastPoint = firstPoint;
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean saveInHistory() {
        // Every rectangle is recorded in history.
        return true;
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
    public void setStrokeWidth(float w) {
        paint.setStrokeWidth(w);
    }

    @Override
    public float getStrokeWidth() {
        return paint.getStrokeWidth();
    }

    @Override
    public Point move(Point amount) {
        moveHelper.move(amount);
        // Returns the helper's offset after applying this move.
        return moveHelper.getOffset();
    }

    @Override
    public float scale(float distance) {
        moveHelper.scale(distance);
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
        // Hit testing uses the padded selection box, not the stroked outline, so taps inside the
        // rectangle also count.
        return getSelectionRect().contains(x, y);
    }

    public void drawSelected(Canvas canvas) {
        selectionDrawer.setRect(getSelectionRect());
        selectionDrawer.draw(canvas);
    }

    @Override
    public RectF getSelectionRect() {
        RectF rect = ViewUtils.getPathRect(currentPath);
        // A negative inset grows the box by the stroke width on each side: path bounds 10..110
        // with width 10 become 0..120.
        rect.inset(-getStrokeWidth(), -getStrokeWidth());
        return rect;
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
