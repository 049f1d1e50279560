/*
 * Binds a shared list of BookmarkItem rows that show Korean lyrics, an optional bracketed
 * romanization, and English lyrics that appear only while the item's hint flag is on.
 * onCreateViewHolder looks up each row's views once and wires cell, more and bookmark clicks to
 * the listener held by the base adapter. onBindViewHolder then styles each row from its position,
 * the header flags of it and its neighbour, and three adapter fields. setDeleteIndex and
 * setCurrIndex store a position and ask the view to rebind, while setKoreanRomanization only
 * stores its flag, so callers must trigger a rebind themselves before the change shows.
 */
package io.tm.k.dictation.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import io.tm.k.dictation.R;
import io.tm.k.dictation.data.BookmarkItem;

import java.util.ArrayList;

import net.crizin.KoreanRomanizer;

public class BookmarkAdapter extends ReSelectableAdapter<BookmarkItem, BookmarkAdapter.BookmarkHolder> {

    private Context context;
    /**
     * This holds the same list object the caller passed in, not a copy, so later binds and clicks
     * read whatever the caller has since changed in it; the constructor replaces the initial empty
     * list.
     */
    private ArrayList<BookmarkItem> items = new ArrayList<BookmarkItem>();
    /**
     * Position whose row plays the bookmark-off animation, used only in layouts without the on
     * animation; -1 matches no row.
     */
    private int deleteIndex = -1;
    /**
     * Position of the row marked as current, which swaps the player button icon and backgrounds;
     * -1 matches no row.
     */
    private int currIndex = -1;
    private boolean isKoreanRomanization = false;

