/*
 * An error record made of a numeric code and a message, carried by each server response. It moves
 * through a Parcel in code-then-message order. The nested Reason enum maps known codes to names,
 * and getReason scans the values in declaration order and returns the first match.
 */
package com.bravedex.odtv.apimeta;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings ( "unused" )
public class ErrorMeta
    implements Parcelable
{
    public enum Reason
    {
        NET_ERROR(-2),
        WRONG_AUTH(2),
        EXPIRED_SUBSCRIPTION(3),
        AUTH_REQUIRED(4),
        PIN_REQUIRED(5),
        NOT_FOUND(404),
        VERY_WRONG(1000);

        private final int code;

        Reason(int rError)
        {
            this.code = rError;
        }

        public static Reason getReason(int rCode)
        {
            for ( Reason r : Reason.values() ) {
                if ( r.getCode() == rCode ) {
                    return r;
                }
            }
            // Unknown codes give null, so callers must check the result. For example, the default
            // code -1 matches no constant, while -2 gives NET_ERROR.
            return null;
        }

        public int getCode()
        {
            return this.code;
        }
    }

    public final int code;
    public final String message;

    public ErrorMeta()
    {
        // Code -1 and an empty message are what the no-argument constructor gives a response built
        // without a parcel.
        this.code = -1;
        this.message = "";
    }

    ErrorMeta(Parcel rIn)
    {
        this.code = rIn.readInt();
        this.message = rIn.readString();
    }

    @Override
    public void writeToParcel(Parcel rOut, int rFlags)
    {
        rOut.writeInt(this.code);
        rOut.writeString(this.message);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<ErrorMeta> CREATOR =
        new Creator<ErrorMeta>() {
            @Override
            public ErrorMeta createFromParcel(final Parcel rIn) {
                return new ErrorMeta(rIn);
            }

            @Override
            public ErrorMeta[] newArray(final int rSize)
            {
                return new ErrorMeta[rSize];
            }
        };
}
