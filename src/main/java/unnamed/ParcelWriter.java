/*
 * Writes the tagged layout that ConfigParcelCreator reads. Each field is an int id and an int byte
 * size followed by its data. The size is unknown until the data is written, so beginHeader writes
 * a zero placeholder and finishHeader patches it. Calls must pair in that order, with nothing else
 * writing between them except the field's data.
 */
package unnamed;

import android.os.Parcel;

import java.util.List;

/**
 * Writes a parcel as fields, each an id and a size header followed by its data, inside an outer
 * header whose size finishHeader fills in.
 */
public final class ParcelWriter {
    private ParcelWriter() {}

    public static void writeHeader(Parcel dest, int id, int size) {
        dest.writeInt(id);
        dest.writeInt(size);
    }

    /** Writes the header with a size to come; returns the position where its data starts. */
    public static int beginHeader(Parcel dest, int id) {
        // The returned position sits right after the size int, which is where the reader starts
        // counting.
        writeHeader(dest, id, 0);
        return dest.dataPosition();
    }

    /** Fills in the size of the header that beginHeader returned. */
    public static void finishHeader(Parcel dest, int start) {
        int end = dest.dataPosition();
        // The size int is the four bytes just before start, so stepping back four overwrites the
        // placeholder.
        dest.setDataPosition(start - 4);
        // For example, data begun at 8 and ending at 20 records a size of 12.
        dest.writeInt(end - start);
        // Restores the cursor to the end so the next field appends after this one.
        dest.setDataPosition(end);
    }

    /** A null string is left out. */
    public static void writeString(Parcel dest, int id, String value) {
        // Writing no header at all makes the reader keep its default of null for this id.
        if (value == null) {
            return;
        }
        int start = beginHeader(dest, id);
        dest.writeString(value);
        finishHeader(dest, start);
    }

    /**
     * Unlike writeString, a null list is still written with a header.
     */
    public static void writeList(Parcel dest, int id, List list) {
        int start = beginHeader(dest, id);
        dest.writeList(list);
        finishHeader(dest, start);
    }
}
