/*
 * Stand-in for the promotion SDK (net.coocent.android.xmlparser.PromotionSDK), an ad and
 * promotion service that is not served and not rebuilt. No promotion server is reached: the load
 * task hands the listener an empty list, the gift box shows nothing, and exitWithRate() finishes
 * the activity given to Init.
 */
package net.coocent.android.xmlparser;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class PromotionSDK {
    private static Activity sActivity;
    private static LoadAppInfoListener sListener;
    private static ArrayList<GiftEntity> sAppInfoList = new ArrayList<GiftEntity>();

    public static void Init(Activity activity, LoadAppInfoListener listener, String url) {
        sActivity = activity;
        sListener = listener;
    }

    public static void starAppInfoLoadTask() {
        final LoadAppInfoListener listener = sListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAppInfoLoaded(new ArrayList<GiftEntity>());
                }
            }
        });
    }

    public static void InitAppInfoList(ArrayList<GiftEntity> list) {
        sAppInfoList = list;
    }

    public static int getGiftIconForActionBar() {
        return net.coocent.promotionsdk.R.drawable.promotion_gift;
    }

    public static void showInterstitialAd(int type) {
    }

    public static void exitWithRate() {
        if (sActivity != null) {
            sActivity.finish();
        }
    }
}
