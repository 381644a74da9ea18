/*
 * Room data access interface that declares no query methods.
 */
package com.dorvobex.iptv.lite.dao;

import androidx.room.Dao;

@Dao
public interface ChannelDao {
}
