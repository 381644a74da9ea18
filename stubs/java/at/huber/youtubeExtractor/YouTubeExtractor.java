// Stand-in for at.huber.youtubeExtractor.YouTubeExtractor (android-youtubeExtractor, which scrapes
// YouTube for stream URLs): plain stand-in. It maps a watch URL https://www.youtube.com/watch?v=ID
// to <stub.server>/youtube/ID.mp4 on the local stand-in server, under itag 18 (MP4 with sound and
// picture); without the system property stub.server, or for another URL, it reports null (video
// not available).
package at.huber.youtubeExtractor;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.SparseArray;

public abstract class YouTubeExtractor extends AsyncTask<String, Void, SparseArray<YtFile>> {
    private static final int ITAG_MP4_360P = 18;
    private VideoMeta videoMeta;

    public YouTubeExtractor(Context context) {
    }

    public void extract(String youtubeLink, boolean parseDashManifest, boolean includeWebM) {
        execute(youtubeLink);
    }

    protected abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);

    @Override
    protected SparseArray<YtFile> doInBackground(String... params) {
        String server = System.getProperty("stub.server");
        String videoId = params[0] == null ? null : Uri.parse(params[0]).getQueryParameter("v");
        if (server == null || videoId == null || videoId.isEmpty()) {
            return null;
        }
        videoMeta = new VideoMeta(videoId);
        SparseArray<YtFile> files = new SparseArray<>();
        files.put(ITAG_MP4_360P, new YtFile(server + "/youtube/" + videoId + ".mp4"));
        return files;
    }

    @Override
    protected void onPostExecute(SparseArray<YtFile> ytFiles) {
        onExtractionComplete(ytFiles, videoMeta);
    }
}
