/*
 * Drives SelvasPickerHelper under Robolectric against a local hub server. Each test opens the
 * activity with an optional image URL, works its option menu and feeds each started activity its
 * result. It then checks the listener's calls, recorded as text in order. startHub resets the SDK
 * and points it at a new hub, and setUp gives the user the access token that the hub's upload and
 * remove requests carry. Results arrive asynchronously, so awaitFinished keeps idling the main
 * looper until the record matches and the activity is finishing.
 */
package com.evraren.internal;

import static com.evraren.EvraRenTestSupport.await;
import static com.evraren.EvraRenTestSupport.startHub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Adapter;

import com.evraren.api.SelvasString;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.util.HubExternalPath;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.HubServer;

@RunWith(RobolectricTestRunner.class)
public class SelvasPickerHelperTest {
    private static final String UPLOAD = "/hub/v1/profile/image";
    private static final String REMOVE = "/hub/v1/profile/image/remove";
    /**
     * The listener appends each call here as "status N;" or "upload R URL;". Tests compare the
     * whole string, so both the order and the count of calls are checked.
     */
    private final StringBuffer calls = new StringBuffer();
    private HubServer hub;

    @Before
    public void setUp() throws Exception {
        hub = startHub();
        SelvasUserInfoClass.getInstance().setAccessToken("token-1");
    }

    @After
    public void tearDown() {
        // Stops this test's hub server so that the next test's startHub begins with a new one.
        hub.stop();
    }

    /** The device's media provider, as far as the camera intent has it scan its output file. */
    public static class MediaScan extends ContentProvider {
        static String scanned;

        @Override public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/9"));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The listener is static on SelvasPickerHelper, so each open replaces the previous one. The
     * image URL extra, null or a URL, decides which rows the menu offers. setup() runs the
     * lifecycle far enough that the menu dialog is already showing when menu() is called.
     */
    private SelvasPickerHelper open(String imageUrl) {
        SelvasPickerHelper.setSelvasPickerListener(new SelvasPickerListener() {
            @Override public void onStatusChanged(int status) { calls.append("status ").append(status).append(';'); }
            @Override public void onUpload(int result, String url) { calls.append("upload ").append(result).append(' ').append(url).append(';'); }
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelvasPickerHelper.class);
        return Robolectric.buildActivity(SelvasPickerHelper.class, intent.putExtra(SelvasPickerHelper.EXTRA_IMAGE_URL_PARAM, imageUrl)).setup().get();
    }

    /**
     * Returns the dialog most recently shown, which is the one created by the latest open.
     */
    private static AlertDialog menu() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks from the album and crops; the crop's bitmap is then saved and uploaded. */
    private static void pickAndCrop(SelvasPickerHelper picker) {
        // Row 1 is the album entry. Each result is handed back for the very intent the helper
        // started, so the helper gets it under its own request code.
        shadowOf(menu()).clickOnItem(1);
        Intent album = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        shadowOf(picker).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals("content://media/external/images/media/7", crop.getDataString());
        // The 180x180 bitmap in the "data" extra is the cropped image that the helper then saves
        // and uploads.
        Bitmap cropped = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
        shadowOf(picker).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
    }

    /**
     * Each poll first runs pending main-looper tasks, because callbacks posted there would
     * otherwise never run while the test waits.
     */
    private void awaitFinished(final SelvasPickerHelper picker, final String expected) throws Exception {
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return calls.toString().equals(expected) && picker.isFinishing();
        });
    }

    @Test
    public void anAlbumPictureIsCroppedSavedAndUploaded() throws Exception {
        SelvasPickerHelper picker = open(null);
        pickAndCrop(picker);
        await(() -> hub.profileImage() != null);
        // The expected URL is built the way the hub names an upload: the hex of Arrays.hashCode
        // over the received bytes, plus .jpg.
        String url = hub.url() + "/profile/" + Integer.toHexString(Arrays.hashCode(hub.profileImage())) + ".jpg";
        // Status 30, then status 40, then result 1000 with the URL make up a successful upload's
        // report.
        awaitFinished(picker, "status 30;status 40;upload 1000 " + url + ";");
        assertEquals("v1n", hub.received(UPLOAD).get(0).headers.getFirst("x-profile"));
        // The file saved at the profile image path must hold exactly the bytes the hub received,
        // and it must not be empty.
        byte[] saved = Files.readAllBytes(new File(HubExternalPath.getPrfilImagePath(picker, false)).toPath());
        assertTrue(saved.length > 0);
        assertTrue(Arrays.equals(saved, hub.profileImage()));
    }

