/*
 * Decodes a WBXML folder object into name, modification date, uid and count by acting as the event
 * handler of its own WbXmlParser. Start and end events map raw ids through the SyncML tag table
 * into _currentTag, and text under ids 141 to 144 fills the matching field; these are the same ids
 * BFolderObjectEncoder.encode writes. Parsing is synchronous, so the getters hold the result once
 * parse returns, and binary data events are ignored.
 */
package com.dalvato.sync.client.engine.encoder.folder;

import com.dalvato.sync.client.engine.parser.BSyncMLCommonReader;
import com.dalvato.sync.client.engine.parser.IWbXmlEvent;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.WbXmlParser;

import java.io.IOException;
import java.util.Hashtable;

/**
 * BFolderObjectParser
 * 
 * Process the folder object
 * 
 */
public class BFolderObjectParser extends BSyncMLCommonReader implements IWbXmlEvent
{
  /** document (WbXml) */
  private WbXmlParser _wbxmlParser;

  /**
   * Mapped id of the open element; 0 after any end tag, so stray text matches no field.
   */
  private int _currentTag;

  // Inner header
  private String _name;

  private String _modificationDate;

  private String _uid;

  private int _count;

  public BFolderObjectParser()
  {
    super();
    _wbxmlParser = new WbXmlParser(this, SYNCMLENUM.FolderExtension);
  }

  /**
   * @return the _name
   */
  public String getName()
  {
    return _name;
  }

  /**
   * @return the _modificationDate
   */
  public String getModificationDate()
  {
    return _modificationDate;
  }

  /**
   * @return the _uid
   */
  public String getUid()
  {
    return _uid;
  }

  /**
   * @return the _count
   */
  public int getCount()
  {
    return _count;
  }

  public void parse(byte[] a_Data) throws IOException
  {
    try
    {
      // A null array throws NullPointerException here; IOExceptions pass through the catch
      // unchanged.
      _wbxmlParser.parseBuffer(a_Data, a_Data.length);
    }
    catch (IOException ex)
    {
      throw ex;
    }
  }

  /** XML handling */

  public void start(int a_tagId)
  {
    _currentTag = a_tagId;
  }

  public void end(int a_tagId)
  {
    // Resets on any end tag, not only the one that set the current tag.
    _currentTag = 0;
  }

  public boolean data(final String a_Data)
  {
    boolean result = false;

    // fill the header field matching the current tag
    switch (_currentTag)
    {
      case 141:
        _name = a_Data;
        break;

      case 142:
        _modificationDate = a_Data;
        break;

      case 143:
        _uid = a_Data;
        break;

      case 144:
        // Non-numeric count text throws NumberFormatException out of the callback; data always
        // returns false.
        _count = Integer.parseInt(a_Data);
        break;
    }

    return result;
  }

  /**
   * @see com.dalvato.sync.client.engine.parser.IWbXmlEvent#startElement(int,
   *      boolean, int, java.util.Hashtable)
   */
  public TOutputStream startElement(int a_Ext, boolean a_rootExt, int a_Id, Hashtable a_Attributes) throws IOException
  {
    int tagId;

    tagId = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
    // Ids that map to 0 leave the current tag as it was.
    if (tagId != 0)
    {
      start(tagId);
    }

    return null;
  }

  /**
   * @see com.dalvato.sync.client.engine.parser.IWbXmlEvent#endElement(int, int)
   */
  public void endElement(int a_Ext, int a_Id) throws IOException
  {
    int tagId;

    tagId = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
    if (tagId != 0)
    {
      end(tagId);
    }
  }

  /**
   * @see com.dalvato.sync.client.engine.parser.IWbXmlEvent#dataElement(java.lang.String)
   */
  public boolean dataElement(String a_Data) throws IOException
  {
    // Null or empty text is skipped, leaving the field at null or 0.
    return ((a_Data != null) && (a_Data.length() > 0)) ? data(a_Data) : false;
  }

  /**
   * @see com.dalvato.sync.client.engine.parser.IWbXmlEvent#dataElement(byte[])
   */
  public void dataElement(byte[] a_Data) throws IOException
  {
  }

  /**
   * @see com.dalvato.sync.client.engine.parser.IWbXmlEvent#dataElement(byte[],
   *      int)
   */
  public void dataElement(byte[] a_Data, int a_Size) throws IOException
  {
  }

}
