/*
 * Exposes the static billing entry points an app calls: querying product details through the
 * vendor manager, starting a payment by wrapping a Transaction in an Order and running its state
 * machine, finishing a paid transaction by stamp token, restoring past transactions and forwarding
 * activity results to the vendor. A payment shows the loading bar when it starts, and in this
 * class the bar is dismissed at payment completion only when the transaction carries an error;
 * otherwise it stays up until finish runs. Product, payment and finish callbacks may be null and
 * are then skipped.
 */
package com.callalin.platform.store.billing;

import android.app.Activity;
import android.content.Intent;

import com.callalin.platform.store.billing.vendor.BillingVendorManager;
import com.callalin.platform.store.billing.vendor.google.util.SkuDetails;
import com.callalin.platform.store.internal.LoadingProgressBar;
import com.callalin.platform.store.internal.Utility;
import com.callalin.platform.store.internal.Validate;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kr.co.callalin.utility.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Billing {

    private final static String TAG = Billing.class.getName();

    /**
     * requestProducts : 상품 목록을 요청한다.
     */
    public static void requestProducts(final List<String> productIds, final RequestProductsCallback callback) {
        // The vendor answers asynchronously. On error the callback gets an empty list, never null,
        // plus the converted Error; otherwise the products the vendor found come first, in the
        // vendor's order, followed by a placeholder Product for each requested id it did not
        // return.
        BillingVendorManager.getInstance().requestProductDetails(productIds, new BillingVendorManager.IABProductDetailsCallback() {
            @Override
            public void onResult(List<SkuDetails> detailList, Constants.ErrorCode error) {
                List<Product> result = new ArrayList<>();
                Error resultError = null;
                if (error != null) {
                    resultError = Error.createError(error);
                } else {
                    // Copy of the requested ids from which each returned SKU is struck off,
                    // leaving the ids the vendor did not recognise. Example: requesting [a, b, c]
                    // and getting details for c and a yields [Product(c), Product(a), Product(b)].
                    // LinkedList.remove drops only the first match, so an id requested twice with
                    // one detail still gets one placeholder.
                    LinkedList<String> totalPIdList = new LinkedList<>();
                    totalPIdList.addAll(productIds);
                    for (SkuDetails skuDetail : detailList) {
                        result.add(new Product(skuDetail));
                        totalPIdList.remove(skuDetail.getSku());
                    }
                    for (String invalidPId : totalPIdList) {
                        result.add(new Product(invalidPId));
                    }
                }

                if (callback != null) {
                    callback.onRequestProductsCompleted(result, resultError);
                }
            }
        });
    }

    /**
     * RequestPaymentCallback : 성공적으로 결제가 요청되었다면 전달되는 콜백객체. 결제가 성공적으로 완료되었다면 Transaction이 전달되며, 실패하였다면 Transaction의 error를 참조한다.
     * Deprecated Use {@link #requestPayment(PaymentInfo, Activity, RequestPaymentCallback)}
     */
    @Deprecated
    public static void requestPayment(final String productId, final String userId, final JSONObject meta, final Activity activity, final RequestPaymentCallback callback) {
        // Forwards with no service payload.
        requestPayment(productId, userId, meta, null, activity, callback);
    }

    /**
     * Deprecated Use {@link #requestPayment(PaymentInfo, Activity, RequestPaymentCallback)}
     */
    @Deprecated
    public static void requestPayment(final String productId, final String userId, final JSONObject meta, final JSONObject servicePayload, final Activity activity, final RequestPaymentCallback callback) {

        // Shown before the Order runs; only a failed payment dismisses it below, so after a
        // successful payment the bar stays up until finish closes it.
        LoadingProgressBar.show(activity);

        // A new purchase starts in Initialized, which Order.process maps to the vendor-check
        // state.
        Transaction t = new Transaction(Transaction.State.Initialized)
                .setProductId(productId)
                .setUserId(userId)
                .setMeta(meta)
                .setServicePayload(servicePayload);

        Order o = new Order(t);
        o.setActivity(activity);
        o.process(new Order.ProcessCallback() {
            @Override
            public void onCompleted(Transaction transaction) {

                if(transaction.getError() != null){
                    LoadingProgressBar.dismiss();
                }

                if (callback != null) {
                    callback.onRequestPaymentCompleted(transaction);
                }
            }
        });
    }

    /**
     * RequestPaymentCallback : 성공적으로 결제가 요청되었다면 전달되는 콜백객체. 결제가 성공적으로 완료되었다면 Transaction이 전달되며, 실패하였다면 Transaction의 error를 참조한다.
     */
    public static void requestPayment(PaymentInfo paymentInfo, final Activity activity, final RequestPaymentCallback callback) {

        LoadingProgressBar.show(activity);

        String item_id = paymentInfo.getItemId();
        String character_id = paymentInfo.getCharacterId();

        // Only the item and character ids that are non-empty are put, so the object may be empty;
        // a JSONException is only logged and the payment goes on with whatever was already put.
        JSONObject stampParameters = new JSONObject();
        try {
            if (Utility.isNotEmpty(item_id)) {
                stampParameters.put("item_id", item_id);
            }
            if (Utility.isNotEmpty(character_id)) {
                stampParameters.put("character_id", character_id);
            }

        } catch (JSONException e) {
            Logger.e(TAG, e.toString());
        }

        // Same transaction setup as the deprecated overloads, plus the stamp parameters that go
        // with the issue request.
        Transaction t = new Transaction(Transaction.State.Initialized)
                .setProductId(paymentInfo.getProductId())
                .setUserId(paymentInfo.getUserId())
                .setMeta(paymentInfo.getMeta())
                .setServicePayload(paymentInfo.getServicePayload())
                .setStampParameters(stampParameters);

        Order o = new Order(t);
        o.setActivity(activity);
        o.process(new Order.ProcessCallback() {
            @Override
            public void onCompleted(Transaction transaction) {

                if(transaction.getError() != null){
                    LoadingProgressBar.dismiss();
                }
                if (callback != null) {
                    callback.onRequestPaymentCompleted(transaction);
                }
            }
        });
    }

    /**
     * finish가 완료되면 전달되는 콜백객체
     */
    public static void finish(String stampToken, final FinishCallback callback) {

        Validate.isInitialized();

        // A null or empty token never reaches an Order, but the bar is still dismissed so one left
        // open by requestPayment does not linger.
        if(Utility.isNullOrEmpty(stampToken)){
            LoadingProgressBar.dismiss();
            //페이로드에서 stampToken 을 찾을수 없을 경우 callback은 null 로 전달되어진다.
            if(callback != null) {
                callback.onFinished(null);
            }
        }else{
            // Starting in Verified makes Order.process begin at the finish state, with only the
            // stamp token set on the transaction.
            Transaction t = new Transaction(Transaction.State.Verified)
                    .setStampToken(stampToken);

            Order o = new Order(t);
            o.process(new Order.ProcessCallback() {
                @Override
                public void onCompleted(Transaction transaction) {
                    // Dismissed whatever the outcome, closing the bar a successful payment left
                    // open.
                    LoadingProgressBar.dismiss();
                    if (callback != null) {
                        callback.onFinished(transaction);
                    }
                }
            });
        }

    }

    /**
     * restore : 거래내역을 복원한다.
     */
    public static void restore(final String userId, final RestoreCallback callback) {
        // Forwards the restored list unchanged.
        Restore.restore(userId, new Restore.RestoreCallback() {
            @Override
            public void onRestored(List<Transaction> transactions) {
                callback.onRestored(transactions);
            }
        });
    }

    /**
     * handleActivityResult : 액티비티 결과를 빌링 벤더에 전달한다.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes all three values through unchanged to the vendor manager.
        BillingVendorManager.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Receives the list built in requestProducts; error is null on success.
     */
    public interface RequestProductsCallback {
        public void onRequestProductsCompleted(List<Product> products, Error error);
    }

    /**
     * Receives the transaction when Order reports completion, carrying its error if the payment
     * failed.
     */
    public interface RequestPaymentCallback {
        public void onRequestPaymentCompleted(Transaction transaction);
    }

    /**
     * Receives the finished transaction, or null when finish was given no token.
     */
    public interface FinishCallback {
        public void onFinished(Transaction transaction);
    }

    public interface VerifyCallback {
        public void onVerified(Error error);
    }

    public interface RestoreCallback {
        public void onRestored(List<Transaction> transactions);
    }
}
