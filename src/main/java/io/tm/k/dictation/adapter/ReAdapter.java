package io.tm.k.dictation.adapter;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Base adapter holding the row layout id, the item list and the click listener. Subclasses
 * inflate layoutId in their own onCreateViewHolder and set listener in their constructor.
 */
public abstract class ReAdapter<T, VH extends ReAbstractViewHolder> extends RecyclerView.Adapter<VH> {
    protected int layoutId;
    protected List<T> items;
    protected Context context;
    protected ReOnItemClickListener<T> listener;

    public ReAdapter(int layoutId, List<T> items, Context context) {
        this.layoutId = layoutId;
        this.items = items;
        this.context = context;
    }

    /**
     * Counts the list that was passed in, so changes made to that list show after a notify call.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface ReOnItemClickListener<T> {
        void OnItemClick(int position, T item);

        void OnItemLongClick(int position, T item);
    }
}
