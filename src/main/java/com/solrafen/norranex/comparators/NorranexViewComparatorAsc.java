/*
 * Orders views in reading order: by frame top ascending, then ties broken by left edge, then by
 * right edge (left plus width), each compared with Double.compare.
 */
package com.solrafen.norranex.comparators;

import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.ui.view.SView;

import java.util.Comparator;

public class NorranexViewComparatorAsc implements Comparator<SView> {
    @Override
    public int compare(SView sView1, SView sView2) {
        NorranexFrame sF1 = sView1.getFrame();
        NorranexFrame sF2 = sView2.getFrame();
        double sView1Top = sF1.getTop();
        double sView2Top = sF2.getTop();
        int v = Double.compare(sView1Top, sView2Top);
        if (v == 0) {
            double sView1Left = sF1.getLeft();
            double sView2Left = sF2.getLeft();
            v = Double.compare(sView1Left, sView2Left);
        }
        if (v == 0) {
            // Reached only when top and left are equal, so this in effect compares widths; e.g.
            // left 10 width 20 sorts before left 10 width 30.
            double sView1Right = sF1.getLeft() + sF1.getWidth();
            double sView2Right = sF2.getLeft() + sF2.getWidth();
            v = Double.compare(sView1Right, sView2Right);
        }

        return v;
    }
}
