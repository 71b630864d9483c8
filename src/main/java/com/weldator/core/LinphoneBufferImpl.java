/*
 * Stores a byte array and a separate size as they are given, with no checks, so the size need not
 * match the array length.
 */
package com.weldator.core;

public class LinphoneBufferImpl implements LinphoneBuffer {
	private byte[] mData;
	private int mSize;

	public LinphoneBufferImpl(byte[] data, int size) {
		mData = data;
		mSize = size;
	}

	@Override
	public byte[] getContent() {
		return mData;
	}

	@Override
	public int getSize() {
		return mSize;
	}

	@Override
	public void setContent(byte[] data) {
		mData = data;
	}

	@Override
	public void setSize(int size) {
		mSize = size;
	}
}
