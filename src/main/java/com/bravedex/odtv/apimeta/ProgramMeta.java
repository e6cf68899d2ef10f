/*
 * A parcelable record of one programme: id, title, description, and start and end times as longs.
 * It is parceled in that field order and compared field by field in equals. ProgramComparator
 * orders programmes by start time, so callers can use it to sort a programme list.
 */
package com.bravedex.odtv.apimeta;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;
import java.util.Locale;

public class ProgramMeta
    implements Parcelable
{
    public final String id;
    public String title;
    public final String description;
    public long start;
    public long end;

    public ProgramMeta()
    {
        this.id = "";
        this.title = "";
        this.description = "";
        // The defaults put start (-2) below end (-1), so even an unset programme keeps start
        // before end.
        this.start = -2;
        this.end = -1;
    }

    private ProgramMeta(Parcel rIn)
    {
        this.id = rIn.readString();
        this.title = rIn.readString();
        this.description = rIn.readString();
        this.start = rIn.readLong();
        this.end = rIn.readLong();
    }

    @Override
    public String toString()
    {
        return String.format(
                Locale.ENGLISH, "{Program:{id:%1$s,title:%2$s,%3$s}}",
                this.id, this.title, this.start);
    }

    @Override
    public void writeToParcel(Parcel rOut, int rFlags)
    {
        rOut.writeString(this.id);
        rOut.writeString(this.title);
        rOut.writeString(this.description);
        rOut.writeLong(this.start);
        rOut.writeLong(this.end);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public boolean equals(Object rO)
    {
        boolean res = false;
        if ( rO instanceof ProgramMeta ) {
            ProgramMeta rhs = (ProgramMeta)rO;
            // All three string fields must be non-null on both sides because contentEquals is
            // called on them. The single & evaluates every term.
            res = rhs.id.contentEquals(this.id) & rhs.title.contentEquals(this.title)
                & rhs.description.contentEquals(this.description)
                & rhs.start == this.start & rhs.end == this.end;
        }
        return res;
    }

    public static class ProgramComparator
        implements Comparator<ProgramMeta>
    {
        @Override
        public int compare(ProgramMeta rLhs, ProgramMeta rRhs)
        {
            // Long.compare avoids the overflow that subtraction could cause. For example, starts
            // of 100 and 50 give a positive result, so the programme starting at 50 sorts first.
            // Only start is compared, so equal starts count as tied.
            return Long.compare(rLhs.start, rRhs.start);
        }
    }

    public static final Creator<ProgramMeta> CREATOR =
        new Creator<ProgramMeta>() {
            @Override
            public ProgramMeta createFromParcel(final Parcel rIn) {
                return new ProgramMeta(rIn);
            }

            @Override
            public ProgramMeta[] newArray(final int rSize)
            {
                return new ProgramMeta[rSize];
            }
        };
}
