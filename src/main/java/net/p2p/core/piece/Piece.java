package net.p2p.core.piece;

/** A byte range of a segment as exchanged between peers; the schedulers here load whole segments. */
public class Piece {
}
