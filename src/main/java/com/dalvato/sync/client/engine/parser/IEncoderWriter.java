package com.dalvato.sync.client.engine.parser;

/**
 * An item that writes its own data into the message (TSyncItem.Writer), chunk by chunk.
 */
public interface IEncoderWriter {
	/**
	 * @return the size available for the data of the current chunk
	 */
	public int getDataSize();

	/**
	 * Write the current chunk.
	 */
	public void encode(WbXmlWriter a_Writer) throws SyncParserException;

	/**
	 * @return the number of bytes encode() writes for the current chunk
	 */
	public int getEncodedSize();
}
