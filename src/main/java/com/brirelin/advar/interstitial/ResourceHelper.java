/*
 * Resolves an Android resource name to its numeric id through Resources.getIdentifier, optionally
 * stripping a file extension first. It returns 0 when the name is null, when no resource is found,
 * or when the lookup throws.
 */
package com.brirelin.advar.interstitial;

import android.content.Context;
import android.util.Log;

public class ResourceHelper {

        /**
         * Shortcut that fixes the resource type to drawable.
         */
        public static int getDrawableId(Context ctx, String resourceName, String resoucesPackageName, boolean isResIdCanAwareOfExtension) {
            return getResourceId(ctx, "drawable", resourceName, resoucesPackageName, isResIdCanAwareOfExtension);
        }

        public static int getResourceId(Context context, String resourceGroup, String resourceName, String resoucesPackageName, boolean isResIdCanAwareOfExtension) {
            int resourceId = 0;
            try {
                //todo add cache
                if (resourceName != null) {
                    if (isResIdCanAwareOfExtension) {
                        // Only the last dot counts: with the flag set, "icon.png" becomes "icon"
                        // and "a.b.png" becomes "a.b", while a name without a dot is left
                        // unchanged.
                        int extSeparatorIdx = resourceName.lastIndexOf('.');
                        if (extSeparatorIdx > -1) {
                            resourceName = resourceName.substring(0, extSeparatorIdx);
                        }
                    }
                    resourceId = context.getResources().getIdentifier(resourceName, resourceGroup, resoucesPackageName);
                }
            } catch (Exception e) {
                Log.e("advar varrav", "ex while getResourceId resType:" + resourceGroup + " resName:" + resourceName + " e:" + e, e);
            }
            return resourceId;
        }
}
