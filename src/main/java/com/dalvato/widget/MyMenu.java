package com.dalvato.widget;

import android.view.Menu;

/**
 * Menu wrapper handed to each MyActivity, with the group id set by ListMyActivity, so the host can
 * show or hide each child's items as a group.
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
}
