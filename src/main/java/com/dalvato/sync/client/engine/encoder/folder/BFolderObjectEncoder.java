package com.dalvato.sync.client.engine.encoder.folder;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.parser.WbXmlWriter;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.IOException;

/**
 * BFolderObjectEncoder Holds a folder object and permit to encode it into
 * WbXml data
 * 
 */
public class BFolderObjectEncoder
{
  /** Dedicated content-type for the folder object */
  public final static String CONTENT_TYPE = "application/vnd.omads-folder+wbxml";

  /** Dedicated contentType version */
  public final static String CONTENT_VERSION = "1.2";

  /** Name */
  private String _name;

  /** Modification Date (UTC format) */
  private String _modificationDate;

  /** Associated uid found with the designated folder */
  private String _uid;

  /** Count */
  private int _count;

  /**
   * non argument constructor
   */
  public BFolderObjectEncoder()
  {
  }

  /**
   * @return Name
   */
  public String getName()
  {
    return _name;
  }

  public void setName(final String a_Name)
  {
    _name = a_Name;
  }

  /**
   * @return Modification Date
   */
  public long getModificationDate()
  {
    // Modification date is in UTC format, so parse it
    return BUtils.UTCToDate(_modificationDate).getTime();
  }

  /**
   * @param a_ModificationDate
   *          Modification date, stored in UTC format
   */
  public void setModificationDate(long a_ModificationDate)
  {
    // Kept as a UTC string so encode can write it without converting it again.
    _modificationDate = BUtils.dateToUTC(a_ModificationDate);
  }

  /**
   * @return Uid
   */
  public String getUid()
  {
    return _uid;
  }

  public void setUid(final String a_Uid)
  {
    _uid = a_Uid;
  }

  /**
   * @return count
   */
  public int getCount()
  {
    return _count;
  }

  /**
   * Null input leaves every field as it was. Otherwise all four fields are replaced, with null or
   * 0 for any tag that is absent.
   */
  public void decode(final byte[] a_Data) throws SyncException
  {
    if (a_Data != null)
    {
      try
      {
        // parse given bytes
        final BFolderObjectParser parser = new BFolderObjectParser();
        parser.parse(a_Data);

        _name = parser.getName();
        _modificationDate = parser.getModificationDate();
        _uid = parser.getUid();
        _count = parser.getCount();
      }
      catch (IOException ioe)
      {
        if (AppConfig.DEBUG) 
        {
        	BSyncDBLogger.debug(ioe);
        }
        throw new SyncException(10);
      }
    }
  }

  public byte[] encode()
  {
    final WbXmlWriter wbxmlWriter = new WbXmlWriter(100);

    wbxmlWriter.startDocument(4, 4612, false);
    wbxmlWriter.startElement(140);

    // Name and count are always written. Date and uid are written only when set.
    wbxmlWriter.element(141, _name);
    if (_modificationDate != null)
    {
      wbxmlWriter.element(142, _modificationDate);
    }
    if (_uid != null)
    {
      wbxmlWriter.element(143, _uid);
    }
    // An unset count is written as "0".
    wbxmlWriter.element(144, Integer.toString(_count));

    wbxmlWriter.endElement(140);

    return wbxmlWriter.getData();

  }

}
