/*
 * Abstract tag-based field layer over a Parcel. A writer calls beginField before each value and
 * finishField after the last one; a reader calls seekField to move to a tag before reading its
 * value. The typed helpers here read and write through the ParcelCursor subclass's parcel and
 * return the given default when a tag is not found.
 */
package parcel;

import android.os.Parcelable;

/**
 * 按字段读写Parcel的抽象层
 */
public abstract class ParcelBase {
    /**
     * 开始写字段
     */
    public abstract void beginField(int tag);

    /**
     * 写完字段调用此方法，向Parcel写入字段长度
     */
    public abstract void finishField();

    /**
     * 开始读字段
     *
     * @return 是否成功找到
     */
    public abstract boolean seekField(int tag);

    /**
     * 开始一个嵌套的Parcel
     */
    public abstract ParcelBase beginNested();

    /**
     * 写整型数据
     */
    public void writeIntField(int value, int tag) {
        // The length placeholder written here is filled in by the next beginField or by an
        // explicit finishField.
        beginField(tag);
        ((ParcelCursor) this).parcel.writeInt(value);
    }

    public abstract String readString();

    /**
     * Returns defaultVal when seekField finds no field with this tag before the end of the region.
     */
    public int readInt(int defaultVal, int tag) {
        if (seekField(tag)) {
            return ((ParcelCursor) this).parcel.readInt();
        } else {
            return defaultVal;
        }
    }

    public <T extends Parcelable> T readParcelableField(T def, int tag) {
        if (seekField(tag)) {
            // Reads with ParcelCursor's class loader and returns def when the tag is absent.
            return ((ParcelCursor) this).parcel.readParcelable(ParcelCursor.class.getClassLoader());
        } else {
            return def;
        }
    }

    public void configure(boolean parcelling, boolean cancellable) {

    }

    // 根据parcelable读对应的parcelizer
    public static Class findParcelizer(
            Class<? extends ParcelableItem> parcelable) throws ClassNotFoundException {
        // Builds the name from the package, the simple name and "Parcelizer", so pkg.Item gives
        // pkg.ItemParcelizer, and loads it without initializing it. A class that is not found
        // throws ClassNotFoundException.
        return Class.forName(String.format("%s.%sParcelizer",
                parcelable.getPackage().getName(), parcelable.getSimpleName()),
                false, parcelable.getClassLoader());
    }
}
