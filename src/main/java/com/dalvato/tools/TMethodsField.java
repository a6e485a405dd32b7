/*
 * Holds one contact detail (a phone number, an email or a postal address) read from the legacy
 * Contacts provider, and lets it travel between components as a Parcelable. loadPhones and
 * loadMethods query the contact's "phones" and "contact_methods" sub-URIs with the fixed
 * projections below. They build one object per row, holding the value, the provider type, a KING_
 * code and the row URI, and return them as an array or append them to caller lists. The icon and
 * label helpers map provider type constants, and toString flattens an array to its values.
 * writeToParcel and the private Parcel constructor must keep the same field order.
 */
package com.dalvato.tools;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Contacts;
import android.text.TextUtils;

import com.vallevel.phonebackup.R;

import java.util.ArrayList;

/**
 * This class is deprecated because native classes which manage contacts are deprecated.
 * No replacement.
 * @deprecated
 *
 */
@Deprecated
public class TMethodsField implements Parcelable {

    /**
     * By default
     */
    public static final int KING_NONE = 0;
    /**
     * Normal phone number
     */
    public static final int KING_NUMBER = 1;
    /**
     * Normal address
     */
    public static final int KING_ADDRESS = 2;
    /**
     * Normal email.
     */
    public static final int KING_EMAIL = 3;
    /**
     * Address with location
     */
    public static final int KING_ADDRESS_LOCATION = 4;
    /**
     * Company organization
     */
    public static final int KING_COMPANY = 5;
    /**
     * Job title.
     */
    public static final int KING_TITLE = 6;
    /**
     * Birthday.
     */
    public static final int KING_BIRTHDAY = 7;
    /**
     * Normal URL
     */
    public static final int KING_URL = 8;
    /**
     * Contact's tag line.
     */
    public static final int KING_TAGLINE = 256;

    /**
     * Set from getPhonesIconId or getMethodsIconId, which return 0 for every type.
     */
    public int IconId;
    /**
     * The text of the detail: the number for phones, the DATA column for emails and addresses.
     */
    public String Value;
    /**
     * Raw TYPE column value; it is read against Contacts.Phones constants when King is KING_NUMBER
     * and against Contacts.ContactMethods constants otherwise.
     */
    public int Type;
    /**
     * Neither loader sets this; they record the row in uri instead. It survives a parcel round
     * trip.
     */
    public long Id;
    /**
     * One of the KING_ constants: loadPhones sets KING_NUMBER, and loadMethods sets KING_EMAIL or
     * KING_ADDRESS.
     */
    public int King;
    /**
     * Filled only by callers or by the Parcel constructor; no method here assigns it otherwise.
     */
    public long Date;

    /**
     * Filled only by callers or by the Parcel constructor, and written to the parcel as a string.
     */
    public String FriendId;

    /**
     * Not written to the parcel, so a copy rebuilt from a Parcel has a null Icon.
     */
    public Bitmap Icon;
    /**
     * Row URI built by the loaders from the sub-URI plus the row _ID. It is not parceled, so
     * parceled copies lose it.
     */
    public Uri uri;

    /**
     * Used for cursor
     */
    public static final String[] PHONES_PROJECTION =
        new String[] {Contacts.Phones._ID, Contacts.Phones.NUMBER, Contacts.Phones.TYPE,};
    /**
     * These indexes follow the order of PHONES_PROJECTION (_ID, NUMBER, TYPE), so reordering the
     * array means updating them.
     */
    public static final int PHONES_ID_COLUMN = 0;
    public static final int PHONES_NUMBER_COLUMN = 1;
    public static final int PHONES_TYPE_COLUMN = 2;
    public static final int PHONES_LABEL_COLUMN = 3;
    public static final int PHONES_ISPRIMARY_COLUMN = 4;

    /**
     * Used for cursor
     */
    public static final String[] METHODS_PROJECTION =
        new String[] {Contacts.ContactMethods._ID, Contacts.ContactMethods.KIND,
            Contacts.ContactMethods.TYPE, Contacts.ContactMethods.DATA,};
    /**
     * These indexes follow METHODS_PROJECTION; METHODS_KING_COLUMN reads the KIND column, which
     * decides whether a row is an email or a postal address.
     */
    public static final int METHODS_ID_COLUMN = 0;
    public static final int METHODS_KING_COLUMN = 1;
    public static final int METHODS_TYPE_COLUMN = 2;
    public static final int METHODS_DATA_COLUMN = 3;

