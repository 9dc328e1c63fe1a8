package com.telderen.mp3.pojo;

import com.telderen.mp3.enums.PictureType;

/**
 * class AttachedPicture
 *
 * A picture stored in an ID3v2 tag (APIC frame).
 */
public class AttachedPicture {

	private final PictureType pictureType;
	private final String      mimeType;
	private final String      description;
	private final byte[]      image;

	/**
	 * constructs an AttachedPicture.
	 *
	 * @param  pictureType  what the picture shows.
	 * @param  mimeType     the image's MIME type, e.g. "image/png".
	 * @param  description  the picture's description.
	 * @param  image        the image's bytes.
	 */
	public AttachedPicture (PictureType pictureType, String mimeType, String description, byte[] image) {

		this.pictureType = pictureType;
		this.mimeType    = mimeType;
		this.description = description;
		this.image       = image;
	}

	public PictureType getPictureType () {

		return pictureType;
	}

	public String getMimeType () {

		return mimeType;
	}

	public String getDescription () {

		return description;
	}

	/**
	 * gets the image's bytes.
	 *
	 * @return  the image's bytes.
	 */
	public byte[] getImage () {

		return image;
	}
}
