/*
 * Shows tag rows for two kinds of layout: a chip layout in which the row at selectedIndex is
 * highlighted, and an edit layout with a drag handle, a visibility switch and separator views.
 * Views missing from the inflated layout are looked up as null and binding skips them, which lets
 * one adapter serve both layouts. Row taps, switch taps and touches on the drag handle all go to
 * the same listener. Switch taps and handle touches cast that listener to TagsAdapterListener.
 */
package io.tm.k.dictation.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.tm.k.dictation.R;
import io.tm.k.dictation.data.TagItem;

import java.util.ArrayList;

public class TagsAdapter extends ReSelectableAdapter<TagItem, TagsAdapter.TagsHolder> {
    private Context context;
    private ArrayList<TagItem> items;
    private ArrayList<String> correctList = new ArrayList<>();
    /**
     * Starts at the first row; setSelectedIndex redraws every row.
     */
    private int selectedIndex = 0;

    public interface TagsAdapterListener extends ReOnItemClickListener<TagItem> {
        void onShowSwitchClicked(int position, TagItem item);
        void onStartDrag(ReAbstractViewHolder holder);
    }

    public TagsAdapter(Context context, int layoutId, ArrayList<TagItem> items, TagsAdapterListener listener) {
        super(layoutId, items, context);
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * Binding reads selectedIndex and the list size, so changing either one needs the affected
     * rows redrawn.
     */
    public void onBindViewHolder(final TagsHolder holder, final int position) {
        TagItem item = items.get(position);

        holder.tagText.setText(item.getTagName());
        // Highlighting applies only to layouts without a drag handle.
        if (holder.move == null) {
            holder.tagText.setTypeface(Typeface.create(holder.tagText.getTypeface(), (position == selectedIndex) ? Typeface.BOLD : Typeface.NORMAL));
            holder.tagText.setTextColor(ContextCompat.getColor(context, (position == selectedIndex) ? R.color.white_a_100: R.color.gray_4_a_100));

            holder.tagText.setBackgroundResource((position == selectedIndex) ? R.drawable.ripple_effect_blue_round : R.drawable.ripple_effect_gray3_round);
        }
        if (holder.showSwitch != null) holder.showSwitch.setChecked(item.isTagShow());

        // Only the last row shows lastView and hides its divider line; with 4 tags, position 3
        // shows lastView while positions 0 to 2 show the line.
        if (holder.lastView != null) holder.lastView.setVisibility((position == items.size() - 1) ? View.VISIBLE: View.GONE);
        if (holder.lineView != null) holder.lineView.setVisibility((position == items.size() - 1) ? View.GONE: View.VISIBLE);

    }

    public TagsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TagsHolder holder = new TagsHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));

        holder.root = holder.fv(R.id.item_tag_root);
        holder.tagText = holder.fv(R.id.text_tag);
        holder.lastView = holder.fv(R.id.view_last);
        holder.lineView = holder.fv(R.id.view_line);
        holder.move = holder.fv(R.id.image_move);
        // The switch has to be looked up before setOnShowSwitchClickListener below, which attaches
        // its handler only when showSwitch is non-null.
        holder.showSwitch = holder.fv(R.id.switch_show);

        holder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder holder) {
                if (listener != null && items.size() > position) {
                    listener.OnItemClick(position, items.get(position));
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder holder) {
                if (listener != null && items.size() > position) {
                    listener.OnItemLongClick(position, items.get(position));
                    return true;
                }
                return false;
            }
        });
        holder.setOnShowSwitchClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder holder) {
                // This cast relies on the constructor accepting only a TagsAdapterListener. A row
                // whose update is pending has no adapter position (-1), and its tap is dropped.
                if (listener != null && position >= 0 && items.size() > position) {
                    ((TagsAdapterListener)listener).onShowSwitchClicked(position, items.get(position));
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder holder) {
                return false;
            }
        });
        if (holder.move != null) {
            // The listener runs for every touch event on the handle, not only the first, and
            // returning false leaves the event unconsumed.
            holder.move.setOnTouchListener((v, event) -> {
                if (listener != null) {
                    ((TagsAdapterListener)listener).onStartDrag(holder);
                }

                return false;
            });
        }
        return holder;
    }

    public class TagsHolder extends ReAbstractViewHolder {
        LinearLayout root;
        TextView tagText;
        View lastView;
        View lineView;
        Switch showSwitch;
        ImageView move;

        OnItemViewClickListener showSwitchClickListener;

        public TagsHolder(View v) {
            super(v);
        }

        public void setOnShowSwitchClickListener(OnItemViewClickListener listener) {
            this.showSwitchClickListener = listener;

            if(showSwitchClickListener != null && showSwitch != null) {
                showSwitch.setOnClickListener(v -> showSwitchClickListener.onItemViewClick(getAdapterPosition(), this));
            }
        }
    }

    /**
     * There is no bounds check, so an index outside the list leaves no row highlighted.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes when rows are dragged to new places.
        return position;
    }
}
