package app.event;

import app.model.ChannelWithEpg;
import app.model.ListItem;

/**
 * Posted when an item's favourite or watched state changes: the new state, the item's position in
 * the list it was changed in, the item, and whether list screens should apply the change.
 */
public class WatchlistChangedEvent {
    public boolean favourite;
    public int position;
    public ListItem item;
    public boolean updated;

    public WatchlistChangedEvent(boolean favourite, int position) {
        this.favourite = favourite;
        this.position = position;
    }

    public WatchlistChangedEvent(boolean favourite, int position, ChannelWithEpg item) {
        this.favourite = favourite;
        this.position = position;
        this.item = item;
    }

    public WatchlistChangedEvent(boolean favourite, int position, ListItem item, boolean updated) {
        this.favourite = favourite;
        this.position = position;
        this.item = item;
        this.updated = updated;
    }

    public int getPosition() {
        return position;
    }

    public ListItem getItem() {
        return item;
    }

    // The new state under the names the subscribers use.
    public boolean isFavourite() {
        return favourite;
    }

    public boolean isFavorite() {
        return favourite;
    }

    public boolean isAdded() {
        return favourite;
    }

    public boolean isUpdated() {
        return updated;
    }

    public boolean isChanged() {
        return updated;
    }
}
