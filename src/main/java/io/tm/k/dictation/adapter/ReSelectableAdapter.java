/*
 * Adds item selection to a list adapter by keeping selectedList alongside each item's own selected
 * flag. select applies one of three modes: single choice that a tap cannot undo, single choice
 * that a tap can toggle off, and multiple choice. Most changes to selectedList run inside a lock
 * on that list. updateSelectedItems rebuilds the list from the items' flags after those flags were
 * changed elsewhere.
 */
package io.tm.k.dictation.adapter;

import android.content.Context;

import io.tm.k.dictation.data.Selectable;

import java.util.ArrayList;
import java.util.List;

public abstract class ReSelectableAdapter<T extends Selectable, VH extends ReAbstractViewHolder> extends ReAdapter<T, VH> {
    public static final int CHOICE_SINGLE = 0;
    public static final int CHOICE_SINGLE_ENABLE_OFF = 1;
    public static final int CHOICE_MULTIPLE = 2;

    /**
     * Defaults to 0, which is CHOICE_SINGLE.
     */
    private int selectMode;
    private List<T> selectedList;
    protected boolean checkMode = false;

    public ReSelectableAdapter(int layoutId, List<T> items, Context context) {
        super(layoutId, items, context);
        selectedList = new ArrayList<>();
    }

    public void setSelectMode(int selectMode){
        this.selectMode = selectMode;
    }

    public List<T> getSelectedList(){
        return selectedList;
    }

    /**
     * Returns the most recently added selected item, or null when nothing is selected.
     */
    public T getFirstSelectedItem(){
        synchronized (selectedList) {
            if (selectedList.size() > 0) {
                return selectedList.get(selectedList.size() - 1);
            } else {
                return null;
            }
        }
    }

    public void clearSelection(){
        synchronized (selectedList) {
            for (T item :
                    selectedList) {
                item.setSelected(false);
                // Each deselected item's row is redrawn at its current index in items.
                notifyItemChanged(items.indexOf(item));
            }
            selectedList.clear();
        }
    }

    public void setAllSelection(){
        selectedList.clear();
        for (T t : items) {
            t.setSelected(true);
            selectedList.add(t);
        }
        notifyDataSetChanged();
    }

    /**
     * An out-of-range position is ignored. In CHOICE_SINGLE, tapping the selected item does
     * nothing; in the other two modes it deselects it. Selecting a new item clears the others
     * unless the mode is CHOICE_MULTIPLE: with A selected in single mode, selecting B redraws A
     * and leaves only B in the list. The tapped row is redrawn only if its item is enabled.
     */
    public void select(int p){
        T item = null;
        try{
            item = items.get(p);
        }catch (Exception e){
            return;
        }

        synchronized (selectedList) {
            if (selectedList.contains(item)) {
                if (selectMode == CHOICE_SINGLE)
                    return;
                item.setSelected(false);
                selectedList.remove(item);
            } else {
                if (selectMode != CHOICE_MULTIPLE){
                    clearSelection();
                }
                item.setSelected(true);
                selectedList.add(item);
            }
        }
        if(item != null && item.isEnabled()) notifyItemChanged(p);
    }

    public void updateSelectedItems(){
        for (T item :
                items) {
            updateSelectedItem(item);
        }
        notifyDataSetChanged();
    }

    /**
     * Adds or removes the item so that selectedList matches its flag, without creating duplicates.
     */
    private void updateSelectedItem(T item){
        synchronized (selectedList) {
            boolean selectContains = selectedList.contains(item);
            if (item.isSelected() && !selectContains) {
                selectedList.add(item);
            } else if (!item.isSelected() && selectContains) {
                selectedList.remove(item);
            }
        }
    }

    public boolean isCheckMode(){
        return checkMode;
    }

    public void setCheckMode(boolean checkMode){
        this.checkMode = checkMode;
        notifyDataSetChanged();
    }

    /**
     * An empty list counts as all selected.
     */
    public boolean isSelectedAll(){
        for (T item : items) {
            if (!item.isSelected()){
                return false;
            }
        }
        return true;
    }
}
