/*
 * Copies contacts from the device's contact store into one target account. startQuery fills
 * mCursor with source contacts chosen by a starting person id, by the import filter, or by the
 * stored contact accounts. invokeImport then walks that cursor and closes it at the end, so
 * startQuery must run first. For each contact, invokeImport first creates a new contact from core
 * values (name, photo, birthday, starred) and then attaches the contact's other fields in one
 * batch. mbContactImportted is shared with setCoreValues and decides, contact by contact, whether
 * anything is created.
 */
package com.dalvato.contact;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;
import com.dalvato.service.devices.AndroidDeviceFactory;
import com.dalvato.service.devices.BHtcSenseDevice;
import com.dalvato.service.impl.ContactImportManager;
import com.dalvato.tools.BImportAbstract;

public class ContactImport extends BImportAbstract {

	private static final String TAG = "ContactImport - ";

	/**
	 * Target account for new contacts. invokeImport only signals the end when it is null or empty,
	 * and deleteOldContact wipes this account's contacts.
	 */
	protected ContactAccount mContactAccount = null;

	/**
	 * 0 selects the import by stored accounts; any other value is passed as a criterion to
	 * queryContactList. startQuery may overwrite it with the stored filter, with 2 in place of 5,
	 * or with 0 on fallback.
	 */
	private int mImportFilter = 0;
	
	/**
	 * -1 by default. It is passed as the limit only in the filter and account queries, not in the
	 * from-person queries.
	 */
	private int mImportLimit = -1;
	
	/**
	 * Consulted only on full imports, that is when miFromPersonId is -1.
	 */
	private boolean mbRemoveDatabase = true;
	
	/**
	 * -1 means no starting person. Any other value switches startQuery to from-person queries,
	 * keeps old contacts, and on HTC Sense devices makes account selection honour the parser
	 * configs.
	 */
	private long miFromPersonId = -1;

	/**
	 * Loaded in the constructor and used only by loadFirstValidAccountAndIgnoreAccounts.
	 */
	private ContactAccountParserConfig mAccountParserConfig = null;
	
	/**
	 * Created empty and not loaded by this class; passed beside mAccountParserConfig as the
	 * excluded set.
	 */
	private ContactAccountParserConfig mExcludedAccountParserConfig = null;
	
	/**
	 * Reset for every contact. Set by a non-empty nickname, by a valid name in setCoreValues, or
	 * by the display-name fallback; setCoreValues can also clear it.
	 */
	private boolean mbContactImportted = false;

	public ContactImport(final Context a_Context,
			final ContactImportManager a_Contactmanager,
			final ContactAccount a_ContactAccount,
			final int a_ImportFilter) {
		super(a_Context, a_Contactmanager);
		
		mImportFilter = a_ImportFilter;

		mContactAccount = a_ContactAccount;
		
		mImportLimit = -1;
		
		mAccountParserConfig = new ContactAccountParserConfig();
		// Parsed once per instance so the per-contact loop does not reparse.
		mAccountParserConfig.loadAndParse(mContext);
		mExcludedAccountParserConfig = new ContactAccountParserConfig();
	}
	
	public void setFromPersonId(final long a_FromPersonId) {
		miFromPersonId = a_FromPersonId;
	}

	public void setImportFilter(final int a_ImportFilter) {
		mImportFilter = a_ImportFilter;
	}
	
	public void setImportLimit(final int a_ImportLimit) {
		mImportLimit = a_ImportLimit;
	}
	
	public void setRemoveDatabase(final boolean a_bRemoveDatabase) {
		mbRemoveDatabase = a_bRemoveDatabase;
	}

