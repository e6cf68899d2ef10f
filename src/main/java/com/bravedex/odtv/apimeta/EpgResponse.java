/*
 * A server response that carries a programme list after the inherited error. The superclass
 * parcels the error first, and the epg list follows, rebuilt element by element through
 * ProgramMeta.CREATOR.
 */
package com.bravedex.odtv.apimeta;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings ( "SameParameterValue" )
public class EpgResponse
    extends BaseServerResponse
{
    public final List<ProgramMeta> epg;

    public EpgResponse()
    {
        super();
        // Starts as an empty list, so a default response has no programmes rather than null.
        this.epg = new ArrayList<>(0);
    }

    private EpgResponse(Parcel rIn)
    {
        super(rIn);
        this.epg = rIn.createTypedArrayList(ProgramMeta.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel rOut, int rFlags)
    {
        super.writeToParcel(rOut, rFlags);
        rOut.writeTypedList(this.epg);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<EpgResponse> CREATOR =
        new Creator<EpgResponse>() {
            @Override
            public EpgResponse createFromParcel(final Parcel rIn) {
                return new EpgResponse(rIn);
            }

            @Override
            public EpgResponse[] newArray(final int rSize)
            {
                return new EpgResponse[rSize];
            }
        };
}
