/*
 * Makes a Huawei Status parcelable by writing its code, message and resolution into the parcel and
 * rebuilding a new Status from the same three values when the extra is read back.
 */
package games.my.mrgs.billing.internal.huawei;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.huawei.hms.support.api.client.Status;

/**
 * Carries a store Status (code, message, resolution) in an Intent extra to the proxy screen.
 */
public final class StatusFix implements Parcelable {
    @NonNull
    private final Status status;

    public StatusFix(@NonNull Status status) {
        this.status = status;
    }

    @NonNull
    public Status getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here (int, string, parcelable) must match the read order in
        // createFromParcel, or the values come back shifted.
        dest.writeInt(status.getStatusCode());
        dest.writeString(status.getStatusMessage());
        dest.writeParcelable(status.getResolution(), flags);
    }

    /**
     * Required by Parcelable so that Android can rebuild a StatusFix from the Intent extra.
     */
    public static final Creator<StatusFix> CREATOR = new Creator<StatusFix>() {
        @Override
        public StatusFix createFromParcel(Parcel in) {
            return new StatusFix(new Status(in.readInt(), in.readString(),
                    in.<Intent>readParcelable(Intent.class.getClassLoader())));
        }

        @Override
        public StatusFix[] newArray(int size) {
            return new StatusFix[size];
        }
    };
}
