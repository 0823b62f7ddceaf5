package com.st.STBlueDFU;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.st.standin.StandInBoard;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start, not a test (README: mvn -q test -Dtest=StartApp). It does the host's part: Bluetooth
 * on, two stand-in boards advertising, the two launcher activities started as Android starts them,
 * their scans run; then it prints the rows each list shows. It asserts nothing.
 */
public class StartApp extends Bench {

    @Test
    public void start() {
        StandInBoard ota = new StandInBoard("OTA_BOARD", "00:80:E1:00:00:01", 4, FLASH_START, FLASH_END, true);
        StandInBoard plain = new StandInBoard("PLAIN_BOARD", "00:80:E1:00:00:02", 0, FLASH_START, FLASH_END, false);
        show(NodeListActivity.class, ota, plain, 10000);
        show(MultiOtaNodeListActivity.class, ota, plain, 5000);
    }

    private static void show(Class<? extends Activity> launcher, StandInBoard ota, StandInBoard plain, int scanMs) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity a = Robolectric.buildActivity(launcher, main).setup().get();
        ota.advertise(-60);
        plain.advertise(-72);
        later(scanMs);
        System.out.println(launcher.getSimpleName() + " shows " + rows(a) + " boards:");
        for (int i = 0; i < rows(a); i++) {
            View row = row(a, i);
            System.out.println("  " + text(row, R.id.nodeName) + " | " + text(row, R.id.nodeTag) + " | "
                    + text(row, R.id.txtInfoPower));
        }
    }
}
