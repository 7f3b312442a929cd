/*
 * Robolectric tests that drive MainActivity through its WebView, reaching that view's
 * WebViewClient, WebChromeClient and the JavaScript interface registered as "ScopeCamAndroid"
 * through Robolectric shadows. Each test feeds hand-built requests, file chooser parameters and
 * permission requests into those callbacks. It then checks started intents, permission answers,
 * files in the cache folder and rows in the MediaStore Downloads collection. JUnit creates a new
 * instance for each test, so every test runs against a freshly set-up activity.
 */
package com.lorrora.scopecam;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Origin the page is served from; the first test expects a 404 for the same path on another
     * host, on plain http or on another port.
     */
    private static final String ROOT = "https://appassets.androidplatform.net/assets/web/";
    private static final String[] CAMERA_AND_MIC = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
    /**
     * setup() carries the activity through create, start and resume, so the WebView, its clients
     * and the bridge already exist when the fields below are initialised. Their order matters
     * because each one reads the field before it.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    /**
     * The WebView is found by position, as the first child of the first child of the content
     * frame; a change to that layout makes this cast fail in every test.
     */
    private final WebView web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    private final WebViewClient client = shadowOf(web).getWebViewClient();
    private final WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    /**
     * Null if nothing is registered under that name, which the first test asserts against.
     */
    private final MainActivity.Downloads bridge = (MainActivity.Downloads) shadowOf(web).getJavascriptInterface("ScopeCamAndroid");

    /**
     * JavaScript must be on and file access off. The page loaded must be ROOT's index.html, and
     * intercepting it must return HTML that defines the back hook used in backKeyAndLifecycle.
     */
    @Test public void startServesTheBundledPageAndNothingElse() throws Exception {
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertFalse(web.getSettings().getAllowFileAccess());
        assertNotNull(bridge);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(ROOT + "index.html", url);
        WebResourceResponse page = client.shouldInterceptRequest(web, request(url, false));
        byte[] html = page.getData().readAllBytes();
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(html, UTF_8).contains("function scopeNativeBack()"));
        System.out.println("MainActivity loaded " + url + ": " + html.length + " bytes of " + page.getMimeType());
        for (String other : new String[] {"https://example.com/assets/web/index.html", "http://appassets.androidplatform.net/assets/web/index.html",
                "https://appassets.androidplatform.net:8443/assets/web/index.html"}) {
            WebResourceResponse missing = client.shouldInterceptRequest(web, request(other, false));
            assertEquals(other, 404, missing.getStatusCode());
            // A read of -1 shows a real 404 response with an empty body, unlike the missing-asset
            // case below, whose data is null.
            assertEquals(-1, missing.getData().read());
        }
        // The asset loader answers a missing asset without data, which the WebView turns into an empty 404.
        assertNull(client.shouldInterceptRequest(web, request(ROOT + "missing.html", false)).getData());
    }

    /**
     * A tapped link to the one listed address opens in an outside app through ACTION_VIEW. The
     * same address without a gesture, or another path on that host with one, is swallowed without
     * starting anything; the ROOT page loads in place.
     */
    @Test public void navigationStaysInsideExceptTappedOfficialLinks() {
        String shop = "https://www.mercadolibre.com.mx/tienda/taller-ejemplo";
        assertFalse(client.shouldOverrideUrlLoading(web, request(ROOT + "index.html", false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request(shop, true)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(shop, view.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, request(shop, false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://www.mercadolibre.com.mx/tienda/otra", true)));
        // The intent from the tap was consumed above, so null here shows neither blocked load
        // started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Button 0 stands for closing without a button, through cancel(). Only the positive button
     * confirms; the negative button and a plain cancel must both cancel the JsResult, so the
     * page's confirm never waits forever.
     */
    @Test public void confirmIsAnsweredOnEveryWayTheDialogCloses() {
        List<String> answers = new ArrayList<>();
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, 0}) {
            // The receiver passed to JsResult is notified on confirm, which records "confirmed";
            // cancellation is read back from the shadow instead.
            JsResult result = new JsResult(r -> answers.add("confirmed"));
            assertTrue(chrome.onJsConfirm(web, ROOT, "¿Salir de ScopeCam?", result));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("¿Salir de ScopeCam?", shadowOf(dialog).getMessage().toString());
            if (button == 0) dialog.cancel(); else dialog.getButton(button).performClick();
            // Runs the click and cancel handlers posted to the main looper before the result is
            // inspected.
            shadowOf(Looper.getMainLooper()).idle();
            if (((ShadowJsResult) Shadow.extract(result)).wasCancelled()) answers.add("cancelled");
        }
        assertEquals(List.of("confirmed", "cancelled", "cancelled"), answers);
    }

    /**
     * Requests from another origin, or for a resource other than camera and microphone, are denied
     * at once. The three rounds then answer the system dialog with both granted, the microphone
     * refused, and a cancelled dialog.
     */
    @Test public void cameraRequestsAreGrantedOnlyWithEveryPermission() {
        Permission other = new Permission("https://example.com", CAMERA_AND_MIC), midi = new Permission(ROOT, PermissionRequest.RESOURCE_MIDI_SYSEX);
        chrome.onPermissionRequest(other);
        chrome.onPermissionRequest(midi);
        assertEquals("denied", other.answer);
        assertEquals("denied", midi.answer);
        String[] both = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        for (int[] results : new int[][] {{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}, {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}, null}) {
            Permission parked = new Permission(ROOT, CAMERA_AND_MIC), second = new Permission(ROOT, CAMERA_AND_MIC);
            chrome.onPermissionRequest(parked);
            // Only one request waits for the system dialog; a second arriving meanwhile is denied
            // immediately.
            chrome.onPermissionRequest(second);
            assertNull(parked.answer);
            assertEquals("denied", second.answer);
            assertArrayEquals(both, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            // The permission dialog answers like an activity result; a cancelled one carries no results.
            Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
            // The permission dialog's reply is delivered under the platform's extra names for
            // permission names and results; a cancelled dialog sends RESULT_CANCELED and no data.
            shadowOf(activity).receiveResult(dialog, results == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, results == null ? null
                    : new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", both).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
            // The camera result is granted in both non-null rounds, so the microphone entry at
            // index 1 alone decides between "granted" and "denied".
            assertEquals(results != null && results[1] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied", parked.answer);
        }
        // Once the app already holds both permissions, a request is granted directly without
        // starting a dialog.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Permission held = new Permission(ROOT, CAMERA_AND_MIC);
        chrome.onPermissionRequest(held);
        assertEquals("granted", held.answer);
    }

    /**
     * Installs the shadow below so a picker or camera result is turned into Uri[] the way a device
     * WebView would.
     */
    @Config(shadows = WebViewFileChooserResult.class)
    @Test public void fileChoosingAndVideoCaptureHandOnOnlyContentUris() {
        List<Object> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = values -> received.add(values == null ? null : values[0]);
        Uri video = Uri.parse("content://media/external/video/media/7");
        // Capture enabled with a video type starts the camera for video rather than a picker.
        assertTrue(chrome.onShowFileChooser(web, callback, params(true, "video/*")));
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        activity.onActivityResult(capture.requestCode, Activity.RESULT_OK, new Intent().setData(video));
        // A content URI is handed on to the page; a file URI is answered with null. Together with
        // the capture above, the callback receives video, video, null.
        for (Uri chosen : new Uri[] {video, Uri.parse("file:///sdcard/video.mp4")}) {
            assertTrue(chrome.onShowFileChooser(web, callback, params(false, "video/*")));
            ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
            assertTrue(pick.intent.hasCategory(Intent.CATEGORY_OPENABLE));
            activity.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(chosen));
        }
        assertEquals(Arrays.asList(video, video, null), received);
        // Capture enabled with an image type still opens an openable picker, not the camera.
        chrome.onShowFileChooser(web, callback, params(true, "image/*"));
        assertTrue(shadowOf(activity).getNextStartedActivityForResult().intent.hasCategory(Intent.CATEGORY_OPENABLE));
        // Opening a second chooser while the first is pending answers the first callback with
        // null, which lands at index 3.
        chrome.onShowFileChooser(web, values -> {}, params(false, "image/*"));
        assertNull(received.get(3));
    }

    /**
     * Back evaluates scopeNativeBack() and finishes only when the page's callback returns "true".
     * Stopping the activity evaluates closeCamera(). Destroying it settles a parked permission
     * with a denial, answers a pending chooser with null and leaves no download row.
     */
    @Test public void backKeyAndLifecycle() throws Exception {
        activity.onBackPressed();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("scopeNativeBack()"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(activity.isFinishing());

        controller.pause().stop();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("closeCamera()"));
        Permission parked = new Permission(ROOT, CAMERA_AND_MIC);
        chrome.onPermissionRequest(parked);
        List<Uri[]> received = new ArrayList<>();
        chrome.onShowFileChooser(web, received::add, params(false, "image/*"));
        assertTrue(bridge.begin("photo.jpg", "image/jpeg", 10));
        controller.destroy();
        assertEquals("denied", parked.answer);
        assertEquals(Collections.singletonList(null), received);
        // downloads() lists pending rows too, so an empty list shows the begun but unfinished
        // download was removed on destroy.
        assertEquals(List.of(), downloads());
    }

    /**
     * A cache file dated 2 × 86,400,000 ms, two days back, is deleted by the next share.
     * shareImage takes only JPEG and shareCard only PNG. The rewards email wraps the JPEG in a
     * message/rfc822 chooser with fixed address and subject and the given text.
     */
    @Test public void sharingWritesCheckedImagesForAChooser() throws Exception {
        File folder = new File(activity.getCacheDir(), "community_share"), old = new File(folder, "old.jpg");
        folder.mkdirs();
        Files.write(old.toPath(), new byte[] {1});
        old.setLastModified(System.currentTimeMillis() - 2 * 86_400_000L);
        String jpeg = image("jpg"), png = image("png");
        assertTrue(bridge.shareImage(jpeg));
        assertShared("image/jpeg", jpeg);
        assertFalse(old.exists());
        assertTrue(bridge.shareCard(png));
        assertShared("image/png", png);
        assertTrue(bridge.composeRewardsEmail("Compra del 3 de mayo", jpeg));
        Intent email = assertShared("message/rfc822", jpeg);
        assertArrayEquals(new String[] {"puntos@taller.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Solicitud de puntos Taller Ejemplo", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Compra del 3 de mayo", email.getStringExtra(Intent.EXTRA_TEXT));

        assertFalse(bridge.shareImage(png));
        assertFalse(bridge.shareCard(jpeg));
        // The first 12 Base64 characters decode to just 9 bytes, which must be refused as not a
        // whole image.
        assertFalse(bridge.shareImage(jpeg.substring(0, 12)));
        // A 2201-character body is refused before any intent starts, as the following null check
        // confirms.
        assertFalse(bridge.composeRewardsEmail("x".repeat(2201), jpeg));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Saving streams Base64 chunks of 20 bytes and then the rest. The name "mi foto (1).jpg"
     * becomes "mi_foto__1_.jpg", with each space and parenthesis turned into an underscore. An
     * empty type becomes image/jpeg, the file lands in Download/ScopeCam, and IS_PENDING ends at
     * 0.
     */
    @Test public void downloadStreamsExactBytesIntoDownloadsScopeCam() throws Exception {
        String jpeg = image("jpg");
        byte[] photo = Base64.getDecoder().decode(jpeg);
        assertTrue(bridge.begin("mi foto (1).jpg", "", photo.length));
        assertTrue(bridge.append(Base64.getEncoder().encodeToString(Arrays.copyOf(photo, 20))));
        assertTrue(bridge.append(Base64.getEncoder().encodeToString(Arrays.copyOfRange(photo, 20, photo.length))));
        assertTrue(bridge.finish());
        List<String> saved = List.of("mi_foto__1_.jpg image/jpeg Download/ScopeCam 0 " + jpeg);
        assertEquals(saved, downloads());

        assertTrue(bridge.begin("short.jpg", "image/jpeg", 10));
        // A second begin fails while "short.jpg" is still open.
        assertFalse(bridge.begin("second.jpg", "image/jpeg", 10));
        assertTrue(bridge.append(Base64.getEncoder().encodeToString(new byte[4])));
        // Four of the ten announced bytes make finish fail; begin then succeeds again, so the
        // failed download is closed.
        assertFalse(bridge.finish());
        assertTrue(bridge.begin("over.png", "image/png", 3));
        // Four bytes against an announced size of 3 make append fail.
        assertFalse(bridge.append(Base64.getEncoder().encodeToString(new byte[4])));
        assertFalse(bridge.begin("notes.txt", "text/plain", 10));
        // A text type and a 125-character name are refused.
        assertFalse(bridge.begin("x".repeat(121) + ".jpg", "image/jpeg", 10));
        // Three inserts, for the saved photo, short.jpg and over.png; the two refused begins
        // insert nothing. The unchanged listing shows both failed rows were removed.
        assertEquals(3, shadowOf(activity.getContentResolver()).getInsertStatements().size());
        assertEquals(saved, downloads());
    }

    /** The entries in the MediaStore Downloads collection, pending ones included, with their bytes in Base64. */
    private List<String> downloads() throws Exception {
        // One string per row: display name, type, relative path, IS_PENDING and the stored bytes
        // in Base64. The bytes are opened through the row's _ID appended to the collection URI.
        List<String> rows = new ArrayList<>();
        String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns._ID};
        try (Cursor c = activity.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, columns, null, null, null)) {
            while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + " " + Base64.getEncoder().encodeToString(
                    activity.getContentResolver().openInputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(4))).readAllBytes()));
        }
        return rows;
    }

    /**
     * Unwraps the chooser, checks the inner ACTION_SEND for type, read grant and a URI under the
     * community_share path, and compares the cached file's bytes to the decoded input. The inner
     * intent is returned for further checks on extras.
     */
    private Intent assertShared(String type, String encoded) throws Exception {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Removing the last segment leaves only the authority and folder, so any file name under
        // community_share passes.
        assertEquals("content://com.lorrora.scopecam.communityfiles/community_share/", uri.toString().replace(uri.getLastPathSegment(), ""));
        File file = new File(new File(activity.getCacheDir(), "community_share"), uri.getLastPathSegment());
        assertArrayEquals(Base64.getDecoder().decode(encoded), Files.readAllBytes(file.toPath()));
        return send;
    }

    /**
     * Encodes a blank 8×8 RGB image in the ImageIO format named "jpg" or "png" and returns it as
     * Base64, a small valid file of the kind the bridge checks.
     */
    private static String image(String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), format, out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * A main-frame GET with no headers; only the gesture flag varies, which the navigation test
     * uses to tell a tap from a script load.
     */
    private static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * A single-file request with one accept type; createIntent returns a GET_CONTENT picker for
     * that type.
     */
    private static WebChromeClient.FileChooserParams params(boolean capture, String accept) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {accept}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(accept); }
        };
    }

    /** Reads a picker's result as the device's WebView does; Robolectric has no WebView provider for it. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static final class WebViewFileChooserResult {
        /**
         * Yields a one-element array only for RESULT_OK with a data URI, otherwise null, which the
         * activity then passes on to the page.
         */
        @Implementation protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        }
    }

    /** What the WebView hands in for a page's camera or microphone request. */
    private static final class Permission extends PermissionRequest {
        /**
         * answer stays null until grant or deny is called, so null means the request is still
         * waiting.
         */
        private final Uri origin; private final String[] resources; String answer;
        Permission(String origin, String... resources) { this.origin = Uri.parse(origin); this.resources = resources; }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] granted) { answer = "granted"; }
        @Override public void deny() { answer = "denied"; }
    }
}
