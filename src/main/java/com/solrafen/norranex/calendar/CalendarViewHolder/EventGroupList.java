/*
 * Keeps an ordered list of event groups and presents it as one flat sequence, where each group
 * takes one position and its items follow it. A running child count is added to or subtracted from
 * on every add, remove and clear, so the total size needs no walk through the groups. Position
 * lookups do walk the groups, adding up offsets until they reach the group that holds the
 * position. Groups should be changed only through these methods so the running count stays in
 * step.
 */
package com.solrafen.norranex.calendar.CalendarViewHolder;

import com.solrafen.norranex.calendar.CellViewAdapterItem.AdapterItem;
import com.solrafen.norranex.calendar.CellViewAdapterItem.EventGroup;

import java.util.ArrayList;
import java.util.Collection;

public class EventGroupList {

    private ArrayList<EventGroup> items;
    /**
     * Sum of itemCount() over the held groups, taken at the moment each group was added. Every
     * group counts at least 1, because an empty group reports one placeholder item.
     */
    private int mChildrenSize = 0;


    public EventGroupList(int arraySize)
    {
        items = new ArrayList<>(arraySize);
    }

    public void addGroup(int location, EventGroup paramGroup){
        mChildrenSize += paramGroup.itemCount();
        items.add(location, paramGroup);
    }

    public boolean addGroup(EventGroup paramGroup){
        mChildrenSize += paramGroup.itemCount();
        return items.add(paramGroup);
    }

    /**
     * An empty collection returns false and changes nothing. Otherwise each group is appended in
     * iteration order, and each append updates the child count.
     */
    public boolean addGroups(Collection<? extends EventGroup> paramGroups){
        if (paramGroups.isEmpty()){
            return false;
        }

        for(EventGroup g : paramGroups){
            addGroup(g);
        }

        return true;
    }

    /**
     * Subtracts the group's current itemCount(). This matches the amount added only if the group's
     * items have not changed since it was added.
     */
    public EventGroup removeGroup(int location){
        EventGroup g = items.remove(location);
        mChildrenSize -= g.itemCount();
        return g;
    }


    public void clear(){
        items.clear();
        mChildrenSize = 0;
    }

    public int groupAndChildrenSize(){
        return items.size() + mChildrenSize;
    }

    public int getGroupsCount(){
        return items.size();
    }

    public EventGroup get(int position){
        return  items.get(position);
    }

    public boolean isEmpty(){
        return  items.isEmpty();
    }



    /**
     * Each group spans 1 + itemCount() flat positions. Example: group A has 2 items and group B is
     * empty, so B counts 1. Positions are 0 for A, 1 and 2 for A's items, 3 for B and 4 for B's
     * placeholder. For flatPosition 4, the walk at A checks 4 < 0+1+2, which fails, so offset
     * becomes 3. At B it checks 4 < 3+1+1, which holds, and since 4 != 3 it returns B.getItem(0).
     * Positions at or past groupAndChildrenSize() return null.
     */
    public AdapterItem getGroupOrItem(int flatPosition){
        AdapterItem groupOrItem = null;
        int offset = 0;

        for(int i = 0; i < getGroupsCount(); ++i){
            if(flatPosition < offset + 1 + get(i).itemCount())
            {
                if(flatPosition == offset){
                    groupOrItem = get(i);
                }else{
                    groupOrItem = get(i).getItem(flatPosition - offset - 1);
                }
                break;
            }

            offset += get(i).itemCount() + 1;
        }

            return groupOrItem;

    }


    /**
     * Uses the same offset walk as getGroupOrItem but returns the owning group whether the
     * position is a header or one of its items. It returns null when the position is past the end.
     */
    public EventGroup getGroup(int flatPosition){

        int offset = 0;
        EventGroup group = null;
        for(int i = 0; i < getGroupsCount(); ++i){

            if(flatPosition < offset + 1 + get(i).itemCount()){
                group = get(i);
                break;
            }

            offset += get(i).itemCount() + 1;
        }

        return group;
    }

    /**
     * Returns the backing list itself, not a copy.
     */
    public ArrayList getGroups(){
        return items;
    }


}
