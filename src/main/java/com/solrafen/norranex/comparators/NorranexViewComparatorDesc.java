/*
 * Orders views from the bottom up: by bottom edge (top plus height, shifted by an optional
 * per-control offset) descending, then by right edge descending, then by left edge descending.
 */
package com.solrafen.norranex.comparators;

import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.ui.view.SView;

import java.util.Comparator;
import java.util.HashMap;

public class NorranexViewComparatorDesc implements Comparator<SView> {
    /**
     * Keyed by control id; when null every offset is zero. When set, every compared view's id
     * needs an entry, as get returns null for a missing key and unboxing it throws.
     */
    private HashMap<String, Double> moveOffsets;

    public void setMoveOffsets(HashMap<String, Double> moveOffsets) {
        this.moveOffsets = moveOffsets;
    }

    @Override
    public int compare(SView sView1, SView sView2) {
        NorranexFrame sF1 = sView1.getFrame();
        NorranexFrame sF2 = sView2.getFrame();
        String id1 = sView1.getControlId();
        String id2 = sView2.getControlId();
        double offset1 = moveOffsets == null ? 0 : moveOffsets.get(id1);
        double offset2 = moveOffsets == null ? 0 : moveOffsets.get(id2);
        double sView1Top = sF1.getTop() + sF1.getHeight() + offset1;
        double sView2Top = sF2.getTop() + sF2.getHeight() + offset2;
        // Arguments are swapped to sort descending; e.g. a bottom of 120 sorts before one of 80.
        int v = Double.compare(sView2Top, sView1Top);
        if (v == 0) {
            double sView1Right = sF1.getLeft() + sF1.getWidth();
            double sView2Right = sF2.getLeft() + sF2.getWidth();
            v = Double.compare(sView2Right, sView1Right);
        }
        if (v == 0) {
            double sView1Left = sF1.getLeft();
            double sView2Left = sF2.getLeft();
            v = Double.compare(sView2Left, sView1Left);
        }
        return v;
    }
}
