/*
 * A server response that carries one url string after the inherited error. writeToParcel appends
 * the url after the error, and the Parcel constructor below it reads the two back in that same
 * order.
 */
package com.bravedex.odtv.apimeta;

import android.os.Parcel;

@SuppressWarnings ( "SameParameterValue" )
public class PlaybackResponse
    extends BaseServerResponse
{
    public final String url;

    public PlaybackResponse()
    {
        super();
        // An empty url, not null, is the default for a response built without a parcel.
        this.url = "";
    }

    @Override
    public void writeToParcel(Parcel rOut, int rFlags)
    {
        super.writeToParcel(rOut, rFlags);
        rOut.writeString(url);
    }

    protected PlaybackResponse(Parcel rIn)
    {
        super(rIn);
        this.url = rIn.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<PlaybackResponse> CREATOR =
        new Creator<PlaybackResponse>() {
            @Override
            public PlaybackResponse createFromParcel(final Parcel rIn) {
                return new PlaybackResponse(rIn);
            }

            @Override
            public PlaybackResponse[] newArray(final int rSize)
            {
                return new PlaybackResponse[rSize];
            }
        };
}
