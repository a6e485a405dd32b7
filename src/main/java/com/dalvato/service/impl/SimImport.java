/*
 * Imports contacts stored on the SIM card into the phone's contacts. startQuery opens a cursor
 * over the SIM provider, and invokeImport walks its rows. For each row, parseName splits the name
 * into text and a phone type, and the code either creates a new contact with phone and email
 * fields or adds those fields to the handle parseName returned. The item name and progress go out
 * after each row, and the loop stops early on cancel. The cursor is closed and cleared at the end,
 * so startQuery must run again before another import.
 */
package com.dalvato.service.impl;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts.People;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.tools.BImportAbstract;

import java.util.ArrayList;
import java.util.List;

/**
 * SIM Contact import.
 * 
 * {@hide}
 */
public class SimImport extends BImportAbstract
{
	private static final String TAG = "SimImport - ";
	
    /** Define projection of DB query */
	private static String[] PROJECTION = new String[] {
		People.NAME,
		People.NUMBER,
		"emails"
	};

	public SimImport(Context a_Context, IImportListener a_mImportListener)
    {
		super(a_Context, a_mImportListener);
	}

	@Override
	public boolean startQuery() 
	{		
		if (AppConfig.DEBUG) 
			Log.d("PHONEBACKUP", TAG + "startQuery()");
			
		final Uri uriSIMContacts;
		
		// Build.VERSION.SDK is the API level as a string. Level 4 and up use the icc authority,
		// older levels the sim authority.
		if (Integer.parseInt(Build.VERSION.SDK) >= 4)
        {
            uriSIMContacts = Uri.parse("content://icc/adn");
        }
        else
        {
        	uriSIMContacts = Uri.parse("content://sim/adn");
        }
		
		try
		{
			// Any exception thrown by the query is caught and reported as false. A query that
			// returns null still yields true, and invokeImport then treats it as an invalid
			// cursor.
			mCursor = mContext.getContentResolver().query(uriSIMContacts, PROJECTION, null, null, null);
			return true;
		}
		catch (Exception e)
		{
            if (AppConfig.DEBUG)
                Log.d("PHONEBACKUP_SRV", TAG + "open ", e);
            
			return false;
		}
	}

