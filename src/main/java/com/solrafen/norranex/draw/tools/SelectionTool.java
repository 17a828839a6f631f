/*
 * Lets the user pick one visible, selectable earlier drawing and edit it, keeping the whole edit
 * as one undoable step. start hit-tests the items newest first and selects the first that contains
 * the point, snapshotting its color, text size and stroke width as old and current values.
 * Dragging through progress moves the item and adds up the total offset, setters change the item
 * at once and remember the new value, and setScale multiplies up a total factor. undo applies the
 * negated offset, old values and reciprocal scale; redo reapplies the new ones.
 */
package com.solrafen.norranex.draw.tools;

import android.graphics.Canvas;
import android.graphics.Point;

import com.solrafen.norranex.draw.tools.interfaces.DrawTool;
import com.solrafen.norranex.draw.tools.interfaces.HasColor;
import com.solrafen.norranex.draw.tools.interfaces.HasText;
import com.solrafen.norranex.draw.tools.interfaces.Movable;
import com.solrafen.norranex.draw.tools.interfaces.Revertable;
import com.solrafen.norranex.draw.tools.interfaces.SelectableTool;
import com.solrafen.norranex.draw.tools.interfaces.StrokeWidth;

import java.util.ArrayList;
import java.util.List;

/**
 * Draw tool used to select items. If selected item is Undo/Redo-able action
 * this tool implements interfaces of this tools to change the item params.
 */
public class SelectionTool extends BaseTool implements DrawTool, HasColor, HasText, Revertable, StrokeWidth {

    /**
     * Candidates ordered newest first, so the topmost drawing wins a hit test.
     */
    private final ArrayList<Movable> items;
    private SelectableTool selectedItem;
    private Point firstPoint;
    private Point lastPoint;
    private boolean reverted = false;

    private Point offset = new Point();
    /**
     * A single drag step of 100 or more pixels on either axis is ignored rather than applied.
     */
    private int maxMove = 100;

    /**
     * Each old/new pair is captured in selectItem; undo restores the old value and redo the new
     * one.
     */
    private float oldStrokeWidth;
    private float strokeWidth;
    private int fontSize;
    private int oldFontSize;
    private int color;
    private int oldColor;
    /**
     * Product of all factors passed to setScale, starting at 1 for no change.
     */
    private float scale = 1;


    public SelectionTool(List<DrawTool> history) {
        items = new ArrayList<Movable>();
        // Walking history backwards turns [A, B, C] into items [C, B, A], skipping hidden ones.
        for (int i = history.size() - 1; i >= 0; i--) {
            DrawTool tool = history.get(i);
            if (tool instanceof SelectableTool) {
                if (!((SelectableTool) tool).isHidden()) {
                    items.add((Movable) tool);
                }
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {

    }

    @Override
    public boolean shouldDraw() {
        return true;
    }

    /**
     * Moves and scaling are applied to the item relative to its current state, so callers pass
     * deltas and factors rather than absolute values.
     */
    private void applyState(Point offset, int fontSize, float strokeWidth, int color, float scale) {
        if (selectedItem instanceof Movable) {
            Movable item = (Movable) selectedItem;
            item.move(offset);
            item.scale(scale);
        }
        if (selectedItem instanceof HasText) {
            ((HasText) selectedItem).setTextSize(fontSize);
        }
        if (selectedItem instanceof StrokeWidth) {
            ((StrokeWidth) selectedItem).setStrokeWidth(strokeWidth);
        }
        if (selectedItem instanceof HasColor) {
            ((HasColor) selectedItem).setColor(color);
        }
    }

    @Override
    public void start(Point point) {
        boolean itemFound = false;
        selectedItem = null;
        firstPoint = point;
        // After the first hit, the remaining items are only deselected, so at most one item ends
        // up selected.
        for (SelectableTool item : items) {
            if (!itemFound) {
                itemFound = item.contains(point.x, point.y);
                item.setSelected(itemFound);
                if (itemFound) {
                    selectItem(item);
                }
            } else {
                item.setSelected(false);
            }
        }
    }

    private void selectItem(SelectableTool item) {
        selectedItem = item;
        if (selectedItem instanceof HasColor) {
            oldColor = color = ((HasColor) selectedItem).getColor();
        }
        if (selectedItem instanceof HasText) {
            oldFontSize = fontSize = ((HasText) selectedItem).getTextSize();
        }
        if (selectedItem instanceof StrokeWidth) {
            oldStrokeWidth = strokeWidth = ((StrokeWidth) selectedItem).getStrokeWidth();
        }
    }

    @Override
    public void progress(List<Point> points) {
        if (selectedItem instanceof Movable && firstPoint != null) {
            // With several points in a batch, the delta spans only this batch; e.g. firstPoint
            // (0,0) and points [(10,10),(15,12)] give dx 5, dy 2.
            if (points.size() > 1)
                firstPoint = points.get(0);
            lastPoint = points.get(points.size() - 1);
            int dx = lastPoint.x - firstPoint.x;
            int dy = lastPoint.y - firstPoint.y;
            if (Math.abs(dx) < maxMove && Math.abs(dy) < maxMove) {
                ((Movable) selectedItem).move(new Point(dx, dy));
                offset.x += dx;
                offset.y += dy;
            }
            // Advances even when the step was rejected, so the next step is measured from the new
            // position instead of repeating the jump.
            firstPoint = lastPoint;
        }
    }

    @Override
    public void stop() {

    }

    @Override
    public boolean saveInHistory() {
        // Worth a history entry only when something is selected and at least one value differs
        // from its snapshot or the scale factor is not 1.
        return selectedItem != null && (offset.x != 0 || offset.y != 0 || color != oldColor
                || fontSize != oldFontSize || strokeWidth != oldStrokeWidth || scale != 1);
    }

    public SelectableTool getSelectedItem() {
        return selectedItem;
    }

    @Override
    public void undo() {
        // E.g. a total offset of (30,-5) and scale 2 are undone by moving (-30,5) and scaling by
        // 0.5.
        applyState(new Point(-offset.x, -offset.y), oldFontSize, oldStrokeWidth, oldColor, 1 / scale);
        reverted = true;
    }

    @Override
    public void redo() {
        applyState(offset, fontSize, strokeWidth, color, scale);
        reverted = false;
    }

    @Override
    public boolean reverted() {
        return reverted;
    }

    /**
     * Storing the value as well as applying it lets redo and saveInHistory see the change.
     */
    @Override
    public void setColor(int color) {
        this.color = color;
        if (selectedItem instanceof HasColor) {
            ((HasColor) selectedItem).setColor(color);
        }
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public void setStrokeWidth(float w) {
        strokeWidth = w;
        if (selectedItem instanceof StrokeWidth) {
            ((StrokeWidth) selectedItem).setStrokeWidth(w);
        }
    }

    @Override
    public float getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public void setTextSize(int textSize) {
        fontSize = textSize;
        if (selectedItem instanceof HasText) {
            ((HasText) selectedItem).setTextSize(textSize);
        }
    }

    /**
     * The total is a product; calls with 1.5 and then 2 give 3, while the item receives each
     * factor separately.
     */
    public void setScale(float scale) {
        this.scale *= scale;
        if (selectedItem instanceof Movable) {
            ((Movable) selectedItem).scale(scale);
        }
    }

    @Override
    public int getTextSize() {
        return fontSize;
    }
}
