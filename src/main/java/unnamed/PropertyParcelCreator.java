package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.measurement.internal.zzad;
import com.google.android.gms.measurement.internal.zzbg;
import com.google.android.gms.measurement.internal.zznc;

public final class PropertyParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int commentsCount = ParcelReader.readHeader(parcel);

        zznc mName = null;
        boolean mActive = false;
        zzbg mTimeToLive = null;
        zzbg mEvent = null;
        zzbg mExpiredEvent = null;
        long mCreationTime = 0L;
        long mTimeToLiveValue = 0L;
        long mExpiredTime = 0L;
        String mfield = null;
        String mfield2 = null;
        String mfield3 = null;

        while (parcel.dataPosition() < commentsCount) {
            int i = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(i)) {
                case 2:
                    mfield = ParcelReader.readString(parcel, i);
                    break;
                case 3:
                    mfield2 = ParcelReader.readString(parcel, i);
                    break;
                case 4:
                    mName = (zznc) ParcelReader.readParcelable(parcel, i, zznc.CREATOR);
                    break;
                case 5:
                    mCreationTime = ParcelReader.readLong(parcel, i);
                    break;
                case 6:
                    mActive = ParcelReader.readBoolean(parcel, i);
                    break;
                case 7:
                    mfield3 = ParcelReader.readString(parcel, i);
                    break;
                case 8:
                    mTimeToLive = (zzbg) ParcelReader.readParcelable(parcel, i, zzbg.CREATOR);
                    break;
                case 9:
                    mTimeToLiveValue = ParcelReader.readLong(parcel, i);
                    break;
                case 0xA:
                    mEvent = (zzbg) ParcelReader.readParcelable(parcel, i, zzbg.CREATOR);
                    break;
                case 0xB:
                    mExpiredTime = ParcelReader.readLong(parcel, i);
                    break;
                case 0xC:
                    mExpiredEvent = (zzbg) ParcelReader.readParcelable(parcel, i, zzbg.CREATOR);
                    break;
                default:
                    ParcelReader.skipField(parcel, i);
                    break;
            }
        }
        ParcelReader.validateHeader(parcel, commentsCount);

        return new zzad(mfield, mfield2, mName, mCreationTime, mActive, mfield3, mTimeToLive, mTimeToLiveValue, mEvent, mExpiredTime, mExpiredEvent);
    }

    @Override
    public final Object[] newArray(int i) {
        return new zzad[i];
    }
}
