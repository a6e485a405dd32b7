/*
 * Loads a contact's phone, mobile and email fields on demand and starts a dial, SMS or mail
 * intent: directly when there is one candidate, or through a list dialog when there are several.
 * setContactHandle must be called before call, sendSms or sendEmail, because the loaders throw
 * without a handle. The host Activity must forward onCreateDialog here so each list dialog gets
 * the dismiss listener, which runs the action saved in mAction on the picked field. Static helpers
 * build and start single intents, dispatch on a field's kind, and write the ringtone and
 * send-to-voicemail fields.
 */
package com.dalvato.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccess.ContactField;
import com.dalvato.contact.ContactAccess.ContactFieldsIterator;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.widget.ContactFieldListDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 
 * Tools and routines to perform some call for a contact.
 */
public class ContactCallTools {

  private final static String TAG = "ContactCallTools - ";
  
  /**
   * Hosts the managed dialogs and is the Context that starts every intent of the instance methods.
   */
  private final Activity mActivity;
  private final ContactAccess mContactAccess;
  private ContactHandle mContactHandle = null;
  /**
   * A null list means not loaded yet, which is different from loaded but empty; the public actions
   * rely on that difference.
   */
  private ArrayList<ContactField> mPhones;
  private ArrayList<ContactField> mSms;
  private ArrayList<ContactField> mEmails;

  /** Gestion rapide des actions */
  private static final int ACTION_CALL = 0;
  private static final int ACTION_SEND_SMS = 1;
  private static final int ACTION_SEND_EMAIL = 2;
  /**
   * Stays -1 until a choice dialog is shown; the dismiss listener reads it to decide which intent
   * to start.
   */
  private int mAction = -1;

  /**
   * Ids passed to showDialog and removeDialog; the host must route them to onCreateDialog.
   */
  private static final int DIALOG_PHONE_LIST = 80000;
  private static final int DIALOG_SMS_LIST = 80001;
  private static final int DIALOG_EMAIL_LIST = 80002;
  private static final int DIALOG_ADDRESS_LIST = 80003;

  public ContactCallTools(Activity activity) {
    mActivity = activity;
    mContactAccess = ContactAccessFactory.create(activity);
  }
  
  /**
   * Nulling the lists forces a reload for the new contact, and removeDialog discards dialogs the
   * Activity has cached, which still hold the previous contact's list.
   */
  public void setContactHandle(ContactHandle contactHandle) {
    mContactHandle = contactHandle;
    mPhones = null;
    mSms = null;
    mEmails = null;
    mActivity.removeDialog(DIALOG_PHONE_LIST);
    mActivity.removeDialog(DIALOG_SMS_LIST);
    mActivity.removeDialog(DIALOG_EMAIL_LIST);
    mActivity.removeDialog(DIALOG_ADDRESS_LIST);
  }
  
  /**
   * With no numbers nothing happens; with one it dials at once; with two or more it shows the list
   * and the dismiss listener dials the chosen one.
   */
  public void call() {
    if (mPhones == null) {
      loadPhones();
    }

    // Safe to dereference here because loadPhones always assigns a new list before returning.
    if (!mPhones.isEmpty()) {

      if (mPhones.size() == 1) {
        callNumber(mActivity, mPhones.get(0).Data1);

      } else {
        // mAction must be set before showDialog, since the dismiss listener reads it after the
        // user picks an entry.
        mAction = ACTION_CALL;
        mActivity.showDialog(DIALOG_PHONE_LIST);

      }
    }
  }

  public void sendSms() {
    if (mSms == null) {
      loadSms();
    }

    if (!mSms.isEmpty()) {

      if (mSms.size() == 1) {
        sendSms(mActivity, mSms.get(0).Data1);

      } else {
        mAction = ACTION_SEND_SMS;
        mActivity.showDialog(DIALOG_SMS_LIST);

      }
    }
  }

