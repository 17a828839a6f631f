/*
 * Orders HasDistance items by ascending getDistance() value using Double.compare, so a sort puts
 * the smallest distance first.
 */
package com.solrafen.norranex.comparators;

import com.solrafen.norranex.interfaces.HasDistance;

import java.util.Comparator;

public class DistanceComparator implements Comparator<HasDistance> {

    @Override
    public int compare(HasDistance lhs, HasDistance rhs) {
        return Double.compare(lhs.getDistance(), rhs.getDistance());
    }
}
