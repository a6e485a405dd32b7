package com.dalvato.sync.client.launcher;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.TDbUtils;
import com.dalvato.sync.client.provider.Sync;

/**
 * One row of an account table. It can be created, saved, looked up as the selected account of a
 * type, and passed between components as a Parcel.
 */
public class TVoxSyncAccount implements Parcelable {

    private static final String TAG = "TVoxSyncAccount - ";

    /** =1, Android account */
    public static final int TYPE_ANDROID_ACCOUNT = 1;
    /** =0, VoxSync account */
    public static final int TYPE_VOXSYNC_ACCOUNT = 0;

    public static final String INTENT_PARAM = "syncAccount";

    public long Id;
    public String Label;
    public String Username;
    public String Password;
    public String SyncServerUrl;
    public String SyncServerUrlWifi;
    public String Database;
    public String Msisdn;
    public int IconId;
    public int Type;
    public int iParam;
    public boolean Default;
    public boolean SyncWhileRoaming;
    public boolean SyncWhileWifi;
    public boolean AutoSync;

    public TVoxSyncAccount() {
    }

    /**
     * A new account starts as Default, so create stores it as selected. Id stays 0 and Type stays
     * TYPE_VOXSYNC_ACCOUNT until they are set.
     */
    public TVoxSyncAccount(final String a_Login, final String a_Password,
            final String a_SyncServerUrl, final String a_SyncServerUrlWifi,
            final String a_Database, final String a_Msisdn,
            final boolean a_SyncWhileRoaming, final boolean a_SyncWhileWifi,
            final boolean a_AutoSync) {
        Username = a_Login;
        Password = a_Password;
        SyncServerUrl = a_SyncServerUrl;
        SyncServerUrlWifi = a_SyncServerUrlWifi;
        Database = a_Database;
        Msisdn = a_Msisdn;
        SyncWhileRoaming = a_SyncWhileRoaming;
        SyncWhileWifi = a_SyncWhileWifi;
        AutoSync = a_AutoSync;
        Default = true;
    }

