/*
 * Turns the flat list of where items into a tree once, in build, and then tests records against
 * that tree in getResult, so build must run first. Parsing is recursive descent over the shared
 * position and lastComparator fields. parseExpression gathers factors into AND groups and starts a
 * new group after each factor joined by OR, while parseFactor either wraps one condition or
 * recurses into a bracketed part.
 */
package com.solrafen.norranex.database;

import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.orm.DataSourceRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Where clause of a query evaluated on the device, for records of local and shadow datasources.
 * <p/>
 * The where items are a flat list: brackets are items too, and the comparator ("AND"/"OR") of an
 * item (or of a closing bracket) joins it with the next one. AND binds tighter than OR.
 */
class WhereClause {

    private interface Node {
        boolean matches(Map<String, String> row);
    }

    private static class ConditionNode implements Node {
        private final WhereItem item;

        ConditionNode(WhereItem item) {
            this.item = item;
        }

        @Override
        public boolean matches(Map<String, String> row) {
            // A row without the field yields null, which is passed to LocalDSComparisonHelper like
            // any other value.
            String fieldValue = row.get(item.getField().getId());
            return LocalDSComparisonHelper.rowWasPassedFilterItem(fieldValue, item);
        }
    }

    // OR of AND groups
    private static class ExpressionNode implements Node {
        private final List<List<Node>> orGroups = new ArrayList<>();

        @Override
        public boolean matches(Map<String, String> row) {
            // An empty expression, from an empty list or from brackets with nothing inside,
            // matches every row.
            if (orGroups.isEmpty()) {
                return true;
            }
            for (List<Node> andGroup : orGroups) {
                boolean groupMatches = true;
                for (Node node : andGroup) {
                    // The first failing condition ends its AND group, and the first matching group
                    // ends the search, so later nodes are not evaluated.
                    if (!node.matches(row)) {
                        groupMatches = false;
                        break;
                    }
                }
                if (groupMatches) {
                    return true;
                }
            }
            return false;
        }
    }

    private List<WhereItem> items;
    private int position;
    private String lastComparator;
    private Node root;

    /**
     * @throws IllegalArgumentException if the brackets of the items do not match
     */
    public void build(List<WhereItem> whereItems) {
        items = whereItems;
        position = 0;
        root = parseExpression();
        // parseExpression stops only at the end of the list or at a right bracket, so leftover
        // items here mean a right bracket without a left one, as in A ) B.
        if (position < items.size()) {
            throw new IllegalArgumentException("Unmatched right bracket in where clause at item " + position);
        }
    }

    public boolean getResult(DataSourceRecord record) {
        return root.matches(record.getDataMap());
    }

    private Node parseExpression() {
        ExpressionNode expression = new ExpressionNode();
        List<Node> andGroup = new ArrayList<>();
        while (position < items.size() && !isBracket(items.get(position), AdvancedSearchCondition.RIGHT_BRACKET)) {
            andGroup.add(parseFactor());
            // Only OR, in any letter case, closes the group; AND, null or any other comparator
            // keeps the next factor in it. For example, A(AND) B(OR) C gives the groups [A, B] and
            // [C], which means (A AND B) OR C.
            if (WhereItem.COMPARATOR_OR.equalsIgnoreCase(lastComparator)) {
                expression.orGroups.add(andGroup);
                andGroup = new ArrayList<>();
            }
        }
        if (!andGroup.isEmpty()) {
            expression.orGroups.add(andGroup);
        }
        return expression;
    }

    private Node parseFactor() {
        Node result;
        WhereItem item = items.get(position);
        if (isBracket(item, AdvancedSearchCondition.LEFT_BRACKET)) {
            position++;
            result = parseExpression();
            // The inner parse stopped at the end of the list rather than at a right bracket, so
            // the left bracket was never closed.
            if (position >= items.size()) {
                throw new IllegalArgumentException("Unmatched left bracket in where clause");
            }
            // The comparator of the closing bracket joins the whole bracketed part to what
            // follows; the comparator of the last item inside the brackets has no effect.
            lastComparator = items.get(position).getComparator();
            position++;
        } else {
            result = new ConditionNode(item);
            lastComparator = item.getComparator();
            position++;
        }
        return result;
    }

    private static boolean isBracket(WhereItem item, AdvancedSearchCondition bracket) {
        return item.getCondition() == bracket;
    }
}
