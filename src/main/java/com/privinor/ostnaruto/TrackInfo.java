package com.privinor.ostnaruto;

/**
 * Tags read from an audio file or asset; a field is null when the file has no such tag.
 */
class TrackInfo
{
	String title;
	String artist;
	String album;
	String year;
}
