/*
 * Abstract Parcelable that reports no special contents, leaving writing to subclasses.
 */
package unnamed;

import android.os.Parcelable;

/** Base of the parcels that ParcelWriter lays out. */
public abstract class ParcelBase implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
