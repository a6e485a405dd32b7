/*
 * Keeps the app's contact-revision table in step with the system contacts provider. onCreate
 * registers a receiver for the delete action and creates a share object; other components call
 * updateRevisions on it to resync. updateRevisions loads the stored rows keyed by raw contact id,
 * then walks the non-deleted raw contacts. It inserts a row for each contact not yet stored and
 * updates each row whose version changed, stamping the current time in milliseconds as the
 * revision, and applies everything in one batch. Rows are removed only through the delete
 * broadcast.
 */
package com.dalvato.service.sync;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactRevisionManager extends BAbstractServiceComponent {
	private static final String TAG = ContactRevisionManager.class.getSimpleName() + " - ";
	public static final String CONTACT_REVISION_SHARE_OBJECT = "ContactRevisionShareObject";
	public static final String ACTION_DELETE_REVISION = "com.dalvato.sync.client.phonebackup.deleterevision";
	public static final String PARAM_RAW_CONTACT_ID = "rawcontactid";
	
	private Context mContext;
	private boolean mRegistered;
	private ContactRevisionShareObject mContactRevisionShareObject;
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase(ACTION_DELETE_REVISION)) {
				 String id = intent.getStringExtra(PARAM_RAW_CONTACT_ID);
				 // Removes every revision row that matches the raw contact id passed as a string
				 // extra.
				 mContext.getContentResolver().delete(
						 Sync.ContactRevision.CONTENT_URI,
						 "rawcontactid=?",
						 new String[] { id });
			}
		}
	};
	
	@Override
	public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters configParams,
			Map shareObjects) {
		mContext = (Context) serviceManager.getContext();
		// The share object only forwards to the private updateRevisions, so other components can
		// trigger a resync without a direct reference to this manager.
		mContactRevisionShareObject = new ContactRevisionShareObject(CONTACT_REVISION_SHARE_OBJECT, this);
		
		registerReceiver();
	}
	
	private void registerReceiver() {
		final IntentFilter filter=new IntentFilter(ACTION_DELETE_REVISION);
		Utils.registerReceiverNotExported(mContext, mBroadcastReceiver, filter);
		
		mRegistered = true;
	}
	
	private void unregisterReceiver() {
		if ( mRegistered ) {
			mContext.unregisterReceiver(mBroadcastReceiver);
			mRegistered = false;
		}
	}


	@Override
	public ShareObject getShareObject() {
		return mContactRevisionShareObject;
	}

	@Override
	public void onUpgrade(int oldVersion, int newVersion) {
	}

	@Override
	public void onDestroy() {
		unregisterReceiver();
	}

	/**
	 * Being a non-static inner class gives it access to the outer instance's private
	 * updateRevisions.
	 */
	public class ContactRevisionShareObject extends ShareObject {

		public ContactRevisionShareObject(String name, Object manager) {
			super(name, manager);
		}
		
		/**
		 * Update or creates the revision database according to the list of
		 * contacts stored in the contact provider.
		 */
		public void updateRevisions() {
			ContactRevisionManager.this.updateRevisions();
		}
	}
	
	/**
	 * Id is the revision table's own _id, not the raw contact id; it is used to address the update
	 * URI.
	 */
	private class TIdVersion {
		TIdVersion(long id,int version) {
			Id = id;
			Version = version;
		}
		
		long Id;
		int Version;
	}
	
	private void updateRevisions() {
		if ( AppConfig.DEBUG ) {
			Log.v("PHONEBACKUP_SRV", TAG + "updateRevisions");
		}
		
		// Keyed by raw contact id, so each provider row can be matched in one lookup.
		HashMap<Long,TIdVersion> dbRevisions = new HashMap<Long,TIdVersion>();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		//Read our database
		Cursor cursor = mContext.getContentResolver().query(Sync.ContactRevision.CONTENT_URI, new String[] {
				"_id",
				"rawcontactid",
				"rawcontactversion"
		}, null, null, null);
		
		if (cursor != null) {
			for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
				// Column indexes follow the projection order: 0 is _id, 1 is rawcontactid, 2 is
				// rawcontactversion. If two stored rows share a rawcontactid, the later one
				// replaces the earlier in the map.
				long rawcontactid = cursor.getLong(1);
				dbRevisions.put(rawcontactid, new TIdVersion(cursor.getLong(0),cursor.getInt(2)));
			}
			cursor.close();
		}
			
		if ( AppConfig.DEBUG ) {
			Log.v("PHONEBACKUP_SRV", TAG + "updateRevisions - checking RawContacts");
		}
		
		// Contacts flagged as deleted are skipped, so their stored rows are neither inserted nor
		// updated here.
		cursor = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,new String[] {
				ContactsContract.RawContacts._ID,
				ContactsContract.RawContacts.VERSION
		},ContactsContract.RawContacts.DELETED + " <> 1",null,null);
		
		if (cursor != null) {
			for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
				long rawcontactid = cursor.getLong(0);
				int rawcontactversion = cursor.getInt(1);
			
				TIdVersion idversion = dbRevisions.get(rawcontactid);
				// Example: with no stored row, an insert is queued; stored version 3 against
				// provider version 4 queues an update to 4 with a new revision time; stored 4
				// against provider 4 queues nothing.
				if (idversion == null) {
					ops.add(ContentProviderOperation.newInsert(Sync.ContactRevision.CONTENT_URI)
							.withValue("rawcontactid", rawcontactid)
							.withValue("rawcontactversion", rawcontactversion)
							.withValue("revision", System.currentTimeMillis())
							.build());
				}
				else if (rawcontactversion != idversion.Version) {
					// The update targets one revision row by appending its _id to the table URI.
					ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(Sync.ContactRevision.CONTENT_URI, idversion.Id))
							.withValue("rawcontactversion", rawcontactversion)
							.withValue("revision", System.currentTimeMillis())
							.build());					
				}
			}
			cursor.close();
			
			try {
				// The batch is applied even when ops is empty, and only when the RawContacts query
				// returned a cursor. A failure is logged in debug builds only and is not retried.
				mContext.getContentResolver().applyBatch("com.dalvato.phonebackup.provider", ops);
			}
			catch (Exception e) {
				if ( AppConfig.DEBUG ) {
					android.util.Log.e("PHONEBACKUP_SRV", TAG + "could not update revisions", e);
				}
			}
		}

		if ( AppConfig.DEBUG ) {
			Log.v("PHONEBACKUP_SRV", TAG + "updateRevisions - done");
		}
	}
}
