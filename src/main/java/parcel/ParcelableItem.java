package parcel;

/**
 * Marks the parcelable classes whose parcelizers ParcelBase.findParcelizer finds.
 */
public interface ParcelableItem {
}