    /**
     * Load phones numbers of a contact.
     * It will return null if there is no phones number.
     * @deprecated
     * @param a_Context
     * @param a_ContactUri
     * @return Return an array of phones number
     */
    @Deprecated
    public static TMethodsField[] loadPhones(final Context a_Context, final Uri a_ContactUri) {
        final Uri phonesUri = Uri.withAppendedPath(a_ContactUri, "phones");
        // Sorting on ISPRIMARY descending puts the primary number first, so index 0 of the result
        // is the primary number when one is flagged.
        final Cursor phones =
            a_Context.getContentResolver().query(phonesUri,
                                                 PHONES_PROJECTION,
                                                 null,
                                                 null,
                                                 Contacts.Phones.ISPRIMARY + " DESC");
        final ArrayList<TMethodsField> numbersFields = new ArrayList<TMethodsField>(3);

        if (phones != null) {
            while (phones.moveToNext()) {
                final int type = phones.getInt(PHONES_TYPE_COLUMN);
                final String number = phones.getString(PHONES_NUMBER_COLUMN);
                // Rows with a null or empty number are dropped. Rows "555", "" and "777" yield two
                // fields.
                if (!TextUtils.isEmpty(number)) {
                    TMethodsField phoneNumber = new TMethodsField();

                    phoneNumber.IconId = getPhonesIconId(type);
                    phoneNumber.Value = number;
                    phoneNumber.Type = type;
                    phoneNumber.King = KING_NUMBER;
                    // Each field gets its own row URI, for example .../phones/12 for _ID 12, so
                    // callers can address that row later.
                    phoneNumber.uri =
                        ContentUris.withAppendedId(phonesUri, phones.getLong(PHONES_ID_COLUMN));
                    numbersFields.add(phoneNumber);
                }
            }
            // The cursor is closed only inside the null check; a null cursor gives an empty list
            // and so a null result.
            phones.close();
        }

        TMethodsField[] methods = null;
        // No usable numbers returns null rather than an empty array, so callers must null-check.
        if (numbersFields.size() > 0) {
            methods = new TMethodsField[numbersFields.size()];
            numbersFields.toArray(methods);
        }
        return methods;
    }

    @Deprecated
    public static int loadMethods(final Context a_Context,
                                  final Uri a_ContactUri,
                                  final ArrayList<TMethodsField> a_Emails,
                                  final ArrayList<TMethodsField> a_Address) {

        // Built with buildUpon, which yields the same path shape as withAppendedPath in
        // loadPhones: the contact URI plus "contact_methods".
        final Uri methodUri = a_ContactUri.buildUpon().appendPath("contact_methods").build();
        final Cursor methodsCursor =
            a_Context.getContentResolver().query(methodUri, METHODS_PROJECTION, null, null, null);
        // -1 signals that the query returned no cursor; 0 means the cursor was empty.
        int count = -1;

        if (methodsCursor != null) {
            if (methodsCursor.moveToFirst()) {
                // The count is every row in the cursor, not the number of entries added. Three
                // rows holding one email, one postal address and one other kind return 3 but add
                // only two entries.
                count = methodsCursor.getCount();
                do {
                    final int king = methodsCursor.getInt(METHODS_KING_COLUMN);
                    final TMethodsField dataType = new TMethodsField();

                    dataType.Type = methodsCursor.getInt(METHODS_TYPE_COLUMN);
                    dataType.IconId = getMethodsIconId(dataType.Type);
                    dataType.Value = methodsCursor.getString(METHODS_DATA_COLUMN);
                    dataType.uri =
                        ContentUris.withAppendedId(methodUri, methodsCursor.getLong(METHODS_ID_COLUMN));

                    // A null list skips its kind. Matching rows are appended, so existing list
                    // contents are kept and repeated calls accumulate.
                    if (a_Emails != null && king == Contacts.KIND_EMAIL) {
                        dataType.King = TMethodsField.KING_EMAIL;
                        a_Emails.add(dataType);
                    } else if (a_Address != null && king == Contacts.KIND_POSTAL) {
                        dataType.King = TMethodsField.KING_ADDRESS;
                        a_Address.add(dataType);
                    }
                } while (methodsCursor.moveToNext());
                methodsCursor.close();
            } else {
                methodsCursor.close();
                count = 0;
            }
        }

        return count;
    }

