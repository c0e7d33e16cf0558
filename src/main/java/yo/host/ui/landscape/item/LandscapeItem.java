/*
 * A Parcelable holding only the landscape id. writeToParcel writes that one string and CREATOR
 * reads it back in the same order, so the two must change together.
 */
package yo.host.ui.landscape.item;

import android.os.Parcel;
import android.os.Parcelable;

/** A landscape as a screen hands it to another: its id. */
public class LandscapeItem implements Parcelable {
    public String landscapeId;

    public LandscapeItem(String landscapeId) {
        this.landscapeId = landscapeId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(landscapeId);
    }

    /**
     * Parcelable requires newArray for typed arrays.
     */
    public static final Creator<LandscapeItem> CREATOR = new Creator<LandscapeItem>() {
        @Override
        public LandscapeItem createFromParcel(Parcel in) {
            return new LandscapeItem(in.readString());
        }

        @Override
        public LandscapeItem[] newArray(int size) {
            return new LandscapeItem[size];
        }
    };
}
