// Stand-in for the App Inventor component runtime, which loads components into an app: only what FtpClient uses.
package com.google.appinventor.components.common;

public enum ComponentCategory {
    EXPERIMENTAL
}
