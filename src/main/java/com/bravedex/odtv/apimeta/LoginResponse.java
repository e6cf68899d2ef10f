/*
 * A server response for a login, holding a login string, a session id (sid) and a SubscriptionMeta
 * after the inherited error. The parcel order is error, login, sid, then the subscription as a
 * nested parcelable. The Parcel constructor reads them back in exactly that order.
 */
package com.bravedex.odtv.apimeta;

import android.os.Parcel;

public class LoginResponse
    extends BaseServerResponse
{
    private final String login;
    public final String sid;
    public final SubscriptionMeta subscription;

    public LoginResponse()
    {
        super();
        this.login = "";
        this.sid = "";
        this.subscription = new SubscriptionMeta();
    }

    protected LoginResponse(Parcel rIn)
    {
        super(rIn);
        this.login = rIn.readString();
        this.sid = rIn.readString();
        // Reading with SubscriptionMeta's class loader matches the writeParcelable call, which
        // records the class name before the subscription's fields.
        this.subscription = rIn.readParcelable(SubscriptionMeta.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel rOut, int rFlags)
    {
        super.writeToParcel(rOut, rFlags);
        rOut.writeString(this.login);
        rOut.writeString(this.sid);
        rOut.writeParcelable(this.subscription, rFlags);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<LoginResponse> CREATOR =
        new Creator<LoginResponse>() {
            @Override
            public LoginResponse createFromParcel(final Parcel rIn) {
                return new LoginResponse(rIn);
            }

            @Override
            public LoginResponse[] newArray(final int rSize)
            {
                return new LoginResponse[rSize];
            }
        };
}
