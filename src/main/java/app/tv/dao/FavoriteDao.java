package app.tv.dao;

import androidx.room.Query;

/**
 * The favourite switch of live channels. WatchlistDao extends it.
 */
public interface FavoriteDao {
    @Query("UPDATE channels SET favourite = :favourite WHERE streamId = :streamId")
    void setFavourite(boolean favourite, String streamId);
}
