package com.dalvato.sync.client.connector.conversationsmsbrowsing.sms;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dalvato.phonebackup.provider.PhoneBackupCoreDatabaseProvider;
import com.dalvato.service.DeviceServiceParserConfig;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.sync.conversationsmsbrowsing.ConversationSmsBrowsingContentProvider.SmsBrowsingColumns;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.connector.sms.BSMSObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.BConnectorFactoryBase;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Wbxml;

@RunWith(RobolectricTestRunner.class)
public class BSmsBrowsingConnectorTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	/** The SMS browsing connector as the sync engine gets it, for a page of some conversations. */
	private IDataConnector open(int a_Page, String a_ConversationIds) throws Exception {
		DeviceServiceParserConfig config = new DeviceServiceParserConfig();
		config.loadAndParse(mContext.getResources());
		ServiceParserConfig.TServiceParameters params = null;
		for (ServiceParserConfig.TServiceComponentClass component : config.getServiceComponents()) {
			if ("SyncManager".equals(component._name)) {
				params = component._parameters;
			}
		}
		IDataConnector connector = new BConnectorFactory(params).newConnector(BConnectorFactoryBase.SMS_BROWSING, mContext);
		TSmsCacheConnectorParameters page = new TSmsCacheConnectorParameters();
		page.context = mContext;
		page.page = a_Page;
		page.nbItemPerPage = 30;
		page.filterConversationIds = a_ConversationIds;
		HashMap<String, Object> init = new HashMap<String, Object>();
		init.put("UI", page);
		connector.init(init, null);
		connector.open(205);
		return connector;
	}

	private static TSyncItem sms(String a_ServerId, String a_Folder, String a_Body) throws Exception {
		Wbxml.Node sms = new Wbxml.Node("Message").leaf("Folder", a_Folder).leaf("Received", 1000L)
				.leaf("Sender", "0612345678").leaf("NbAttachments", 1).leaf("ConversationId", "7").leaf("ServerId", a_ServerId);
		sms.add("Attachment").leaf("Name", "body").leaf("MimeType", "text/plain").add("Body").opaque = a_Body.getBytes("UTF-8");
		TSyncItem item = new TSyncItem();
		item.EncodingType = BSMSObjectEncoder.CONTENT_TYPE;
		item.Data = Wbxml.write(sms, 3, 1, Wbxml.SMS);
		return item;
	}

	@Test
	public void aReceivedPageReplacesTheStoredOneButKeepsTheSmsMarkedDeleted() throws Exception {
		Robolectric.setupContentProvider(PhoneBackupCoreDatabaseProvider.class, "com.dalvato.phonebackup.provider");
		IDataConnector connector = open(0, "7");
		connector.addEntry(null, sms("11", "Inbox", "Hello"));
		connector.addEntry(null, sms("12", "Outbox", "Hi"));
		ContentValues deleted = new ContentValues();
		deleted.put(SmsBrowsingColumns.IS_DELETED, 1);
		mContext.getContentResolver().update(SmsBrowsingColumns.CONTENT_URI, deleted, SmsBrowsingColumns.SERVER_ID + "=12", null);

		// the same page again: the kept SMS are those of the new page and the deleted one
		connector = open(0, "7");
		connector.addEntry(null, sms("13", "Inbox", "New"));

		Cursor c = mContext.getContentResolver().query(SmsBrowsingColumns.CONTENT_URI, SmsBrowsingColumns.PROJECTION, null, null,
				SmsBrowsingColumns.SERVER_ID);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(12, c.getLong(SmsBrowsingColumns.INDEX_SERVER_ID));
		assertEquals(1, c.getInt(SmsBrowsingColumns.INDEX_IS_SENT));
		c.moveToNext();
		assertEquals(13, c.getLong(SmsBrowsingColumns.INDEX_SERVER_ID));
		assertEquals("New", c.getString(SmsBrowsingColumns.INDEX_BODY));
		assertEquals("0612345678", c.getString(SmsBrowsingColumns.INDEX_MSISDN));
		assertEquals(0, c.getInt(SmsBrowsingColumns.INDEX_IS_SENT));
		assertEquals("7", c.getString(SmsBrowsingColumns.INDEX_CONVERSATION_ID));
		c.close();
		assertEquals("NUMBER&EQ;30&AND;START&EQ;0&AND;CONVERSATIONID&EQ;7", connector.getFilterRecord());
	}
}
