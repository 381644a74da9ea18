/*
 * Jackson DTO for one live-stream element. ignoreUnknown lets the server add keys without failing
 * the parse. Because every field is an Object, Jackson stores what the JSON held: Integer, Long or
 * Double for numbers, String, Boolean, null, or Map and List for nested values. Callers must check
 * the runtime type before converting. Some getters are aliases, such as getPosterUrl for
 * streamIcon, getCategoryIdValue for categoryId and getArchiveDuration for tvArchiveDuration.
 */
package app.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One element of the get_live_streams array, read with Jackson. Values keep the JSON type the
 * server sent (number or string), so every field is an Object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StreamDto {
    /**
     * A key missing from the JSON leaves its field null. For example, an element without "num"
     * yields a null getNum().
     */
    @JsonProperty("num")
    public Object num;
    @JsonProperty("name")
    public Object name;
    @JsonProperty("stream_type")
    public Object streamType;
    /**
     * The same stream can arrive as 1234 or "1234", giving an Integer or a String. Comparing two
     * ids therefore needs both turned into one type first.
     */
    @JsonProperty("stream_id")
    public Object streamId;
    @JsonProperty("stream_icon")
    public Object streamIcon;
    @JsonProperty("epg_channel_id")
    public Object epgChannelId;
    @JsonProperty("added")
    public Object added;
    @JsonProperty("category_id")
    public Object categoryId;
    @JsonProperty("custom_sid")
    public Object customSid;
    @JsonProperty("tv_archive")
    public Object tvArchive;
    @JsonProperty("direct_source")
    public Object directSource;
    @JsonProperty("tv_archive_duration")
    public Object tvArchiveDuration;
    @JsonProperty("rating")
    public Object rating;

    public Object getNum() {
        return num;
    }

    public Object getName() {
        return name;
    }

    public Object getStreamType() {
        return streamType;
    }

    public Object getStreamId() {
        return streamId;
    }

    public Object getStreamIcon() {
        return streamIcon;
    }

    /**
     * Same value as getStreamIcon, under the poster name MovieItem2 and Series use.
     */
    public Object getPosterUrl() {
        return streamIcon;
    }

    public Object getEpgChannelId() {
        return epgChannelId;
    }

    public Object getAdded() {
        return added;
    }

    public Object getCategoryId() {
        return categoryId;
    }

    /**
     * Alias of getCategoryId. Both return the raw Object, so no conversion happens here.
     */
    public Object getCategoryIdValue() {
        return categoryId;
    }

    public Object getCustomSid() {
        return customSid;
    }

    public Object getTvArchive() {
        return tvArchive;
    }

    public Object getDirectSource() {
        return directSource;
    }

    public Object getTvArchiveDuration() {
        return tvArchiveDuration;
    }

    /**
     * Alias of getTvArchiveDuration, returning the same untyped value.
     */
    public Object getArchiveDuration() {
        return tvArchiveDuration;
    }

    public Object getRating() {
        return rating;
    }
}
