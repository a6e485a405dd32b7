package com.dalvato.sync.client.engine.encoder.pim.task;

import com.dalvato.sync.client.engine.encoder.pim.BPimObjectEncoder;
import com.dalvato.sync.client.engine.pim.api.FieldFullException;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.utils.BSyncDBLogger;

/**
 * Encoder specific to VTODO in vCal1.0 and PIMItem specific to Task
 */
public class BTaskObjectEncoder extends BPimObjectEncoder
{
	/**
	 * The DB_ID
	 */
	private static final String	DB_ID				= "taskinfos";

	/**
	 * The STATUS_COMPLETED
	 */
	private static final String	STATUS_COMPLETED	= "COMPLETED";

	/**
	 * The STATUS_NEEDSACTION
	 */
	private static final String	STATUS_NEEDSACTION	= "NEEDS ACTION";

	/**
	 * Main constructor of the class, which construct a new BTaskObjectEncoder
	 * object
	 * 
	 * @param a_PimList
	 *            the TaskList which manage this BTaskObjectEncoder object.
	 */
	public BTaskObjectEncoder(PIMList a_PimList)
	{
		// Each task is wrapped in a vCalendar 1.0 envelope holding one VTODO; the footer closes
		// them in reverse order.
		super(a_PimList, "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VTODO\r\n",
		        "END:VTODO\r\nEND:VCALENDAR\r\n", 100, 201, 202, 200);
	}

	/**
	 * Get the ID of the synchronized module
	 * 
	 * @return the DB_ID
	 */
	@Override
	protected String getDbId()
	{
		return DB_ID;
	}

	/**
	 * Gets the type of the pim object
	 * 
	 * @return the type of the pim object
	 */
	@Override
	protected int getItemType()
	{
		return 6;
	}

	/**
	 * Get the revision id
	 * 
	 * @return the revision id
	 */
	@Override
	protected int getRevisionId()
	{
		return 106;
	}

	/**
	 * Gets the data have the specified field from boolean field types.
	 * 
	 * @param a_Type
	 *            the type of the field
	 * @param a_Pos
	 *            Index of the field instance this field. Use this index in
	 *            methods like contact.getString(fieldID, index). May be zero if
	 *            there is only one instance.
	 * @return The data retrieved from the field or null if there is no
	 *         current item.
	 */
	@Override
	protected String getBoolean(int a_Type, int a_Pos)
	{
		String sRet = null;
		// With no current item the result is null for every type, because the base class is not
		// consulted.
		if (_pimItem != null)
		{
			/**
			 * Completed property is present for task
			 */
			if (a_Type == 101)
			{
				// Field 101 is written as a status word: true gives "COMPLETED" and false gives
				// "NEEDS ACTION".
				boolean complete = _pimItem.getBoolean(101, a_Pos);
				sRet = complete ? STATUS_COMPLETED : STATUS_NEEDSACTION;
			} else
			{
				return super.getBoolean(a_Type, a_Pos);
			}
		}
		return sRet;
	}

	/**
	 * set the data have the specified field from boolean field types.
	 * 
	 * @param a_Type
	 *            the type of the field
	 * @param a_AttributesId
	 *            the field attributes
	 * @param a_Value
	 *            the value of the corresponding field
	 */
	@Override
	protected void setBoolean(int a_Type, int a_AttributesId, String a_Value)
	{
		/**
		 * Completed property is present for task
		 */
		if (a_Type == 101 && a_Value != null && a_Value.length() != 0)
			try
			{
				// Only these two words are accepted, in any letter case; any other non-empty value
				// is logged and nothing is added. Null or empty values, and every type other than
				// 101, are ignored here.
				if (STATUS_COMPLETED.equalsIgnoreCase(a_Value))
				{
					_pimItem.addBoolean(a_Type, a_AttributesId, true);
				} else if (STATUS_NEEDSACTION.equalsIgnoreCase(a_Value))
				{
					_pimItem.addBoolean(a_Type, a_AttributesId, false);
				} else
				{
					BSyncDBLogger.debug("setBoolean - the value " + a_Value
					        + " is not correct (true/false)");
				}
			} catch (FieldFullException e)
			{
				// A full field is logged and skipped, and the item is not rejected.
				BSyncDBLogger.debug(e);
			}
	}

}
