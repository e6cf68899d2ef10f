/*
 * A parcelable subscription record: a name plus start and end values as longs, carried inside
 * LoginResponse. Both constructors are package-private, so only code in this package or CREATOR
 * can build one.
 */
package com.bravedex.odtv.apimeta;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings ( "unused" )
public class SubscriptionMeta
        implements Parcelable
{
    public final String name;
    private final long start;
    public final long end;

    SubscriptionMeta()
    {
        this.name = "";
        // The defaults -2 and -1 keep start below end for an unset subscription.
        this.start = -2;
        this.end = -1;
    }

    SubscriptionMeta(Parcel rIn)
    {
        this.name = rIn.readString();
        this.start = rIn.readLong();
        this.end = rIn.readLong();
    }

    @Override
    public void writeToParcel(Parcel rOut, int rFlags)
    {
        // The write order (name, start, end) must match the reads in the Parcel constructor.
        rOut.writeString(this.name);
        rOut.writeLong(this.start);
        rOut.writeLong(this.end);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<SubscriptionMeta> CREATOR =
            new Creator<SubscriptionMeta>() {
                @Override
                public SubscriptionMeta createFromParcel(final Parcel rIn) {
                    return new SubscriptionMeta(rIn);
                }

                @Override
                public SubscriptionMeta[] newArray(final int rSize)
                {
                    return new SubscriptionMeta[rSize];
                }
            };
}
