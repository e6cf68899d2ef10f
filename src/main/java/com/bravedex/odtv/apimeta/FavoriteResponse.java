/*
 * A server response that holds a list of strings (fav) after the inherited error. writeToParcel
 * writes the list as a plain string list after the error, and the Parcel constructor reads it back
 * in the same order.
 */
package com.bravedex.odtv.apimeta;

import android.os.Parcel;

import java.util.ArrayList;

@SuppressWarnings ( "SameParameterValue" )
public class FavoriteResponse
    extends BaseServerResponse
{
    public final ArrayList<String> fav;

    public FavoriteResponse()
    {
        super();
        this.fav = new ArrayList<>(0);
    }

    private FavoriteResponse(Parcel rIn)
    {
        super(rIn);
        // createStringArrayList gives null if a null list was written. The no-argument constructor
        // never leaves fav null.
        this.fav = rIn.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel rOut, int rFlags)
    {
        super.writeToParcel(rOut, rFlags);
        rOut.writeStringList(this.fav);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<FavoriteResponse> CREATOR =
        new Creator<FavoriteResponse>() {
            @Override
            public FavoriteResponse createFromParcel(final Parcel rIn) {
                return new FavoriteResponse(rIn);
            }

            @Override
            public FavoriteResponse[] newArray(final int rSize)
            {
                return new FavoriteResponse[rSize];
            }
        };
}
