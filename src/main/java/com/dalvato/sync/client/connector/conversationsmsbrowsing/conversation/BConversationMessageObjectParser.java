/*
 * Fills a TConversationMessage from a WBXML-encoded conversation item. parse feeds the bytes to a
 * WbXmlParser built with this object as its event handler. startElement records the recognized tag
 * in the inherited _currentTag, dataElement stores the text under that tag into the matching
 * field, and endElement clears the tag. Text outside a recognized tag, or empty text, changes
 * nothing.
 */
package com.dalvato.sync.client.connector.conversationsmsbrowsing.conversation;

import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.parser.BSyncMLCommonReader;
import com.dalvato.sync.client.engine.parser.IWbXmlEvent;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.WbXmlParser;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.IOException;
import java.util.Hashtable;

public class BConversationMessageObjectParser extends BSyncMLCommonReader implements IWbXmlEvent {

	private static final String TAG = new StringBuilder(BConversationMessageObjectParser.class.getSimpleName()).append(" - ")
			.toString();
	private final WbXmlParser mWbxmlParser;
	private final TConversationMessage mItem;

	/**
	 * ConversationMessageObjectParser.
	 * 
	 * @param item TConversationMessage
	 */
	public BConversationMessageObjectParser(TConversationMessage item) {
		mItem = item;
		// The parser uses the conversation extension tables, so tag ids are resolved through
		// SYNCMLENUM.TagTable.
		mWbxmlParser = new WbXmlParser(this, SYNCMLENUM.ConversationExtension);

	}

	public TConversationMessage getItem() {

		return mItem;
	}

	/**
	 * parse.
	 * 
	 * @param a_Data byte[]
	 * @throws SyncException
	 */
	public void parse(byte[] a_Data) throws SyncException {
		try {
			// The whole buffer is parsed synchronously, so mItem is complete when this returns.
			mWbxmlParser.parseBuffer(a_Data, a_Data.length);
		} catch (IOException e) {
			BSyncDBLogger.error(e);
			// I/O errors are logged and turned into SyncException(10) for the connector.
			throw new SyncException(10);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.parser.IWbXmlEvent#startElement(int, boolean, int, java.util.Hashtable)
	 */
	public TOutputStream startElement(int a_Ext, boolean a_rootExt, int a_Id, Hashtable a_Attributes) throws IOException {

		int id = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
		// Tags that resolve to 0 are ignored and leave the current tag unchanged.
		if (id != 0) {
			_currentTag = id;
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.parser.IWbXmlEvent#endElement(int, int)
	 */
	public void endElement(int a_Ext, int a_Id) throws IOException {
		int id = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
		if (id != 0) {
			// Clearing the tag keeps text after a closing element from reaching the previous
			// field.
			_currentTag = 0;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalvato.sync.client.engine.parser.IWbXmlEvent#dataElement(java.lang.String)
	 */
	public boolean dataElement(String a_Data) throws IOException {
		if (a_Data != null && a_Data.length() > 0) {
			switch (_currentTag) {
				// Numeric fields use Long.valueOf and Integer.valueOf; non-numeric text throws
				// NumberFormatException, which parse does not catch.
				case 231:
					mItem.conversationId = Long.valueOf(a_Data);
					break;
				case 232:
					mItem.msisdn = a_Data;
					break;
				case 233:
					mItem.itemCount = Integer.valueOf(a_Data);
					break;
				case 234:
					mItem.body = a_Data;
					break;
				case 235:
					// Flags are true only for the exact text "1"; any other value gives false.
					mItem.isFavorite = "1".equals(a_Data);
					break;
				case 236:
					// The date text is converted with BUtils.UTCToDate and stored as epoch
					// milliseconds.
					mItem.sentDate = BUtils.UTCToDate(a_Data).getTime();
					break;
				case 237:
					mItem.isSent = "1".equals(a_Data);
					break;
			}
		}
		return false;
	}
	
	/**
	 * dataElement.
	 * 
	 * @param a_Data byte[]
	 * @throws IOException .
	 */
	public void dataElement(byte[] a_Data) throws IOException {
	}

	/**
	 * dataElement.
	 * 
	 * @param a_Data byte[]
	 * @param a_SizeWritten int
	 * @throws IOException .
	 */
	public void dataElement(byte[] a_Data, int a_SizeWritten) throws IOException {
	}
}
