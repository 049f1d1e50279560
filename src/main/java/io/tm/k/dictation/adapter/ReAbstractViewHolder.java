/*
 * Holds a row view for a RecyclerView and forwards taps and long presses on the whole row to a
 * single listener, together with the row's current position. It also offers a typed child lookup
 * and a list that collects image views registered by callers.
 */
package io.tm.k.dictation.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class  ReAbstractViewHolder extends RecyclerView.ViewHolder{

    public interface OnItemViewClickListener {
        void onItemViewClick(int position, ReAbstractViewHolder holder);
        boolean onItemViewLongClick(int position, ReAbstractViewHolder holder);
    }

    public OnItemViewClickListener listener;

    private List<ImageView> recyclableImageViews = new ArrayList<>();

    public ReAbstractViewHolder(View v) {
        super(v);
    }

    /**
     * The installed handlers read the listener field at click time, so a later listener can
     * replace this one without new view handlers; handlers are installed only when the listener is
     * non-null.
     */
    public void setOnCellClickListener(OnItemViewClickListener listener) {
        this.listener = listener;

        if(listener != null) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReAbstractViewHolder.this.listener.onItemViewClick(ReAbstractViewHolder.this.getPosition(), ReAbstractViewHolder.this);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return ReAbstractViewHolder.this.listener.onItemViewLongClick(ReAbstractViewHolder.this.getPosition(), ReAbstractViewHolder.this);
                }
            });
        }
    }

    /**
     * Returns the child with the given id, typed to whatever the caller assigns it to, or null
     * when the id is absent or the lookup throws ClassCastException.
     */
    public <T extends View> T fv(int id) {
        try {
            return itemView.findViewById(id);
        } catch(ClassCastException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The list only grows; nothing here removes entries.
     */
    public void addRecyclableImageView(ImageView imageView) {
        recyclableImageViews.add(imageView);
    }

    public List<ImageView> getRecyclableImageViews() {
        return recyclableImageViews;
    }

}
