/*
 * Binds a shared list of KeywordItem rows that each show the item's keyword key with a delete
 * button. onCreateViewHolder inflates the single layoutId and wires cell clicks and long clicks to
 * the listener held by the base adapter, and delete clicks to
 * KeywordAdapterListener.onDeleteButtonClicked. Each handler looks the item up by the holder's
 * position at click time, so it reads the list as it is then. Row ids equal positions.
 */
package io.tm.k.dictation.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.tm.k.dictation.R;
import io.tm.k.dictation.data.KeywordItem;

import java.util.ArrayList;

public class KeywordAdapter extends ReSelectableAdapter<KeywordItem, KeywordAdapter.KeywordHolder> {

    private Context context;
    /**
     * This is the same list object the caller passed in, read by both binds and clicks.
     */
    private ArrayList<KeywordItem> items = new ArrayList<KeywordItem>();
    private boolean isKoreanRomanization = false;

    public KeywordAdapter(Context context, int layoutId, ArrayList<KeywordItem> items, KeywordAdapterListener listener) {
        super(layoutId, items, context);
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(KeywordHolder keywordHolder, int position) {
        KeywordItem item = items.get(position);

        // Only the text is set, so rows get no per-position styling.
        if (keywordHolder.keyword != null)
            keywordHolder.keyword.setText(item.getKeywordKey());
    }

    @Override
    public KeywordHolder onCreateViewHolder(ViewGroup parent, int ignore) {
        KeywordHolder holder = new KeywordHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
        holder.root = holder.fv(R.id.item_keyword_root);
        holder.keyword = holder.fv(R.id.text_keyword);
        holder.deleteButton = holder.fv(R.id.button_delete);

        holder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int pos, ReAbstractViewHolder holder) {
                if (listener == null)
                    return;

                if (items.size() > pos)
                    listener.OnItemClick(pos, items.get(pos));
            }

            @Override
            public boolean onItemViewLongClick(int pos, ReAbstractViewHolder holder) {
                if (listener == null)
                    return false;

                // A long click returns true only when it is forwarded, consuming the event;
                // otherwise false lets it pass on.
                if (items.size() > pos) {
                    listener.OnItemLongClick(pos, items.get(pos));
                    return true;
                }

                return false;
            }
        });
        // This must follow the deleteButton assignment, since the setter returns early when the
        // button is null.
        holder.setOnDeleteButtonClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int pos, ReAbstractViewHolder holder) {
                if (listener == null)
                    return;

                // Negative positions, reported for rows being removed, are dropped along with
                // positions past the end of the list.
                if (pos >= 0 && items.size() > pos)
                    ((KeywordAdapterListener) listener).onDeleteButtonClicked(pos, items.get(pos));
            }

            @Override
            public boolean onItemViewLongClick(int pos, ReAbstractViewHolder holder) {
                return false;
            }
        });
        return holder;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * View fields may be null when the inflated layout lacks them.
     */
    public class KeywordHolder extends ReAbstractViewHolder{

        LinearLayout root;
        TextView keyword;
        ImageButton deleteButton;

        OnItemViewClickListener deleteButtonClickListener;

        public KeywordHolder(View itemView) {
            super(itemView);
        }

        public void setOnDeleteButtonClickListener(OnItemViewClickListener listener) {
            deleteButtonClickListener = listener;

            if (deleteButtonClickListener == null || deleteButton == null)
                return;

            deleteButton.setOnClickListener(v -> deleteButtonClickListener.onItemViewClick(getAdapterPosition(), this));
        }
    }

    public interface KeywordAdapterListener extends ReAdapter.ReOnItemClickListener<KeywordItem> {
        void onDeleteButtonClicked(int pos, KeywordItem item);
    }
}