  public void sendEmail() {
    if (mEmails == null) {
      loadEmails();
    }

    if (!mEmails.isEmpty()) {

      if (mEmails.size() == 1) {
        sendEmail(mActivity, mEmails.get(0).Data1);

      } else {
        mAction = ACTION_SEND_EMAIL;
        mActivity.showDialog(DIALOG_EMAIL_LIST);

      }
    }
  }
  

  /**
   * Throws a RuntimeException when no handle is set; the other loaders follow the same rule.
   */
  private void loadPhones() {
    if (mContactHandle == null) {
      throw new RuntimeException("You must call setContactHandle() first");
    }
    
    mPhones = new ArrayList<ContactField>();

    // 16: phone fields
    ContactFieldsIterator cursor = mContactAccess.getAllFields(mContactHandle, 16L, null);
    while (cursor.hasNext()) {
      mPhones.add(cursor.next());
    }
    cursor.close();
  }

  private void loadSms() {
    if (mContactHandle == null) {
      throw new RuntimeException("You must call setContactHandle() first");
    }
    
    mSms = new ArrayList<ContactField>();

    // 16: phone fields, only mobile numbers are kept
    ContactFieldsIterator cursor = mContactAccess.getAllFields(mContactHandle, 16L, null);
    while (cursor.hasNext()) {
      ContactField cField = cursor.next();
      // Only mobile numbers qualify, so a contact with a home and a mobile number has one SMS
      // candidate and skips the dialog.
      if (cField.Type == Phone.TYPE_MOBILE) {
        mSms.add(cField);
      }
    }
    cursor.close();
  }

  private void loadEmails() {
    if (mContactHandle == null) {
      throw new RuntimeException("You must call setContactHandle() first");
    }
    
    mEmails = new ArrayList<ContactField>();

    // 1: email fields
    ContactFieldsIterator cursor = mContactAccess.getAllFields(mContactHandle, 1L, null);
    while (cursor.hasNext()) {
      ContactField cField = cursor.next();
      mEmails.add(cField);
    }
    cursor.close();
  }

  /**
   * Dismissing without a selection, for example with back, gives a null field, so no intent is
   * started.
   */
  private final DialogInterface.OnDismissListener mOnDismissListener = new DialogInterface.OnDismissListener() {
    @Override
    public void onDismiss(DialogInterface dialog) {
      ContactFieldListDialog contactFieldListDialog = (ContactFieldListDialog)dialog;
      ContactField cField = contactFieldListDialog.getSelectedContactField();

      if (cField != null) {
        switch (mAction) {
          case ACTION_CALL:
            callNumber(mActivity, cField.Data1);
            break;
            
          case ACTION_SEND_SMS:
            sendSms(mActivity, cField.Data1);
            break;
            
          case ACTION_SEND_EMAIL:
            sendEmail(mActivity, cField.Data1);
            break;
            
          default:
            break;
        }
      }
    }
  };

  /**
   * Returns null for ids it does not build, so the host can handle its own dialogs itself.
   */
  public Dialog onCreateDialog(int id, CharSequence title) {
    ContactFieldListDialog dialog = null;

    switch (id) {
      case DIALOG_PHONE_LIST:
        // The list is non-null here because showDialog with this id is only reached after the
        // matching loader has run.
        dialog = new ContactFieldListDialog(mActivity, title, mPhones);
        break;
        
      case DIALOG_SMS_LIST:
        dialog = new ContactFieldListDialog(mActivity, title, mSms);
        break;
        
      case DIALOG_EMAIL_LIST:
        dialog = new ContactFieldListDialog(mActivity, title, mEmails);
        break;

      default:
        break;
    }

    if (dialog != null) {
      dialog.setOnDismissListener(mOnDismissListener);
    }

    return dialog;
  }

