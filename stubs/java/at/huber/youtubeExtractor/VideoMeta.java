// Stand-in for at.huber.youtubeExtractor.VideoMeta (a video's details): plain stand-in.
package at.huber.youtubeExtractor;

public class VideoMeta {
    private final String videoId;

    VideoMeta(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoId() {
        return videoId;
    }
}
