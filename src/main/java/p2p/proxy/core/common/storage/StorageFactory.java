package p2p.proxy.core.common.storage;

/** Makes the chunk store of a source. */
public class StorageFactory {
    public static Storage create() {
        return new Storage(16);
    }
}
