package net.p2p.core.engine;

/** Lets the engine ask the player how much it has buffered. */
public interface PlayerInteractor {
    /** Buffered duration ahead of the play position, in ms. */
    long onBufferedDuration();
}
