package com.weldator.core;

/**
 * The size is kept apart from the array, so it need not equal the array length.
 */
public interface LinphoneBuffer {

	/**
	 * Returns the content of the buffer.
	 * @return the content
	 */
	byte[] getContent();

	/**
	 * Get the size of the buffer.
	 * @return the size
	 */
	int getSize();

	/**
	 * Sets the content of the buffer.
	 * @param data the content
	 */
	void setContent(byte[] data);

	/**
	 * Sets the size of the buffer.
	 * @param size the size
	 */
	void setSize(int size);
}
