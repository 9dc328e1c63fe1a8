package org.lanreren.core.codec;

/**
 * A document decoder (DjVu, PDF).
 */
public interface CodecContext
{
	/**
	 * @throws RuntimeException if the file can not be opened as a document of this kind.
	 */
	CodecDocument openDocument(String fileName);
}
