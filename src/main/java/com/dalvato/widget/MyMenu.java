package com.dalvato.widget;

import android.view.Menu;
import android.view.MenuItem;

/**
 * Menu wrapper handed to each MyActivity: every item it adds goes under the group id set by
 * ListMyActivity, so the host can show or hide each child's items as a group.
 */
public class MyMenu {

	private final Menu mMenu;

	private int mGroupId = Menu.NONE;

	public MyMenu(Menu a_Menu) {
		this.mMenu = a_Menu;
	}

	public void setGroupId(int a_GroupId) {
		this.mGroupId = a_GroupId;
	}

	public MenuItem add(int a_ItemId, int a_Order, int a_TitleRes) {
		return this.mMenu.add(this.mGroupId, a_ItemId, a_Order, a_TitleRes);
	}
}
