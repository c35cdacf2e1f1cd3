package com.telredor.iheart.iheart;

import org.junit.Test;
import stubs.OximeterStandIn;
import stubs.ServerStandIn;
import stubs.ShadowBluetoothAdapterT;
import stubs.ShadowPdfDocument;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would: launches MainActivity (AppController comes from the manifest),
 * then prints the texts of the screen in front and writes target/screenshots/app.png.
 * Run it with  mvn test -Dtest=RunApp
 * -Dtaps="Sign in;E-mail=ann@example.org;Back" taps the shown views with those texts, or types into
 * the field with that hint, one after another, and prints and photographs the screen after each.
 * The step "launch" starts the app again, as its next start would. The server stand-in (stubs/)
 * runs on localhost meanwhile. -Doximeter=70 attaches the oximeter stand-in with that heart rate;
 * the step "stream 320" then has it send 320 packets (1.6 s of pulse wave). A report the app made
 * for e-mail is copied to target/report.pdf, as the mail app would receive it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {ShadowBluetoothAdapterT.class, ShadowPdfDocument.class})
public class RunApp {

    @Test
    public void run() throws Exception {
        // The 100 ms latency is as over a network, as in SyncTest.
        ServerStandIn.start().latencyMillis = 100;
        OximeterStandIn oximeter = System.getProperty("oximeter", "").isEmpty() ? null
                : OximeterStandIn.attach(true, Integer.parseInt(System.getProperty("oximeter")), 97);
        Host.launch();
        show("app");
        int step = 0;
        for (String tap : System.getProperty("taps", "").split(";")) {
            // Skips the empty default and empty pieces such as those from a trailing ";".
            if (tap.isEmpty()) continue;
            System.out.println("[RunApp] " + tap);
            int eq = tap.indexOf('=');
            // An "=" at position 0 counts as a tap, not typing. Typing steps skip show, so they
            // get no screenshot and do not advance the step number.
            if (eq > 0) {
                Host.type(tap.substring(0, eq), tap.substring(eq + 1));
                continue;
            }
            if (tap.equals("launch")) Host.launch();
            else if (tap.startsWith("stream ") && oximeter != null) {
                oximeter.pump();
                // 7 is the length of "stream ".
                oximeter.stream(Integer.parseInt(tap.substring(7)));
                Host.settle();
            }
            else Host.tap(tap);
            // Screenshots are named app-1, app-2 and so on, one per shown step.
            show("app-" + (++step));
        }
        java.io.File report = new java.io.File(Host.front().getFilesDir(), "report.pdf");
        if (report.exists()) {
            // Overwrites the copy from an earlier run.
            java.nio.file.Files.copy(report.toPath(), java.nio.file.Path.of("target/report.pdf"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            System.out.println("[RunApp] report: target/report.pdf");
        }
    }

    private static void show(String name) throws Exception {
        System.out.println("[RunApp] " + Host.front().getClass().getSimpleName() + " ("
                + Host.shot(name).getPath() + ")\n" + Host.screen());
    }
}
