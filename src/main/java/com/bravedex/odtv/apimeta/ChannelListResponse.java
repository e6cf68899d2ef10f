/*
 * A server response that holds a channel list and a category list on top of the inherited error.
 * Parceling writes the error first, then channels, then categories, and the Parcel constructor
 * reads them back in that order. Each list entry is rebuilt through its element type's CREATOR.
 */
package com.bravedex.odtv.apimeta;

import android.os.Parcel;

import java.util.ArrayList;

public class ChannelListResponse
    extends BaseServerResponse
{
    public final ArrayList<ChannelMeta> channels;
    public final ArrayList<CategoryMeta> categories;

    public ChannelListResponse()
    {
        super();
        // Both lists start empty, with capacity 0, rather than null.
        this.channels =  new ArrayList<>(0);
        this.categories =  new ArrayList<>(0);
    }

    private ChannelListResponse(Parcel rIn)
    {
        super(rIn);
        // The read order must mirror writeToParcel: channels before categories.
        this.channels = rIn.createTypedArrayList(ChannelMeta.CREATOR);
        this.categories = rIn.createTypedArrayList(CategoryMeta.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel rOut, int rFlags)
    {
        super.writeToParcel(rOut, rFlags);
        rOut.writeTypedList(this.channels);
        rOut.writeTypedList(this.categories);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<ChannelListResponse> CREATOR =
        new Creator<ChannelListResponse>() {
            @Override
            public ChannelListResponse createFromParcel(final Parcel rIn) {
                return new ChannelListResponse(rIn);
            }

            @Override
            public ChannelListResponse[] newArray(final int rSize)
            {
                return new ChannelListResponse[rSize];
            }
        };
}
