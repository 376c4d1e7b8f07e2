/*
 * A Parcelable value made of an entry list, an enabled flag, a label and a description. equals and
 * hashCode use all four fields. writeToParcel writes them as numbered fields 1 to 4 inside one
 * header block. CREATOR is the creator the platform uses to rebuild instances.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ConfigParcel extends ParcelBase {
        public static final Parcelable.Creator<ConfigParcel> CREATOR = new ConfigParcelCreator();
        public final List entries;
        public final boolean enabled;
        public final String label;
        public final String description;

        public ConfigParcel(ArrayList entries, boolean enabled, String label, String description) {
            super();
            // Only entries is checked; label and description are stored as given.
            ArgChecks.checkNotNull(entries);
            this.entries = entries;
            this.enabled = enabled;
            this.label = label;
            this.description = description;
        }

        @Override
        public final boolean equals(Object other) {
            if (other == null) {
                return false;
            }
            if (!(other instanceof ConfigParcel)) {
                return false;
            }
            ConfigParcel o = (ConfigParcel) other;
            return this.enabled == o.enabled &&
                    Equality.equal(this.entries, o.entries) &&
                    Equality.equal(this.label, o.label) &&
                    Equality.equal(this.description, o.description);
        }

        @Override
        public final int hashCode() {
            // Hashes the same four fields that equals compares, so equal instances hash alike.
            return Arrays.hashCode(new Object[]{this.enabled, this.entries, this.label, this.description});
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            // The token returned here must reach finishHeader after the last field, which closes
            // the block.
            int header = ParcelWriter.beginHeader(dest, 20293);
            ParcelWriter.writeList(dest, 1, this.entries);
            // Field 2 is written by hand: a header with size 4, then 1 for true or 0 for false.
            ParcelWriter.writeHeader(dest, 2, 4);
            dest.writeInt(this.enabled ? 1 : 0);
            ParcelWriter.writeString(dest, 3, this.label);
            ParcelWriter.writeString(dest, 4, this.description);
            ParcelWriter.finishHeader(dest, header);
        }
}