	@Override
	public boolean startQuery() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "startQuery()");

		try {
			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", "query ContactList");

			// Import starting from a given person
			if (miFromPersonId != -1) {
				
				// A stored filter overrides the constructor or setter value unless
				// getContactImportFilter returns -1.
				final int importFilter = getContactImportFilter(mContext);
				if (importFilter != -1) {
					mImportFilter = importFilter;
				}
				if (mImportFilter != 0) {
					final ContactHandle oContactHandle = ContactAccessFactory.create(mContext, -1, miFromPersonId);
					if (AppConfig.DEBUG) Log.i("PHONEBACKUP", TAG + "IMPORT CONTACT: import only 'my contacts' from contact id=" + oContactHandle.ContactId);
					// An empty handle or a non-positive contact id returns false and leaves
					// mCursor as it was.
					if (oContactHandle.isEmpty() || 
						oContactHandle.ContactId <= 0) {
						if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "IMPORT CONTACT: invalid contacthandle for miFromPersonId " + miFromPersonId);
						return false;
					}
					// The starting contact id is the single argument for criterion 6, combined
					// here with the filter; sort order 3, no limit.
					mCursor = getContactAccess().queryContactList(new int[]{6, mImportFilter}, new String[] { String.valueOf(oContactHandle.ContactId) }, 3);
					
				} else {
					final ContactHandle oContactHandle = ContactAccessFactory.create(mContext, -1, miFromPersonId);
					if (AppConfig.DEBUG) Log.i("PHONEBACKUP", TAG + "IMPORT CONTACT: import all contacts from contact id=" + oContactHandle.ContactId);
					if (oContactHandle.isEmpty() || 
						oContactHandle.ContactId <= 0) {
						if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "IMPORT CONTACT: invalid contacthandle for miFromPersonId " + miFromPersonId);
						return false;
					}
					mCursor = getContactAccess().queryContactList(new int[]{6}, new String[] { String.valueOf(oContactHandle.ContactId) }, 3);
				}
				
			} else if (mImportFilter != 0) {
				if (AppConfig.DEBUG) Log.i("PHONEBACKUP", TAG + "IMPORT CONTACT: import only 'my contacts'");
				String[] args = null;
				
				// Sort order 3 unless the switch picks another.
				int iSortOrder = 3;
				switch (mImportFilter) {
				// Example: filter 3 passes the argument "0"; filter 5 queries as filter 2 with
				// sort order 1, and mImportFilter stays 2 afterwards.
				case 3:
					args = new String[]{ "0" };
					break;
				case 5:
					mImportFilter = 2;
					iSortOrder = 1;
					break;
				default:
					break;
				}
				mCursor = getContactAccess().queryContactList(new int[]{mImportFilter}, args, iSortOrder, mImportLimit);
				// An empty or null filtered result falls back to all contacts and stores filter 0,
				// so later runs reading the stored filter start unfiltered.
				if (mCursor == null || 
					(mCursor != null && mCursor.getCount() == 0)) {
					if (AppConfig.DEBUG) Log.i("PHONEBACKUP", TAG + "IMPORT CONTACT: no 'my contacts' => import all contacts");
					mImportFilter = 0;
					setContactImportFilter(mContext, mImportFilter);
					mCursor = getContactAccess().queryContactList(null, 3, mImportLimit);
				}
			} else {
				if (AppConfig.DEBUG) Log.i("PHONEBACKUP", TAG + "IMPORT CONTACT: import all contacts by Accounts");
				final ContactAccount[] arrayContactAccounts = ContactAccountFactory.deserialize(mContext);
				if (arrayContactAccounts == null || arrayContactAccounts.length == 0) {
					if (AppConfig.DEBUG) Log.i("PHONEBACKUP", TAG + "NO CONTACT ACCOUNT");
					return true;
				}
				// Stays true only if every entry in the array is null.
				boolean nbNoEmpty = true;
				for (ContactAccount contactAccount : arrayContactAccounts) {
					if (contactAccount != null) {
						if (AppConfig.DEBUG) Log.i("PHONEBACKUP", TAG + "CONTACT ACCOUNT : " + contactAccount.name);
						nbNoEmpty = false;
					}
				}
				// With only null accounts, nothing is queried and the method still returns true,
				// leaving mCursor unchanged.
				if (nbNoEmpty) {
					if (AppConfig.DEBUG) Log.i("PHONEBACKUP", TAG + "NO CONTACT ACCOUNT");
				} else {
					mCursor = getContactAccess().queryContactList(arrayContactAccounts, null, 3, mImportLimit);
					return true;
				}
			}

			return true;
		} catch (Exception e) {
			// Any exception from the queries makes startQuery return false.
			Log.e("PHONEBACKUP", "ContactExtraImport.open ", e);
		}
		return false;
	}

	@Override
	public void invokeImport() throws InterruptedException {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "invokeImport()");
		// Cleared on each call so a previous cancel or count does not leak into this run.
		mCanceled = false;
		miItemCountTreated = 0;

		if (mCursor == null) {
			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "invokeImport invalid cursor");
			sendEnd();
		} else if (mContactAccount == null || 
							 mContactAccount.isEmpty() ) {
			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "invokeImport invalid mAccountName");
			sendEnd();
			mCursor.close();
			mCursor = null;
		} else {
			// Marks the loop as running until the flag is cleared after the cursor is freed.
			mImportInvoked = true;
			if (mCursor.moveToFirst()) {
				// Only full imports with removal enabled delete the target account's contacts
				// first; from-person runs add to what exists.
				if (miFromPersonId == -1 && mbRemoveDatabase) {
					deleteOldContact();
				}
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "invokeImport nb max contact to migrate " + mCursor.getCount());
				
				Thread.sleep(500);

				// One account object is reused and reloaded for each contact.
				final ContactAccount oContactAccount = ContactAccountFactory.createEmpty(mContext);
				do {
					mbContactImportted = false;
					sendProgress(1);

					// Column 0 of the cursor holds the source contact id.
					final long lContactId = mCursor.getLong(0);
					if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "invokeImport ContactId " + lContactId);

					// Skip contacts that already exist
					final ContactHandle oContactHandleToCheck = ContactAccessFactory.create(mContext, lContactId);
					if (!getContactAccess().isContactExist(oContactHandleToCheck)) {
						final ContactHandle oContactHandle = ContactAccessFactory.create(lContactId);
						boolean bCreate = true;
						// bCreate is false only for from-person runs on HTC Sense devices. There,
						// accounts matched by the parser configs are skipped, and an empty result
						// means the contact is not imported.
						if (miFromPersonId != -1 && isHtcSense()) {
							bCreate = false;
						}
						if (bCreate) {
							oContactAccount.loadFirstValidAccount(oContactHandle);
						} else {
							oContactAccount.loadFirstValidAccountAndIgnoreAccounts(oContactHandle, mAccountParserConfig, mExcludedAccountParserConfig);
						}
						if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "invokeImport account found, name " + oContactAccount.name + " type " +oContactAccount.type);
						if (!bCreate && 
							oContactAccount.isEmpty()) {
							if (AppConfig.DEBUG) Log.e("PHONEBACKUP", TAG + "invokeImport account is excluded");
						
						} else {
							// This handle, bound to the chosen account, scopes the core-value
							// read.
							final ContactHandle oContactHandleForIterator = ContactAccessFactory.create(mContext, lContactId, oContactAccount);						
							if (!oContactHandleForIterator.isEmpty()) {

								// kinds read as core values (name, nickname, photo and birthday)
								final long iUserKinds = 1472L;

								// 1472 equals 64 + 128 + 256 + 1024, the kinds handled by the
								// nickname branch and by setCoreValues.
								ContactAccess.ContactFieldsIterator contactIterator = getContactAccess().getFields(oContactHandleForIterator, iUserKinds);
								ContactAccess.ContactField contactField;
								final ContentValues oCoreValues = new ContentValues();
								String nickName = null;
								if (contactIterator != null) {
									contactField = contactIterator.next();

									while (contactField != null) {
										// The nickname stays out of the core values; it is later
										// added as a separate field at index 0.
										if (contactField.Kind == 64) {
											nickName = contactField.Data1;
											if (!TextUtils.isEmpty(nickName) ) {
												mbContactImportted = true;
											}
											if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "KIND_NICKNAME : ");
											if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "..........nickname = " + nickName);
										} else {
											// A name field with no usable parts sets the flag back
											// to false, even after a nickname set it.
											setCoreValues(oCoreValues, oContactHandleForIterator, contactField);
										}
										contactField = contactIterator.next();
									}
									// Fallback when neither nickname nor name qualified: getName's
									// display name becomes the given name, unless it is empty or
									// contains '@'.
									if (!mbContactImportted && 
										TextUtils.isEmpty(oCoreValues.getAsString("NAME_GIVEN_NAME"))) {
										final ContactHandle oContactHandleForName = ContactAccessFactory.create(oContactHandleForIterator.ContactId);
										final String displayName = getContactAccess().getName(oContactHandleForName);
										if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "..........displayName with getName = " + displayName);
										if (isDisplayNameValid(displayName)) {
											oCoreValues.put("NAME_GIVEN_NAME", displayName);
											mbContactImportted = true;
										}
									}
								}
								
								// Contacts without any qualifying core value are never created.
								if (mbContactImportted) {
									//Create the new contact
									if (getContactAccess().isStarred(oContactHandleForIterator)) {
										oCoreValues.put("STARRED", "1");
									}
									// add creates the contact from the core values; its
									// RawContactId is then stamped onto every copied field.
									final ContactHandle oNewContactHandle = mContactAccess.add(oCoreValues, null);
									if (oNewContactHandle == null || oNewContactHandle.isEmpty()) {
										if (AppConfig.DEBUG) Log.e("PHONEBACKUP", TAG + "invokeImport invalid contact handle " + lContactId);
									} else {
										if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "invokeImport rawcontact " + oNewContactHandle.RawContactId);
										if (oNewContactHandle.RawContactId > 0) {
											if (lContactId > 0) {
												// Parse the contact
												if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "invokeImport parse contact id " + lContactId);
												// kinds copied as separate fields
												long iKindFilter = 10815L;

												// Fields are read through the account-less handle,
												// restricted by the kind filter and the stored
												// accounts.
												contactIterator = getContactAccess().getAllFields(oContactHandle, iKindFilter, ContactAccountFactory.deserialize(mContext));
												if (contactIterator == null) {
													if (AppConfig.DEBUG) Log.w("PHONEBACKUP", TAG + "invokeImport invalid contactIterator");
												} else {
													int i = 0;
													// One slot per iterator field plus one for the
													// nickname when present.
													int fieldsSize = contactIterator.getCount();
													
													// set nickname
													if (!TextUtils.isEmpty(nickName)) {
														fieldsSize ++;
													}
													final ContactAccess.ContactField[] arrayContactField = new ContactAccess.ContactField[fieldsSize];
													
													if (!TextUtils.isEmpty(nickName)) {
														final ContactAccess.ContactField newContactField = ContactAccess.newField(64, null);
														newContactField.Data1 = nickName;
														newContactField.RawContactId = oNewContactHandle.RawContactId;
														arrayContactField[i] = newContactField;
														i++;
														if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "new nickname field : " + newContactField.Data1);
													}
													
													
													contactField = contactIterator.next();
													while (contactField != null) {
                          
                          // Names and nicknames are skipped because they already went in as core
                          // values or as the field added above.
                          if ((contactField.Kind != 128) && (contactField.Kind != 64)) {
                            // manageContactField points the field at the new raw contact; fields
                            // without a FieldUri are not kept.
                            final Uri newUri = manageContactField(oNewContactHandle, contactField);
                            if (newUri != null) {
                              arrayContactField[i] = contactField;
                              i++;
                            } else {
                              if (AppConfig.DEBUG) Log.w("PHONEBACKUP", TAG + "invokeImport manageContactField unknow field " + contactField.toString() + " oNewContactHandle " + oNewContactHandle.toString());
                            }
                          }
                          contactField = contactIterator.next();
													}
													// A single addField call writes all collected fields
													// to the new contact.
													if (arrayContactField.length > 0) {
														//Save fields to new contact IN ONE SHOT
														if (!mContactAccess.addField(oNewContactHandle, arrayContactField)) {
															if (AppConfig.DEBUG) Log.e("PHONEBACKUP", TAG + "invokeImport addField FAILED oNewContactHandle " + oNewContactHandle.toString());
														}
													} else {
													  if (AppConfig.DEBUG) Log.w("PHONEBACKUP", TAG + "invokeImport manageContactField nothing to Update ");
													}
												}
											} else {
												if (AppConfig.DEBUG) Log.e("PHONEBACKUP", TAG + "invokeImport invalid ContactHandle");
											}
										} else {
											if (AppConfig.DEBUG) Log.e("PHONEBACKUP", TAG + "invokeImport invalid rawcontact");
										}
									}
								} else {
									if (AppConfig.DEBUG) Log.e("PHONEBACKUP", TAG + "invokeImport contact NOT aggreated due to empty core value " + lContactId);
								}
							} else {
								if (AppConfig.DEBUG) Log.e("PHONEBACKUP", TAG + "invokeImport contact handle empty or invalid " + oContactHandleForIterator.toString());
							}
						}
					} else {
						if (AppConfig.DEBUG) Log.w("PHONEBACKUP", TAG + "invokeImport contact already exist " + oContactHandleToCheck.toString());
					}
				} while (mCursor.moveToNext() && !mCanceled);
			}

			// Free resources
			mCursor.close(); mCursor = null;
			// Cleared only after the cursor is closed, whether or not the cursor had rows.
			mImportInvoked = false;
		}
	}

	@Override
	public int getCount() {
		// Reports 0 when no query ran or the cursor was already freed by invokeImport.
		return mCursor == null ? 0 : mCursor.getCount();
	}

	/**
	 * Removes every contact of mContactAccount; does nothing when mContactAccess is null.
	 */
	private void deleteOldContact() throws InterruptedException {
		if (mContactAccess != null) {
			mContactAccess.deleteAllContacts(mContactAccount);
		}
	}

	/**
	 * Maps name, photo and birthday fields into ContentValues keys; other kinds are ignored. Only
	 * the name branch changes mbContactImportted.
	 */
	private void setCoreValues(final ContentValues a_ContentValues, final ContactHandle a_ContactHandle, final ContactAccess.ContactField a_ContactField) {
		switch (a_ContactField.Kind) {
			case 128:
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "KIND_NAME : ");
				// Without structured-name support, name fields are dropped and the flag is left as
				// it was.
				if (getContactAccess().supportStructuredName()) {
					final String displayName = a_ContactField.Data1;
					final String givenName = a_ContactField.Data2;
					final String lastName = a_ContactField.Data3;
					final String prefix = a_ContactField.Data4;
					final String firstName = a_ContactField.Data5;
					final String suffix = a_ContactField.Data6;
					if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "..........displayName = " + displayName);
					if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "..........givenName = " + givenName);
					if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "..........lastName = " + lastName);
					if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "..........prefix = " + prefix);
					if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "..........firstName = " + firstName);
					if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "..........suffix = " + suffix);
					// Example: given "Ann", last "Lee" stores given name "Ann". Given "Ann", last
					// empty, display "Ann Lee" stores given name "Ann Lee", because the display
					// name replaces the given name whenever the last name is empty.
					if (!TextUtils.isEmpty(givenName) ||
              !TextUtils.isEmpty(lastName) || 
              isDisplayNameValid(displayName)) {
						// The value read from Data5 is stored as the middle name.
						a_ContentValues.put("NAME_MIDDLE_NAME", firstName);
						if (!TextUtils.isEmpty(lastName)) {
							a_ContentValues.put("NAME_GIVEN_NAME", givenName);
						} else {
							a_ContentValues.put("NAME_GIVEN_NAME", displayName);
						}
						a_ContentValues.put("NAME_FAMILY_NAME", lastName);
						a_ContentValues.put("NAME_PREFIX", prefix);
						a_ContentValues.put("NAME_SUFFIX", suffix);
						mbContactImportted = true;
					} else {
						if (AppConfig.DEBUG) Log.w("PHONEBACKUP", TAG + "..........name empty NOT IMPORTED ");
						mbContactImportted = false;
					}
				}
				break;
			case 256:
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "KIND_PHOTO : ");
				// The raw photo bytes are stored as is.
				a_ContentValues.put("PHOTO", a_ContactField.Blob);
				break;
			
			case 1024:
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "KIND_BIRTHDAY : data1 " + a_ContactField.Data1);
				a_ContentValues.put("BIRTHDAY", a_ContactField.Data1);
				break;
		}
	}

	/**
	 * Returns the field's FieldUri after moving the field onto the new raw contact. Returns null
	 * for a null or empty handle, and then the field is left untouched.
	 */
	private Uri manageContactField(final ContactHandle a_NewContactHandle, final ContactAccess.ContactField a_ContactField) {
    Uri result = null;
		if (a_NewContactHandle != null && !a_NewContactHandle.isEmpty()) {
			
			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "manageContactField a_ContactField Kind " + a_ContactField.Kind + " RawContactId " + a_NewContactHandle.RawContactId);
			a_ContactField.RawContactId = a_NewContactHandle.RawContactId;
			result = a_ContactField.FieldUri;
		}
		return result;
	}

	/**
	 * Builds a device object on every call; it runs once per contact on from-person runs.
	 */
	private boolean isHtcSense() {
		return AndroidDeviceFactory.createDevice(mContext) instanceof BHtcSenseDevice;
	}
	
	/**
	 * Rejects empty names and any name containing '@'.
	 */
	private boolean isDisplayNameValid(final String a_DisplayName) {
	  return !TextUtils.isEmpty(a_DisplayName) &&
	         !a_DisplayName.contains("@");
	}
}