    @Deprecated
    public static String[] toString(TMethodsField[] a_MethodsField) {
        String[] result = null;

        // Null input and an empty array both return null, not an empty String array.
        if (a_MethodsField != null && a_MethodsField.length > 0) {
            result = new String[a_MethodsField.length];
            for (int i = 0; i < a_MethodsField.length; ++i) {
                // Only Value is copied, in array order, so index i of the result matches index i
                // of the input.
                result[i] = a_MethodsField[i].Value;
            }
        }
        return result;
    }

    /**
     * Get an Id Icon associated with a phone number type.
     * @deprecated
     * @param a_Type
     * @return
     */
    @Deprecated
    public static int getPhonesIconId(final int a_Type) {
        // Every branch, including default, yields 0, so the result does not depend on the type.
        int idIcon = 0;

        switch (a_Type) {
        case Contacts.Phones.TYPE_WORK:
            idIcon = 0;
            break;

        case Contacts.Phones.TYPE_HOME:
            idIcon = 0;
            break;

        case Contacts.Phones.TYPE_MOBILE:
            idIcon = 0;
            break;

        default:
            idIcon = 0;
            break;
        }
        return idIcon;
    }

    /**
     * Get a Label (translate) associated with a phone number type.
     * @deprecated
     * @param aContext The application's context.
     * @param a_Type
     * @return
     */
    @Deprecated
    public static String getPhoneLabel(final Context aContext, final int a_Type) {
        // Work, home and mobile each get their own string; any other type falls back to the home
        // label.
        int phonelabelId;
        switch (a_Type) {
        case Contacts.Phones.TYPE_WORK:
            phonelabelId = R.string.phone_label_work;
            break;

        case Contacts.Phones.TYPE_HOME:
            phonelabelId = R.string.phone_label_home;
            break;

        case Contacts.Phones.TYPE_MOBILE:
            phonelabelId = R.string.phone_label_mobile;
            break;

        default:
            phonelabelId = R.string.phone_label_home;
            break;
        }
        // The label is resolved through the given Context's resources, so it follows that
        // context's locale.
        return aContext.getResources().getString(phonelabelId);
    }

    /**
     * Get an Id Icon associated with a contact method type.
     * @deprecated
     * @param a_Type
     * @return
     */
    @Deprecated
    public static int getMethodsIconId(final int a_Type) {
        // As with phones, each case yields 0.
        int idIcon = 0;

        switch (a_Type) {
        case Contacts.ContactMethods.TYPE_WORK:
            idIcon = 0;
            break;

        case Contacts.ContactMethods.TYPE_HOME:
            idIcon = 0;
            break;

        default:
            idIcon = 0;
            break;
        }
        return idIcon;
    }

    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public int describeContents() {
        return 0;
    }

    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public void writeToParcel(Parcel out, int flags) {
        // This write order must match the reads in TMethodsField(Parcel): Value, IconId, Type, Id,
        // King, FriendId, Date. Icon and uri are not written.
        out.writeString(Value);
        out.writeInt(IconId);
        out.writeInt(Type);
        out.writeLong(Id);
        out.writeInt(King);
        out.writeString(FriendId);
        out.writeLong(Date);
    }

    /**
     * @deprecated
     */
    @Deprecated
    public static final Parcelable.Creator<TMethodsField> CREATOR =
        new Parcelable.Creator<TMethodsField>() {
            @Override
            public TMethodsField createFromParcel(Parcel in) {
                // Delegates to the private Parcel constructor, which consumes the fields in the
                // order writeToParcel wrote them.
                return new TMethodsField(in);
            }

            @Override
            public TMethodsField[] newArray(int size) {
                return new TMethodsField[size];
            }
        };
    /**
     * @deprecated
     */
    @Deprecated
    public TMethodsField() {
        super();
    }

    /**
     * @deprecated
     */
    @Deprecated
    public TMethodsField(String a_Value, int a_King, int a_Type) {
        super();
        Value = a_Value;
        // Only KING_NUMBER uses the phone-type mapping; every other kind goes through the
        // contact-method mapping. Id, FriendId, Date, Icon and uri keep their defaults.
        if (a_King == KING_NUMBER) {
            IconId = getPhonesIconId(a_Type);
        } else {
            IconId = getMethodsIconId(a_Type);
        }
        Type = a_Type;
        King = a_King;
    }

    /**
     * @deprecated
     */
    @Deprecated
    private TMethodsField(Parcel in) {
        // The reads mirror writeToParcel one for one; adding or reordering a field in one method
        // without the other shifts every later value.
        Value = in.readString();
        IconId = in.readInt();
        Type = in.readInt();
        Id = in.readLong();
        King = in.readInt();
        FriendId = in.readString();
        Date = in.readLong();
    }
}
