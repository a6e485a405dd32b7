package com.dalvato.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A part of the database served by {@link CoreDatabaseProvider}, selected by its provider id
 * (the first path segment of the uri).
 */
public interface IDatabaseComponent
{
	String getProviderId();

	/**
	 * @return the version of the component's tables.
	 */
	int getProviderVersion();

	/**
	 * Creates the component's tables.
	 */
	void onCreate(SQLiteDatabase a_Db);

	void onUpgrade(SQLiteDatabase a_Db, int a_OldVersion, int a_NewVersion);

	void open(Context a_Context, SQLiteOpenHelper a_OpenHelper);

	/**
	 * Called when the database is opened.
	 * @param a_DbInfo the configuration of the component.
	 * @param a_ResetVersion true when the database has just been created.
	 */
	void onOpen(SQLiteDatabase a_Db, ServiceParserConfig.TDatabaseComponentClass a_DbInfo, boolean a_ResetVersion);

	String getType(Uri a_Uri);

	int delete(Uri a_Uri, String a_Where, String[] a_WhereArgs);

	Uri insert(Uri a_Uri, ContentValues a_Values);

	Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_Sort);

	int update(Uri a_Uri, ContentValues a_Values, String a_Where, String[] a_WhereArgs);
}
