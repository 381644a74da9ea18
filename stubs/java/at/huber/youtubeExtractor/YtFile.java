// Stand-in for at.huber.youtubeExtractor.YtFile (one stream of a video): plain stand-in.
package at.huber.youtubeExtractor;

public class YtFile {
    private final String url;

    YtFile(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