    public TVoxSyncAccount(final String a_Login, final String a_Password,
            final String a_SyncServerUrl, final String a_SyncServerUrlWifi,
            final String a_Database, final boolean a_SyncWhileRoaming,
            final boolean a_SyncWhileWifi, final boolean a_AutoSync) {
        // Same as the full constructor, with a null MSISDN.
        this(a_Login, a_Password, a_SyncServerUrl, a_SyncServerUrlWifi, a_Database, null,
            a_SyncWhileRoaming, a_SyncWhileWifi, a_AutoSync);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * @return true if this account has a username and password
     */
    public boolean hasLoginAndPassword() {
        // Null and empty strings both count as missing.
        return Username != null && Username.length() != 0 && Password != null
            && Password.length() != 0;
    }

    /**
     * Deletes all stored accounts (Sync.Account only).
     * @param a_Context The context.
     */
    public static void deleteAll(final Context a_Context) {
        deleteAll(a_Context, Sync.Account.CONTENT_URI);
    }

    /**
     * Deletes all stored accounts.
     * @param a_Context The context.
     * @param a_AccountUri which Account table
     */
    public static void deleteAll(final Context a_Context, final Uri a_AccountUri) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + "deleteAll");
        }
        // A null selection deletes every row of the given table.
        a_Context.getContentResolver().delete(a_AccountUri, null, null);
    }

    /**
     * Deletes all stored accounts with matching type
     * @param a_Type A type to match
     */
    public static void delete(final Context a_Context, final int a_Type) {
        // Removes every row of that type, whether it is selected or not.
        a_Context.getContentResolver().delete(Sync.Account.CONTENT_URI, "type" + "=?",
            new String[] {String.valueOf(a_Type)});
    }

    public static boolean isSyncing(final Context a_Context) {
        return isSyncing(a_Context, Sync.Account.CONTENT_URI);
    }

    /**
     * Returns true if the default account (type=VoxSync) is currently flagged
     * as syncing.
     * @param a_Context The context.
     * @param a_AccountUri The URI of the accounts table.
     * @return True if the default account is flagged as syncing.
     */
    public static boolean isSyncing(final Context a_Context, final Uri a_AccountUri) {
        boolean retval = false;
        // Only the first selected VoxSync row is checked. A null cursor or no matching row both
        // count as not syncing.
        final Cursor cursor = a_Context.getContentResolver().query(a_AccountUri,
            new String[] {"syncing"},
            "selected" + "=? AND " + "type" + "=?",
            new String[] {"1", String.valueOf(TYPE_VOXSYNC_ACCOUNT)}, null);

        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                // Any positive syncing value counts as syncing.
                retval = cursor.getInt(0) > 0;
                cursor.close();
            }
        }

        return retval;
    }

    /**
     * The context is typed as Object and cast, so anything that is not a Context throws
     * ClassCastException.
     */
    public static void setSyncing(final Object a_Context, final boolean a_Syncing) {
        setSyncing(a_Context, Sync.Account.CONTENT_URI, a_Syncing);
    }

    /**
     * Defines whether the default account (type=VoxSync) is currently flagged
     * as syncing.
     * @param a_Context The context.
     * @param a_AccountUri The URI of the accounts table.
     */
    public static void setSyncing(final Object a_Context, final Uri a_AccountUri,
            final boolean a_Syncing) {
        // Only the first selected VoxSync row is used. When no such row exists, nothing is
        // updated.
        final Cursor cursor = ((Context) a_Context).getContentResolver().query(a_AccountUri,
            new String[] {"_id"},
            "selected" + "=? AND " + "type" + "=?",
            new String[] {"1", String.valueOf(TYPE_VOXSYNC_ACCOUNT)}, null);

        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                final long id = cursor.getLong(0);
                cursor.close();

                final ContentValues values = new ContentValues();
                if (a_Syncing) {
                    values.put("syncing", 1);
                } else {
                    values.put("syncing", 0);
                }
                ((Context) a_Context).getContentResolver().update(
                    ContentUris.withAppendedId(a_AccountUri, id), values, null, null);
            }
        }
    }

    /**
     * Returns a TVoxSyncAccount object representing the default account of the
     * given type or null if not found.
     * @param a_Context The context.
     * @param a_AccountType The type of account to filter on. Must be one of the
     * TYPE_xxx constants
     * @return A TVoxSyncAccount with data stored in the database, or null if no
     * default is found.
     */
    public static TVoxSyncAccount getDefault(final Object a_Context, final int a_AccountType) {
        return getDefault(a_Context, Sync.Account.CONTENT_URI, a_AccountType);
    }

    /**
     * Return the settings defined for the default account of the given type in
     * the account table placed by a_AccountUri
     * @param a_Context The context.
     * @param a_AccountUri which Account table
     * @param a_AccountType The type of account to filter on.Must be one of the
     * TYPE_xxx constants
     * @return A TVoxSyncAccount representing the default account. Returns null
     * if no default is found.
     */
    public static TVoxSyncAccount getDefault(final Object a_Context, final Uri a_AccountUri,
            final int a_AccountType) {
        TVoxSyncAccount retval = null;

        // Matches rows with selected=1 and the given type, and reads only the first one. The
        // cursor is closed on both the found and the not-found path.
        final Cursor managedCursor = ((Context) a_Context).getContentResolver().query(a_AccountUri,
            null, "selected" + "=? AND " + "type" + "=?",
            new String[] {"1", String.valueOf(a_AccountType)}, null);

        if (managedCursor != null && managedCursor.moveToFirst()) {
            retval = new TVoxSyncAccount();
            final String columnId = "_id";
            // Every column read with getColumnIndexOrThrow must exist, otherwise
            // IllegalArgumentException is thrown. Only serverWifi is optional.
            retval.Id = managedCursor.getLong(managedCursor.getColumnIndexOrThrow(columnId));
            final String columnName = "label";
            retval.Label = managedCursor.getString(managedCursor.getColumnIndexOrThrow(columnName));
            final String columnIccId = "username";
            retval.Username = managedCursor.getString(managedCursor
                    .getColumnIndexOrThrow(columnIccId));
            final String columnPassword = "password";
            retval.Password = managedCursor.getString(managedCursor
                    .getColumnIndexOrThrow(columnPassword));
            final String columnDatabase = "database";

            retval.Database = managedCursor.getString(managedCursor
                    .getColumnIndexOrThrow(columnDatabase));
            final String columnMsisdn = "msisdn";
            retval.Msisdn = managedCursor.getString(managedCursor.getColumnIndexOrThrow(columnMsisdn));
            final String columnServer = "server";
            retval.SyncServerUrl = managedCursor.getString(managedCursor
                    .getColumnIndexOrThrow(columnServer));
            // the wifi server column may be missing in older tables
            final int columnIndexServerWifi = managedCursor.getColumnIndex("serverWifi");
            // When the column is absent, SyncServerUrlWifi stays null.
            if (columnIndexServerWifi != -1) {
                retval.SyncServerUrlWifi = managedCursor.getString(columnIndexServerWifi);
            }
            final String columnIconId = "icon";
            retval.IconId = managedCursor.getInt(managedCursor.getColumnIndexOrThrow(columnIconId));
            final String columnType = "type";
            retval.Type = managedCursor.getInt(managedCursor.getColumnIndexOrThrow(columnType));
            final String columnIparam = "iparam";
            retval.iParam = managedCursor.getInt(managedCursor.getColumnIndexOrThrow(columnIparam));

            // Always true here, because only selected rows are matched.
            retval.Default = true;

            final int sync_roaming;
            final String columnRoaming = "roaming";
            sync_roaming = managedCursor.getInt(managedCursor.getColumnIndexOrThrow(columnRoaming));
            // Stored flags are ints, and any value above 0 counts as set.
            if (sync_roaming > 0) {
                retval.SyncWhileRoaming = true;
            } else {
                retval.SyncWhileRoaming = false;
            }
            final int sync_wifi;
            final String columnWifi = "wifi";
            sync_wifi = managedCursor.getInt(managedCursor.getColumnIndexOrThrow(columnWifi));
            if (sync_wifi > 0) {
                retval.SyncWhileWifi = true;
            } else {
                retval.SyncWhileWifi = false;
            }
            final int enable_autosync;
            final String columnAutoSync = "autosync";
            enable_autosync = managedCursor.getInt(managedCursor.getColumnIndexOrThrow(columnAutoSync));
            if (enable_autosync > 0) {
                retval.AutoSync = true;
            } else {
                retval.AutoSync = false;
            }
            managedCursor.close();
        } else {
            if (managedCursor != null) {
                managedCursor.close();
            }
        }
        return retval;
    }

    /**
     * Saves to the default account table and returns false if no row with Id exists.
     */
    public boolean save(final Context a_Context) {
        return save(a_Context, Sync.Account.CONTENT_URI);
    }

    /**
     * Saves in database the editable properties of this object for the
     * given account table
     * @param a_Context The context.
     * @param a_AccountUri which Account table
     * @return True if the save was successful, false otherwise.
     */
    public boolean save(final Context a_Context, final Uri a_AccountUri) {
        boolean success = true;
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + "save");
        }
        // The row URI is the table URI with Id appended. For example, Id 5 gives the table URI
        // followed by /5. An account that was never created still has Id 0.
        final Uri uri = Uri.withAppendedPath(a_AccountUri, Long.toString(Id));

        // The row is read only to check that it exists. If there is no row for Id, nothing is
        // written and false is returned, so call create first for a new account.
        final Cursor cur = a_Context.getContentResolver().query(uri, null, null, null, null);
        if (cur != null && cur.moveToFirst()) {
            cur.close();

            final ContentValues values = new ContentValues();

            values.put("label", Label);
            values.put("username", Username);
            values.put("password", Password);
            // The wifi server is written on its own, so a table without that column still gets the
            // rest of the update below. The failure is only logged.
            try {
                TDbUtils.setString(a_Context.getContentResolver(), uri, null, "serverWifi", SyncServerUrlWifi);
            } catch (Exception e) {
                if (AppConfig.DEBUG) {
                    Log.w("PHONEBACKUP_SRV", TAG + "save Sync.Account.SERVER_WIFI does not exist");
                }
            }
            
            values.put("server", SyncServerUrl);
            values.put("database", Database);
            values.put("msisdn", Msisdn);
            // Every selected row of this Type is cleared before this row is set to selected, which
            // leaves at most one selected account per type. Icon, type and iparam are never
            // written here; Type only picks which rows to clear.
            if (Default) {
                clearDefault(a_Context, a_AccountUri, Type);
                values.put("selected", 1);
            } else {
                values.put("selected", 0);
            }
            values.put("roaming", (SyncWhileRoaming) ? 1 : 0);
            values.put("wifi", (SyncWhileWifi) ? 1 : 0);
            values.put("autosync", (AutoSync) ? 1 : 0);

            // perform the update
            a_Context.getContentResolver().update(uri, values, null, null);
        } else {
            if (cur != null) {
                cur.close();
            }
            success = false;
        }
        return success;
    }

    /**
     * Inserts into the default account table and sets Id from the new row.
     */
    public boolean create(final Context a_Context) {
        return create(a_Context, Sync.Account.CONTENT_URI);
    }

    /**
     * Inserts in database all non read only properties of this object for the
     * given account table
     * @param a_Context The context.
     * @param a_AccountUri which Account table
     * @return true if success
     */
    public boolean create(final Context a_Context, final Uri a_AccountUri) {
        boolean success = false;

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG + "create");
        }

        final ContentValues values = new ContentValues();
        values.put("label", Label);
        values.put("username", Username);
        values.put("password", Password);
        values.put("server", SyncServerUrl);
        values.put("serverWifi", SyncServerUrlWifi);
        values.put("database", Database);
        values.put("msisdn", Msisdn);
        values.put("icon", IconId);
        values.put("type", Type);
        values.put("iparam", iParam);
        if (Default) {
            values.put("selected", 1);
        } else {
            values.put("selected", 0);
        }
        if (SyncWhileRoaming) {
            values.put("roaming", 1);
        } else {
            values.put("roaming", 0);
        }
        if (SyncWhileWifi) {
            values.put("wifi", 1);
        } else {
            values.put("wifi", 0);
        }
        if (AutoSync) {
            values.put("autosync", 1);
        } else {
            values.put("autosync", 0);
        }

        final Uri uri = a_Context.getContentResolver().insert(a_AccountUri, values);

        // On a failed insert, Id keeps its previous value and false is returned.
        if (uri != null) {
            // The new row id is the last segment of the URI returned by insert. A non-numeric
            // segment makes parseLong throw NumberFormatException.
            Id = Long.parseLong(uri.getLastPathSegment());
            success = true;
        }

        return success;
    }

    /**
     * Clears the Default flag for all accounts of the given type
     * @param a_Context The context.
     * @param a_AccountType Must be one of the TYPE_... constants
     */
    public static void clearDefault(final Context a_Context, final int a_AccountType) {
        clearDefault(a_Context, Sync.Account.CONTENT_URI, a_AccountType);
    }

    /**
     * Clears the Default flag for all accounts of the given type
     * @param a_Context The context.
     * @param a_Uri which Account table
     * @param a_AccountType must be one of the TYPE_xxx constants
     */
    public static void clearDefault(final Context a_Context, final Uri a_Uri,
            final int a_AccountType) {
        // A null or empty URI makes this a no-op.
        if (a_Uri != null && a_Uri.toString().length() != 0) {
            final ContentValues cv = new ContentValues(1);
            cv.put("selected", 0);
            // clear all entries found selected=1
            a_Context.getContentResolver().update(a_Uri, cv,
                "selected" + "=? AND " + "type" + "=?",
                new String[] {"1", String.valueOf(a_AccountType)});
        }
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The write order must match the read order in the private Parcel constructor. A new field
        // must go at the same position in both.
        out.writeLong(Id);
        out.writeString(Label);
        out.writeString(Username);
        out.writeString(Password);
        out.writeString(SyncServerUrl);
        out.writeString(SyncServerUrlWifi);
        out.writeString(Database);
        out.writeString(Msisdn);
        out.writeInt(IconId);
        out.writeInt(Type);
        out.writeInt(iParam);
        // Booleans are written as 1 or 0, and the reader treats any value above 0 as true.
        if (Default) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
        }
        if (SyncWhileRoaming) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
        }
        if (SyncWhileWifi) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
        }
        if (AutoSync) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
        }
    }

    public static final Parcelable.Creator<TVoxSyncAccount> CREATOR = new Parcelable.Creator<TVoxSyncAccount>() {
        public TVoxSyncAccount createFromParcel(final Parcel in) {
            return new TVoxSyncAccount(in);
        }

        public TVoxSyncAccount[] newArray(final int size) {
            return new TVoxSyncAccount[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them.
     */
    private TVoxSyncAccount(final Parcel in) {
        Id = in.readLong();
        Label = in.readString();
        Username = in.readString();
        Password = in.readString();
        SyncServerUrl = in.readString();
        SyncServerUrlWifi = in.readString();
        Database = in.readString();
        Msisdn = in.readString();
        IconId = in.readInt();
        Type = in.readInt();
        iParam = in.readInt();
        if (in.readInt() > 0) {
            Default = true;
        } else {
            Default = false;
        }
        if (in.readInt() > 0) {
            SyncWhileRoaming = true;
        } else {
            SyncWhileRoaming = false;
        }
        if (in.readInt() > 0) {
            SyncWhileWifi = true;
        } else {
            SyncWhileWifi = false;
        }
        if (in.readInt() > 0) {
            AutoSync = true;
        } else {
            AutoSync = false;
        }
    }
}
