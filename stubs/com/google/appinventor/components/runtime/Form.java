// Stand-in for the App Inventor component runtime, which loads components into an app: only what FtpClient uses.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/**
 * A screen of the app: its own container, and the receiver of every event of its components.
 */
public class Form extends Activity implements ComponentContainer {
    @Override
    public Form $form() {
        return this;
    }

    @Override
    public Activity $context() {
        return this;
    }

    /**
     * Receives every event; an app's screen overrides it to handle them.
     */
    public boolean dispatchEvent(Component component, String eventName, Object... args) {
        return false;
    }

    /**
     * Raises the screen's ErrorOccurred event on the UI thread.
     */
    public void ErrorOccurred(final Component component, final String functionName, final int errorNumber,
            final String message) {
        // Unlike App Inventor's Form, this shows no alert when the screen leaves the event
        // unhandled.
        runOnUiThread(new Runnable() {
            public void run() {
                dispatchEvent(component, "ErrorOccurred", component, functionName, errorNumber, message);
            }
        });
    }
}
