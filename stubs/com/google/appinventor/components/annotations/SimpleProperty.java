// Stand-in for the App Inventor component runtime, which loads components into an app: only what FtpClient uses.
package com.google.appinventor.components.annotations;

public @interface SimpleProperty {
    PropertyCategory category() default PropertyCategory.BEHAVIOR;

    String description() default "";
}
