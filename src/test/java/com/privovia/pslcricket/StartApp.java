package com.privovia.pslcricket;

import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StubServer;

/**
 * Not a test: `mvn test -Dtest=StartApp` starts the app as its host does, with the stand-in server
 * on stubs/' sample data, and prints the rows on screen, or the toast if one shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        HttpsServer server = StubServer.start(Paths.get("stubs/feed"), Paths.get("stubs/countries.txt"));
        try {
            ListAdapter rows = AppHost.launch().get().getListAdapter();
            if (rows == null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            for (int i = 0; rows != null && i < rows.getCount(); i++) {
                System.out.println("Row " + i + ": " + rows.getItem(i));
            }
        } finally {
            server.stop(0);
        }
    }
}
