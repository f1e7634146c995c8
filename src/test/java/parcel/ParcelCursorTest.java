/*
 * Writes tagged int fields into an android Parcel, one of them holding a nested cursor, then reads
 * them back through a second ParcelCursor, checking that a tag not found yields the default passed
 * as the first argument of readInt.
 */
package parcel;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelCursorTest {
    @Test public void intFieldsByTagWithDefaultAndNestedCursor() {
        Parcel p = Parcel.obtain();
        // The writer gets 0 as its third argument; each reader gets p.dataSize(), so it spans
        // everything written.
        ParcelCursor w = new ParcelCursor(p, 0, 0, "");
        w.writeIntField(7, 1);
        w.beginField(2);
        ParcelBase n = w.beginNested();
        n.writeIntField(42, 5);
        n.finishField();
        w.finishField();
        w.writeIntField(9, 3);
        w.finishField();

        ParcelCursor r = new ParcelCursor(p, 0, p.dataSize(), "");
        assertEquals(7, r.readInt(-1, 1));
        r.seekField(2);
        ParcelBase rn = r.beginNested();
        assertEquals(42, rn.readInt(-1, 5));
        // Tag 3 exists only outside the nested field, so the nested cursor returns the default.
        assertEquals(-2, rn.readInt(-2, 3)); // the nested cursor ends with its field
        assertEquals(9, r.readInt(-1, 3));
        // Tag 4 was never written, so the default -3 comes back.
        assertEquals(-3, r.readInt(-3, 4));
        p.recycle();
    }

    @Test public void tagsAreFoundOnlyInWrittenOrder() {
        Parcel p = Parcel.obtain();
        ParcelCursor w = new ParcelCursor(p, 0, 0, "");
        w.writeIntField(7, 1);
        w.writeIntField(9, 2);
        w.finishField();
        ParcelCursor r = new ParcelCursor(p, 0, p.dataSize(), "");
        assertEquals(9, r.readInt(-1, 2));
        // Reading tag 2 has moved past tag 1, so tag 1 is not found and the default comes back.
        assertEquals(-1, r.readInt(-1, 1));
        p.recycle();
    }
}
