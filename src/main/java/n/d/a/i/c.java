package n.d.a.i;

/** Names HLS segments: the id under which a segment is cached and shared. */
public interface c {
    String a(long sn, String url);
}
