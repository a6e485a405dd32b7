/*
 * Reads the bundled servicefactory XML resource and passes only the elements nested inside a
 * services element to the inherited startElement and endElement handlers. Each start tag arrives
 * with its attributes as a name-to-value map, and the services tags themselves are never
 * forwarded.
 */
package com.dalvato.service;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements a subclass of {@link ServiceParserConfig} with parsing
 * of the read ressources looking for the "services" section.
 *
 */
public class DeviceServiceParserConfig extends ServiceParserConfig
{
	@Override
	public void loadAndParse(Object a_Ressources)
	{
		// The parameter is typed Object to match the superclass signature. A non-Resources
		// argument fails this cast, and null skips parsing entirely.
		Resources resource = (Resources)a_Ressources;
		
		if (resource != null)
		{			
			XmlResourceParser parser = resource.getXml(R.xml.servicefactory);

			try
			{
				// True only between a services start tag and its end tag.
				boolean isSync = false;
				
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
				{
					switch (event)
					{
						case XmlPullParser.START_DOCUMENT:
							break;
	
						// This case is never reached, because the loop condition stops before
						// END_DOCUMENT is handled.
						case XmlPullParser.END_DOCUMENT:
							break;
	
						case XmlPullParser.START_TAG:
	
							// Tag names match case-insensitively, so Services or SERVICES also
							// open the section.
							if (parser.getName().equalsIgnoreCase("services"))
								isSync = true;
							else if (isSync)
							{
								HashMap<String, String> attributes = new HashMap<String, String>();
	
								for (int idx = 0; idx < parser.getAttributeCount(); ++idx)
								{
									// For <item x="1" y="2"/> the map becomes {x=1, y=2}.
									// Attribute order is not preserved, and a repeated name keeps
									// its last value.
									attributes.put(parser.getAttributeName(idx), parser.getAttributeValue(idx));
								}
	
								if (AppConfig.DEBUG)
									Log.d("PHONEBACKUP_SRV", "<" + parser.getName() + " " + attributes + " >");
	
								startElement(parser.getName(), attributes);
							}
							break;
	
						case XmlPullParser.END_TAG:
	
							// A closing services tag ends the section. Later elements are ignored
							// until another services tag opens a new one.
							if (parser.getName().equalsIgnoreCase("services"))
								isSync = false;
							else if (isSync)
							{
								if (AppConfig.DEBUG)
									Log.d("PHONEBACKUP_SRV", "</" + parser.getName() + ">");
								
								endElement(parser.getName());
							}
							break;
	
						case XmlPullParser.TEXT:
							break;
					}
				}
			}
			catch (IOException ex)
			{
				// A read or parse error ends the scan and is only logged. Elements already handed
				// to startElement and endElement before the error are not undone here.
				Log.e("PHONEBACKUP", "SyncConfig", ex);
			}
			catch (XmlPullParserException ex)
			{
				Log.e("PHONEBACKUP", "SyncConfig", ex);
			}
		}
	}
}
