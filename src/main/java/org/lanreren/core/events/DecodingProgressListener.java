package org.lanreren.core.events;

public interface DecodingProgressListener
{
	/**
	 * @param currentlyDecoding the number of pages still being decoded; 0 when decoding is done.
	 */
	void decodingProgressChanged(int currentlyDecoding);
}
