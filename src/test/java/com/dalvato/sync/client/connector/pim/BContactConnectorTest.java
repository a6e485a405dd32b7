package com.dalvato.sync.client.connector.pim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.dalvato.service.DeviceServiceParserConfig;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.engineclient.BConnectorFactoryBase;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import host.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class BContactConnectorTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	private IDataConnector mConnector;

	/** The contact connector as the sync engine gets it: from the SyncManager entry of servicefactory.xml */
	@Before
	public void setUp() throws Exception {
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		ReflectionHelpers.setStaticField(DeviceFactory.class, "_device", null);
		DeviceFactory.createInstance(mContext, "", "PhoneBackup", false);

		DeviceServiceParserConfig config = new DeviceServiceParserConfig();
		config.loadAndParse(mContext.getResources());
		ServiceParserConfig.TServiceParameters params = null;
		for (ServiceParserConfig.TServiceComponentClass component : config.getServiceComponents()) {
			if ("SyncManager".equals(component._name)) {
				params = component._parameters;
			}
		}
		// the revisions table is served with the sync tables by SyncManager, not in this test
		params.getParametersList("additionalPIMs").remove("contactRevision");

		BConnectorFactory factory = new BConnectorFactory(params);
		mConnector = factory.newConnector(BConnectorFactoryBase.CONTACT, mContext);
		HashMap<String, Object> init = new HashMap<String, Object>();
		init.put("UI", BConnectorFactoryBase.newConnectorParameter(BConnectorFactoryBase.CONTACT, mContext, null, false,
				factory.getXmlParameters(BConnectorFactoryBase.CONTACT)));
		mConnector.init(init, null);
	}

	private long addContact(String a_Family, String a_Given) {
		long rawId = ContentUris.parseId(mContext.getContentResolver().insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues name = new ContentValues();
		name.put(StructuredName.FAMILY_NAME, a_Family);
		name.put(StructuredName.GIVEN_NAME, a_Given);
		addData(rawId, StructuredName.CONTENT_ITEM_TYPE, name);
		return rawId;
	}

	private void addData(long a_RawId, String a_MimeType, ContentValues a_Values) {
		a_Values.put(Data.RAW_CONTACT_ID, a_RawId);
		a_Values.put(Data.MIMETYPE, a_MimeType);
		mContext.getContentResolver().insert(Data.CONTENT_URI, a_Values);
	}

	private void addPhone(long a_RawId, String a_Number, int a_Type) {
		ContentValues phone = new ContentValues();
		phone.put(Phone.NUMBER, a_Number);
		phone.put(Phone.TYPE, a_Type);
		addData(a_RawId, Phone.CONTENT_ITEM_TYPE, phone);
	}

	/** The data rows of a raw contact as "mimetype|data1|data2|data3", uid rows left out */
	private String dataRows(String a_RawId) {
		StringBuilder rows = new StringBuilder();
		Cursor c = mContext.getContentResolver().query(Data.CONTENT_URI, new String[] { Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3 },
				Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "<>'com.dalvato.mime/uid'", new String[] { a_RawId },
				Data.MIMETYPE + "," + Data.DATA1);
		while (c.moveToNext()) {
			rows.append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getString(2)).append('|')
					.append(c.getString(3)).append('\n');
		}
		c.close();
		return rows.toString();
	}

	/** The contacts the connector lists, with their hash */
	private Map<String, Long> listIds() throws Exception {
		Map<String, Long> ids = new TreeMap<String, Long>();
		mConnector.createListIds(false, false, 0);
		while (mConnector.hasNextId()) {
			TSyncId id = mConnector.nextSyncId(false);
			ids.put(id.getId(), id.getHashcode());
		}
		return ids;
	}

	@Test
	public void quotedPrintableValuesAndFoldedLinesDecode() throws Exception {
		TSyncItem item = new TSyncItem();
		item.EncodingType = "text/x-vcard";
		item.Data = ("BEGIN:VCARD\r\nVERSION:2.1\r\n"
				+ "N;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:M=C3=BCller;Jos=C3=A9;;;\r\n"
				+ "NOTE;ENCODING=QUOTED-PRINTABLE:first line=0D=0Asecond line, folded=\r\n"
				+ " here\r\n"
				+ "TEL;TYPE=CELL:0699999999\r\n"
				+ "END:VCARD\r\n").getBytes("US-ASCII");

		String id = mConnector.addEntry(null, item).getId();

		assertEquals(StructuredName.CONTENT_ITEM_TYPE + "|Jos\u00e9 M\u00fcller|Jos\u00e9|M\u00fcller\n"
				+ Note.CONTENT_ITEM_TYPE + "|first line\nsecond line, folded here|null|null\n"
				+ Phone.CONTENT_ITEM_TYPE + "|0699999999|2|null\n", dataRows(id));
	}

	@Test
	public void listingReportsNewChangedAndDeletedContacts() throws Exception {
		long ann = addContact("Lee", "Ann");
		long bob = addContact("Ray", "Bob");
		Map<String, Long> before = listIds();
		// sending a contact gives it its uid, which must not make it look changed
		mConnector.getEntry(new TSyncId(Long.toString(ann), 0, 0L), 0, false);
		assertEquals(before, listIds());

		addPhone(ann, "0611111111", Phone.TYPE_HOME);
		mContext.getContentResolver().delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, bob), null, null);
		long cid = addContact("Roe", "Cid");
		Map<String, Long> after = listIds();

		assertEquals(2, after.size());
		assertNotEquals(before.get(Long.toString(ann)), after.get(Long.toString(ann)));
		assertFalse(after.containsKey(Long.toString(bob)));
		assertTrue(after.containsKey(Long.toString(cid)));
		assertFalse(before.containsKey(Long.toString(cid)));
	}

	@Test
	public void serverReplaceUpdatesTheContactAndServerDeleteRemovesIt() throws Exception {
		long ann = addContact("Lee", "Ann");
		addPhone(ann, "0611111111", Phone.TYPE_MOBILE);
		long bob = addContact("Ray", "Bob");
		TSyncItem item = new TSyncItem();
		item.ClientId = Long.toString(ann);
		item.EncodingType = "text/x-vcard";
		item.Data = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Lee;Ann;;;\r\nTEL;TYPE=CELL:0622222222\r\nEND:VCARD\r\n".getBytes("US-ASCII");

		long hash = mConnector.replaceEntry(null, item);
		mConnector.deleteEntry(Long.toString(bob));

		// the hash the engine keeps is the one the next sync lists: the contact is not sent back
		assertEquals(Collections.singletonMap(Long.toString(ann), hash), listIds());
		assertEquals(StructuredName.CONTENT_ITEM_TYPE + "|Ann Lee|Ann|Lee\n"
				+ Phone.CONTENT_ITEM_TYPE + "|0622222222|2|null\n", dataRows(Long.toString(ann)));
	}

	@Test
	public void serverReplaceWithoutTheAnniversaryRemovesItAfterTheBirthday() throws Exception {
		long ann = addContact("Lee", "Ann");
		ContentValues birthday = new ContentValues();
		birthday.put(Event.START_DATE, "1980-05-01");
		birthday.put(Event.TYPE, Event.TYPE_BIRTHDAY);
		addData(ann, Event.CONTENT_ITEM_TYPE, birthday);
		ContentValues anniversary = new ContentValues();
		anniversary.put(Event.START_DATE, "2005-06-11");
		anniversary.put(Event.TYPE, Event.TYPE_ANNIVERSARY);
		addData(ann, Event.CONTENT_ITEM_TYPE, anniversary);
		TSyncItem item = new TSyncItem();
		item.ClientId = Long.toString(ann);
		item.EncodingType = "text/x-vcard";
		item.Data = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Lee;Ann;;;\r\nBDAY:19800501\r\nEND:VCARD\r\n".getBytes("US-ASCII");

		mConnector.replaceEntry(null, item);

		String rows = dataRows(Long.toString(ann));
		assertTrue(rows, rows.contains(Event.CONTENT_ITEM_TYPE + "|1980-05-01|" + Event.TYPE_BIRTHDAY));
		assertFalse(rows, rows.contains("2005-06-11"));
	}
}
