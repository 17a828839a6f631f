/*
 * Draws newline-separated text along the line from the start point to the latest progress point,
 * with move offset, selection and hidden state kept in a MoveHelper. start and progress set the
 * two ends of that baseline. draw rebuilds the baseline on each call, shifts it by the move offset
 * and draws each text line on it, moving the path down one line height per line. getSelectionRect
 * measures the same lines with the same Paint to build the box used for the selection frame and
 * for hit testing. Text size is stored in points and converted to pixels on the Paint.
 */
package com.solrafen.norranex.draw.tools;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.TypedValue;

import com.solrafen.norranex.draw.helpers.MoveHelper;
import com.solrafen.norranex.draw.helpers.SelectionDrawer;
import com.solrafen.norranex.draw.tools.interfaces.DrawTool;
import com.solrafen.norranex.draw.tools.interfaces.HasColor;
import com.solrafen.norranex.draw.tools.interfaces.HasText;
import com.solrafen.norranex.draw.tools.interfaces.Movable;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Draw tool used to draw text in one field.
 */
public class TextTool extends BaseTool implements DrawTool, HasColor, HasText, Movable {
    private Paint paint;
    private Path currentPath;
    private Point firstPoint;
    private MoveHelper moveHelper;
    private SelectionDrawer selectionDrawer;
    private Point lastPoint;
    private String text = "Test";
    /**
     * Size in points; getPixelTextSize turns it into pixels for the Paint.
     */
    private int textSize = 13;

    public TextTool() {
        init();
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void draw(Canvas canvas) {
         // Nothing is drawn until start and at least one progress call have set both ends of the
         // baseline.
         if (firstPoint == null || lastPoint == null)
            return;
        if (isSelected()) {
            drawSelected(canvas);
        }
        currentPath.reset();
        currentPath.moveTo(firstPoint.x, firstPoint.y);
        currentPath.lineTo(lastPoint.x, lastPoint.y);
        // Only the move offset shifts the baseline here.
        currentPath.offset(moveHelper.getOffsetX(), moveHelper.getOffsetY());
        // Each line follows the path direction, so a slanted drag gives slanted text. The path
        // then drops by descent minus ascent, where ascent is negative: ascent -12 and descent 3
        // give 15 px per line.
        for (String s : text.split("\n")) {
            canvas.drawTextOnPath(s, currentPath, 0, 0, paint);
            currentPath.offset(0, paint.descent() - paint.ascent());
        }
    }

    @Override
    public boolean shouldDraw() {
        return super.shouldDraw() && !moveHelper.isHidden();
    }

    @Override
    public void start(Point point) {
        firstPoint = point;
    }

    private void init() {
        moveHelper = new MoveHelper();
        selectionDrawer = new SelectionDrawer();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeJoin(Paint.Join.MITER);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xff000000);
        // The default point size must be converted before first use, because the Paint works in
        // pixels.
        paint.setTextSize(getPixelTextSize(textSize));
        currentPath = new Path();
    }

    @Override
    public void progress(List<Point> points) {
        // An empty list keeps the current end point. If there is none yet, the end falls back to
        // the start point, which gives a zero-length baseline.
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
        // Empty or whitespace-only text is not recorded in history.
        return StringUtils.isNotBlank(text);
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
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        // The point value is kept for getTextSize, while the Paint gets the converted pixel size.
        float pixelTextSize = getPixelTextSize(textSize);
        paint.setTextSize(pixelTextSize);
    }

    public static float getPixelTextSize(int textSize) {
        // Converts points, 1/72 inch, using the system display metrics rather than an app context.
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PT, textSize, Resources.getSystem().getDisplayMetrics());
    }

    @Override
    public int getTextSize() {
        return textSize;
    }

    @Override
    public Point move(Point amount) {
        moveHelper.move(amount);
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
        return getSelectionRect().contains(x, y);
    }

    public void drawSelected(Canvas canvas) {
        RectF rect = getSelectionRect();
        selectionDrawer.setRect(rect);
        selectionDrawer.draw(canvas);
    }

    @Override
    public RectF getSelectionRect() {
        float h = 0;
        float w = 0;
        // String.split drops trailing empty strings, so "a\n\n" counts as one line, the same as in
        // draw.
        String[] lines = text.split("\n");
        Paint.FontMetrics metrics = paint.getFontMetrics();
        for(String line: lines){
            w = Math.max(paint.measureText(line), w);
            h += paint.descent() - paint.ascent();
        }
        // The top is the first baseline plus metrics.top, which is negative and so lies above it.
        // The width is the widest line and the bottom is firstPoint.y plus the total line height:
        // two 15 px lines give y+30. Only firstPoint is used, so a slanted baseline is measured as
        // horizontal.
        RectF rect = new RectF(firstPoint.x, firstPoint.y + metrics.top, firstPoint.x + w, firstPoint.y + h);
        // Applies the same offset that draw adds to the baseline, so the box stays over the drawn
        // text.
        rect.offset(moveHelper.getOffsetX(), moveHelper.getOffsetY());
        return rect;
    }

    @Override
    public void setHidden(boolean hidden) {
        // Hidden state lives in the MoveHelper and is read by shouldDraw.
        moveHelper.setHidden(hidden);
    }

    @Override
    public boolean isHidden() {
        return moveHelper.isHidden();
    }
}
