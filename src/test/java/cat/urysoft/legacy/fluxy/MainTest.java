/*
 * Robolectric tests for the Main activity, driven the way the platform would drive it: intents are
 * resolved through the manifest, picker results are fed back through the shadow activity, and
 * image bytes are served from content URIs registered on the shadow content resolver. Imports run
 * off the main thread, so the tests wait on the toast count before checking the copy directory and
 * the list adapter. Helpers write PNG files straight into the activity's directory with chosen
 * modification times to test ordering, tapping and deleting without going through an import.
 */
package cat.urysoft.legacy.fluxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    static final String PACKAGE = "cat.urysoft.legacy.fluxy";

    /** Starts the activity that the manifest resolves for the intent, as the launcher does. */
    static ActivityController<? extends Main> controller(Intent i) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String name = pm.resolveActivity(i, 0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Main.class), i).setup();
    }

    static Main start(Intent i) throws Exception {
        return controller(i).get();
    }

    static Main launch() throws Exception {
        return start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PACKAGE));
    }

    /**
     * The bitmap is blank, so only its width and height matter; a 100 quality PNG is lossless, so
     * decoding the bytes gives back the same size.
     */
    static byte[] png(int w, int h) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        return o.toByteArray();
    }

    static Uri content(String name, byte[] data) {
        // The resolver serves one ByteArrayInputStream, which is used up once read; a test that
        // reads the same URI twice must register it again.
        Uri u = Uri.parse("content://fluxy.test/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(u, new ByteArrayInputStream(data));
        return u;
    }

    /** Waits for add()'s worker thread until the given number of toasts has been shown. */
    static String toast(int count) throws InterruptedException {
        // Polls for up to 1000 rounds of 10 ms, about 10 seconds, and idles the main looper each
        // time so toasts posted from the worker thread are actually shown.
        for (int i = 0; i < 1000 && ShadowToast.shownToastCount() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The extra wait and the exact count check make the assertion fail when a stray second
        // toast appears, not just when one is missing.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, ShadowToast.shownToastCount());
        return ShadowToast.getTextOfLatestToast();
    }

    static String[] copies(Main m) {
        return m.dir.list();
    }

    static void pickResult(Main m, int code, Intent data) {
        // Answers the most recent startActivityForResult with its own intent, so each call
        // consumes one pending pick and must follow a click on the import button.
        shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, code, data);
    }

    static File image(Main m, String name, long modified) throws IOException {
        // A name containing "../" puts the file outside the directory, which one test uses to get
        // a file that copies() does not list.
        File f = new File(m.dir, name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(png(30, 20));
        }
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void startShowsTitleIntroButtonAndEmptyList() throws Exception {
        Main m = launch();
        TextView title = (TextView) m.box.getChildAt(0);
        assertEquals("  Fluxy", title.getText().toString());
        Drawable icon = title.getCompoundDrawables()[0];
        // The icon's bounds are compared in pixels through the activity's own dp conversion, so
        // the check holds at any screen density.
        assertEquals(m.dp(42), icon.getBounds().width());
        assertEquals(m.dp(42), icon.getBounds().height());
        assertTrue(((TextView) m.box.getChildAt(1)).getText().toString().startsWith("Add screenshots"));
        assertEquals("Import screenshots", ((Button) m.box.getChildAt(2)).getText().toString());
        assertEquals(0, ((ListView) m.box.getChildAt(3)).getAdapter().getCount());
    }

    @Test
    public void importKeepsTheImagesOfAMultiplePick() throws Exception {
        Main m = launch();
        m.box.getChildAt(2).performClick();
        Intent pick = shadowOf(m).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Two of the three items decode as images and the middle one does not, so the toast
        // reports 2 kept out of 3 offered and only two copies exist.
        ClipData clip = ClipData.newRawUri("", content("a", png(40, 30)));
        clip.addItem(new ClipData.Item(content("b", "no image".getBytes())));
        clip.addItem(new ClipData.Item(content("c", png(30, 40))));
        Intent result = new Intent();
        result.setClipData(clip);
        pickResult(m, Activity.RESULT_OK, result);
        assertEquals("2 / 3", toast(1));
        assertEquals(2, copies(m).length);
        for (String name : copies(m))
            assertTrue(name.endsWith(".tmp.img"));
        assertEquals(2, m.list.getAdapter().getCount());
    }

    @Test
    public void shareKeepsTheSharedImageOnce() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, content("shared", png(20, 20)));
        ActivityController<? extends Main> c = controller(send);
        assertEquals("1 / 1", toast(1));
        assertEquals(1, copies(c.get()).length);
        assertEquals(1, c.get().list.getAdapter().getCount());
        // Registers the stream again because the first import used it up; if recreating the
        // activity imported again, there would be a second toast or a second copy.
        content("shared", png(20, 20));
        Main m = c.recreate().get();
        // The count stays at 1, so this checks that recreation shows no new toast rather than
        // waiting for one.
        assertEquals("1 / 1", toast(1));
        assertEquals(1, copies(m).length);
    }

    @Test
    public void timelineListsImagesNewestFirstWithDateAndThumbnail() throws Exception {
        Main m = launch();
        File old = image(m, "old.tmp.img", 1_000_000_000_000L);
        File recent = image(m, "recent.tmp.img", 1_700_000_000_000L);
        // The newest timestamp is on a file without the ".tmp.img" ending, so the two-row count
        // shows that files still being written are left out of the timeline.
        image(m, "partial.tmp", 1_800_000_000_000L);
        m.refresh();
        assertEquals(2, m.list.getAdapter().getCount());
        assertEquals(recent, m.list.getAdapter().getItem(0));
        assertEquals(old, m.list.getAdapter().getItem(1));
        TextView row = (TextView) m.list.getAdapter().getView(0, null, m.list);
        // Rows use the default locale's date and time format behind three spaces, with the
        // thumbnail as the left compound drawable.
        assertEquals("   " + DateFormat.getDateTimeInstance().format(new Date(recent.lastModified())), row.getText().toString());
        assertNotNull(row.getCompoundDrawables()[0]);
    }

    @Test
    public void tapShowsTheEnlargedImage() throws Exception {
        Main m = launch();
        image(m, "one.tmp.img", 1_000_000_000_000L);
        m.refresh();
        m.list.performItemClick(null, 0, 0);
        ImageView view = (ImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The dialog shows the 30 by 20 bitmap that image() wrote, so the enlarged view keeps the
        // stored size.
        assertEquals(30, shown.getWidth());
        assertEquals(20, shown.getHeight());
    }

    @Test
    public void holdAsksAndDeletesTheCopyOnlyOnOk() throws Exception {
        Main m = launch();
        File f = image(m, "one.tmp.img", 1_000_000_000_000L);
        m.refresh();
        // Cancel runs first, so the file still exists for the second round, where OK deletes it
        // and the list shrinks to zero.
        for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
            m.list.getOnItemLongClickListener().onItemLongClick(m.list, null, 0, 0);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Delete copy?", shadowOf(d).getMessage().toString());
            d.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(button == AlertDialog.BUTTON_NEGATIVE, f.exists());
            assertEquals(f.exists() ? 1 : 0, m.list.getAdapter().getCount());
        }
    }

    @Test
    public void permissionGrantAsksToTapAgainAndDenialShowsNothing() throws Exception {
        Main m = launch();
        String[] p = { "android.permission.READ_MEDIA_IMAGES" };
        // Request code 44 is passed as the activity is expected to use it; a denied result must
        // stay silent.
        m.onRequestPermissionsResult(44, p, new int[] { PackageManager.PERMISSION_DENIED });
        assertNull(ShadowToast.getLatestToast());
        m.onRequestPermissionsResult(44, p, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("Permission granted. Tap again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickResults() throws Exception {
        Main m = launch();
        m.box.getChildAt(2).performClick();
        // A cancelled result carries data, yet it gives no toast: the later toast(1) would fail if
        // it had shown one.
        pickResult(m, Activity.RESULT_CANCELED, new Intent().setData(content("cancelled", png(10, 10))));
        m.box.getChildAt(2).performClick();
        // A successful result without data or clip data still reports, as 0 of 0.
        pickResult(m, Activity.RESULT_OK, new Intent());
        assertEquals("0 / 0", toast(1));
        m.box.getChildAt(2).performClick();
        pickResult(m, Activity.RESULT_OK, new Intent().setData(content("single", png(10, 10))));
        assertEquals("1 / 1", toast(2));
        assertEquals(1, copies(m).length);
    }

    @Test
    public void copiesSkipOtherSchemesAndOversizedStreams() throws Exception {
        Main m = launch();
        File outside = image(m, "../outside.png", 1_000_000_000_000L);
        m.box.getChildAt(2).performClick();
        // A file URI is refused even though the file holds a valid PNG, so the toast reads 0 of 1.
        pickResult(m, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(outside)));
        assertEquals("0 / 1", toast(1));
        m.box.getChildAt(2).performClick();
        // Arrays.copyOf pads the PNG with zero bytes to 32,000,001 bytes, so the size alone makes
        // the stream be skipped.
        pickResult(m, Activity.RESULT_OK, new Intent().setData(content("huge", Arrays.copyOf(png(10, 10), 32_000_001))));
        assertEquals("0 / 1", toast(2));
        assertEquals(0, copies(m).length);
    }

    @Test
    public void textsFollowTheLanguage() throws Exception {
        Locale saved = Locale.getDefault();
        try {
            // Each launch() builds a fresh activity, so the button text is read under the locale
            // set just before it.
            Locale.setDefault(new Locale("es"));
            assertEquals("Importar capturas", ((Button) launch().box.getChildAt(2)).getText().toString());
            Locale.setDefault(new Locale("ca"));
            assertEquals("Importa captures", ((Button) launch().box.getChildAt(2)).getText().toString());
        } finally {
            // Putting back the saved default keeps later tests in this JVM from seeing Spanish or
            // Catalan texts.
            Locale.setDefault(saved);
        }
    }
}
