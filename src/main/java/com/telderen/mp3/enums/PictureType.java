package com.telderen.mp3.enums;

/**
 * Picture type of an attached picture, with its ID3v2 picture type byte.
 */
public enum PictureType {
	FRONT_COVER (3);

	private final int value;

	PictureType (int value) {

		this.value = value;
	}

	/**
	 * gets the ID3v2 picture type byte.
	 *
	 * @return  the ID3v2 picture type byte.
	 */
	public int getValue () {

		return value;
	}
}
