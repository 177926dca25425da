/*
 * Tests three SDK singletons under Robolectric: the contacts database helper, the
 * shared-preferences store for per-provider social friend caches, and the device helper for ids
 * and network type. setUp calls resetSdk() before each test so every test starts from the state it
 * sets up. The database tests pass each cursor to count(), which reads the row count and closes
 * the cursor.
 */
package com.evraren.internal.util;

import static com.evraren.EvraRenTestSupport.resetSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.evraren.internal.friends.AddressDbOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceAndStoreTest {

    @Before
    public void setUp() throws Exception {
        resetSdk();
    }

    @Test
    public void theAddressBookInsertsUpdatesQueriesAndDeletesContacts() {
        AddressDbOpenHelper db = AddressDbOpenHelper.getInstance();
        // The three lists are parallel and give one row per index, so Ann has 010-1 and hash h1,
        // and Cy has 010-3 and h3.
        db.insertColumn(new ArrayList<>(Arrays.asList("Ann", "Bob", "Cy")),
                new ArrayList<>(Arrays.asList("010-1", "010-2", "010-3")),
                new ArrayList<>(Arrays.asList("h1", "h2", "h3")));
        assertEquals(3, count(db.getAllColumns()));

        db.updateFriendsEx("h1", "annie");
        // After h1 and h2 are marked installed, the contact list holds those two rows and the
        // not-installed list holds only Cy, so the two counts add up to the three rows inserted.
        db.updateInstalledUser(new ArrayList<>(Arrays.asList("h1", "h2")));
        assertEquals(2, count(db.getContactListEx()));
        assertEquals(1, count(db.getNotInstalledContactList()));
        assertEquals("Bob", db.getUserName("h2"));
        // An unknown hash gives an empty string, not null.
        assertEquals("", db.getUserName("h9"));

        // deleteColumn is keyed on the phone number and returns false once the row is gone, so a
        // second delete of 010-3 reports failure.
        assertTrue(db.deleteColumn("010-3"));
        assertFalse(db.deleteColumn("010-3"));
        assertEquals(2, count(db.getFriendsHashPhoneNumber()));
        // After the reset the contact list still holds both installed contacts, so the installed
        // mark set above survives it.
        assertTrue(db.resetFriendsEx());
        assertEquals(2, count(db.getContactListEx()));
        assertTrue(db.deleteAll());
        assertEquals(0, count(db.getAllColumns()));
    }

    @Test
    public void theAddressBookOpensAgainAfterClose() {
        AddressDbOpenHelper db = AddressDbOpenHelper.getInstance();
        db.close();
        // open() returns the helper itself, so a lookup chains on it after a close; this test
        // inserts no rows, so h1 is unknown and gives an empty string.
        assertEquals("", db.open().getUserName("h1"));
    }

    /**
     * Closing here lets each query in the tests release its cursor right after it is counted.
     */
    private static int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void socialFriendsAreCachedPerProviderWithTheProviderList() throws Exception {
        SharedUtil prefs = SharedUtil.getInstance();
        prefs.putSocialFriendsCache("fb", new JSONArray().put("f1"));
        prefs.putSocialFriendsCache("gp", new JSONArray().put("g1"));
        // A second put for fb keeps one fb entry in the provider list and replaces its cache with
        // the later array, and a null provider is not added to the list.
        prefs.putSocialFriendsCache("fb", new JSONArray().put("f2"));
        prefs.putSocialFriendsCache(null, new JSONArray().put("x"));

        assertEquals("[\"fb\",\"gp\"]", prefs.getSocialList());
        assertEquals("[\"f2\"]", prefs.getSocialFriendsCache("fb"));
        // The cached time is set on put, so any positive value passes.
        assertTrue(prefs.getSocialFriendCachedTime("gp") > 0);

        // Removing the cache drops the provider list, every provider's array and its time, and a
        // missing time then reads as 0.
        prefs.removeFriendsCache();
        assertNull(prefs.getSocialList());
        assertNull(prefs.getSocialFriendsCache("fb"));
        assertEquals(0, prefs.getSocialFriendCachedTime("gp"));
    }

    @Test
    public void clearingTheDeviceCacheDropsEachProvidersFriends() throws Exception {
        SharedUtil prefs = SharedUtil.getInstance();
        prefs.putSocialFriendsCache("fb", new JSONArray().put("f1"));
        // clearDeviceCache also removes the per-provider friend cache and its time, with no call
        // to removeFriendsCache.
        prefs.clearDeviceCache();
        assertNull(prefs.getSocialFriendsCache("fb"));
        assertEquals(0, prefs.getSocialFriendCachedTime("fb"));
    }

    @Test
    public void theDeviceGivesItsUdidAndroidIdAndNetworkType() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's secure settings supply the ANDROID_ID that getAndroidId reads back.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        DeviceUtils device = DeviceUtils.getInstance();
        assertEquals("a1b2c3d4", device.getAndroidId());
        // The UDID is pinned to a fixed expected string for this setup.
        assertEquals("22c14f311a60486b36f79f3bc962be66", device.getUdid());

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network set on the shadow ConnectivityManager decides checkNetworkStatus:
        // mobile, then wifi, then no network, which gives null.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(DeviceUtils.MOBILE, device.checkNetworkStatus());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(DeviceUtils.WIFI, device.checkNetworkStatus());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(device.checkNetworkStatus());
    }
}
