package parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import b.f_2;

/**
 * Writes and scans entries that each begin with an int size, covering the whole entry including
 * its header, then an int field id.
 */
public final class ParcelWriter extends s.a_2 {
    public final Parcel parcel;
    /**
     * Stays -1 until e reads an entry header.
     */
    public int currentId = -1;
    /**
     * -1 means no entry is open yet. h skips back-patching while this is negative, so a negative
     * field id never gets its size written.
     */
    public int currentKey = -1;
    public final String prefix;
    public final SparseIntArray offsets = new SparseIntArray();
    public int position;
    public final int start;
    public final int end;

    public ParcelWriter(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new f_2(), new f_2(), new f_2());
    }

    public ParcelWriter(Parcel parcel, int start, int end, String prefix, f_2 keys, f_2 values, f_2 ids) {
        super(keys, values, ids);
        this.parcel = parcel;
        this.start = start;
        this.end = end;
        this.position = start;
        this.prefix = prefix;
    }

    @Override
    public final ParcelWriter a() {
        Parcel parcel = this.parcel;
        // The child starts at the current data position and adds two spaces of prefix per level.
        // It keeps the parent's end when nothing has been consumed yet.
        return new ParcelWriter(parcel, parcel.dataPosition(), this.position == this.start ? this.end : this.position, this.prefix + "  ", this.a, this.b, this.c);
    }

    // Walks the entries from the current position until the requested field id is reached.
    @Override
    public final boolean e(int fieldId) {
        while (this.position < this.end) {
            int current = this.currentId;
            if (current == fieldId) {
                return true;
            }
            if (String.valueOf(current).compareTo(String.valueOf(fieldId)) > 0) {
                return false;
            }
            Parcel parcel = this.parcel;
            // Reads the next header; adding its size lands on the following header.
            parcel.setDataPosition(this.position);
            int size = parcel.readInt();
            this.currentId = parcel.readInt();
            this.position += size;
        }
        // At the end, true only if the last header read carries the requested id.
        return this.currentId == fieldId;
    }

    // Writes the size of the previous entry into its header and opens a new entry.
    @Override
    public final void h(int fieldId) {
        int previous = this.currentKey;
        SparseIntArray sparseIntArray = this.offsets;
        Parcel parcel = this.parcel;
        // Patches the previous entry's size as the distance from its size int to here. An entry at
        // 100 with 12 payload bytes gets 20.
        if (previous >= 0) {
            int offset = sparseIntArray.get(previous);
            int dataPosition = parcel.dataPosition();
            parcel.setDataPosition(offset);
            parcel.writeInt(dataPosition - offset);
            parcel.setDataPosition(dataPosition);
        }
        this.currentKey = fieldId;
        // Writes a 0 size placeholder, which h patches when the next entry opens.
        sparseIntArray.put(fieldId, parcel.dataPosition());
        parcel.writeInt(0);
        parcel.writeInt(fieldId);
    }
}
