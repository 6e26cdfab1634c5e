/*
 * Carries one row of play data (numeric id, type, media id and text value) as a Parcelable, so
 * writeToParcel and the static creator must agree on field order.
 */
package app.sbox.leanback.catchontv.database;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

public final class PlayData implements Parcelable {

    public static final Parcelable.Creator<PlayData> CREATOR;

    public long id;

    public final String type;

    public final String mediaId;

    public String value;

    /**
     * All three strings are checked for null, matching the NOT NULL text columns, and a null
     * throws before any field is set.
     */
    public PlayData(long id, String type, String mediaId, String value) {
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(mediaId, "mediaId");
        Intrinsics.checkNotNullParameter(value, "value");
        this.id = id;
        this.type = type;
        this.mediaId = mediaId;
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        // Fields are written as id, type, mediaId, value, and createFromParcel reads them in
        // exactly this order, so reordering one side corrupts every field.
        out.writeLong(this.id);
        out.writeString(this.type);
        out.writeString(this.mediaId);
        out.writeString(this.value);
    }

    static {
        final class PlayDataCreator implements Parcelable.Creator<PlayData> {
            @Override
            public PlayData createFromParcel(Parcel parcel) {
                Intrinsics.checkNotNullParameter(parcel, "parcel");
                // A null string read back fails the constructor's checks rather than producing a
                // partial object.
                return new PlayData(parcel.readLong(), parcel.readString(), parcel.readString(), parcel.readString());
            }

            @Override
            public PlayData[] newArray(int size) {
                return new PlayData[size];
            }
        }
        CREATOR = new PlayDataCreator();
    }
}
