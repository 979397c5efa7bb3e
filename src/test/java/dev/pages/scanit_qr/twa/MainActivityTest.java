/*
 * Drives MainActivity under Robolectric through its user jobs (scanning, acting on a result,
 * making and sharing a QR card, and history), then checks the camera and frame rules those jobs
 * rest on. Two shadows replace framework internals: Session stores the session's repeating request
 * in the static repeating, and Frame serves the static luma and stride as each image's plane. A
 * test draws a code into luma with frame(), which then posts to the reader's surface. start()
 * registers cameras before building the activity. click() and idle() drain the activity's
 * background looper and then the main looper, so decoded results are on screen before a test
 * asserts. screen() flattens the visible texts into one "text|" string for matching.
 */
package dev.pages.scanit_qr.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.Frame.class, MainActivityTest.Session.class})
public class MainActivityTest {
    // W and H serve both as the size passed to onSurfaceTextureAvailable and as the frame size
    // frame() draws into; the scan test expects the ImageReader to be exactly W by H.
    static final int W = 1280, H = 720;
    // Written by frame() and read by the Frame shadow, which Robolectric creates itself, so the
    // two are static; luma holds stride times H bytes, one per pixel.
    static byte[] luma; static int stride;
    // Cleared by start(), so a test sees only a request set after its own activity was built.
    static CaptureRequest repeating;