  public static Intent getIntentCallNumber(String phoneNumber) {
    Intent intent;
    // Emergency numbers get ACTION_DIAL, which opens the dialer with the number filled in; every
    // other number gets ACTION_CALL, which places the call directly.
    if (PhoneNumberUtils.isEmergencyNumber(phoneNumber)) {
      // Emergency numbers only open the dialer
      intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts(
        "tel", phoneNumber, null));
    } else {
      intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel",
        phoneNumber, null));
    }

    return intent;
  }

  public static void callNumber(Context context, String phoneNumber) {
    // Null or empty numbers are ignored rather than starting an intent without a number.
    if (!TextUtils.isEmpty(phoneNumber)) {
      context.startActivity(getIntentCallNumber(phoneNumber));
    }
  }

  /** for non emergency phone only */
  public static Intent getIntentCallVoiceMail() {
    return new Intent(Intent.ACTION_CALL, Uri.fromParts("voicemail", "x",
      null));
  }

  public static void callVoiceMail(Context context) {
    context.startActivity(getIntentCallVoiceMail());
  }

  public static Intent getIntentSendSms(String phoneNumber) {
    return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto",
      phoneNumber, null));
  }

  public static void sendSms(Context context, String phoneNumber) {
    if (!TextUtils.isEmpty(phoneNumber)) {
      context.startActivity(getIntentSendSms(phoneNumber));
    }
  }

  public static Intent getIntentSendEmail(String email) {
    return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
      email, null));
  }

  public static void sendEmail(Context context, String email) {
    if (!TextUtils.isEmpty(email)) {
      try {
        // Only the email path catches ActivityNotFoundException; callNumber and sendSms let it
        // propagate when no app handles the intent.
        context.startActivity(getIntentSendEmail(email));
      } catch (ActivityNotFoundException e) {
        //No composer available
        Log.e("PHONEBACKUP", TAG + " No application to send Email");
      }
    }

  }

  public static Intent getIntentShowMap(String address) {
    String addressUrlEncoded;
    try {
      // Encoding keeps spaces and punctuation intact inside the query, for example "10 Main St"
      // becomes "10+Main+St".
      addressUrlEncoded = URLEncoder.encode(address, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Should never happen
      throw new AssertionError(e);
    }
    return new Intent(android.content.Intent.ACTION_VIEW,
      Uri.parse("geo:0,0?q=" + addressUrlEncoded));
  }

  public static void showMap(Context context, String address) {
    try {
      context.startActivity(getIntentShowMap(address));
    } catch (ActivityNotFoundException e) {
      //No composer available
      Log.e("PHONEBACKUP", TAG + " No application to display Map");
    }    
  }

  /**
   * 
   * @param context
   * @param contactField
   * @see #getIntentSendEmail(String)
   * @see #getIntentCallNumber(String)
   */
  public static void startActivity(Context context, ContactField contactField) {
    // Any kind other than the three listed does nothing; a phone field always dials and never
    // opens SMS.
    switch (contactField.Kind) {
      // email
      case 1:
        sendEmail(context, contactField.Data1);
        break;
        
      // postal address
      case 2:
        showMap(context, contactField.Data1);
        break;
        
      // phone
      case 16:
        callNumber(context, contactField.Data1);
        break;

      default:
        break;
    }
  }

  /**
   * A null handle makes this a no-op; otherwise the ringtone is written and the voicemail flag is
   * cleared, so the contact rings instead of being diverted.
   */
  public static void setCustomRingtone(ContactAccess a_ContactAccess,
    ContactHandle a_ContactHandle, String a_Ringtone) {
    if(a_ContactHandle != null) {
      ContactField a_Entry = new ContactField();

      // 4096: ringtone field
      a_Entry.Kind = 4096;
      a_Entry.Data1 = a_Ringtone;
      a_ContactAccess.updateField(a_Entry, a_ContactHandle);

      // remove voice mail flag
      setSendVoiceMail(a_ContactAccess, a_ContactHandle, false);
    }
  }

  public static void setSendVoiceMail(ContactAccess a_ContactAccess,
    ContactHandle a_ContactHandle, boolean a_send) {

    if(a_ContactHandle != null) {
      ContactField a_Entry = new ContactField();

      // 8192: send to voice mail field
      a_Entry.Kind = 8192;
      // The flag is stored as the text "1" or "0" in Data1.
      a_Entry.Data1 = a_send ? "1" : "0";
      a_ContactAccess.updateField(a_Entry, a_ContactHandle);
    }
  }

}
