package com.telderen.mp3.enums;

/**
 * Currency of a {@link com.telderen.mp3.pojo.Price}.
 */
public enum Currency {
	USD
}
