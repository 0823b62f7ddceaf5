/*
 * Base of the Robolectric tests, with helpers that drive the main looper and app threads, look up
 * nodes, read list rows, text views, dialogs and Snackbars, tap dialog items and buttons, write
 * files into Downloads and build test images. Tests usually act, then call settle, waitFor or
 * later before reading the screen, because the app's work is posted to loopers and threads. The
 * constructor runs before the subclass fields, so their boards and Manager see a fresh shared
 * manager.
 */
package com.st.STBlueDFU;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.st.BLE.Manager;
import com.st.BLE.NodeBase;
import com.st.standin.StandInBoard;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the tests share: Bluetooth on, a fresh Manager, and ways to let the app run and read its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class Bench {
    static final long FLASH_START = 0x08004000L;
    static final long FLASH_END = 0x08008000L;
    /** Time.toMillis counts whole seconds, so an upload that takes no time may still show 1s. */
    static final String COMPLETED = "Flash programming completed in [01]s with 0 retries";

    /** Before the fields of a test, which may take the Manager and the adapter. */
    protected Bench() {
        // With sInstance cleared, the next Manager.getSharedInstance builds a new manager, so
        // nodes and listeners of an earlier test do not carry over.
        ReflectionHelpers.setStaticField(Manager.class, "sInstance", null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Run what the main looper and the app's threads have to do now. */
    static void settle() {
        // Ten rounds of idling the main looper, each followed by a 10 ms sleep, about 100 ms in
        // all; the sleep lets other threads post work that the next idle runs.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // At most 100 settle rounds, about a second; it returns without failing when the condition
        // never holds, leaving that to the caller's assertion.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            settle();
    }

    static void later(long ms) {
        // idleFor moves the main looper clock forward and runs delayed tasks due within ms, such
        // as scan stop timers or upload timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        settle();
    }

    static NodeBase node(StandInBoard b) {
        // Null when the board has not been discovered by the current manager.
        return Manager.getSharedInstance().getNodeWithTag(b.getDevice().getAddress());
    }

    static View row(Activity a, int position) {
        ListView list = a.findViewById(android.R.id.list);
        // A null convertView makes the adapter build a new row view for that position.
        return list.getAdapter().getView(position, null, list);
    }

    static int rows(Activity a) {
        return ((ListView) a.findViewById(android.R.id.list)).getAdapter().getCount();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or the latest one was dismissed.
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The text of the Snackbar that Notify.message shows. */
    static String snackbar(Activity a) {
        settle();
        // Null when the activity has no Snackbar view.
        TextView t = a.findViewById(android.support.design.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    /** Tap the item of the dialog on screen. */
    static void pick(String item) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks each item whose text equals item; when none matches, nothing is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).equals(item))
                list.performItemClick(null, i, i);
        settle();
    }

    /**
     * which is one of the DialogInterface.BUTTON_ constants.
     */
    static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }

    static File download(String name, byte[] data) throws IOException {
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        // mkdirs lets names with a folder, such as old/older.bin, be written.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    static byte[] image(int size) {
        byte[] data = new byte[size];
        // Byte i is i * 31 + 7 modulo 256, so byte 0 is 7 and byte 1 is 38; since 31 is odd, the
        // pattern repeats only every 256 bytes.
        for (int i = 0; i < size; i++)
            data[i] = (byte) (i * 31 + 7);
        return data;
    }
}
