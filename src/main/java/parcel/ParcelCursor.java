/*
 * Writes and reads tag-delimited fields on one Parcel. Each field is a length int, then the tag
 * int, then the value; the length spans all three and is back-filled when the field is finished.
 * Reading walks these headers from nextFieldPos up to endPos, jumping by each stored length until
 * a tag matches, and a nested cursor is bounded to the region of the field it starts in.
 */
package parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

/**
 * 在Parcel上按字段读写的光标
 */
public class ParcelCursor extends ParcelBase {

    public final Parcel parcel;

    // 下一个字段的位置，相对parcel的下标
    public int nextFieldPos;

    // 当前的tag
    public int currentTag = -1;

    // 存放各段的偏移
    public final SparseIntArray offsets = new SparseIntArray();

    public final int startPos;

    public final int endPos;

    public final String indent;

    public ParcelCursor(Parcel parcel, int startPos, int endPos, String indent) {
        this.parcel = parcel;
        this.startPos = startPos;
        this.nextFieldPos = startPos;
        this.endPos = endPos;
        this.indent = indent;
    }

    @Override
    public void finishField() {
        // currentTag starts at -1, so the first beginField has no earlier field to back-fill.
        if (currentTag >= 0) {
            int offset = offsets.get(currentTag);
            int pos = parcel.dataPosition();
            parcel.setDataPosition(offset);
            // Example: a field that starts at 100 and holds one int ends at 112, so 12 is written
            // at 100 and the position returns to 112.
            parcel.writeInt(pos - offset);
            parcel.setDataPosition(pos);
        }
    }

    @Override
    public ParcelBase beginNested() {
        return new ParcelCursor(parcel, parcel.dataPosition(),
                (nextFieldPos == startPos ? endPos : nextFieldPos), indent + "  ");
    }

    /**
     * 使得当前的dataPosition置于合适的位置，读取指定tag的字段
     */
    @Override
    public boolean seekField(int tag) {
        int pos = -1;
        while (nextFieldPos < endPos) {
            parcel.setDataPosition(nextFieldPos);
            int len = parcel.readInt();
            int realTag = parcel.readInt();
            // nextFieldPos moves past the whole field before the tag check and never moves back,
            // so seeking a tag that has already been passed returns false.
            nextFieldPos += len;
            if (realTag == tag) {
                pos = parcel.dataPosition();
                break;
            }
        }
        if (pos == -1) {
            return false;
        } else {
            // On a match the position is just after the tag, at the start of the value.
            parcel.setDataPosition(pos);
            return true;
        }
    }

    @Override
    public void beginField(int tag) {
        finishField();
        currentTag = tag;
        // Records where the length int goes so finishField can back-fill it; reusing a tag
        // overwrites the earlier offset.
        offsets.put(tag, parcel.dataPosition());
        // placeholder for length
        parcel.writeInt(0);
        parcel.writeInt(tag);
    }

    @Override
    public String readString() {
        return parcel.readString();
    }
}
