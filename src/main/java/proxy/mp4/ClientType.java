package proxy.mp4;

/** The kind of client announced to the tracker. */
public enum ClientType {
    DEFAULT
}
