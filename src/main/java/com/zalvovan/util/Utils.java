package com.zalvovan.util;

import android.content.Context;

/**
 * Utils holds small helpers shared by the library.
 */
public class Utils {

    /**
     * This method looks a resource up by its type and name in the context's package.
     *
     * @param context The context.
     * @param type The resource type, such as "raw".
     * @param name The resource name.
     * @return int resource id, 0 when there is none
     */
    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
