/*
 * A parcelable record of one TV channel, holding its metadata and a list of programmes (epg). The
 * Parcel constructor and writeToParcel share a field order in which epg comes last, after two
 * flags stored as bytes. equals compares every field, using contentEquals on the strings. It then
 * walks both epg lists pairwise with ProgramMeta.equals.
 */
package com.bravedex.odtv.apimeta;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

@SuppressWarnings ( "unused" )
public class ChannelMeta
    implements Parcelable
{
    public String id;
    public String name;
    public String category;
    public String icon;
    public int position;
    public ArrayList<ProgramMeta> epg;
    public int lcn;
    public boolean archive;
    public boolean isProtected;

    public ChannelMeta()
    {
        this.id = "";
        this.name = "";
        this.category = "";
        this.icon = "";
        // -1 for position and lcn marks values that are not set. epg starts as an empty list so
        // equals can call size on it.
        this.position = -1;
        this.epg = new ArrayList<>(0);
        this.lcn = -1;
        this.archive = false;
        this.isProtected = false;
    }

    private ChannelMeta(Parcel rIn)
    {
        this.id = rIn.readString();
        this.name = rIn.readString();
        this.category = rIn.readString();
        this.icon = rIn.readString();
        this.position = rIn.readInt();
        this.lcn = rIn.readInt();
        // Each boolean travels as one byte, 1 for true and 0 for false. Any nonzero byte reads as
        // true.
        this.archive = rIn.readByte() != 0;
        this.isProtected = rIn.readByte() != 0;
        this.epg = rIn.createTypedArrayList(ProgramMeta.CREATOR);
    }

    @Override
    public String toString()
    {
        return String.format(
                Locale.ENGLISH, "{Channel:{id:%1$s,name:%2$s}}", this.id, this.name);
    }

    @Override
    public void writeToParcel(Parcel rOut, int rFlags)
    {
        rOut.writeString(this.id);
        rOut.writeString(this.name);
        rOut.writeString(this.category);
        rOut.writeString(this.icon);
        rOut.writeInt(this.position);
        rOut.writeInt(this.lcn);
        rOut.writeByte((byte) (this.archive ? 1 : 0));
        rOut.writeByte((byte) (this.isProtected ? 1 : 0));
        rOut.writeTypedList(this.epg);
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
        if ( rO instanceof ChannelMeta ) {
            ChannelMeta rhs = (ChannelMeta)rO;
            // All four string fields must be non-null on both objects because contentEquals is
            // called on them. The single & evaluates every comparison.
            res = rhs.id.contentEquals(this.id) & rhs.name.contentEquals(this.name)
                  & rhs.category.contentEquals(this.category)
                  & rhs.icon.contentEquals(this.icon)
                  & rhs.position == this.position & rhs.lcn == this.lcn
                  & rhs.archive == this.archive & rhs.isProtected == this.isProtected;
            // Lists of different lengths make the objects unequal before any element is compared.
            // For example, 3 programmes against 2 gives false at once.
            res &= rhs.epg.size() == this.epg.size();
            if ( res ) {
                Iterator<ProgramMeta> r = rhs.epg.iterator();
                Iterator<ProgramMeta> l = this.epg.iterator();
                // Stops at the first unequal pair of programmes. Because the sizes match, both
                // iterators run out together.
                while ( res && r.hasNext() && l.hasNext() ) {
                    res = r.next().equals(l.next());
                }
            }
        }
        return res;
    }

    public static final Creator<ChannelMeta> CREATOR =
        new Creator<ChannelMeta>() {
            @Override
            public ChannelMeta createFromParcel(final Parcel rIn) {
                return new ChannelMeta(rIn);
            }

            @Override
            public ChannelMeta[] newArray(final int rSize)
            {
                return new ChannelMeta[rSize];
            }
        };
}
