/*
 * Keeps a scheduler's peers in a copy-on-write list and filters them by connection and load state
 * for lookups.
 */
package net.p2p.core.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The peers a scheduler knows of. */
public class PeerPool {
    /**
     * Copy-on-write: each loop here iterates a snapshot, so a concurrent remove never throws
     * ConcurrentModificationException.
     */
    private final List<Peer> peers = new CopyOnWriteArrayList<>();

    /** Connected peers that are not busy loading a segment. */
    public ArrayList<Peer> getAvailablePeers() {
        // A fresh list per call, so the caller may change it without touching the pool.
        ArrayList<Peer> list = new ArrayList<>();
        for (Peer p : peers) {
            if (p.connected && p.getLoadingSn() < 0) {
                list.add(p);
            }
        }
        return list;
    }

    public Iterable<Peer> getAllPeers() {
        // Returns the backing list itself, read through snapshot iterators.
        return peers;
    }

    public Iterable<Peer> getConnectedPeers() {
        ArrayList<Peer> list = new ArrayList<>();
        for (Peer p : peers) {
            if (p.connected) {
                list.add(p);
            }
        }
        return list;
    }

    public Peer getPeer(String peerId) {
        for (Peer p : peers) {
            if (p.peerId.equals(peerId)) {
                return p;
            }
        }
        // No peer with that id gives null.
        return null;
    }

    public int getPeerCount() {
        return peers.size();
    }

    public void remove(Peer p) {
        peers.remove(p);
    }
}
