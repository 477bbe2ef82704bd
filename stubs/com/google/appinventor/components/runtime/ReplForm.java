// Stand-in for the App Inventor component runtime, which loads components into an app: only what FtpClient uses.
package com.google.appinventor.components.runtime;

/**
 * The screen of the companion app, where "//" asset names point at a copy on external storage.
 */
public class ReplForm extends Form {
}
