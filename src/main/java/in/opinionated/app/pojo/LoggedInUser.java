/*
 * Carries five user strings through a Parcel. writeToParcel writes them in a fixed order, and the
 * Parcel constructor, reached through CREATOR, reads them back in that same order.
 */
package in.opinionated.app.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The signed-in user, carried as extra "loggedInUser" from the login screen to the terms screen.
 */
public class LoggedInUser implements Parcelable {

    public String userLoggedIn;
    public String userLoggedInType;
    public String opId;
    public String loggedInUserName;
    public String fbId;

    public LoggedInUser(String userLoggedIn, String userLoggedInType, String opId, String loggedInUserName, String fbId) {
        this.userLoggedIn = userLoggedIn;
        this.userLoggedInType = userLoggedInType;
        this.opId = opId;
        this.loggedInUserName = loggedInUserName;
        this.fbId = fbId;
    }

    /**
     * Reads must keep the exact order of writeToParcel; since all five fields are strings,
     * swapping two lines would silently put one field's value into another.
     */
    protected LoggedInUser(Parcel in) {
        userLoggedIn = in.readString();
        userLoggedInType = in.readString();
        opId = in.readString();
        loggedInUserName = in.readString();
        fbId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userLoggedIn);
        dest.writeString(userLoggedInType);
        dest.writeString(opId);
        dest.writeString(loggedInUserName);
        dest.writeString(fbId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name when unparcelling, so removing or renaming it
     * makes reading the extra fail.
     */
    public static final Creator<LoggedInUser> CREATOR = new Creator<LoggedInUser>() {
        @Override
        public LoggedInUser createFromParcel(Parcel in) {
            return new LoggedInUser(in);
        }

        @Override
        public LoggedInUser[] newArray(int size) {
            return new LoggedInUser[size];
        }
    };
}
