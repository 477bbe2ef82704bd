// Stand-in for the App Inventor component runtime, which loads components into an app: only what FtpClient uses.
package com.google.appinventor.components.annotations;

public @interface UsesLibraries {
    String libraries();
}
