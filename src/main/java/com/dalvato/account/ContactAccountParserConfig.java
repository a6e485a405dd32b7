/*
 * Reads contact-account entries from a compiled XML resource or asset into a list that callers
 * fetch with getContactAccountComponents. Each public loadAndParse overload obtains an
 * XmlResourceParser and hands it to the private pull loop, which builds a ContactAccount from the
 * attributes of each account start tag and appends it at the matching end tag. The list and the
 * entry in progress are instance state, so repeated loads append to the same list rather than
 * replacing it.
 */
package com.dalvato.account;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.phonebackup.R;
import com.dalvato.app.AppConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContactAccountParserConfig {

	/**
	 * Tag for log (used with AppConfig.DEBUG)
	 */
	private final static String TAG = ContactAccountParserConfig.class.getSimpleName() + " - ";

	/**
	 * List contenant les ContactAccount au sein du xml de configuration
	 */
	protected List<ContactAccount> _contactaccount = new ArrayList<ContactAccount>();

	/**
	 * ContactAccount en cours de traitement pour le parsing du xml
	 */
	protected ContactAccount _currentContactAccountComponent;

	public void loadAndParse(Context a_Context) {
		// Passing 0 makes the int overload create no parser, so this call leaves the list
		// unchanged.
		loadAndParse(a_Context, 0);
	}

	public void loadAndParse(Context a_Context, int a_XmlResourceId) {

		// Zero names no resource, so it is treated as no file and parsing is skipped.
		if (a_XmlResourceId != 0) {
			XmlResourceParser parser = a_Context.getResources().getXml(a_XmlResourceId);
			loadAndParse(a_Context, parser);
		}
	}

	public void loadAndParse(Context a_Context, final String a_XmlResourceName) {

		if (TextUtils.isEmpty(a_XmlResourceName)) {
			if (AppConfig.DEBUG)
				Log.e("PHONEBACKUP_SRV", TAG+"loadAndParse - a_XmlResourceName EMPTY");
		} else {
			try {
				// The name is opened through the asset manager as a compiled XML file; if it is
				// missing, IOException is only logged in debug builds and the list stays as it
				// was.
				XmlResourceParser parser = a_Context.getAssets().openXmlResourceParser(a_XmlResourceName);
				loadAndParse(a_Context, parser);
			} catch (IOException e) {
				if (AppConfig.DEBUG)
					Log.d("PHONEBACKUP_SRV", TAG+"loadAndParse - "+a_XmlResourceName+" not found");
			}
		}
	}

	private void loadAndParse(Context a_Context, XmlResourceParser a_Parser) {

		try {

			// Each pass handles the current event and then advances with next(), stopping at
			// END_DOCUMENT, so the END_DOCUMENT case below is never reached.
			for (int eventType = a_Parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = a_Parser.next()) {
				switch (eventType) {

				case XmlPullParser.START_DOCUMENT:

					break;

				case XmlPullParser.START_TAG:

					final String tagName = a_Parser.getName();
					if (tagName.equalsIgnoreCase("account")) {
						// Only the tag's attributes are read, so any child elements of an account
						// tag are skipped.
						_currentContactAccountComponent = parseContactAccount(a_Context, a_Parser);
					}

					break;

				case XmlPullParser.END_TAG:

					final String endTagName = a_Parser.getName();
					if (endTagName.equalsIgnoreCase("account")) {
						// A self-closing account tag still yields one entry, because the pull
						// parser reports both a start and an end tag for it.
						_contactaccount.add(_currentContactAccountComponent);
						_currentContactAccountComponent = null;
					}

					break;

				case XmlPullParser.END_DOCUMENT:

					break;

				default:

					break;
				}
			}
		} catch (IOException ex) {
			// A parse error ends the loop, but entries appended before it stay in the list.
			Log.e("PHONEBACKUP", "loadAndParse", ex);
		} catch (XmlPullParserException ex) {
			Log.e("PHONEBACKUP", "loadAndParse", ex);
		}
	}

	public List<ContactAccount> getContactAccountComponents() {
		return _contactaccount;
	}

	public static ContactAccount parseContactAccount(Context a_Context, XmlResourceParser a_Parser) {

		ContactAccount oContactAccountComponent = ContactAccountFactory.createEmpty(a_Context); // Cree un objet ContactAccount sans type

		// Each parsed entry starts with its name hidden; attributes then fill fields in the order
		// they appear.
		oContactAccountComponent.setNameVisible(false);
		for (int i = 0; i < a_Parser.getAttributeCount(); i++) {
			final String paramName = a_Parser.getAttributeName(i);

			if (paramName.equalsIgnoreCase("displayname")) {
				final String tmp = a_Parser.getAttributeValue(i);
				int resID = -1;
				if (!TextUtils.isEmpty(tmp)) {
					resID = a_Context.getResources().getIdentifier(tmp, "string", a_Context.getPackageName());
				}
				// getIdentifier returns 0 for an unknown name, so both 0 and the -1 default fall
				// back to the phone account label.
				if (resID > 0) {
					oContactAccountComponent.displayLabel = a_Context.getResources().getString(resID);
				}
				else {
					oContactAccountComponent.displayLabel = a_Context.getResources().getString(R.string.phone_account_name);
				}
			}
			else if (paramName.equalsIgnoreCase("icon")) {
				final String tmp = a_Parser.getAttributeValue(i);
				int resID = -1;
				if (!TextUtils.isEmpty(tmp)) {
					resID = a_Context.getResources().getIdentifier(tmp, "drawable", a_Context.getPackageName());
				}
				if (resID > 0) {
					oContactAccountComponent.icon = a_Context.getResources().getDrawable(resID);
				}
				else {
					oContactAccountComponent.icon = a_Context.getResources().getDrawable(R.drawable.icon_phone);
				}
			}
			else if (paramName.equalsIgnoreCase("name")) {
				// An entry without this attribute keeps no name, and addAccountFromXml uses such
				// entries to relabel the device account of the same type.
				oContactAccountComponent.name = a_Parser.getAttributeValue(i);
			}
			else if (paramName.equalsIgnoreCase("type")) {
				oContactAccountComponent.type = a_Parser.getAttributeValue(i);
			}
			else if (paramName.equalsIgnoreCase("manufacturer")) {
				oContactAccountComponent._manufacturer = a_Parser.getAttributeValue(i);
			}
		}
		return oContactAccountComponent;
	}
}
