/*
 * Room entity for the watch_history table. The setters only assign the fields, and uid is
 * generated on insert when left at 0. The index on streamId speeds lookups by stream, which matter
 * for finding a stream's existing row.
 */
package app.model;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A played stream, recorded once per stream id.
 */
@Entity(tableName = "watch_history", indices = {@Index("streamId")})
public class WatchHistory {
    @PrimaryKey(autoGenerate = true)
    public int uid;
    // A plain column holding the account id, with no foreign-key constraint declared here.
    public int connectionId;
    public String streamId;
    public String name;
    // Lets a played stream be tied back to its series.
    public String seriesId;
    public boolean watched;

    public void setConnectionId(int connectionId) {
        this.connectionId = connectionId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    public void setWatched(boolean watched) {
        this.watched = watched;
    }
}
