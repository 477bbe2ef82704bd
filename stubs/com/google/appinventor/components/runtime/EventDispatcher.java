// Stand-in for the App Inventor component runtime, which loads components into an app: only what FtpClient uses.
package com.google.appinventor.components.runtime;

public final class EventDispatcher {
    private EventDispatcher() {
    }

    /**
     * Hands the event to the screen that holds the component.
     */
    public static boolean dispatchEvent(Component component, String eventName, Object... args) {
        // Goes straight to the holder's form, without the handler registry that App Inventor's
        // EventDispatcher keeps.
        return ((AndroidNonvisibleComponent) component).form.dispatchEvent(component, eventName, args);
    }
}
