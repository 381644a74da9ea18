/*
 * Holds one server account as a Room entity in table accounts, and as a Parcelable so it can be
 * passed between screens. Room fills it through the public no-argument constructor and the public
 * fields, and the Parcel constructor is marked @Ignore so Room does not pick it. Several getters
 * are aliases over one field, so changing that field changes what all of them return. Status,
 * dates, counts and the trial flag are all kept as strings.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * A server login as stored after a successful player_api.php login. The stored row with the
 * highest id is the current account.
 */
@Entity(tableName = "accounts")
public class Account implements Parcelable {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String username;
    public String password;
    public String status;
    public String expDate;
    public String isTrial;
    public String activeCons;
    public String createdAt;
    public String maxConnections;
    public String baseUrl;
    public String timezone;
    public String allowedOutputFormats;
    /**
     * The three update times have no accessors here, so they are read and written through the
     * fields.
     */
    public long lastUpdated;
    public long moviesUpdated;
    public long seriesUpdated;

    public Account() {
    }

    // The row id under its three names.
    public int getId() {
        return id;
    }

    public int getUid() {
        return id;
    }

    public int getAccountId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExpDate() {
        return expDate;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    public String getIsTrial() {
        return isTrial;
    }

    /**
     * Named setTrial although it sets isTrial; getIsTrial reads the same field.
     */
    public void setTrial(String isTrial) {
        this.isTrial = isTrial;
    }

    public String getActiveCons() {
        return activeCons;
    }

    public void setActiveCons(String activeCons) {
        this.activeCons = activeCons;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(String maxConnections) {
        this.maxConnections = maxConnections;
    }

    // The server address under its three names.
    public String getBaseUrl() {
        return baseUrl;
    }

    public String getDomainUrl() {
        return baseUrl;
    }

    public String getServerUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getAllowedOutputFormats() {
        return allowedOutputFormats;
    }

    public void setAllowedOutputFormats(String allowedOutputFormats) {
        this.allowedOutputFormats = allowedOutputFormats;
    }

    @Ignore
    protected Account(Parcel in) {
        // Reads the fields in exactly the order writeToParcel writes them; a new field must go at
        // the same place in both, or every later value lands in the wrong field.
        id = in.readInt();
        username = in.readString();
        password = in.readString();
        status = in.readString();
        expDate = in.readString();
        isTrial = in.readString();
        activeCons = in.readString();
        createdAt = in.readString();
        maxConnections = in.readString();
        baseUrl = in.readString();
        timezone = in.readString();
        allowedOutputFormats = in.readString();
        lastUpdated = in.readLong();
        moviesUpdated = in.readLong();
        seriesUpdated = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeString(status);
        dest.writeString(expDate);
        dest.writeString(isTrial);
        dest.writeString(activeCons);
        dest.writeString(createdAt);
        dest.writeString(maxConnections);
        dest.writeString(baseUrl);
        dest.writeString(timezone);
        dest.writeString(allowedOutputFormats);
        dest.writeLong(lastUpdated);
        dest.writeLong(moviesUpdated);
        dest.writeLong(seriesUpdated);
    }

    @Override
    public int describeContents() {
        // 0 because nothing in the parcel is a file descriptor.
        return 0;
    }

    /**
     * Parcel finds the rebuilder through this public static field, which must be named CREATOR.
     */
    public static final Creator<Account> CREATOR = new Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            return new Account(in);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };
}
