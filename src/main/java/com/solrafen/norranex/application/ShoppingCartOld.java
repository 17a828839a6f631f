/*
 * Keeps cart items in insertion order in a mutable list, with lookup by name and price, add,
 * removal by position and clear.
 */
package com.solrafen.norranex.application;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.solrafen.norranex.config.controls.ShoppingCartItemOld;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ShoppingCartOld {
    private List<ShoppingCartItemOld> items = new ArrayList<ShoppingCartItemOld>();

    public List<ShoppingCartItemOld> getItems() {
        // Returns the live list, so changes a caller makes to it change the cart.
        return items;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public ShoppingCartItemOld getItem(final String name, final String price) {
        Collection<ShoppingCartItemOld> filter = Collections2.filter(items, new Predicate<ShoppingCartItemOld>() {
            @Override
            public boolean apply(ShoppingCartItemOld input) {
                // Name and price must both match exactly; a stored item whose name or price is
                // null throws NullPointerException here.
                return input.getName().equals(name) && input.getPrice().equals(price);
            }
        });
        // Duplicates are allowed, so the first match in list order wins; null when nothing
        // matches.
        return filter.isEmpty() ? null : filter.iterator().next();
    }

    public void add(ShoppingCartItemOld item) {
        items.add(item);
    }

    public void remove(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to size minus 1.
        items.remove(position);
    }

    public void clear() {
        items.clear();
    }
}
