package com.dalvato.phonebackup;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallevel.phonebackup.R;
import com.dalvato.service.impl.PhoneStateManager;

/**
 * Simple array adapter used to display list of supported synchronized database (Contacts,
 * SMS,...)
 *
 */
public class DbArrayAdapter extends ArrayAdapter<String> {

    /**
     * Both arrays are indexed by list position in getView. Their order must match the database
     * names, and each must be at least as long as the list, or getView throws
     * ArrayIndexOutOfBoundsException. RestoreIconIds has no SMS entry.
     */
    public static final int[] IconIds = { R.drawable.ic_default_contacts, R.drawable.ic_default_sms, R.drawable.ic_default_photo, R.drawable.ic_default_video, R.drawable.ic_default_music };
    public static final int[] RestoreIconIds = { R.drawable.ic_default_contacts, 
    											 R.drawable.ic_default_photo,  
                                                 R.drawable.ic_default_video, 
                                                 R.drawable.ic_default_music }; 
    
    /**.
     * LayoutInflatoer used to inflate items of the array adapter.
     */
    private LayoutInflater mInflater;

    /**.
     * Layout id used to display the view which displays array adapter
     */
    private int mLayout;

    /**.
     * Picker for list of supported databases
     */
    private DbSelectionActivity.PickerInf mPickerInf;

    /**.
     * Icon displayed for each database that are currently synchronized
     */
    private Drawable mSelectedIcon;

    /**.
     * Icon displayed for each database that are not currently synchronized
     */
    private Drawable mUnselectedIcon;

    private boolean mWifiEnabled;

    private int msynctype;

    /**
     * Default constructor.
     * @param a_Context : calling context
     * @param a_Resource : Layout of each line
     * @param a_TextViewResourceId : TextView id used in each line
     * @param a_DbNames : list of synchronized database names
     * @param dbPickerInf : database picker
     * @param a_SelectedIcon : Icon used for synchronized databases
     * @param a_UnselectedIcon : Icon used for non synchronized databases
     * @param a_synctype : sync type, 1 selects the restore icons
     */
    public DbArrayAdapter(Context a_Context, int a_Resource, int a_TextViewResourceId,
            String[] a_DbNames, DbSelectionActivity.PickerInf dbPickerInf, Drawable a_SelectedIcon,
            Drawable a_UnselectedIcon, int a_synctype) 
    {
        super(a_Context, a_Resource, a_TextViewResourceId, a_DbNames);
        mLayout = a_Resource;
        mInflater = (LayoutInflater) a_Context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPickerInf = dbPickerInf;
        mSelectedIcon = a_SelectedIcon;
        mUnselectedIcon = a_UnselectedIcon;
        msynctype = a_synctype;
        // The Wi-Fi state is sampled here and changes only when refreshWifiStatus is called again.
        refreshWifiStatus(a_Context);
    }

    /**
     * Refresh the wifi connection status
     * @param a_Context : context
     */
    public void refreshWifiStatus(Context a_Context) {
        // Callers must invoke this to pick up Wi-Fi changes made after construction.
        mWifiEnabled = PhoneStateManager.isWifiNetWork(a_Context);
    }

    /** {@inheritDoc}. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; the passed convertView is never reused.
        convertView = mInflater.inflate(mLayout, parent, false);
        TextView textView = (TextView) convertView.findViewById(R.id.database_name);
        ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
        ImageView icon1view = (ImageView) convertView.findViewById(R.id.iconimage);
        textView.setText(getItem(position));
        
        // A sync type of exactly 1 selects RestoreIconIds; any other value selects IconIds.
        if (msynctype==1) icon1view.setImageResource(RestoreIconIds[position]);
        else icon1view.setImageResource(IconIds[position]);
        
        // Media rows show a selected-item count and an arrow instead of the checked or unchecked
        // icon, so their checked state is not shown.
        if (mPickerInf.isMedia(position)) {
            TextView textView1 = (TextView) convertView.findViewById(R.id.text);
            textView1.setVisibility(View.VISIBLE);
            // item_selected is a format string that takes the item count for this position.
            textView1.setText(String.format(getContext().getString(R.string.item_selected),
                    mPickerInf.getItemCount(position)));
            iconView.setImageDrawable(getContext().getResources()
                .getDrawable(R.drawable.my_arrow));
        } else if (mPickerInf.isChecked(position)) {
            iconView.setImageDrawable(mSelectedIcon);
        } else {
            iconView.setImageDrawable(mUnselectedIcon);
        }
        // The tag holds the selection icon view of this row.
        convertView.setTag(iconView);
        return convertView;
    }
}