    @Test
    public void theMenuOffersRemoveOnlyWithAnImageUrlAndCaptureStartsTheCamera() {
        SelvasPickerHelper picker = open("x");
        Adapter rows = shadowOf(menu()).getAdapter();
        // The URL "x" yields three rows ending with string 1. The http URL yields four rows, with
        // string 17 at index 2, which the remove test clicks.
        assertEquals(3, rows.getCount());
        assertEquals(SelvasString.getString(1), rows.getItem(2));

        picker = open("http://127.0.0.1/me.jpg");
        rows = shadowOf(menu()).getAdapter();
        String[] expected = {SelvasString.getString(15), SelvasString.getString(16), SelvasString.getString(17), SelvasString.getString(1)};
        assertEquals(expected.length, rows.getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], rows.getItem(i));
        }
        // The provider is registered before the capture row, 0, is clicked, so the scan call it
        // triggers reaches MediaScan. The camera intent must carry an output URI, and the scanned
        // path must be the temp file in the profile image cache directory.
        Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
        shadowOf(menu()).clickOnItem(0);
        Intent camera = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals(HubExternalPath.getProfileImageCachePath(picker) + "/temp", MediaScan.scanned);
    }

    @Test
    public void removePostsToTheHubAndReportsItsAnswer() throws Exception {
        SelvasPickerHelper picker = open("http://127.0.0.1/me.jpg");
        shadowOf(menu()).clickOnItem(2);
        // Removing reports result 1000 with an empty URL. The hub must receive a POST whose JSON
        // carries the token, and afterwards it holds no profile image.
        awaitFinished(picker, "status 30;status 40;upload 1000 ;");
        assertEquals("POST", hub.received(REMOVE).get(0).method);
        assertEquals("token-1", hub.received(REMOVE).get(0).json().getString("access_token"));
        assertNull(hub.profileImage());
    }

    @Test
    public void aRefusedUploadReportsTheHubsCodeAndAnHttpFailureReports600() throws Exception {
        // Without a token the hub refuses the upload, and its 401 reaches the listener after
        // status 20, with a null URL.
        SelvasUserInfoClass.getInstance().setAccessToken(null);
        SelvasPickerHelper picker = open(null);
        pickAndCrop(picker);
        awaitFinished(picker, "status 30;status 20;upload 401 null;");

        // Clearing the record lets the second run's expectation start empty. The hub then answers
        // the upload with HTTP 500, which the helper reports as 600 with no image stored.
        calls.setLength(0);
        SelvasUserInfoClass.getInstance().setAccessToken("token-1");
        hub.fail(UPLOAD, 500);
        picker = open(null);
        pickAndCrop(picker);
        awaitFinished(picker, "status 30;status 20;upload 600 null;");
        assertNull(hub.profileImage());
    }

    @Test
    public void aResultThatIsNotOkBackAndCancelReportACancelAndClose() throws Exception {
        SelvasPickerHelper picker = open(null);
        shadowOf(menu()).clickOnItem(1);
        // A canceled album result reports only status 10 and closes the activity.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        awaitFinished(picker, "status 10;");

        // Each pair is {pass an image URL or not, row to click or -1 to cancel the dialog}. Row 2
        // without a URL and row 3 with one are both string 1, the last row, so all three cases
        // must end in a lone status 10.
        int[][] cases = {{0, -1}, {0, 2}, {1, 3}};
        for (int[] c : cases) {
            calls.setLength(0);
            picker = open(c[0] == 1 ? "http://127.0.0.1/me.jpg" : null);
            if (c[1] < 0) menu().cancel(); else shadowOf(menu()).clickOnItem(c[1]);
            shadowOf(Looper.getMainLooper()).idle();
            awaitFinished(picker, "status 10;");
        }
        // None of these paths may reach the upload endpoint.
        assertTrue(hub.received(UPLOAD).isEmpty());
    }
}
