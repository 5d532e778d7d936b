/*
 * Stand-in for the vendor SDK's AppInitializer (vendor.sdk.hue.core.encoded), which is not
 * served: there is nothing for it to set up here.
 */
package vendor.sdk.hue.core.encoded;

import android.content.Context;

public class AppInitializer {
    public static void init(Context context) {
    }
}
