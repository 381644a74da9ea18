/*
 * Room entity behind the favorites table, holding one row per episode with its series id, title,
 * season and watched flag. The setters only assign fields, and the index on episodeId lets lookups
 * by episode skip a full table scan.
 */
package app.model;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A per-episode row, keyed by episode id: written when an episode is opened (watched).
 */
@Entity(tableName = "favorites", indices = {@Index("episodeId")})
public class FavoriteEntity {
    // Left at 0 before insert, which autoGenerate treats as unset, so Room assigns a new key.
    @PrimaryKey(autoGenerate = true)
    public int uid;
    public String seriesId;
    public String episodeId;
    public String title;
    public String season;
    public boolean watched;

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    public void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSeason(String season) {
        this.season = season;
    }

    public void setWatched(boolean watched) {
        this.watched = watched;
    }
}
