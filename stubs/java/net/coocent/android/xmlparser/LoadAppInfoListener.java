/*
 * Stand-in for the promotion SDK's LoadAppInfoListener (net.coocent.android.xmlparser), which is
 * not served: told when the promoted apps' list has loaded.
 */
package net.coocent.android.xmlparser;

import java.util.ArrayList;

public interface LoadAppInfoListener {
    void onAppInfoLoaded(ArrayList<GiftEntity> result);
}
