/*
 * Keeps a private, newest-first timeline of imported images as local copies, with the whole screen
 * built in code. onCreate builds a scrolling vertical column and a title, then main() adds the
 * intro text, the import button and the list, and takes in an image shared through ACTION_SEND.
 * Picked or shared URIs go to add(), which copies each one on a worker thread into the app's files
 * directory and keeps only those that decode, then calls refresh() on the UI thread. refresh()
 * replaces the shared files array and rebuilds the adapter, and the click handlers index into that
 * array by position.
 */
package cat.urysoft.legacy.fluxy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Main extends Activity {
    SharedPreferences prefs;
    File dir;
    File[] files;
    ListView list;
    LinearLayout box;
    int accent = Color.parseColor("#bf321f");

    /**
     * Chooses by the default locale's language code: "es" gives Spanish, "ca" Catalan, and any
     * other code English; the locale is read on every call.
     */
    String tr(String es, String ca, String en) {
        String l = Locale.getDefault().getLanguage();
        return l.equals("es") ? es : (l.equals("ca") ? ca : en);
    }

    /**
     * Scales by display density and rounds, so 9 at density 2.0 gives 18 px.
     */
    int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    void msg(String t) {
        Toast.makeText(this, t, Toast.LENGTH_LONG).show();
    }

    /**
     * startActivity throws when no app can handle the intent; any exception becomes a toast
     * instead of a crash.
     */
    void open(Intent i) {
        try {
            startActivity(i);
        } catch (Exception e) {
            msg(tr("No disponible", "No disponible", "Unavailable"));
        }
    }

    void share(String t) {
        Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, t);
        open(Intent.createChooser(i, null));
    }

    void copy(String t) {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Fluxy", t));
    }

    /**
     * text, input and button each append to box, so their call order is the order on screen, and
     * box must already exist.
     */
    TextView text(String t) {
        TextView o = new TextView(this);
        o.setTextSize(17);
        o.setTextColor(0xff263341);
        o.setText(t);
        o.setPadding(0, dp(9), 0, dp(9));
        box.addView(o);
        return o;
    }

    EditText input(String h) {
        EditText i = new EditText(this);
        i.setHint(h);
        i.setTextSize(19);
        i.setMinHeight(dp(54));
        box.addView(i);
        return i;
    }

    Button button(String t, Runnable r) {
        Button b = new Button(this);
        b.setAllCaps(false);
        b.setTextSize(17);
        b.setTextColor(Color.WHITE);
        b.setText(t);
        b.setOnClickListener(v -> r.run());
        GradientDrawable s = new GradientDrawable();
        s.setColor(accent);
        s.setCornerRadius(dp(9));
        b.setBackground(s);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(9);
        b.setMinHeight(dp(52));
        b.setPadding(dp(10), dp(10), dp(10), dp(10));
        box.addView(b, p);
        return b;
    }

    /**
     * onActivityResult does not check request code 11, so any successful result is treated as a
     * pick.
     */
    void pick(String t, boolean m) {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(t)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, m), 11);
    }

    /**
     * Returns true only when the permission is already held; otherwise it starts a request with
     * code 44 and returns false, so the caller stops and the user taps again.
     */
    boolean permission(String whichPermission) {
        if (checkSelfPermission(whichPermission) == PackageManager.PERMISSION_GRANTED)
            return true;
        requestPermissions(new String[] { whichPermission }, 44);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int c, String[] p, int[] r) {
        super.onRequestPermissionsResult(c, p, r);
        // Only the first result is checked, and a denial shows nothing.
        if (r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED)
            msg(tr("Permiso concedido. Pulsa de nuevo.", "Permís concedit. Torna a prémer.",
                    "Permission granted. Tap again."));
    }

    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);
        prefs = getSharedPreferences("local", MODE_PRIVATE);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xfff5f7fb);
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(box);
        // Pads the scroll view by the system window insets so content clears the system bars;
        // returning w passes the insets on.
        scroll.setOnApplyWindowInsetsListener((v, w) -> {
            v.setPadding(w.getSystemWindowInsetLeft(), w.getSystemWindowInsetTop(),
                    w.getSystemWindowInsetRight(), w.getSystemWindowInsetBottom());
            return w;
        });
        box.setPadding(dp(18), dp(18), dp(18), dp(32));
        setContentView(scroll);
        TextView t = text("  Fluxy");
        t.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        Drawable d = getDrawable(R.drawable.icon);
        d.setBounds(0, 0, dp(42), dp(42));
        // setCompoundDrawables uses the bounds set just above, so the icon is drawn at 42 by 42 dp.
        t.setCompoundDrawables(d, null, null, null);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTextSize(26);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextColor(accent);
        // A recreated activity gets the launching intent again, so a share is taken in only once.
        if (s != null)
            setIntent(new Intent());
        // Runs after the title so that the title stays the first child of box.
        main();
    }

    void main() {
        dir = new File(getFilesDir(), "timeline");
        dir.mkdirs();
        text(tr("Añade capturas a tu línea de tiempo privada. Se guardan copias locales. Toca para ampliar o mantén pulsado para borrar la copia.", "Afegeix captures a la cronologia privada. Es desen còpies locals. Toca per ampliar o mantén premut per esborrar la còpia.", "Add screenshots to your private timeline. Local copies only. Tap to enlarge or hold to delete the copy."));
        button(tr("Importar capturas", "Importa captures", "Import screenshots"), () -> pick("image/*", true));
        list = new ListView(this);
        // The list gets a fixed height because it sits inside a ScrollView: screen height minus
        // 330 dp, but at least 300 dp. For 2400 px at density 3 this is 2400 - 990 = 1410 px.
        box.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(dp(300), getResources().getDisplayMetrics().heightPixels - dp(330))));
        list.setOnItemClickListener((a, v, i, id) -> {
            ImageView iv = new ImageView(this);
            iv.setAdjustViewBounds(true);
            // Decodes the full view with its longest side brought to at most 2200 px by
            // power-of-two sampling.
            iv.setImageBitmap(read(files[i], 2200));
            new AlertDialog.Builder(this).setView(iv).setPositiveButton(android.R.string.ok, null).show();
        });
        list.setOnItemLongClickListener((a, v, i, id) -> {
            // The file is captured before the dialog opens, so confirming deletes the row that was
            // held even if files is replaced meanwhile.
            File f = files[i];
            new AlertDialog.Builder(this).setMessage(tr("¿Borrar la copia?", "Vols esborrar la còpia?", "Delete copy?"))
                    .setPositiveButton(android.R.string.ok, (d, w) -> {
                        f.delete();
                        refresh();
                    }).setNegativeButton(android.R.string.cancel, null).show();
            return true;
        });
        refresh();
        if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            Object u = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            if (u instanceof Uri)
                add(Collections.singletonList((Uri) u));
            // Clears the action so later getIntent() calls in this instance no longer see the
            // share.
            setIntent(new Intent());
        }
    }

    /**
     * The first pass reads only the size. The loop then doubles inSampleSize until the longest
     * side divided by it is at most max. For 4000x3000 with max 2200, 4000 is too large and 4000/2
     * = 2000 fits, so the sample size is 2. A file that is not an image leaves negative sizes, so
     * the second decode returns null, and add() relies on that.
     */
    Bitmap read(File f, int max) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        o.inJustDecodeBounds = false;
        for (o.inSampleSize = 1; Math.max(o.outWidth, o.outHeight) / o.inSampleSize > max; o.inSampleSize *= 2)
            ;
        return BitmapFactory.decodeFile(f.getPath(), o);
    }

    void refresh() {
        // Only ".img" names are listed, so partial ".tmp" copies never appear; a failed listing
        // (null) becomes an empty array.
        files = dir.listFiles(f -> f.getName().endsWith(".img"));
        if (files == null)
            files = new File[0];
        // Sorts newest first by modification time.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return files.length;
            }

            public Object getItem(int i) {
                return files[i];
            }

            public long getItemId(int i) {
                return i;
            }

            // Builds a new row on every call and decodes a thumbnail of at most 220 px each time.
            public View getView(int i, View c, ViewGroup p) {
                TextView v = new TextView(Main.this);
                v.setGravity(Gravity.CENTER_VERTICAL);
                v.setTextSize(16);
                v.setPadding(0, dp(8), 0, dp(8));
                v.setText("   " + DateFormat.getDateTimeInstance().format(new Date(files[i].lastModified())));
                Bitmap b = read(files[i], 220);
                if (b != null) {
                    Drawable z = new BitmapDrawable(getResources(), b);
                    // The thumbnail is drawn at 76 by 115 dp whatever its aspect ratio.
                    z.setBounds(0, 0, dp(76), dp(115));
                    v.setCompoundDrawables(z, null, null, null);
                }
                return v;
            }
        });
    }

    void add(List<Uri> uris) {
        // Copies run on a worker thread; ok counts the files that were kept.
        new Thread(() -> {
            int ok = 0;
            for (Uri u : uris)
                if ("content".equals(u.getScheme())) {
                    // A random name with a .tmp suffix keeps the partial copy out of refresh()'s
                    // listing.
                    File t = new File(dir, UUID.randomUUID() + ".tmp");
                    try {
                        try (InputStream i = getContentResolver().openInputStream(u);
                                OutputStream o = new FileOutputStream(t)) {
                            byte[] b = new byte[32768];
                            int r, n = 0;
                            while ((r = i.read(b)) != -1) {
                                // n is the running byte total, and the read that pushes it past
                                // 32,000,000 aborts before its bytes are written.
                                if ((n += r) > 32000000)
                                    throw new IOException();
                                o.write(b, 0, r);
                            }
                        }
                        // The file is kept only if it decodes, and it is renamed to
                        // "<uuid>.tmp.img". After a rename t no longer exists, so the delete in
                        // finally removes only rejected copies.
                        if (read(t, 100) != null && t.renameTo(new File(dir, t.getName() + ".img")))
                            ok++;
                    } catch (Exception e) {
                        // unreadable or oversized files are skipped
                    } finally {
                        t.delete();
                    }
                }
            // Reads as kept over requested, for example "2 / 3".
            String m = ok + " / " + uris.size();
            // The toast and the list update touch views, so they run on the UI thread.
            runOnUiThread(() -> {
                msg(m);
                refresh();
            });
        }).start();
    }

    @Override
    protected void onActivityResult(int c, int r, Intent d) {
        super.onActivityResult(c, r, d);
        // A cancelled pick or a result with no data is ignored.
        if (r == RESULT_OK && d != null) {
            List<Uri> u = new ArrayList<>();
            // A multiple selection arrives as ClipData and a single one in getData; ClipData items
            // without a URI are dropped.
            if (d.getClipData() != null)
                for (int i = 0; i < d.getClipData().getItemCount(); i++) {
                    Uri v = d.getClipData().getItemAt(i).getUri();
                    if (v != null)
                        u.add(v);
                }
            else if (d.getData() != null)
                u.add(d.getData());
            // Runs even when the list is empty, which shows "0 / 0".
            add(u);
        }
    }
}
