package com.privinor.ostnaruto;

/**
 * Receives the tags of a file or asset on the main thread; info is null when nothing could be read.
 */
interface TrackInfoListener
{
	void onTrackInfo (TrackInfo info);
}
