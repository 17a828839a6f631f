/*
 * Erases by hiding shapes rather than removing them. On construction it snapshots the visible
 * selectable tools in the history, newest first. On start it hides the first snapshot entry whose
 * contains check hits the touch point. Undo and redo toggle that shape's hidden flag, and the tool
 * is saved only when it hit something; it never draws.
 */
package com.solrafen.norranex.draw.tools;

import android.graphics.Canvas;
import android.graphics.Point;

import com.solrafen.norranex.draw.tools.interfaces.DrawTool;
import com.solrafen.norranex.draw.tools.interfaces.Movable;
import com.solrafen.norranex.draw.tools.interfaces.Revertable;
import com.solrafen.norranex.draw.tools.interfaces.SelectableTool;

import java.util.ArrayList;
import java.util.List;

public class EraseTool extends BaseTool implements DrawTool, Revertable {

    /**
     * Entries are stored as Movable but used as SelectableTool. Every visible SelectableTool in
     * the history must also be Movable, or the cast when adding throws ClassCastException.
     */
    private final ArrayList<Movable> items;
    private SelectableTool selectedItem;
    boolean reverted = false;


    public EraseTool(List<DrawTool> drawToolHistory) {
        items = new ArrayList<>();

        // newest items first, so the topmost one is hit first
        for (int i = drawToolHistory.size() - 1; i >= 0; i--) {
            DrawTool drawTool = drawToolHistory.get(i);
            // Skips shapes that are already hidden. The snapshot is not refreshed, so tools added
            // to the history later are never candidates.
            if(drawTool instanceof SelectableTool && !((SelectableTool) drawTool).isHidden()) {
                items.add((Movable) drawTool);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public boolean shouldDraw() {
        return false;
    }

    @Override
    public void start(Point point) {
        // Cleared first so that a miss leaves saveInHistory returning false.
        selectedItem = null;
        for (Movable movable : items) {
            SelectableTool item = (SelectableTool) movable;
            if(item.contains(point.x, point.y)) {
                hideItem(item);
                // Stops after the first hit, so only the topmost shape is hidden per touch.
                break;
            }
        }
    }

    public void hideItem(SelectableTool item) {
        item.setHidden(true);
        selectedItem = item;
    }

    @Override
    public void progress(List<Point> points) {
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean saveInHistory() {
        return selectedItem != null;
    }

    @Override
    public void undo() {
        selectedItem.setHidden(false);
        reverted = true;
    }

    @Override
    public void redo() {
        selectedItem.setHidden(true);
        reverted = false;
    }

    @Override
    public boolean reverted() {
        return reverted;
    }
}
