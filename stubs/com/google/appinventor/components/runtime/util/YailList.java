// Stand-in for the App Inventor component runtime, which loads components into an app: only what FtpClient uses.
package com.google.appinventor.components.runtime.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list as the app's blocks see it.
 */
public class YailList extends ArrayList<Object> {
    /**
     * Items start at index 0 here, unlike App Inventor's YailList, whose list begins with a *list*
     * header.
     */
    private YailList(List<?> items) {
        super(items);
    }

    public static YailList makeList(Object[] items) {
        return new YailList(Arrays.asList(items));
    }

    public static YailList makeList(List<?> items) {
        return new YailList(items);
    }
}
