/*
 * Exercises exporting the drawing and bringing photos in as the reference, using Robolectric
 * shadows for the content resolver, package manager and started activities. Export tests draw a
 * short line and open the export screen. They then check its preview, a MediaStore insert, write
 * and update sequence, and a share chooser that goes through the gate and a file provider.
 * Reference tests drive the camera and photo picker by feeding results back with receiveResult and
 * waiting until the document's photoPath is set, then check the reference bitmap and what survives
 * recreate and restart.
 */
package com.briletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

public class ExportTest extends AppTest {
    /**
     * The view found by tag must be an ImageView holding a BitmapDrawable.
     */
    private Bitmap shown(String tag) {
        return ((BitmapDrawable) ((ImageView) find(tag)).getDrawable()).getBitmap();
    }

    /**
     * A short diagonal stroke from (50,100) to (80,130), so exports have ink to show.
     */
    private void drawLine() {
        touch(find("canvas.paper"), MotionEvent.ACTION_DOWN, 50, 100);
        touch(find("canvas.paper"), MotionEvent.ACTION_MOVE, 80, 130);
        touch(find("canvas.paper"), MotionEvent.ACTION_UP, 80, 130);
        settle();
    }

    @Test
    public void previewIsTheDrawingOnWhiteAndTheReferenceTapTogglesIt() {
        start();
        drawLine();
        click("canvas.export");
        Bitmap plain = shown("export.preview");
        // The preview leaves out the reference by default, so its centre pixel is white.
        assertEquals(Color.WHITE, plain.getPixel(plain.getWidth() / 2, plain.getHeight() / 2));
        click("export.includeReference");
        Bitmap with = shown("export.preview");
        assertNotEquals(Color.WHITE, with.getPixel(with.getWidth() / 2, with.getHeight() / 2));
        assertEquals(1f, find("export.includeReference").getAlpha(), 0f);
        click("export.includeReference");
        // A second tap turns the reference off again.
        assertEquals(Color.WHITE, shown("export.preview").getPixel(plain.getWidth() / 2, plain.getHeight() / 2));
    }

