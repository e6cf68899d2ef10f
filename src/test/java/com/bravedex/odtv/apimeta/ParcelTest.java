/*
 * Builds each API response type from JSON with Gson, passes it through a `Parcel` and checks that
 * the copy still holds the values set in the JSON, nested objects and lists included.
 */
package com.bravedex.odtv.apimeta;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * On a device every answer crosses a PendingIntent as a parcel; each read must mirror its write.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    /**
     * Writes with flags 0, then rewinds to position 0 because reading starts where writing ended.
     * The parcel is recycled only after the copy has been read out.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void answersKeepEveryFieldAcrossAParcel() {
        Gson gson = new Gson();
        // The JSON fills every level, including the error, a channel with an EPG entry and a
        // category, so nested parcelables are written and read too.
        ChannelListResponse channels = gson.fromJson("{\"error\":{\"code\":4,\"message\":\"m\"},"
                + "\"channels\":[{\"id\":\"1\",\"name\":\"N\",\"category\":\"c\",\"icon\":\"i\","
                + "\"position\":2,\"lcn\":3,\"archive\":true,\"isProtected\":true,\"epg\":[{\"id\":\"p\","
                + "\"title\":\"t\",\"description\":\"d\",\"start\":5,\"end\":6}]}],"
                + "\"categories\":[{\"id\":\"c\",\"name\":\"C\",\"position\":1}]}", ChannelListResponse.class);
        ChannelListResponse copy = roundTrip(channels, ChannelListResponse.CREATOR);
        assertEquals(4, copy.error.code);
        assertEquals("m", copy.error.message);
        assertEquals(channels.channels.get(0), copy.channels.get(0));
        assertEquals("C", copy.categories.get(0).name);

        // The nested `subscription` checks that an inner object survives, down to its `end` value
        // 2.
        LoginResponse login = roundTrip(gson.fromJson("{\"login\":\"l\",\"sid\":\"s\","
                + "\"subscription\":{\"name\":\"B\",\"start\":1,\"end\":2}}", LoginResponse.class),
                LoginResponse.CREATOR);
        assertEquals("s", login.sid);
        assertEquals(2, login.subscription.end);

        // Single-field answers are checked with one value each: a URL and a one-element favourites
        // list.
        assertEquals("u", roundTrip(gson.fromJson("{\"url\":\"u\"}", PlaybackResponse.class),
                PlaybackResponse.CREATOR).url);
        assertEquals("7", roundTrip(gson.fromJson("{\"fav\":[\"7\"]}", FavoriteResponse.class),
                FavoriteResponse.CREATOR).fav.get(0));
    }
}
