package com.privinor.ostnaruto;

/**
 * Status of a live-stream server, as its status line reports it: current listeners, online
 * status, peak, maximum and unique listeners, bitrate and the song now playing.
 */
class StreamMetadata
{
	private static final StreamMetadata EMPTY = new StreamMetadata();

	int currentListeners;
	int online;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	String songTitle = "";

	/**
	 * The one "no data" instance; callers compare with it by reference.
	 */
	static StreamMetadata empty ()
	{
		return EMPTY;
	}

	String getSongTitle ()
	{
		return songTitle != null ? songTitle : "";
	}
}
