/*
 * Helper, not itself an Activity, that a host activity drives to let the user choose contact
 * accounts. The host calls onCreate first; it stores the parent and the IActionClick listener and
 * queries accounts through ContactAccountFactory using the account filter and read-only flag.
 * createAdapter then wraps mContactAccounts for a list, and managedCheckedItem maps checked
 * positions back to accounts for saveSelectedData. setAccountFilter and mReadOnlyFilter only take
 * effect if set before onCreate.
 */
package com.dalvato.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BContactAccountChooserActivity {

    private static final String TAG = BContactAccountChooserActivity.class.getSimpleName() + " - ";

    /** The contact accounts available for choice */
    public ArrayList<ContactAccount> mContactAccounts;

    protected Activity mParent;
    protected IActionClick mIActionClick;

    /**
     * Passed to the account query in onCreate; changing it later has no effect until onCreate runs
     * again.
     */
    public boolean mReadOnlyFilter = false;

    /** The dummy account filter, to be used if application does not want to use a real one */
    private static final String DEFAULT_ACCOUNT_FILTER_STRING = ".voxsyncadapter";

    /** The account filter to be used */
    private String mAccountFilter = DEFAULT_ACCOUNT_FILTER_STRING;

    /**
     * Sets the account filter; an empty filter is ignored
     * @param a_AccountFilter
     */
    public void setAccountFilter(String a_AccountFilter) {
        // Null and empty both keep the previous filter, which starts as
        // DEFAULT_ACCOUNT_FILTER_STRING.
        if (!TextUtils.isEmpty(a_AccountFilter)) {
            mAccountFilter = a_AccountFilter;
        } else {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG + "setAccountFilter unable to set empty account filter");
            }
        }
    }

    public interface IActionClick {
        /**
         * @return the contact accounts currently selected
         */
        public ContactAccount[] loadSelectedData();

        /**
         * Called with the contact accounts checked by the user
         * @param a_SelectedContacts
         */
        public void saveSelectedData(ContactAccount[] a_SelectedContacts);
    }

    public boolean onCreate(Bundle savedInstanceState, Activity a_Parent, IActionClick a_IActionClick, ContactAccountParserConfig a_ContactAccountParserConfig) {
        // Passes false for a_AccountsNotEmpty.
        return onCreate(savedInstanceState, a_Parent, a_IActionClick, a_ContactAccountParserConfig, false);
    }

    public boolean onCreate(Bundle savedInstanceState, Activity a_Parent, IActionClick a_IActionClick, ContactAccountParserConfig a_ContactAccountParserConfig, boolean a_AccountsNotEmpty) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onCreate");
        }

        // Save the references to the parent and the listener
        mParent = a_Parent;
        mIActionClick = a_IActionClick;

        // No need to save state, just query always
        mContactAccounts = ContactAccountFactory.queryContactAccounts(mParent, mAccountFilter,
                mReadOnlyFilter, a_ContactAccountParserConfig, a_AccountsNotEmpty);
        // Returns true only for a non-null, non-empty list, so the host can finish instead of
        // showing an empty chooser. mContactAccounts must be set this way before createAdapter or
        // managedCheckedItem are used.
        if (mContactAccounts == null) {
            if (AppConfig.DEBUG) {
                Log.w("PHONEBACKUP", TAG + "onCreate contactAccount null, so finish");
            }
        } else if (mContactAccounts.size() <= 0) {
            if (AppConfig.DEBUG) {
                Log.w("PHONEBACKUP", TAG + "onCreate no contactAccount available, so finish");
            }
        } else {
            return true;
        }
        return false;
    }

    public void managedCheckedItem(SparseBooleanArray a_CheckedItemPositions) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "managedCheckedItem");
        }
        if (a_CheckedItemPositions != null) {
            // SparseBooleanArray.size() counts every stored position, including ones set to false,
            // so the array may hold more slots than there are checked rows. For example, {0:true,
            // 1:false, 3:true} gives an array of 3; two slots are filled and copyOf saves a
            // length-2 array.
            ContactAccount[] selectedContactAccount = new ContactAccount[a_CheckedItemPositions.size()];
            int i;
            int size = mContactAccounts.size();
            int tmp = 0;
            // Only positions below the account count are scanned, so every index stays within
            // mContactAccounts.
            for (i = 0; i< size; i++) {
                if (a_CheckedItemPositions.get(i)) {
                    selectedContactAccount[tmp] = mContactAccounts.get(i);
                    tmp++;
                }
            }
            // Without a listener, the selection is built and then dropped.
            if (mIActionClick != null) {
                mIActionClick.saveSelectedData(Arrays.copyOf(selectedContactAccount, tmp));
            }
        } else {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBACKUP", TAG + "managedCheckedItem FAILED invalid parameter");
            }
        }
    }

    /* ********************************************************************** */
    /* Adapter subclass                                                       */
    /* ********************************************************************** */

    public ContactAccountAdapter createAdapter(Context a_Context, int a_idRes) {
        return createAdapter(a_Context, a_idRes, false);
    }

    /**
     * With a_Exploded, each row shows the account name and type as well as its label.
     */
    public ContactAccountAdapter createAdapter(Context a_Context, int a_idRes, boolean a_Exploded) {
        return new ContactAccountAdapter(a_Context, a_idRes, mContactAccounts, a_Exploded);
    }

    /**
     * ArrayAdapter showing the contact accounts details with the given item layout.
     */
    private static class ContactAccountAdapter extends ArrayAdapter {
        /** The layout identifier for the item that should be displayed in the list */
        private int midRes = -1;

        private List<ContactAccount> mListContactAccounts;

        /** Keep the inflater associated with this adapter */
        private final LayoutInflater mInflater;

        private boolean mExploded;

        /**
         * Keeps the same list the ArrayAdapter counts, so bindView reads the accounts at the
         * positions the list asks for.
         */
        public ContactAccountAdapter(Context context, int a_idRes, List<ContactAccount> objects, boolean a_Exploded) {
            super(context, a_idRes, objects);
            midRes = a_idRes;
            mListContactAccounts = objects;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mExploded = a_Exploded;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // Rows are recycled: a new view and Holder are made only when the list has none to
            // reuse, while bindView always refreshes the content.
            if (convertView == null) {
                v = newView(position, parent);
            } else {
                v = convertView;
            }
            bindView(v, position);
            return v;
        }
        /**
         * Makes a new view to hold the data of an account.
         *
         * @param position The position of the account in the list
         * @param parent The parent to which the new view is attached to
         * @return the newly created view.
         */
        public View newView(int position, ViewGroup parent) {
            final View res = mInflater.inflate(midRes, parent, false);
            final Holder holder = new Holder(res);
            res.setTag(holder);
            return res;
        }

        /**
         * Binds the account data at the given position to the given view.
         *
         * @param view The existing view (has to match the layout inflated in newView)
         * @param position The position of the account in the list
         */
        public void bindView(View view, int position) {
            // The Holder was attached in newView, so a reused view must come from this adapter's
            // own layout.
            final Holder holder = (Holder) view.getTag();
            if (holder.name != null) {
                holder.name.setText(mListContactAccounts.get(position).displayLabel);
            }
            if (holder.details != null) {
                // The name is shown when exploded or when the account reports it visible.
                // Otherwise it is cleared, so a recycled row does not keep another account's name.
                if (mExploded
                        || mListContactAccounts.get(position).isNameVisible()) {
                    holder.details.setText(mListContactAccounts.get(position).name);
                } else {
                    holder.details.setText("");
                }
            }
            if (holder.type != null) {
                // When not exploded, the type view is hidden entirely rather than emptied.
                if (mExploded) {
                    holder.type.setText(mListContactAccounts.get(position).type);
                } else {
                    holder.type.setVisibility(View.GONE);
                }
            }
            if (holder.icon != null) {
                holder.icon.setImageDrawable(mListContactAccounts.get(position).icon);
            }
        }

        /**
         * A convenience class to hold various views in the list entry.
         */
        private static class Holder {
            public TextView name;
            public ImageView icon;
            public TextView details;
            public TextView type;

            /**
             * Any id missing from the layout leaves its field null, and bindView then skips that
             * part.
             */
            public Holder(View v) {
                name = (TextView) v.findViewById(R.id.name);
                icon = (ImageView) v.findViewById(R.id.icon);
                details = (TextView) v.findViewById(R.id.details);
                type = (TextView) v.findViewById(R.id.type);
            }
        }
    }

}
