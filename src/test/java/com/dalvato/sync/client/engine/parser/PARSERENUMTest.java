package com.dalvato.sync.client.engine.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvato.sync.client.engine.parser.PARSERENUM.SyncMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The sync-mode rules: BDataManager refreshes on a slow mode and turns a mode into its slow one,
 * SyncManager picks the media parameters (and the server the sync type) by direction.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PARSERENUMTest {

	@Test
	public void slowModesAreTheRefreshesAndSlowSync() {
		for (int mode : new int[] { 201, 203, 205, 208, 210 }) {
			assertTrue(mode + " slow", SyncMode.isSlowMode(mode));
		}
		for (int mode : new int[] { 200, 202, 204, 206, 207, 209, 225, 2001, 2002, 2003 }) {
			assertFalse(mode + " not slow", SyncMode.isSlowMode(mode));
		}
	}

	@Test
	public void toSlowSyncKeepsTheDirection() {
		int[][] slow = { { 200, 201 }, { 206, 201 }, { 202, 203 }, { 204, 205 }, { 207, 208 },
				{ 209, 210 }, { 203, 203 }, { 205, 205 }, { 2001, 2001 }, { 2003, 2003 } };
		for (int[] pair : slow) {
			assertEquals(pair[0] + " -> slow", pair[1], SyncMode.toSlowSync(pair[0]));
			assertEquals(SyncMode.isExportMode(pair[0]), SyncMode.isExportMode(pair[1]));
			assertEquals(SyncMode.isImportMode(pair[0]), SyncMode.isImportMode(pair[1]));
		}
	}

	@Test
	public void backupModesExportRestoreModesImportTwoWayNeither() {
		for (int mode : new int[] { 202, 203, 207, 208 }) {
			assertTrue(mode + " export", SyncMode.isExportMode(mode));
			assertFalse(mode + " import", SyncMode.isImportMode(mode));
		}
		for (int mode : new int[] { 204, 205, 209, 210 }) {
			assertTrue(mode + " import", SyncMode.isImportMode(mode));
			assertFalse(mode + " export", SyncMode.isExportMode(mode));
		}
		for (int mode : new int[] { 200, 201, 206, 2001, 2002, 2003 }) {
			assertFalse(mode + " export", SyncMode.isExportMode(mode));
			assertFalse(mode + " import", SyncMode.isImportMode(mode));
		}
	}
}
