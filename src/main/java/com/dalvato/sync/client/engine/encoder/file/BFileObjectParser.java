/*
 * Reads a WBXML-encoded file object by acting as the event handler of its own WbXmlParser, which
 * calls back into startElement, endElement and the dataElement overloads as it walks the bytes.
 * Element ids are mapped through the SyncML tag table into _currentTag. Text under known tags
 * fills the header fields and the total size, and byte data under tag 126 is written to the stream
 * given to setOutput while currentSize counts it. The _ignore flag chosen in parse decides whether
 * that pass's body bytes are written or dropped, and resume clears it.
 */
package com.dalvato.sync.client.engine.encoder.file;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.parser.BSyncMLCommonReader;
import com.dalvato.sync.client.engine.parser.IWbXmlEvent;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.WbXmlParser;
import com.dalvato.utils.BSyncDBLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * BFileObjectParser
 * 
 * Process the received file object
 * 
 */
public class BFileObjectParser extends BSyncMLCommonReader implements IWbXmlEvent
{
  /** document (WbXml) */
  private WbXmlParser _wbxmlParser;

  /**
   * Mapped id of the element now open, or 0 after any end tag; data and the dataElement overloads
   * dispatch on it.
   */
  private int _currentTag;

  /**
   * When true, body bytes reaching dataElement are dropped while header text is still captured.
   */
  private boolean _ignore;

  private String _name;

  private String _modified;

  private long _bodySize;

  private String _uid;

  private String _url;

  private TOutputStream _currentOutput;

  /**
   * a_StartSize seeds currentSize, so the received count continues from that offset: starting at
   * 4096, a 1000-byte body chunk makes getSizeReceive return 5096.
   */
  public BFileObjectParser(final long a_StartSize)
  {
    _wbxmlParser = new WbXmlParser(this, SYNCMLENUM.FileExtension);
    _currentOutput = new TOutputStream();
    _currentOutput.currentSize = a_StartSize;
  }

  /**
   * @return the _name
   */
  public String getName()
  {
    return _name;
  }

  /**
   * @return File Object size
   */
  public long getSize()
  {
    return _currentOutput.totalSize;
  }

  /**
   * @return File Object received size
   */
  public long getSizeReceive()
  {
    return _currentOutput.currentSize;
  }

  public long getBodySize()
  {
    return _bodySize;
  }

  /**
   * @return the _uid
   */
  public String getUid()
  {
    return _uid;
  }

  /**
   * @return the _modified
   */
  public String getModified()
  {
    return _modified;
  }

  /**
   * @return the _url
   */
  public String getUrl()
  {
    return _url;
  }
  
  public void setOutput(final OutputStream a_OuputStream)
  {
    _currentOutput.outputStream = a_OuputStream;
  }

  public TOutputStream getOutput()
  {
    return _currentOutput;
  }

  /**
   * Close failures are logged only in debug builds and swallowed; the field is nulled either way,
   * so a second call does nothing.
   */
  public void closeOutput()
  {
    if (_currentOutput.outputStream != null)
    {
      try
      {
        _currentOutput.outputStream.close();
      }
      catch (IOException e)
      {
        if (AppConfig.DEBUG)
        {
          BSyncDBLogger.error(e);
        }
      }
      _currentOutput.outputStream = null;
    }
  }

  public void parse(byte[] a_Data, boolean a_Ignore) throws IOException
  {
    // Set before parsing because the byte callbacks read it during parseBuffer.
    _ignore = a_Ignore;
    try
    {
    	_wbxmlParser.parseBuffer(a_Data, a_Data.length);
    }
    catch (IOException e)
    {
    	if (AppConfig.DEBUG) 
    	{
    		BSyncDBLogger.error(e);
    	}
    	// Rethrown after logging so the caller still sees the failure.
    	throw e;
    }
  }

  public void resume(byte[] a_Data) throws IOException
  {
    // Clears the skip flag so body bytes in the new data are written.
    _ignore = false;
    try
    {
    _wbxmlParser.resume(a_Data);
    }
    catch (IOException e)
    {
    	if (AppConfig.DEBUG) 
    	{
    		BSyncDBLogger.error(e);
    	}
    	throw e;
    }
  }

  /**
   * Unlike the other entry points, an IOException here is logged in debug builds and not rethrown.
   */
  public void resume()
  {
	  try
	  {
	      _wbxmlParser.resume();
	  }
	  catch (IOException e)
	  {
		  if (AppConfig.DEBUG) 
	      {
			  BSyncDBLogger.error(e);
	      }
      }
  }

  /** XML handling */

  public void start(int a_tagId)
  {
    _currentTag = a_tagId;
  }

  public void end(int a_tagId)
  {
    // Resets whichever tag closed, so text after a nested end tag matches no case until the next
    // start.
    _currentTag = 0;
  }

  public boolean data(final String a_Data)
  {
    boolean result = false;
    switch (_currentTag)
    {
      case 125:
        _name = a_Data;
        break;

      case 127:
        // Non-numeric text throws NumberFormatException out of the callback; only this case makes
        // data return true.
        _currentOutput.totalSize = Long.parseLong(a_Data);
        result = true;
        break;

      case 128:
        _modified = a_Data;
        break;

      case 131:
        _bodySize = Long.parseLong(a_Data);
        break;

      case 129:
        _uid = a_Data;
        break;

      case 137:
        _url = a_Data;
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
    // Null or empty text never reaches data, so an empty tag leaves its field unchanged.
    return ((a_Data != null) && (a_Data.length() > 0)) ? data(a_Data) : false;
  }

  /**
   * @see com.dalvato.sync.client.engine.parser.IWbXmlEvent#dataElement(byte[])
   */
  public void dataElement(byte[] a_Data) throws IOException
  {
    // check if we need to ignore the input data
    if ((a_Data != null) && (a_Data.length > 0) && (_ignore == false))
    {
      switch (_currentTag)
      {
        case 126:
          // Writes straight to outputStream, so setOutput must have been called first; currentSize
          // grows by the bytes written.
          _currentOutput.outputStream.write(a_Data);
          _currentOutput.currentSize += a_Data.length;
          break;
      }
    }
  }

  /**
   * @see com.dalvato.sync.client.engine.parser.IWbXmlEvent#dataElement(byte[],
   *      int)
   */
  public void dataElement(byte[] a_Data, int a_Size) throws IOException
  {
    // check if we need to ignore the input data
    if ((a_Data != null) && (a_Data.length > 0) && (_ignore == false))
    {
      switch (_currentTag)
      {
        case 126:
          // Only the first a_Size bytes are written and counted, though the emptiness check looks
          // at the array length.
          _currentOutput.outputStream.write(a_Data, 0, a_Size);
          _currentOutput.currentSize += a_Size;
          break;
      }
    }
  }

}
