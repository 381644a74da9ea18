/*
 * Room entity and Parcelable for one VOD stream row. The two composite indexes match listing an
 * account's streams by category and finding an account's stream by its stream id. Several setter
 * pairs write the same field under different names: setFavorite and setFavourite, setPinned and
 * setFavouriteInCategory, setCategoryIndex and setDefaultCategoryIndex, setAccountId and
 * setConnectionId. Either spelling therefore changes one column. The parcel constructor and
 * writeToParcel move all twenty fields in the same fixed order, so a row can pass between Android
 * components with its values intact.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A VOD stream of an account, as stored in the movies table. FavoritesStore also hands out
 * MovieItem2 objects as VOD category rows: then id and categoryId hold the category id, name and
 * categoryName the category name, and count the number of streams in it.
 */
@Entity(tableName = "movies", indices = {@Index({"accountId", "categoryId"}), @Index({"accountId", "streamId"})})
public class MovieItem2 implements ListItem, Parcelable {
    // Local Room key, separate from the server's streamId. A value of 0 before insert makes
    // autoGenerate pick a new key. It is parcelled too, so a row sent through an Intent keeps its
    // database identity.
    @PrimaryKey(autoGenerate = true)
    public int uid;
    // A column separate from streamId. On category rows it carries the category id instead of a
    // stream's.
    public String id;
    public int accountId;
    public long num;
    public String name;
    public String streamType;
    public String streamId;
    public String streamIcon;
    public int rating;
    public String rating5Based;
    public String categoryId;
    public String categoryName;
    // Stored as an int column. The two setters below both write it, so neither keeps a separate
    // default.
    public int categoryIndex;
    public String containerExtension;
    public String customSid;
    public String directSource;
    // Each of these three flags is its own column. favourite is the flag isFavorite reads, and
    // pinned is the one set through setPinned or setFavouriteInCategory.
    public boolean favourite;
    public boolean pinned;
    public boolean locked;
    // Only meaningful on category rows. For a plain stream row it stays 0 unless set.
    public int count;

    public MovieItem2() {
    }

    public String getId() {
        return id;
    }

    // The owning account under its two names.
    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public int getConnectionId() {
        return accountId;
    }

    public void setConnectionId(int accountId) {
        this.accountId = accountId;
    }

    public void setNum(long num) {
        this.num = num;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public void setStreamIcon(String streamIcon) {
        this.streamIcon = streamIcon;
    }

    // The poster is the stream icon, because there is no separate poster column.
    public String getPosterUrl() {
        return streamIcon;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setRating5Based(String rating5Based) {
        this.rating5Based = rating5Based;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setCategoryIndex(int categoryIndex) {
        this.categoryIndex = categoryIndex;
    }

    public void setDefaultCategoryIndex(int categoryIndex) {
        this.categoryIndex = categoryIndex;
    }

    public void setContainerExtension(String containerExtension) {
        this.containerExtension = containerExtension;
    }

    // Returns containerExtension under the same name Series.getExtension uses, so movies and
    // episodes can be read alike.
    public String getExtension() {
        return containerExtension;
    }

    public void setCustomSid(String customSid) {
        this.customSid = customSid;
    }

    public void setDirectSource(String directSource) {
        this.directSource = directSource;
    }

    public boolean isFavorite() {
        return favourite;
    }

    public void setFavorite(boolean favourite) {
        this.favourite = favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setFavouriteInCategory(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    // Same flag as isLocked, under a second name.
    public boolean isParentalLocked() {
        return locked;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    // @Ignore keeps Room from treating this constructor as a way to build rows, so Room uses the
    // public no-argument constructor.
    @Ignore
    protected MovieItem2(Parcel in) {
        // Parcel data carries no field names, so these reads must mirror writeToParcel exactly. A
        // swapped or missing read shifts every later value into the wrong field.
        uid = in.readInt();
        id = in.readString();
        accountId = in.readInt();
        num = in.readLong();
        name = in.readString();
        streamType = in.readString();
        streamId = in.readString();
        streamIcon = in.readString();
        rating = in.readInt();
        rating5Based = in.readString();
        categoryId = in.readString();
        categoryName = in.readString();
        categoryIndex = in.readInt();
        containerExtension = in.readString();
        customSid = in.readString();
        directSource = in.readString();
        // Booleans travel as one byte each: 1 for true, 0 for false, and any nonzero byte is read
        // back as true.
        favourite = in.readByte() != 0;
        pinned = in.readByte() != 0;
        locked = in.readByte() != 0;
        count = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here defines the wire layout the parcel constructor reads. Adding a
        // field means adding it at the same position in both places.
        dest.writeInt(uid);
        dest.writeString(id);
        dest.writeInt(accountId);
        dest.writeLong(num);
        dest.writeString(name);
        dest.writeString(streamType);
        dest.writeString(streamId);
        dest.writeString(streamIcon);
        dest.writeInt(rating);
        dest.writeString(rating5Based);
        dest.writeString(categoryId);
        dest.writeString(categoryName);
        dest.writeInt(categoryIndex);
        dest.writeString(containerExtension);
        dest.writeString(customSid);
        dest.writeString(directSource);
        dest.writeByte((byte) (favourite ? 1 : 0));
        dest.writeByte((byte) (pinned ? 1 : 0));
        dest.writeByte((byte) (locked ? 1 : 0));
        dest.writeInt(count);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel contains no file descriptors.
        return 0;
    }

    // Android looks up this public static field, which must be named exactly CREATOR, to rebuild
    // MovieItem2 objects and arrays from a Parcel.
    public static final Creator<MovieItem2> CREATOR = new Creator<MovieItem2>() {
        @Override
        public MovieItem2 createFromParcel(Parcel in) {
            return new MovieItem2(in);
        }

        @Override
        public MovieItem2[] newArray(int size) {
            return new MovieItem2[size];
        }
    };
}
