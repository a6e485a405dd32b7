package com.dalvato.sync.client.engine.parser;

import java.io.OutputStream;

/**
 * Stream where the opaque data of an item goes, with the bytes written so far and the expected
 * total.
 */
public class TOutputStream {
	public OutputStream outputStream;
	public long currentSize;
	public long totalSize;
	public String id;
}