    /**
     * The casts to BookmarkAdapterListener in the click handlers rely on the listener stored here.
     */
    public BookmarkAdapter(Context context, int layoutId, ArrayList<BookmarkItem> items, BookmarkAdapterListener listener) {
        super(layoutId, items, context);
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(BookmarkHolder bookmarkHolder, int position) {
        BookmarkItem item = items.get(position);

        // FrontLayout
        if (bookmarkHolder.frontLayout != null) {

            // Four cases pick the row's rounded background: a lone row, the first row, the last
            // row and any middle row; with three items, position 0 gets the top or default
            // drawable, 1 the default and 2 the bottom one with its divider hidden.
            if (items.size() == 1) {
                bookmarkHolder.line.setVisibility(View.GONE);

                // With a first-section header, a lone row takes the bottom drawable and the header
                // shows the video title; without one it takes the "one" drawable.
                if (bookmarkHolder.firstSectionLayout != null) {
                    bookmarkHolder.frontLayout.setBackgroundResource(R.drawable.ripple_effect_list_bottom);
                    if (bookmarkHolder.backgroundLayout != null)
                        bookmarkHolder.backgroundLayout.setBackgroundResource(R.drawable.background_list_bottom);
                    // The title is set only when non-empty, so an empty title leaves whatever text
                    // the recycled view had before.
                    if (!TextUtils.isEmpty(item.getVideoTitle()))
                        bookmarkHolder.firstSectionText.setText(item.getVideoTitle());
                    bookmarkHolder.firstSectionLayout.setVisibility(View.VISIBLE);
                    bookmarkHolder.sectionLayout.setVisibility(View.GONE);
                } else {
                    bookmarkHolder.frontLayout.setBackgroundResource(R.drawable.ripple_effect_list_one);
                    if (bookmarkHolder.backgroundLayout != null)
                        bookmarkHolder.backgroundLayout.setBackgroundResource(R.drawable.background_list_one);
                }
            } else if (position == 0) {

                if (bookmarkHolder.firstSectionLayout != null) {
                    bookmarkHolder.frontLayout.setBackgroundResource(R.drawable.ripple_effect_list_default);
                    if (bookmarkHolder.backgroundLayout != null)
                        bookmarkHolder.backgroundLayout.setBackgroundResource(R.drawable.background_list_default);
                    if (!TextUtils.isEmpty(item.getVideoTitle()))
                        bookmarkHolder.firstSectionText.setText(item.getVideoTitle());
                    bookmarkHolder.firstSectionLayout.setVisibility(View.VISIBLE);
                    bookmarkHolder.sectionLayout.setVisibility(View.GONE);

                    // The divider is hidden when the next item is a header, so no line is drawn
                    // directly above a section header.
                    if (position + 1 < items.size()) {
                        BookmarkItem nextItem = items.get(position + 1);
                        if (nextItem.isHeader())
                            bookmarkHolder.line.setVisibility(View.GONE);
                        else
                            bookmarkHolder.line.setVisibility(View.VISIBLE);
                    } else
                        bookmarkHolder.line.setVisibility(View.VISIBLE);
                } else {
                    bookmarkHolder.frontLayout.setBackgroundResource(R.drawable.ripple_effect_list_top);
                    if (bookmarkHolder.backgroundLayout != null)
                        bookmarkHolder.backgroundLayout.setBackgroundResource(R.drawable.background_list_top);
                    bookmarkHolder.line.setVisibility(View.VISIBLE);
                }
            } else if (position == items.size() - 1) {

                // On the last row only a header item shows the section header, and the divider is
                // hidden because no row follows.
                if (bookmarkHolder.firstSectionLayout != null) {
                    bookmarkHolder.firstSectionLayout.setVisibility(View.GONE);
                    if (item.isHeader()) {
                        bookmarkHolder.sectionText.setText(item.getVideoTitle());
                        bookmarkHolder.sectionLayout.setVisibility(View.VISIBLE);
                    } else
                        bookmarkHolder.sectionLayout.setVisibility(View.GONE);
                }
                bookmarkHolder.frontLayout.setBackgroundResource(R.drawable.ripple_effect_list_bottom);
                if (bookmarkHolder.backgroundLayout != null)
                    bookmarkHolder.backgroundLayout.setBackgroundResource(R.drawable.background_list_bottom);
                bookmarkHolder.line.setVisibility(View.GONE);
            } else {

                if (bookmarkHolder.firstSectionLayout != null) {
                    bookmarkHolder.firstSectionLayout.setVisibility(View.GONE);
                    if (item.isHeader()) {
                        bookmarkHolder.sectionText.setText(item.getVideoTitle());
                        bookmarkHolder.sectionLayout.setVisibility(View.VISIBLE);
                    } else
                        bookmarkHolder.sectionLayout.setVisibility(View.GONE);

                    // Same divider rule as the first row; layouts without section headers always
                    // show the divider on middle rows.
                    if (position + 1 < items.size()) {
                        BookmarkItem nextItem = items.get(position + 1);
                        if (nextItem.isHeader())
                            bookmarkHolder.line.setVisibility(View.GONE);
                        else
                            bookmarkHolder.line.setVisibility(View.VISIBLE);
                    } else
                        bookmarkHolder.line.setVisibility(View.VISIBLE);
                } else
                    bookmarkHolder.line.setVisibility(View.VISIBLE);
                bookmarkHolder.frontLayout.setBackgroundResource(R.drawable.ripple_effect_list_default);
                if (bookmarkHolder.backgroundLayout != null)
                    bookmarkHolder.backgroundLayout.setBackgroundResource(R.drawable.background_list_default);
            }
        }

        // Hint
        if (bookmarkHolder.hintImage != null)
            bookmarkHolder.hintImage.setImageResource(item.isShowHint() ? R.drawable.ic_eye_open_blue_24 : R.drawable.ic_eye_close_gray_24);


        // getKrLyrics and getEnLyrics are trimmed with no null check, so both must be non-null for
        // every item.
        bookmarkHolder.krLyricsText.setText(item.getKrLyrics().trim());

        if (bookmarkHolder.romanizeText != null) {
            String krLyrics = item.getKrLyrics().trim();
            // Romanization shows only when enabled and the trimmed Korean text holds at least one
            // Hangul jamo or syllable; a stored romanized lyric wins over computing one, and
            // either is wrapped in brackets, so a stored "saranghae" displays as "[saranghae]".
            if (isKoreanRomanization && krLyrics.matches(".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*")) {
                try {
                    String roman = TextUtils.isEmpty(item.getRmLyrics()) ?
                            "[" + KoreanRomanizer.romanize(krLyrics).toLowerCase() + "]" :
                            "[" + item.getRmLyrics() + "]";
                    bookmarkHolder.romanizeText.setText(roman);

                    bookmarkHolder.romanizeText.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    // If romanizing throws, the line is hidden rather than left showing text from
                    // an earlier bind.
                    bookmarkHolder.romanizeText.setVisibility(View.GONE);
                    e.printStackTrace();
                }

            } else {
                bookmarkHolder.romanizeText.setVisibility(View.GONE);
            }
        }


        // The English line and the hint icon both follow isShowHint, so flipping the flag and
        // rebinding shows or hides the translation.
        bookmarkHolder.enLyricsText.setVisibility(item.isShowHint() ? View.VISIBLE : View.GONE);
        bookmarkHolder.enLyricsText.setText(item.getEnLyrics().trim());

        // The animated toggle is used only when the layout has the on animation; otherwise the row
        // shows a static icon plus the delete animation below.
        if (bookmarkHolder.bookmarkOnLottie != null) {
            bookmarkHolder.bookmarkImage.setVisibility(View.VISIBLE);
            bookmarkHolder.bookmarkImage.setImageResource(item.isBookmarked() ? R.drawable.ic_bookmark_on_blue_24 : R.drawable.ic_bookmark_off_gray_24);
            // This replaces any click listener set on bookmarkButton in onCreateViewHolder, so
            // layouts with the "on" animation report clicks through here instead. The lambda keeps
            // the item from bind time; the position is read at click time.
            bookmarkHolder.bookmarkButton.setOnClickListener(view -> {
                // The animation is chosen from the item's flag at click time; this code never
                // flips the flag, so repeated clicks keep playing the same animation unless the
                // listener or caller updates the item.
                if (item.isBookmarked()) {
                    bookmarkHolder.bookmarkOffLottie.setVisibility(View.VISIBLE);
                    // Clearing listeners first stops listeners from earlier clicks, possibly on a
                    // recycled holder, from piling up and firing again on this run.
                    bookmarkHolder.bookmarkOffLottie.removeAllAnimatorListeners();
                    bookmarkHolder.bookmarkOffLottie.addAnimatorListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            // Hiding the other animation and the static icon at start leaves only
                            // the playing animation visible.
                            bookmarkHolder.bookmarkOnLottie.setVisibility(View.GONE);
                            bookmarkHolder.bookmarkImage.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // At the end the static icon takes the new state and the animation
                            // view is hidden again.
                            bookmarkHolder.bookmarkImage.setImageResource(R.drawable.ic_bookmark_off_gray_24);
                            bookmarkHolder.bookmarkImage.setVisibility(View.VISIBLE);
                            bookmarkHolder.bookmarkOffLottie.setVisibility(View.GONE);
                        }
                    });
                    bookmarkHolder.bookmarkOffLottie.playAnimation();
                } else {
                    bookmarkHolder.bookmarkOnLottie.setVisibility(View.VISIBLE);
                    bookmarkHolder.bookmarkOnLottie.removeAllAnimatorListeners();
                    bookmarkHolder.bookmarkOnLottie.addAnimatorListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            bookmarkHolder.bookmarkOffLottie.setVisibility(View.GONE);
                            bookmarkHolder.bookmarkImage.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            bookmarkHolder.bookmarkImage.setImageResource(R.drawable.ic_bookmark_on_blue_24);
                            bookmarkHolder.bookmarkImage.setVisibility(View.VISIBLE);
                            bookmarkHolder.bookmarkOnLottie.setVisibility(View.GONE);
                        }
                    });
                    bookmarkHolder.bookmarkOnLottie.playAnimation();
                }
                // The position is checked because getAdapterPosition returns -1 while a row is
                // being removed or laid out, and the list may have shrunk since bind.
                int pos = bookmarkHolder.getAdapterPosition();
                if (listener != null && pos >= 0 && items.size() > pos) ((BookmarkAdapterListener) listener).onBookmarkButtonClicked(pos, items.get(pos));
            });
        } else if (bookmarkHolder.bookmarkImage != null) {
            // The row at deleteIndex swaps its static icon for the off animation and plays it;
            // every other row shows the static icon, which also resets recycled views.
            boolean isDeleted = (deleteIndex == position);
            bookmarkHolder.bookmarkImage.setVisibility(isDeleted ? View.GONE : View.VISIBLE);
            bookmarkHolder.bookmarkOffLottie.setVisibility(isDeleted ? View.VISIBLE : View.GONE);
            if (isDeleted)
                bookmarkHolder.bookmarkOffLottie.playAnimation();
        }

        // Play Layout
        if (bookmarkHolder.playerLayout != null)
            bookmarkHolder.playerLayout.setBackgroundResource(position == currIndex ? R.drawable.ripple_effect_gray2 : R.drawable.ripple_effect_gray3);
        // The current row gets the music icon on a gray3 circle and other rows the play icon on
        // gray2, while the player layout above uses the opposite pair.
        if (bookmarkHolder.playerPlayButton != null) {
            bookmarkHolder.playerPlayButton.setImageResource(position == currIndex ? R.drawable.ic_music_gray_24 : R.drawable.ic_play_gray_24);
            bookmarkHolder.playerPlayButton.setBackgroundResource(position == currIndex ? R.drawable.ripple_effect_gray3_circle : R.drawable.ripple_effect_gray2_circle);
        }
    }

    @Override
    public BookmarkHolder onCreateViewHolder(ViewGroup parent, int ignore) {
        // Every row is inflated from the single layoutId, so the view type is ignored; the null
        // checks in onBindViewHolder let a layout leave out any of these views.
        BookmarkHolder holder = new BookmarkHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
        holder.frontLayout = holder.fv(R.id.layout_front);
        holder.backgroundLayout = holder.fv(R.id.layout_background);
        holder.line = holder.fv(R.id.view_line);
        holder.hintImage = holder.fv(R.id.image_hint);
        holder.moreButton = holder.fv(R.id.button_more);
        holder.bookmarkButton = holder.fv(R.id.button_bookmark);
        holder.krLyricsText = holder.fv(R.id.text_lyrics_kr);
        holder.romanizeText = holder.fv(R.id.text_lyrics_kr_romanize);
        holder.enLyricsText = holder.fv(R.id.text_lyrics_en);
        holder.bookmarkImage = holder.fv(R.id.image_bookmark);
        holder.bookmarkOnLottie = holder.fv(R.id.lottie_bookmark_on);
        holder.bookmarkOffLottie = holder.fv(R.id.lottie_bookmark_off);
        holder.firstSectionLayout = holder.fv(R.id.layout_section_first);
        holder.sectionLayout = holder.fv(R.id.layout_section);
        holder.firstSectionText = holder.fv(R.id.text_section_first);
        holder.sectionText = holder.fv(R.id.text_section);
        holder.playerPlayButton = holder.fv(R.id.button_player_play);
        holder.playerLayout = holder.fv(R.id.layout_bookmark_player);

        // A long click returns true only when it is forwarded to the listener, consuming the
        // event; otherwise false lets it pass on.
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

                if (items.size() > pos) {
                    listener.OnItemLongClick(pos, items.get(pos));
                    return true;
                }

                return false;
            }
        });
        // This must run after moreButton and bookmarkButton are assigned above, because each
        // setter returns early when its button is null and would never attach a click.
        holder.setOnMoreButtonClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int pos, ReAbstractViewHolder holder) {
                if (listener == null)
                    return;

                if (pos >= 0 && items.size() > pos)
                    ((BookmarkAdapterListener) listener).onMoreButtonClicked(pos, items.get(pos));
            }

            @Override
            public boolean onItemViewLongClick(int pos, ReAbstractViewHolder holder) {
                return false;
            }
        });
        // Both this handler and the one set in onBindViewHolder call onBookmarkButtonClicked with
        // the same bounds check on the position.
        holder.setOnBookmarkButtonClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int pos, ReAbstractViewHolder holder) {
                if (listener == null)
                    return;

                if (pos >= 0 && items.size() > pos)
                    ((BookmarkAdapterListener) listener).onBookmarkButtonClicked(pos, items.get(pos));
            }

            @Override
            public boolean onItemViewLongClick(int pos, ReAbstractViewHolder holder) {
                return false;
            }
        });
        return holder;
    }

    /**
     * A non-negative position is reported as a removal at that slot without rebinding every row; a
     * negative one clears the marker and rebinds all rows, so no off animation stays visible.
     */
    public void setDeleteIndex(int pos) {
        deleteIndex = pos;
        if (pos < 0)
            notifyDataSetChanged();
        else
            notifyItemRemoved(pos);
    }

    /**
     * Every row is rebound because both the old and the new current row must change their icons.
     */
    public void setCurrIndex(int pos) {
        currIndex = pos;
        notifyDataSetChanged();
    }

    /**
     * Rows already bound keep their romanization state until they are bound again.
     */
    public void setKoreanRomanization(boolean isUse) {
        isKoreanRomanization = isUse;
    }

    /**
     * Ids equal positions, so an item's id changes whenever rows before it are inserted or
     * removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Any of these view fields may be null when the inflated layout lacks that view.
     */
    public class BookmarkHolder extends ReAbstractViewHolder{

        LinearLayout frontLayout;
        LinearLayout backgroundLayout;
        View line;
        ImageView hintImage;
        ImageButton moreButton;
        LinearLayout bookmarkButton;
        TextView krLyricsText;
        TextView romanizeText;
        TextView enLyricsText;
        ImageView bookmarkImage;
        LottieAnimationView bookmarkOnLottie;
        LottieAnimationView bookmarkOffLottie;
        LinearLayout firstSectionLayout;
        LinearLayout sectionLayout;
        TextView firstSectionText;
        TextView sectionText;
        ImageButton playerPlayButton;
        LinearLayout playerLayout;

        /**
         * Set through the setters below, which must run after the matching view field is assigned.
         */
        OnItemViewClickListener moreButtonClickListener;
        OnItemViewClickListener bookmarkButtonClickListener;

        public BookmarkHolder(View itemView) {
            super(itemView);
        }

        public void setOnMoreButtonClickListener(OnItemViewClickListener listener) {
            moreButtonClickListener = listener;

            if (moreButtonClickListener == null || moreButton == null)
                return;

            // The position is read at click time and may be -1 for a row being removed; the
            // adapter's handlers check for that.
            moreButton.setOnClickListener(v -> moreButtonClickListener.onItemViewClick(getAdapterPosition(), this));
        }

        public void setOnBookmarkButtonClickListener(OnItemViewClickListener listener) {
            bookmarkButtonClickListener = listener;
            if (bookmarkButtonClickListener == null || bookmarkButton == null)
                return;

            bookmarkButton.setOnClickListener(v -> bookmarkButtonClickListener.onItemViewClick(getAdapterPosition(), this));
        }
    }

    /**
     * Adds the two per-row button callbacks to the base item click and long-click callbacks.
     */
    public interface BookmarkAdapterListener extends ReAdapter.ReOnItemClickListener<BookmarkItem> {
        void onMoreButtonClicked(int pos, BookmarkItem item);
        void onBookmarkButtonClicked(int pos, BookmarkItem item);
    }
}
