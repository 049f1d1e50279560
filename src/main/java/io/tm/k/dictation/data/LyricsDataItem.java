/*
 * Holds one lyric line in memory, with its position, its lyrics and rm texts and a flag for
 * whether it was corrected, and passes it between components as a Parcelable. It has no database
 * methods, so it exists only in memory and in parcels.
 */
package io.tm.k.dictation.data;

import android.os.Parcel;
import android.os.Parcelable;

public class LyricsDataItem extends TableObject {
    public static final Parcelable.Creator<LyricsDataItem> CREATOR = new Parcelable.Creator<LyricsDataItem>() {
        @Override
        public LyricsDataItem createFromParcel(Parcel source) {
            return new LyricsDataItem(source);
        }

        @Override
        public LyricsDataItem[] newArray(int size) {
            return new LyricsDataItem[size];
        }
    };
    private int index;
    private String lyrics;
    private String rmLyrics;
    /**
     * Starts false; it travels through a parcel as an int, 1 for true and 0 for false.
     */
    private boolean corrected = false;

    public LyricsDataItem() {
    }

    /**
     * Reads superclass state first and then the fields in writeToParcel's order; any int other
     * than 1 comes back as not corrected.
     */
    public LyricsDataItem(Parcel in) {
        super(in);
        index = in.readInt();
        lyrics = in.readString();
        rmLyrics = in.readString();
        corrected = (in.readInt() == 1);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(index);
        dest.writeString(lyrics);
        dest.writeString(rmLyrics);
        dest.writeInt(corrected ? 1 : 0);
    }

    public int getIndex() {
        return index;
    }

    public LyricsDataItem setIndex(int index) {
        this.index = index;
        return this;
    }

    public String getLyrics() {
        return lyrics;
    }

    public LyricsDataItem setLyrics(String lyrics) {
        this.lyrics = lyrics;
        return this;
    }

    public String getRmLyrics() {
        return rmLyrics;
    }

    public LyricsDataItem setRmLyrics(String rmLyrics) {
        this.rmLyrics = rmLyrics;
        return this;
    }

    public boolean isCorrected() {
        return corrected;
    }

    public LyricsDataItem setCorrected(boolean corrected) {
        this.corrected = corrected;
        return this;
    }
}