    @Test
    public void saveToPhotosWritesAFinishedPngEntryOrRemovesAFailedOne() throws Exception {
        start();
        drawLine();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The first insert is expected to get row 1; whatever is written to that URI is captured
        // in memory.
        Uri first = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        resolver.registerOutputStream(first, written);
        click("canvas.export");
        click("export.save");
        // Saving runs in the background, so the test waits for the success toast.
        await(() -> "Saved to Photos!".equals(toast()));
        // The second child of the preview's parent receives an image once saving succeeds.
        assertTrue(((ImageView) ((android.view.ViewGroup) find("export.preview").getParent()).getChildAt(1)).getDrawable() != null);
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("image/png", values.getAsString("mime_type"));
        assertEquals("Pictures/BrileTra", values.getAsString("relative_path"));
        // The entry is inserted as pending and later updated to 0, so it becomes visible only
        // after the PNG is fully written.
        assertEquals(1, (int) values.getAsInteger("is_pending"));
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger("is_pending"));
        Bitmap png = BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size());
        // The written bytes decode as a PNG as wide as the activity's picture bitmap.
        assertEquals(activity.pictureBitmap.getWidth(), png.getWidth());
        Uri second = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2");
        // The second save gets row 2, whose stream fails on the first byte.
        resolver.registerOutputStream(second, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        });
        click("export.save");
        // Waits for the success toast to be replaced by the failure message.
        await(() -> !"Saved to Photos!".equals(toast()));
        assertEquals("The export didn't finish. Your drawing is still on the canvas. Please try again.", toast());
        // A failed write deletes the pending entry it created.
        assertTrue(resolver.getDeletedUris().contains(second));
    }

    @Test
    public void shareSendsThePngThroughTheFileProviderBehindTheGate() {
        start();
        drawLine();
        click("canvas.export");
        click("export.share");
        // Sharing asks for the gate first; only after passGate is the chooser started.
        passGate();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.briletra.app.fileprovider", stream.getAuthority());
        // The read grant lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Exactly one file is left in the cache outgoing folder, and the shared URI names it.
        File[] files = new File(activity.getCacheDir(), "outgoing").listFiles();
        assertEquals(1, files.length);
        assertTrue(stream.getPath().endsWith(files[0].getName()));
    }

    /**
     * Registers an activity for ACTION_IMAGE_CAPTURE, so the camera button finds a camera app.
     */
    private void addCameraApp() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "camera.app";
        info.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), info);
    }

    /**
     * Writes a solid blue PNG of the given size, creating parent folders first.
     */
    private static void writePng(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void cameraPhotoBecomesTheReferenceAndACancelForgetsIt() throws Exception {
        start();
        click("canvas.library");
        click("library.camera");
        // With no app resolving the capture intent, the camera button only shows this toast.
        assertEquals("This device has no available camera. You can choose a picture from Photos.", toast());
        addCameraApp();
        click("library.camera");
        Intent capture = shadowOf(activity).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.briletra.app.fileprovider", output.getAuthority());
        // The output URI is kept in shared preferences under camera.pending until a result
        // arrives.
        assertEquals(output.toString(), activity.getSharedPrefs().getString("camera.pending", null));
        // Cancelling clears the pending entry and leaves the current artwork unchanged.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
        settle();
        assertNull(activity.getSharedPrefs().getString("camera.pending", null));
        assertEquals("first-egg", activity.getDocument().artworkId);
        click("library.camera");
        capture = shadowOf(activity).getNextStartedActivity();
        output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Recreating before the result arrives checks that the new instance still handles the
        // pending capture.
        controller.recreate();
        activity = controller.get();
        // Writes the photo into the cache outgoing folder under the output URI's last segment, as
        // a camera app would.
        writePng(new File(activity.getCacheDir(), "outgoing/" + output.getLastPathSegment()), 300, 200);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        await(() -> activity.getDocument().photoPath.length() > 0);
        settle();
        // The 300-pixel photo becomes the reference, and the app returns to the canvas.
        assertEquals(300, activity.getDrawing().getReference().getWidth());
        assertEquals("canvas", activity.screen);
    }

    @Test
    public void aPickedPhotoIsScaledStoredShownAndKeptAcrossStarts() throws Exception {
        start();
        click("canvas.library");
        click("library.photos");
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File photo = new File(activity.getCacheDir(), "picked.png");
        // A 3000 by 1000 photo is wider than the limit, so it is scaled down to 2048 pixels wide.
        writePng(photo, 3000, 1000);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        await(() -> activity.getDocument().photoPath.length() > 0);
        settle();
        String name = activity.getDocument().photoPath;
        // The scaled copy is stored under files/references and named in the saved drawing as
        // referenceFile.
        assertTrue(new File(activity.getFilesDir(), "references/" + name).isFile());
        assertEquals(2048, activity.getDrawing().getReference().getWidth());
        assertEquals("background", activity.getDocument().layer);
        assertEquals(name, new JSONObject(drawingJson()).getString("referenceFile"));
        restart();
        // After a restart the stored copy loads again in the background, so the test waits for it.
        await(() -> activity.getDrawing().getReference() != null && activity.getDrawing().getReference().getWidth() == 2048);
        assertEquals(2048, activity.getDrawing().getReference().getWidth());
        click("canvas.library");
        click("library.photos");
        pick = shadowOf(activity).getNextStartedActivity();
        File broken = new File(activity.getCacheDir(), "broken.png");
        // Three bytes that no decoder accepts as an image.
        java.nio.file.Files.write(broken.toPath(), new byte[]{1, 2, 3});
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(broken)));
        await(() -> toast() != null);
        assertEquals("The photo could not be used. Please take another photo or choose one from Photos.", toast());
        // A photo that cannot be decoded leaves the previous photoPath in place.
        assertFalse(activity.getDocument().photoPath.isEmpty());
    }
}
