/*
 * Binds lyric lines to list rows and marks each line as corrected, wrongly chosen or just
 * correctly chosen. onBindViewHolder draws a row from the item's corrected flag and from the
 * adapter-wide incorrectIndex, correctIndex and playMode values. When romanization is on, it also
 * appends a romanized reading to lines with Korean text. The setters change those values and then
 * request a redraw, so callers should change this state only through them. Taps and long presses
 * on a row go to the listener with the row position and its item.
 */
package io.tm.k.dictation.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;

import io.tm.k.dictation.R;
import io.tm.k.dictation.data.LyricsDataItem;

import java.util.ArrayList;

import net.crizin.KoreanRomanizer;

public class LyricsAdapter extends ReSelectableAdapter<LyricsDataItem, LyricsAdapter.LyricsHolder> {
    private Context context;
    private ArrayList<LyricsDataItem> items;
    private ArrayList<String> correctList = new ArrayList<>();
    /**
     * Row drawn in red, or -1 for none; setting it clears correctIndex, and setting correctIndex
     * clears it.
     */
    private int incorrectIndex = -1;
    private int correctIndex = -1;
    /**
     * Counts the lines moved to the top by setCorrectIndex in random mode, and is also the target
     * position of the next such move.
     */
    private int correctCount = 0;
    private boolean playMode = true;
    private boolean isKoreanRomanization = false;

    public interface LyricsAdapterListener extends ReOnItemClickListener<LyricsDataItem> {}

    public LyricsAdapter(Context context, int layoutId, ArrayList<LyricsDataItem> items, LyricsAdapterListener listener) {
        super(layoutId, items, context);
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    public void onBindViewHolder(final LyricsHolder holder, final int position) {
        LyricsDataItem item = items.get(position);
        String lyrics = item.getLyrics();

        // The regex matches when the text holds at least one Hangul jamo or syllable, so lines
        // with no Korean text never get a bracketed reading.
        if (isKoreanRomanization && lyrics.matches(".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*")) {
            try {
                // A stored reading wins; only when it is null or empty is one generated,
                // lowercased, from the whole line including any non-Korean part.
                if (TextUtils.isEmpty(item.getRmLyrics())) {
                    lyrics += " [" + KoreanRomanizer.romanize(lyrics).toLowerCase() + "]";
                } else {
                    lyrics += " [" + item.getRmLyrics() + "]";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        holder.lyricsText.setText(lyrics);

        // Holders are reused, so every bind resets background, text color and enabled state; a
        // corrected row turns green with white text and ignores taps.
        holder.root.setBackgroundResource(item.isCorrected() ? R.drawable.ripple_effect_green_round : R.drawable.ripple_effect_gray2_round);
        holder.lyricsText.setTextColor(ContextCompat.getColor(context, (item.isCorrected()) ? R.color.white_a_100: R.color.black_a_100));
        holder.root.setEnabled(!item.isCorrected());

        // This overrides the colors set above: in play mode the wrong row keeps black text on a
        // red outline, otherwise it is filled red with white text.
        if (position == incorrectIndex) {
            holder.root.setBackgroundResource((playMode) ? R.drawable.ripple_effect_gray2_red_stroke : R.drawable.ripple_effect_red_round);
            holder.lyricsText.setTextColor(ContextCompat.getColor(context, (playMode) ? R.color.black_a_100: R.color.white_a_100));
        }

        // The else branch hides the sparks on every other row, so a recycled holder does not keep
        // showing them.
        if (position == correctIndex) {
            holder.sparkUpLottie.setVisibility(View.VISIBLE);
            holder.sparkDownLottie.setVisibility(View.VISIBLE);
            holder.sparkUpLottie.playAnimation();
            holder.sparkDownLottie.playAnimation();
        } else {
            holder.sparkUpLottie.setVisibility(View.GONE);
            holder.sparkDownLottie.setVisibility(View.GONE);
        }
    }

    public LyricsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LyricsHolder holder = new LyricsHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));

        holder.root = holder.fv(R.id.item_lyrics_root);
        holder.lyricsText = holder.fv(R.id.text_lyrics);
        holder.sparkUpLottie = holder.fv(R.id.lottie_spark_up);
        holder.sparkUpLottie.setVisibility(View.GONE);
        // Each animation shows its view while it plays and hides it when it ends, so the sparks
        // disappear on their own after one run.
        holder.sparkUpLottie.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                holder.sparkUpLottie.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                holder.sparkUpLottie.setVisibility(View.GONE);
            }
        });

        holder.sparkDownLottie = holder.fv(R.id.lottie_spark_down);
        holder.sparkDownLottie.setVisibility(View.GONE);
        holder.sparkDownLottie.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                holder.sparkDownLottie.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                holder.sparkDownLottie.setVisibility(View.GONE);
            }
        });

        holder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder holder) {
                // The size check drops taps whose position lies past the end of the list, for
                // instance after items were removed.
                if (listener != null && items.size() > position) {
                    listener.OnItemClick(position, items.get(position));
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder holder) {
                // Returning true marks the long press as consumed; false leaves it unhandled.
                if (listener != null && items.size() > position) {
                    listener.OnItemLongClick(position, items.get(position));
                    return true;
                }
                return false;
            }
        });
        return holder;
    }

    public class LyricsHolder extends ReAbstractViewHolder {
        FrameLayout root;
        TextView lyricsText;
        LottieAnimationView sparkUpLottie;
        LottieAnimationView sparkDownLottie;

        ReAbstractViewHolder.OnItemViewClickListener addButtonClickListener;
        ReAbstractViewHolder.OnItemViewClickListener deleteButtonClickListener;

        public LyricsHolder(View v) {
            super(v);
        }
    }

    public void setKoreanRomanization(boolean isKoreanRomanization) {
        this.isKoreanRomanization = isKoreanRomanization;
    }

    public void setIncorrectIndex(int index) {
        incorrectIndex = index;
        // Only one marker is active at a time; passing -1 removes the red mark.
        correctIndex = -1;
        notifyDataSetChanged();
    }

    /**
     * With -1, both markers and the counter reset and every row is redrawn. With random set, the
     * row is animated to position correctCount and correctIndex becomes that target: index 5 with
     * correctCount 2 moves row 5 to row 2, sets correctIndex to 2 and raises correctCount to 3.
     * Only the move is announced; the list itself is not reordered here. Without random,
     * correctIndex is stored and no redraw is requested.
     */
    public void setCorrectIndex(boolean random, int index) {
        correctIndex = index;
        incorrectIndex = -1;
        if (correctIndex == -1) {
            correctCount = 0;
            notifyDataSetChanged();
        } else if (random) {
            notifyItemMoved(index, correctIndex = correctCount);
            correctCount++;
        }
    }

    public int getCorrectCount() {
        return correctCount;
    }

    public void setPlayMode(boolean playMode) {
        this.playMode = playMode;
        // Clearing correctIndex keeps the full redraw from replaying the spark animation.
        correctIndex = -1;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes whenever rows move.
        return position;
    }
}
