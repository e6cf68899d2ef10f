/*
 * A parcelable record of one category: id, name and position. Fields are written and read in the
 * same fixed order (id, name, position). Changing one side alone would shift every later value in
 * the parcel, including later entries of the category list in ChannelListResponse.
 */
package com.bravedex.odtv.apimeta;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings ( "SameParameterValue" )
public class CategoryMeta
        implements Parcelable
{
    public String id;
    public String name;
    public int position;

    public CategoryMeta()
    {
        this.id = "";
        this.name = "";
        // -1 marks a position that is not set. Empty strings keep id and name non-null.
        this.position = -1;
    }

    private CategoryMeta(Parcel rIn)
    {
        this.id = rIn.readString();
        this.name = rIn.readString();
        this.position = rIn.readInt();
    }

    public CategoryMeta(String rId, String rName, int rPosition)
    {
        this.id = rId;
        this.name = rName;
        this.position = rPosition;
    }

    @Override
    public void writeToParcel(Parcel rOut, int rFlags)
    {
        rOut.writeString(this.id);
        rOut.writeString(this.name);
        rOut.writeInt(this.position);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    // createTypedArrayList in ChannelListResponse uses this to rebuild each category entry.
    public static final Creator<CategoryMeta> CREATOR =
            new Creator<CategoryMeta>() {
                @Override
                public CategoryMeta createFromParcel(final Parcel rIn) {
                    return new CategoryMeta(rIn);
                }

                @Override
                public CategoryMeta[] newArray(final int rSize)
                {
                    return new CategoryMeta[rSize];
                }
            };
}
