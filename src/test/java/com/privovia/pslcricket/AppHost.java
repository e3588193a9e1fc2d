package com.privovia.pslcricket;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Starts MainList as its host does and runs its main looper; the tests and StartApp share it. */
final class AppHost {

    private AppHost() {
    }

    /** Starts MainList and runs the main looper until its list or a toast shows. */
    static ActivityController<MainList> launch() {
        ActivityController<MainList> controller = Robolectric.buildActivity(MainList.class).setup();
        idleUntil(() -> controller.get().getListAdapter() != null || ShadowToast.getLatestToast() != null);
        return controller;
    }

    /** Volley answers on other threads and delivers on the main looper, so this idles it in turns. */
    static void idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for the main looper");
    }

    /** The loading spinner that the activity added to its layout. */
    static ProgressBar spinner(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ProgressBar) {
                return (ProgressBar) layout.getChildAt(i);
            }
        }
        return null;
    }
}
