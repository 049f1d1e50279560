/*
 * Binds VideoHistoryItem rows into list cells. onCreateViewHolder inflates the constructor's
 * layout, looks up each child view once into a VideoHolder, and wires cell taps, long taps and
 * lyrics-area taps to the listener. onBindViewHolder then fills those views from the item at the
 * position. The adapter indexes its own reference to the item list in both binding and the click
 * callbacks, so positions must match that list. setResultMode switches row backgrounds to a
 * grouped top, middle and bottom style and rebinds every row.
 */
package io.tm.k.dictation.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners;

import io.tm.k.dictation.R;
import io.tm.k.dictation.common.Util;
import io.tm.k.dictation.data.VideoHistoryItem;

import java.util.ArrayList;

public class VideoAdapter extends ReSelectableAdapter<VideoHistoryItem, VideoAdapter.VideoHolder> {
    private Context context;
    /**
     * Same list object passed to the superclass constructor; binding and click callbacks index it
     * directly by position.
     */
    private ArrayList<VideoHistoryItem> items = new ArrayList<>();
    private int deleteIndex = -1;
    /**
     * When true, onBindViewHolder picks each row's background by its place in the list; it changes
     * only through setResultMode.
     */
    private boolean resultMode = false;

    public VideoAdapter(Context context, int layoutID, ArrayList<VideoHistoryItem> items, VideoAdapterListener listener) {
        super(layoutID, items, context);
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(VideoHolder holder, int position) {
        VideoHistoryItem item = items.get(position);

        // Each thumbnail view is loaded only when its holder field is non-null, so a layout can
        // carry the square one, the rounded one, or both.
        if(holder.thumbnail != null) {

            Glide
                    .with(context)
                    .asBitmap()
                    .load(item.getThumbnail())
                    .centerCrop()
                    .into(holder.thumbnail);
        }

        if(holder.roundThumbnail != null) {
            // Crops first and then rounds all four corners by 10dp converted to pixels, so the
            // corners are cut from the already cropped image.
            Glide
                    .with(context)
                    .load(item.getThumbnail())
                    .transform(new CenterCrop(),
                            new GranularRoundedCorners(
                                    Util.convertDpToPixel(10, context),
                                    Util.convertDpToPixel(10, context),
                                    Util.convertDpToPixel(10, context),
                                    Util.convertDpToPixel(10, context)))
                    .into(holder.roundThumbnail);
        }

        // The lyrics badge shows the count as text, e.g. 12 becomes "12"; a count of zero or less
        // removes the badge from layout with GONE.
        if(item.getLyricsCount() > 0) {
            holder.lyricsLayout.setVisibility(View.VISIBLE);
            holder.lyricsText.setText(item.getLyricsCount() + "");
        } else {
            holder.lyricsLayout.setVisibility(View.GONE);
        }

        // A ready duration text wins; otherwise a positive duration is formatted with
        // Util.getTimeString, and zero or negative hides the label.
        if(!TextUtils.isEmpty(item.getDurationText())) {
            holder.durationText.setVisibility(View.VISIBLE);
            holder.durationText.setText(item.getDurationText());
        } else if(item.getDuration() <= 0) {
            holder.durationText.setVisibility(View.GONE);
        } else {
            holder.durationText.setVisibility(View.VISIBLE);
            holder.durationText.setText(Util.getTimeString(item.getDuration()));
        }

        holder.titleText.setText(item.getTitle());
        // INVISIBLE rather than GONE keeps the space the description occupies in the layout.
        if(TextUtils.isEmpty(item.getDescription())) {
            holder.descriptionText.setVisibility(View.INVISIBLE);
        } else {
            holder.descriptionText.setVisibility(View.VISIBLE);
            holder.descriptionText.setText(item.getDescription());
        }

        // STATUS_NONE hides the badge but keeps its space; any other status shows it, with testing
        // styled green and every other status styled as studying.
        if(item.getStatus() == VideoHistoryItem.STATUS_NONE) {
            holder.statusLayout.setVisibility(View.INVISIBLE);
        } else {
            holder.statusLayout.setVisibility(View.VISIBLE);
            if(item.getStatus() == VideoHistoryItem.STATUS_TESTING) {
                holder.statusLayout.setBackgroundResource(R.drawable.background_lightgreen_round);
                holder.statusImage.setImageResource(R.drawable.ic_verified_18);
                holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.green_a_100));
                holder.statusText.setText(String.format(context.getString(R.string.format_status_testing), Util.getTimeString(item.getTestStatus())));
            } else {
                holder.statusLayout.setBackgroundResource(R.drawable.background_sky_round);
                holder.statusImage.setImageResource(R.drawable.ic_cap_18);
                holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.blue_a_100));
                // Studying counts as finished when the studied count equals the lyrics count;
                // otherwise the format gets the studied count then the total, e.g. 3 and 10.
                if(item.getLyricsCount() == item.getStudyStatus()) {
                    holder.statusText.setText(context.getString(R.string.status_studying_finished));
                } else {
                    holder.statusText.setText(String.format(context.getString(R.string.format_status_studying), item.getStudyStatus(), item.getLyricsCount()));
                }
            }
        }

        // Position 0 is checked first, so a single-row list gets the top background. Outside
        // result mode the background is left as it was.
        if(resultMode) {
            if(position == 0) {
                holder.rootLayout.setBackgroundResource(R.drawable.ripple_effect_list_top);
            } else if(position == items.size() - 1) {
                holder.rootLayout.setBackgroundResource(R.drawable.ripple_effect_list_bottom);
            } else {
                holder.rootLayout.setBackgroundResource(R.drawable.ripple_effect_list_default);
            }
        }
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflates the superclass's layoutId with attachToRoot false, since the list attaches the
        // row view itself.
        VideoHolder holder = new VideoHolder(LayoutInflater.from(context).inflate(layoutId, viewGroup, false));
        holder.rootLayout = holder.fv(R.id.item_video_root);
        holder.thumbnail = holder.fv(R.id.image_thumbnail);
        holder.roundThumbnail = holder.fv(R.id.image_thumbnail_round);
        holder.durationText = holder.fv(R.id.text_duration);

        holder.lyricsLayout = holder.fv(R.id.layout_lyrics);
        holder.lyricsText = holder.fv(R.id.text_lyrics);
        holder.titleText = holder.fv(R.id.text_title);
        holder.descriptionText = holder.fv(R.id.text_description);
        holder.statusLayout = holder.fv(R.id.layout_status);
        holder.statusImage = holder.fv(R.id.image_status);
        holder.statusText = holder.fv(R.id.text_status);
        // Both callbacks re-check the position against items before reading it. A long click
        // returns true only when the listener was called, which consumes the event.
        holder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder viewHolder) {
                if (listener != null && items.size() > position) {
                    listener.OnItemClick(position, items.get(position));
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder viewHolder) {
                if (listener != null && items.size() > position) {
                    listener.OnItemLongClick(position, items.get(position));
                    return true;
                } else {
                    return false;
                }
            }
        });

        // This must come after lyricsLayout is assigned above, because the holder attaches the
        // click handler only when that view is non-null. The cast holds because the constructor
        // accepts only a VideoAdapterListener.
        holder.setOnLyricsButtonClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder viewHolder) {
                // Rejects a negative adapter position as well as one past the end of items.
                if (listener != null && position >= 0 && items.size() > position) {
                    ((VideoAdapterListener) listener).onLyricsButtonClicked(position, items.get(position));
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder viewHolder) {
                return false;
            }
        });
        return holder;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Rebinds every row so the new background mode applies at once.
     */
    public void setResultMode(boolean resultMode) {
        this.resultMode = resultMode;
        notifyDataSetChanged();
    }

    /**
     * Caches the child views looked up once in onCreateViewHolder, so binding does no view
     * lookups; the thumbnail fields are null-checked before use.
     */
    public class VideoHolder extends ReAbstractViewHolder {
        LinearLayout rootLayout;
        ImageView thumbnail, roundThumbnail;
        TextView durationText;
        LinearLayout lyricsLayout;
        TextView lyricsText;
        TextView titleText, descriptionText;
        LinearLayout statusLayout;
        ImageView statusImage;
        TextView statusText;
        OnItemViewClickListener lyricsButtonClickListener;

        public VideoHolder(View itemView) {
            super(itemView);
        }

        /**
         * Attaches the handler only if lyricsLayout is already set. The lambda reads the field at
         * click time and reports the holder's current adapter position.
         */
        public void setOnLyricsButtonClickListener(OnItemViewClickListener lyricsButtonClickListener) {
            this.lyricsButtonClickListener = lyricsButtonClickListener;
            if (this.lyricsButtonClickListener != null && lyricsLayout != null) {
                lyricsLayout.setOnClickListener(view -> {
                    this.lyricsButtonClickListener.onItemViewClick(getAdapterPosition(), this);
                });
            }
        }
    }

    /**
     * Adds a lyrics-area callback to the base item click and long-click listener.
     */
    public interface VideoAdapterListener extends ReAdapter.ReOnItemClickListener<VideoHistoryItem> {
        void onLyricsButtonClicked(int position, VideoHistoryItem item);
    }
}
