/*
 * Base type for server responses: it carries one ErrorMeta and moves it through an Android Parcel.
 * The subclasses call the Parcel constructor and super.writeToParcel before handling their own
 * fields. That makes the error the leading entry in each parcel, and it must be read back before
 * any subclass field.
 */
package com.bravedex.odtv.apimeta;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings ( {"unused", "SameParameterValue"} )
public class BaseServerResponse
    implements Parcelable
{
    public final ErrorMeta error;

    // The error is never null after this constructor. It starts as a default ErrorMeta with code
    // -1.
    BaseServerResponse()
    {
        this.error = new ErrorMeta();
    }

    BaseServerResponse(Parcel rIn)
    {
        // Uses ErrorMeta's class loader to match writeParcelable in writeToParcel, which records
        // the class name before the fields.
        this.error = rIn.readParcelable(ErrorMeta.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel rOut, int rFlags)
    {
        rOut.writeParcelable(this.error, rFlags);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<BaseServerResponse> CREATOR =
        new Creator<BaseServerResponse>() {
            @Override
            public BaseServerResponse createFromParcel(final Parcel rIn) {
                return new BaseServerResponse(rIn);
            }

            @Override
            public BaseServerResponse[] newArray(final int rSize)
            {
                return new BaseServerResponse[rSize];
            }
        };
}