    /** The camera is the host's, so the luminance plane of each frame is the test's to make. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * The buffer is wrapped again on each call, so every read of the plane starts at position
         * 0.
         */
        @Implementation protected Image.Plane[] getPlanes() {
            ByteBuffer b = ByteBuffer.wrap(luma);
            return new Image.Plane[]{new Image.Plane() {
                public int getRowStride() { return stride; }
                public int getPixelStride() { return 1; }
                public ByteBuffer getBuffer() { return b; }
            }};
        }
    }

    /** Keeps the repeating request that the app's capture session was given. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        /**
         * Keeps the request instead of starting a repeating capture; the callback and handler are
         * dropped, so no capture results are delivered.
         */
        @Implementation protected int setRepeatingRequest(CaptureRequest r, CameraCaptureSession.CaptureCallback c, Handler h) { repeating = r; return 1; }
    }

    // ---- helpers ----
    final Application app = RuntimeEnvironment.getApplication();
    // Counts cameras added across start() calls in one test, so each id is new: in
    // cameraChoiceBackElseFirstElseNone the front and external cameras take "0" and "1", and the
    // later back camera gets "2".
    int cams;

    // With grant false, CAMERA is not granted and the activity is expected to ask for it with
    // request code 7; cameras are added before the activity is built so it can find them.
    MainActivity start(boolean grant, int... facings) {
        repeating = null;
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraManager cm = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        for (int f : facings) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, f);
            shadowOf(cm).addCamera(String.valueOf(cams++), c);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
    // Walks depth first with each parent before its children, so the list follows layout order;
    // views inside a hidden parent are left out because isShown also checks ancestors.
    static <T extends View> List<T> views(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v) && v.isShown()) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i), type));
        return out;
    }
    // Each text is followed by '|': texts A and B give "A|B|", so matching "|B|" checks that B is
    // a whole text of its own placed after another text.
    static String screen(MainActivity a) {
        StringBuilder s = new StringBuilder();
        for (TextView t : views(a.getWindow().getDecorView(), TextView.class)) s.append(t.getText()).append('|');
        return s.toString();
    }
    // Buttons are TextViews, so a label matches a button; the first visible exact match is
    // clicked, loopers are drained, and the assertion message shows the whole screen when nothing
    // matches.
    static void click(MainActivity a, String text) {
        for (TextView t : views(a.getWindow().getDecorView(), TextView.class))
            if (t.getText().toString().equals(text)) { t.performClick(); idle(a); return; }
        throw new AssertionError("no " + text + " on " + screen(a));
    }
    // The background looper goes first because a frame decoded there posts its result to the main
    // looper, which the second idle then runs; the first step is skipped while bgThread is null.
    static void idle(MainActivity a) {
        HandlerThread t = ReflectionHelpers.getField(a, "bgThread");
        if (t != null) shadowOf(t.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
    /** The preview's texture becomes available, as it does on a phone once the view is laid out. */
    static void texture(MainActivity a) {
        // The start test expects exactly one visible TextureView, so the first one found is the
        // preview.
        TextureView tv = views(a.getWindow().getDecorView(), TextureView.class).get(0);
        // The listener is called by hand with W by H; idle then lets the camera open and the
        // session start.
        tv.setSurfaceTexture(new SurfaceTexture(0));
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(tv.getSurfaceTexture(), W, H);
        idle(a);
    }
    // The private field names must match MainActivity's fields, or reflection fails at run time.
    static CameraDevice camera(MainActivity a) { return ReflectionHelpers.getField(a, "camera"); }
    static ImageReader reader(MainActivity a) { return ReflectionHelpers.getField(a, "reader"); }
    /** Shows the camera a code, centred in a frame whose rows are rowStride bytes apart. */
    static void frame(MainActivity a, BarcodeFormat f, String text, int rowStride) throws Exception {
        // The writer can return a matrix larger than the requested 400 by 200, so the loops use
        // the matrix's own width and height.
        BitMatrix m = new MultiFormatWriter().encode(text, f, 400, 200);
        // The buffer is sized by row stride rather than W: at 1344 each row carries 64 padding
        // bytes past the 1280 pixels, which the decoder must skip.
        luma = new byte[rowStride * H]; stride = rowStride;
        // A white background of 255 leaves only the code's modules dark.
        java.util.Arrays.fill(luma, (byte) 255);
        for (int y = 0; y < m.getHeight(); y++) for (int x = 0; x < m.getWidth(); x++)
            if (m.get(x, y)) luma[(y + (H - m.getHeight()) / 2) * rowStride + x + (W - m.getWidth()) / 2] = 0;
        Surface s = reader(a).getSurface();
        // Locking and posting an empty canvas makes the reader produce an image; what was drawn is
        // ignored, since Frame supplies the pixels from luma.
        s.unlockCanvasAndPost(s.lockCanvas(null));
        idle(a);
    }
    // Returns "" when nothing is saved; entries are newline separated, newest first, as the
    // history test shows.
    String hist() { return app.getSharedPreferences("scanit", Context.MODE_PRIVATE).getString("hist", ""); }

    // ---- jobs ----
    @Test public void startShowsScannerHomeAndAsksForCamera() {
        MainActivity a = start(false);
        String s = screen(a);
        for (String t : new String[]{"ScanIt QR", "Scan any code. Make your own. Keep your history.", "Point the camera at a QR code or barcode.", "Make my QR card", "My scan history"})
            assertTrue(s, s.contains("|" + t + "|"));
        assertEquals(1, views(a.getWindow().getDecorView(), TextureView.class).size());
        ViewGroup main = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // The banner is the first child of the main layout's last child.
        View banner = ((ViewGroup) main.getChildAt(main.getChildCount() - 1)).getChildAt(0);
        assertTrue(banner instanceof AdView && banner.getHeight() > 0);
        // The banner's bottom, moved into main's coordinates, equals main's height, so the banner
        // touches the screen's bottom edge.
        assertEquals(main.getHeight(), banner.getBottom() + ((View) banner.getParent()).getTop());
        // Code 7 is the one the grant test replays through onRequestPermissionsResult.
        assertEquals(7, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test public void scanDecodesAFrameShowsAndSavesIt() throws Exception {
        MainActivity a = start(true, CameraCharacteristics.LENS_FACING_BACK);
        texture(a);
        assertNotNull(camera(a));
        // The session has two targets, and one of them must be the reader's surface, or frames
        // never reach the decoder.
        assertEquals(2, repeating.getTargets().size());
        assertTrue(repeating.containsTarget(reader(a).getSurface()));
        assertEquals(W, reader(a).getWidth());
        assertEquals(H, reader(a).getHeight());
        assertEquals(ImageFormat.YUV_420_888, reader(a).getImageFormat());
        frame(a, BarcodeFormat.QR_CODE, "hello", W);
        // The result panel comes right after the title and tagline, in place of the scanning hint.
        assertTrue(screen(a).startsWith("ScanIt QR|Scan any code. Make your own. Keep your history.|Found it|QR_CODE|hello|"));
        // A history line is a stamp, then "  ·  SCAN  ·  ", then the decoded text.
        assertTrue(hist(), hist().endsWith("  ·  SCAN  ·  hello"));
    }

    @Test public void actOnResult() throws Exception {
        MainActivity a = start(true, CameraCharacteristics.LENS_FACING_BACK);
        texture(a);
        frame(a, BarcodeFormat.QR_CODE, "https://example.com/a", W);
        click(a, "Open link");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.com/a", i.getDataString());
        click(a, "Copy");
        assertEquals("https://example.com/a", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        click(a, "Scan another");
        assertTrue(screen(a).contains("|Point the camera at a QR code or barcode.|Make my QR card|"));
        frame(a, BarcodeFormat.QR_CODE, "WIFI:T:WPA;S:home;P:abc;;", W);
        // The WIFI payload is shown as readable lines, with the copy hint inside the same text.
        assertTrue(screen(a).contains("|Wi-Fi network: home\nPassword: abc\n(Long-press the password to copy it from the text above.)|"));
        // No link button is shown for text that is not a link.
        assertFalse(screen(a).contains("Open link"));
        click(a, "Scan another");
        frame(a, BarcodeFormat.QR_CODE, "WIFI:T:nopass;S:cafe;;", W);
        // With nopass there is no P field, so only the network line shows, followed directly by
        // Copy.
        assertTrue(screen(a).contains("|Wi-Fi network: cafe|Copy|"));
    }

    @Test public void makeQrCard() throws Exception {
        MainActivity a = start(true);
        click(a, "Make my QR card");
        click(a, "Create QR");
        assertEquals("Type something first", ShadowToast.getTextOfLatestToast());
        assertFalse(screen(a).contains("Share this QR card"));
        // The padding spaces check that the text is trimmed before encoding and saving.
        views(a.getWindow().getDecorView(), EditText.class).get(0).setText("  card text ");
        click(a, "Create QR");
        Bitmap bm = ((BitmapDrawable) views(a.getWindow().getDecorView(), ImageView.class).get(0).getDrawable()).getBitmap();
        assertEquals(640, bm.getWidth());
        int[] px = new int[640 * 640]; bm.getPixels(px, 0, 640, 0, 0, 640, 640);
        // Decoding the pixels with ZXing proves the image is a readable code of the trimmed text,
        // not just a 640-pixel bitmap.
        assertEquals("card text", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(640, 640, px)))).getText());
        assertTrue(hist(), hist().endsWith("  ·  MADE  ·  card text"));
        assertTrue(screen(a).contains("|Share this QR card|"));
        click(a, "Back to scanner");
        assertTrue(screen(a).contains("|Make my QR card|My scan history|"));
    }

    @Test public void shareQrCard() throws Exception {
        MainActivity a = start(true);
        click(a, "Make my QR card");
        views(a.getWindow().getDecorView(), EditText.class).get(0).setText("card text");
        click(a, "Create QR");
        click(a, "Share this QR card");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The image must go out as a content URI, not a file path.
        assertEquals("content", send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri.class).getScheme());
        assertEquals("card text", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void historyListsNewestFirstCappedAndClears() throws Exception {
        MainActivity a = start(true);
        click(a, "My scan history");
        assertTrue(screen(a).contains("|Nothing yet. Your scans will appear here.|"));
        click(a, "Back to scanner");
        // 59 entries plus the two made below come to 61, one over the 60 kept, so the last entry,
        // "oldest", must be dropped.
        List<String> old = new ArrayList<>(Collections.nCopies(59, "old"));
        old.set(58, "oldest");
        app.getSharedPreferences("scanit", Context.MODE_PRIVATE).edit().putString("hist", String.join("\n", old)).commit();
        click(a, "Make my QR card");
        EditText in = views(a.getWindow().getDecorView(), EditText.class).get(0);
        in.setText("one"); click(a, "Create QR");
        // The newline is shown as a space below, since a raw newline would split the entry in
        // stored history.
        in.setText("two\nlines"); click(a, "Create QR");
        click(a, "Back to scanner");
        click(a, "My scan history");
        String s = screen(a);
        // The header comes first, then "two lines" before "one" (newest first), then the old
        // entries, which have no stamp.
        assertTrue(s, s.matches(".*\\|My scan history \\(private, on this phone\\)\\|[^|]+  ·  MADE  ·  two lines\\|[^|]+  ·  MADE  ·  one\\|old\\|.*"));
        assertEquals(60, hist().split("\n").length);
        assertFalse(s.contains("oldest"));
        click(a, "Clear history");
        assertTrue(screen(a).contains("|Nothing yet. Your scans will appear here.|"));
        assertEquals("", hist());
        click(a, "Back to scanner");
        assertTrue(screen(a).contains("|Make my QR card|My scan history|"));
    }

    // ---- rules the jobs rest on ----
    @Test public void cameraChoiceBackElseFirstElseNone() {
        MainActivity none = start(true);
        texture(none);
        assertNull(camera(none));
        // With no camera, no device opens and the screen says so instead.
        assertTrue(screen(none).contains("|Camera is not available on this phone.|"));
        MainActivity first = start(true, CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_EXTERNAL);
        texture(first);
        assertEquals("0", camera(first).getId());
        MainActivity back = start(true, CameraCharacteristics.LENS_FACING_BACK);
        texture(back);
        assertEquals("2", camera(back).getId());
    }

    // Threads are counted by name across the whole JVM, so each test compares against its own
    // baseline count taken before the activity starts.
    static long camThreads() { return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("cam")).count(); }

    @Test public void cameraOpensOnGrantAndClosesWithItsTexture() throws Exception {
        long before = camThreads();
        MainActivity a = start(false, CameraCharacteristics.LENS_FACING_BACK);
        texture(a);
        assertNull(camera(a));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Replays the permission dialog's answer with the same request code the activity asked
        // with.
        a.onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(a);
        assertNotNull(camera(a));
        assertEquals(before + 1, camThreads());
        assertTrue(repeating.containsTarget(reader(a).getSurface()));
        frame(a, BarcodeFormat.QR_CODE, "granted", W);
        assertTrue(screen(a).contains("|Found it|QR_CODE|granted|"));
        click(a, "Scan another");
        // Away and back: the texture goes and comes again.
        CameraDevice old = camera(a); HandlerThread t = ReflectionHelpers.getField(a, "bgThread");
        TextureView tv = views(a.getWindow().getDecorView(), TextureView.class).get(0);
        tv.getSurfaceTextureListener().onSurfaceTextureDestroyed(tv.getSurfaceTexture());
        // Waits up to five seconds for the background thread to end once the texture is gone.
        t.join(5000);
        assertEquals(before, camThreads());
        // A closed CameraDevice throws IllegalStateException, which shows the old device was
        // closed.
        assertThrows(IllegalStateException.class, () -> old.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
        texture(a);
        assertNotSame(old, camera(a));
        frame(a, BarcodeFormat.QR_CODE, "back", W);
        assertTrue(screen(a).contains("|Found it|QR_CODE|back|"));
    }

    @Test public void framesIgnoredWhileResultShownUntilScanAnother() throws Exception {
        MainActivity a = start(true, CameraCharacteristics.LENS_FACING_BACK);
        texture(a);
        frame(a, BarcodeFormat.CODE_128, "FIRST", W);
        frame(a, BarcodeFormat.QR_CODE, "second", 1344);
        assertTrue(screen(a).contains("|CODE_128|FIRST|"));
        // The second frame, shown while the result was up, changed neither the screen nor the
        // history.
        assertEquals(1, hist().split("\n").length);
        click(a, "Scan another");
        // Decoding here shows that frames are read by row stride, not by width.
        frame(a, BarcodeFormat.QR_CODE, "second", 1344); // rows padded to 1344 bytes
        assertTrue(screen(a).contains("|QR_CODE|second|"));
        assertEquals(2, hist().split("\n").length);
    }
}
