/*
 * Rebuilds a ConfigParcel from an outer header and then fields tagged with ids 1 to 4, each
 * preceded by an id and a byte size. The loop reads until the outer size is used up. After each
 * field it jumps by the stated size, so unknown ids and fields written longer than expected are
 * skipped.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/** Reads back the layout that ConfigParcel.writeToParcel writes; an absent field keeps its default. */
public final class ConfigParcelCreator implements Parcelable.Creator<ConfigParcel> {
    @Override
    public ConfigParcel createFromParcel(Parcel in) {
        in.readInt(); // outer header id
        // The size counts from just after itself. For example, a size of 20 read when the position
        // becomes 8 sets end to 28.
        int end = in.readInt() + in.dataPosition();
        ArrayList entries = null;
        boolean enabled = false;
        String label = null;
        String description = null;
        // An empty outer block leaves all four values at their defaults: null, false, null, null.
        while (in.dataPosition() < end) {
            int id = in.readInt();
            int size = in.readInt();
            int start = in.dataPosition();
            switch (id) {
                case 1: entries = in.readArrayList(ConfigParcel.class.getClassLoader()); break;
                case 2: enabled = in.readInt() != 0; break;
                case 3: label = in.readString(); break;
                case 4: description = in.readString(); break;
                default: break;
            }
            // Jumping by the declared size rather than trusting the read keeps the cursor aligned
            // even if a field's reader consumed more or fewer bytes.
            in.setDataPosition(start + size);
        }
        // Leaves the cursor exactly past this object, even if the last field overran end, so a
        // following object in the same parcel reads correctly.
        in.setDataPosition(end);
        return new ConfigParcel(entries, enabled, label, description);
    }

    @Override
    public ConfigParcel[] newArray(int size) {
        return new ConfigParcel[size];
    }
}
