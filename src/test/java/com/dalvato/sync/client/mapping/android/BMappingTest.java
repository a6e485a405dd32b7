package com.dalvato.sync.client.mapping.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalvato.phonebackup.provider.PhoneBackupCoreDatabaseProvider;
import com.dalvato.sync.client.engine.engineclient.IMapping;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.mapping.BMappingFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The mapping BDataManager keeps for a database, over the provider's sync tables.
 */
@RunWith(RobolectricTestRunner.class)
public class BMappingTest {

	private static final int PHOTO = 0x1000;

	private final Context mContext = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(PhoneBackupCoreDatabaseProvider.class, "com.dalvato.phonebackup.provider");
	}

	@Test
	public void keepsServerIdHashAndSyncDateOfTheItemsTheServerTookAcrossAReload() {
		IMapping mapping = BMappingFactory.createInstance(mContext, PHOTO, false);
		mapping.load();
		// two photos sent: the server takes the first, the sync stops before the second's status
		TSyncId taken = new TSyncId("P:12", 0L, 777L);
		taken.mSyncId = "srv-12";
		taken.setState(1);
		mapping.add(taken, true);
		TSyncId unanswered = new TSyncId("P:13", 0L, 5L);
		unanswered.setState(1);
		mapping.add(unanswered, true);
		long sent = System.currentTimeMillis();
		mapping.commit("P:12");
		mapping.setLastStartSyncDate(1000L);
		mapping.setLastEndSyncDate(2000L);
		mapping.save();

		IMapping reloaded = BMappingFactory.createInstance(mContext, PHOTO, false);
		reloaded.load();
		TSyncId back = reloaded.get("P:12");
		assertEquals("srv-12", back.mSyncId);
		assertEquals(777L, back.getHashcode());
		assertTrue(back.getSyncDate() >= sent);
		assertFalse(reloaded.exist("P:13"));
		assertEquals(1000L, reloaded.getLastStartSyncDate());
		assertEquals(2000L, reloaded.getLastEndSyncDate());
		// what the local media selection shows as backed up, and when
		assertEquals(Long.valueOf(back.getSyncDate()), BMapping.getSyncDateMap(mContext, PHOTO).get("P:12"));
		assertFalse(BMapping.getSyncDateMap(mContext, PHOTO).containsKey("P:13"));
	}
}
