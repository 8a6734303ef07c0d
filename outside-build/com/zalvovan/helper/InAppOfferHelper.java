/*
 * Connects a short-lived Play Billing client only to ask Play to show in-app messages over the
 * given activity, hands the resulting response code to an optional listener, and then closes the
 * connection; a separate static method opens this app's own Play Store listing. showInAppOffer
 * builds the client and starts the connection, and only after setup finishes does it call
 * showInAppMessages, whose callback forwards the code and ends the connection. Nothing is kept
 * between calls, so each call creates and tears down its own client.
 */
package com.zalvovan.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class InAppOfferHelper {

  public interface InAppOfferListener {

    /**
     * It is called when the in-app message is actually shown or not shown.
     *
     * @param responseCode It shows one of the response codes.
     */
    void onInAppMessagesResponse(int responseCode);
  }

  public static void showInAppOffer(Activity activity, InAppOfferListener listener) {
    BillingClient billingClient = BillingClient.newBuilder(activity)
        .enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
          @Override
          public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {

          }
        }).build();

    // Only messages of category id 3 are requested; other categories are not shown by this call.
    final InAppMessageParams inAppMessageParams = InAppMessageParams.newBuilder()
        .addInAppMessageCategoryToShow(3)
        .build();

    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult result) {
        // The connection stays open until Play reports back, because this callback both delivers
        // the code and ends the connection.
        InAppMessageResponseListener inAppMessageResponseListener =
            new InAppMessageResponseListener() {
              @Override public void onInAppMessageResponse(final InAppMessageResult result) {
                // The listener is optional: with null the result is ignored, but the connection is
                // still closed.
                if (listener != null) {
                  listener.onInAppMessagesResponse(result.getResponseCode());
                }
                billingClient.endConnection();
              }
            };

        billingClient.showInAppMessages(activity,
            inAppMessageParams,
            inAppMessageResponseListener);
      }

      @Override
      public void onBillingServiceDisconnected() {
      }
    });
  }

  public static void navigateToStore(Activity activity) {
    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
    marketIntent
        .setData(Uri.parse("market://details?id=" + activity.getPackageName()));
    activity.startActivity(marketIntent);
  }
}