	public void invokeImport() throws InterruptedException 
    {
	    if (AppConfig.DEBUG)
            Log.d("PHONEBACKUP", TAG + "invokeImport()");

	    final Object[] parsed = new Object[2];
	    
	    // Resets the cancel flag and counter so a previously cancelled run does not stop this one
	    // after its first row.
	    mCanceled = false;
        miItemCountTreated = 0;
        
        if ( mCursor==null )
        {
            if (AppConfig.DEBUG)
                Log.d("PHONEBACKUP", TAG + "invokeImport invalid cursor");
            
            // Without a cursor, the listener is told the import ended and mImportInvoked is never
            // set.
            sendEnd();
            return;
        }
    
	    mImportInvoked = true;

	    // Query is made with startQuery() call.
        if ( mCursor.moveToFirst() )
        {
            if (AppConfig.DEBUG)
                Log.d("PHONEBACKUP", TAG + "invokeImport nb max contact to migrate "+mCursor.getCount());

            // An interrupt during this pause throws InterruptedException to the caller.
            Thread.sleep(500);
            
            do
            {
                // Get name and phone number and email!
                final String person = mCursor.getString(0);
                final String phone = mCursor.getString(1);
                String emails = null;
                String[] emailTab = null;
                
                if ( mCursor.getColumnCount()>=3 && mCursor.getColumnName(2).equalsIgnoreCase("emails") )
                {
                	// Get email String separate by coma
                	emails = mCursor.getString(2);
 
                	if ( !TextUtils.isEmpty(emails) )
                		emailTab = emails.split(",");
                }
                 
                if (AppConfig.DEBUG)
                    Log.v("PHONEBACKUP", TAG + "copy - person " + person + ", phone = " + phone + ", email = "+emails);

                // parsed receives the cleaned name at [0] and the phone type at [1], and both feed
                // the fields built below.
                ContactHandle ch = parseName(person, parsed);

                // An empty handle leads to building a new contact. Otherwise the phone and emails
                // are added as fields to that handle.
                if ( ch.isEmpty() )
                {
                    ContentValues contact = new ContentValues();
                    
                    // In some case name is empty ...
                    if ( getContactAccess().supportStructuredName() )
                    	contact.put("NAME_GIVEN_NAME", (String)parsed[0]);
                    else
                    	contact.put("NAME_FORMATTED_NAME", (String)parsed[0]);

                    List<ContentValues> cv = null;

                    if (phone != null && phone.length() > 0)
                    {
                        if (cv == null)
                            cv = new ArrayList<ContentValues>();
                        
                        ContentValues field = new ContentValues();
                        
                        // Phone entries use kind 16 and emails kind 1, the same values the other
                        // branch puts in cf.Kind. Both carry the type parsed from the name suffix.
                        field.put("KING", Integer.valueOf(16));
                        
                        field.put("PHONE_NUMBER", phone);
                        field.put("CONTACT_ACCESS_TYPE", (Integer)parsed[1]);
    
                        cv.add(field);
                    }

                    if ( emailTab!=null && emailTab.length>0 )
                    {
                    	if ( cv==null )
                            cv = new ArrayList<ContentValues>();
                        
                        for ( String email : emailTab )
                        {
                            ContentValues field = new ContentValues();
                            
                            field.put("KING", Integer.valueOf(1));
                            field.put("EMAIL_DATA", email);
                            field.put("CONTACT_ACCESS_TYPE", (Integer)parsed[1]);
    
                            cv.add(field);
                        }
                    }
                    
                    // cv is still null when the row has neither phone nor emails, and is passed
                    // that way. An empty result is treated as a failed insert and is only logged.
                    if ( getContactAccess().add(contact, cv).isEmpty() )
                    {
                        if (AppConfig.DEBUG)
                            Log.v("PHONEBACKUP_SRV", TAG + "Error inserting contact");
                    }
                }
                else
                {
                    if (phone != null && phone.length() > 0)
                    {
                        ContactAccess.ContactField cf = new ContactAccess.ContactField();
                        
                        cf.Kind = 16;
                        cf.Type = (Integer)parsed[1];
                        cf.Data1 = phone;

                        Uri number = getContactAccess().addField(ch, cf);
                        if ( number==null && AppConfig.DEBUG )
                        	Log.v("PHONEBACKUP_SRV", TAG + "Error inserting phone");
                    }
                    
                    if ( emailTab!=null && emailTab.length>0 )
                    {
                        for ( String email : emailTab )
                        {
                            ContactAccess.ContactField cf = new ContactAccess.ContactField();
                            
                            cf.Kind = 1;
                            cf.Type = (Integer)parsed[1];
                            cf.Data1 = email;

                            Uri emailUri = getContactAccess().addField(ch, cf);
                            if ( emailUri==null && AppConfig.DEBUG )
                            	Log.v("PHONEBACKUP_SRV", TAG + "Error inserting email");
                        }
                    }
                }
                    
                // Progress advances by one per row whether or not the inserts succeeded.
                sendItemName(person);
                sendProgress(1);
            }
            while(mCursor.moveToNext() && !mCanceled);
        }
        
        // Also reached when the cursor has no rows. Once mCursor is cleared, getCount returns 0.
        mCursor.close();
        mCursor = null;
        
        mImportInvoked = false;
        
	}

	@Override
	public int getCount() 
	{
	    return (mCursor==null?0:mCursor.getCount());
	}
	
	/**
	 * Process the raw name, which is formatted like one of:<br>
	 * Jane Doe /W<br>
	 * /H<br>
	 * 
	 * @param name from the Contacts entry.
     * @param parsed [0] is the name, [1] is the type
	 * @return an empty ContactHandle
	 */
	private ContactHandle parseName(String name, Object[] parsed)
	{
		int type = People.TYPE_MOBILE;
		int length = name != null ? name.length() : 0;
				
		if (AppConfig.DEBUG && name == null)
        	Log.v("PHONEBACKUP_SRV", TAG + "parseName name is NULL");

		// Names shorter than two characters, including null, keep the mobile default.
		if (length - 2 < 0)
		{
			// No type
		}
		else if (name.charAt(length - 2) == '/')
		{
			// For example, "Jane Doe /W" ends in "/W", so the type becomes work. An unknown letter
			// such as "/Z" still has its two characters cut but keeps the mobile type.
			char typeChar = Character.toUpperCase(name.charAt(length - 1));
			if (typeChar == 'W')
			{
				type = People.TYPE_WORK;
			}
			else if (typeChar == 'M')
			{
				type = People.TYPE_MOBILE;
			}
			else if (typeChar == 'H')
			{
				type = People.TYPE_HOME;
			}
			else if (typeChar == 'O')
			{
				type = People.TYPE_OTHER;
			}
	
			// Only the slash and the letter are removed, so "Jane Doe /W" becomes "Jane Doe " with
			// its trailing space.
			name = name.substring(0, length - 2);
		}
		
		parsed[0] = name;
		parsed[1] = type;
		
		// The handle comes from createEmpty whatever the name is.
		return ContactAccessFactory.createEmpty();
	}
}
