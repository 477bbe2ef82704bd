/*
 * Runs FtpClient by hand against a real server. The test builds a Robolectric screen and sets each
 * property from its system property, or else keeps the component's own default. It then calls by
 * reflection every public FtpClient method that has the chosen name and as many parameters as the
 * argument list has items. Return values are printed, and the Screen subclass prints and queues
 * each event it is dispatched, so a Download or Upload outcome, which arrives as an event, is
 * awaited before the final idle.
 */
package com.google.appinventor.components.runtime;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's part: a screen creates one FtpClient, sets its properties from the system properties
 * ftp.host, ftp.port, ftp.username, ftp.password, ftp.type, ftp.charset and ftp.binary, calls the
 * function that ftp.call names with the comma-separated items of ftp.args, and prints what it
 * returns and each event that the screen receives.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpClientExample {

    /**
     * A screen that prints and keeps each event it receives.
     */
    public static class Screen extends Form {
        /**
         * Drained from the front by awaitEvent, so events come out in arrival order; the tests
         * also read it directly to assert that nothing arrived.
         */
        final List<Object[]> events = new ArrayList<Object[]>();

        /**
         * Returning true marks the event handled; the event name is printed but not kept, so
         * callers see only the argument array.
         */
        @Override
        public boolean dispatchEvent(Component component, String eventName, Object... args) {
            System.out.println(eventName + " " + Arrays.deepToString(args));
            events.add(args);
            return true;
        }

        /**
         * Idles the main looper until an event has come, for ten seconds at the most, and takes it.
         */
        Object[] awaitEvent() throws InterruptedException {
            // 200 rounds of 50 ms make the ten seconds; idling the main looper runs work posted to
            // the UI thread, such as ErrorOccurred, which under Robolectric would otherwise never
            // reach dispatchEvent.
            for (int i = 0; i < 200 && events.isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Gives null on timeout, so a caller that indexes the result fails with
            // NullPointerException instead of waiting forever.
            return events.isEmpty() ? null : events.remove(0);
        }
    }

    @Test
    public void run() throws Exception {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        FtpClient ftp = new FtpClient(screen);
        ftp.Host(System.getProperty("ftp.host", ftp.Host()));
        ftp.Port(Integer.parseInt(System.getProperty("ftp.port", String.valueOf(ftp.Port()))));
        ftp.Username(System.getProperty("ftp.username", ftp.Username()));
        ftp.Password(System.getProperty("ftp.password", ftp.Password()));
        ftp.Type(System.getProperty("ftp.type", ftp.Type()));
        ftp.Charset(System.getProperty("ftp.charset", ftp.Charset()));
        ftp.TransferInBinary(Boolean.parseBoolean(System.getProperty("ftp.binary", String.valueOf(ftp.TransferInBinary()))));
        String call = System.getProperty("ftp.call", "listFiles");
        // The -1 limit keeps trailing empty items, so "/," gives two arguments and an empty
        // ftp.args gives one empty string; every item stays a String, so only methods with String
        // parameters can be invoked without an IllegalArgumentException.
        Object[] args = System.getProperty("ftp.args", "/").split(",", -1);
        for (Method method : FtpClient.class.getMethods()) {
            // Overloads are told apart by parameter count alone, and every match is invoked.
            if (method.getName().equals(call) && method.getParameterCount() == args.length) {
                Object result = method.invoke(ftp, args);
                if (result != null) {
                    System.out.println(call + " " + result);
                }
            }
        }
        // These two report their outcome through an event, awaited here so the run does not end
        // before it arrives.
        if (call.equals("Download") || call.equals("Upload")) {
            screen.awaitEvent();
        }
        // Flushes any ErrorOccurred still posted to the UI thread so that it gets printed.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
