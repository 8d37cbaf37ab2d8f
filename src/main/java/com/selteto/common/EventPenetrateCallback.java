package com.selteto.common;

/**
 * Handed to a channel adapter at init (see com.welnevia.ChannelInterface#init) as the way back to
 * the host for events the channel passes through. Current callers only hold the reference.
 */
public interface EventPenetrateCallback {
}
