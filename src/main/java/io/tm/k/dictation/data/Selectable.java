package io.tm.k.dictation.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable base of the rows shown in selectable lists. Holds the selected and enabled flags;
 * subclasses write their own fields after calling super.writeToParcel and read them after
 * super(in), in the same order.
 */
public class Selectable implements Parcelable {
    private boolean selected = false;
    private boolean enabled = true;

    public Selectable() {
    }

    /**
     * Reads what writeToParcel writes: selected, then enabled, each as 1 or 0.
     */
    public Selectable(Parcel in) {
        selected = in.readInt() == 1;
        enabled = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(selected ? 1 : 0);
        dest.writeInt(enabled ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
