/*
 * Drives one billing Transaction through a chain of OrderState objects. process picks the entry
 * state from the transaction's state, and each state does its work and hands the Order its
 * successor through setOrderState. Every transition passes through BreakPoint, which may end the
 * chain with an error, and the ProcessCallback fires once a completed state has been processed.
 */
package com.callalin.platform.store.billing;

import android.app.Activity;

import com.callalin.platform.store.internal.LogSender;

import kr.co.callalin.utility.Logger;

class Order {

    final private static String TAG = Order.class.getName();
    /**
     * Shared by all orders and bumped once per Order; it only tags log lines, as Billing#1111,
     * Billing#1112 and so on.
     */
    private static Integer g_serialNumberCounter = 1111;

    private Transaction transaction;
    private Integer loggerSerialNumber;
    private ProcessCallback processCallback;
    private OrderState orderState;
    private Activity activity;

    Order(Transaction transaction) {
        this.transaction = transaction;
        this.loggerSerialNumber = generateSerialNumber();
    }

    /**
     * Stored before the first transition, since a state can reach completion synchronously and
     * read it.
     */
    void process(ProcessCallback callback) {
        Logger.d(TAG, "==================================");
        this.processCallback = callback;

        switch (this.transaction.getState()) {
            case Initialized:
                setOrderState(new OrderVendorCheckState());
                break;
            case PromotionInitialized:
                setOrderState(new OrderPromotionVendorCheckState());
                break;

            case VendorPurchased:
                setOrderState(new OrderPurchaseState());
                break;

            case Consumed:
                setOrderState(new OrderRefreshTokenState());
                break;

            case Verified:
                setOrderState(new OrderFinishState());
                break;

            // Any other state, such as Failed or Canceled, cannot be resumed and fails with
            // BillingInvalidTransactionStateError.
            default:
                Logger.e(TAG, "In process, transaction state not matched. state:" + this.transaction.getState());

                this.transaction.setError(Error.createError(Constants.ErrorCode.BillingInvalidTransactionStateError));
                setOrderState(new OrderFailState());
                break;
        }
    }

    void setOrderState(OrderState orderState) {
        final Order order = this;

        this.orderState = orderState;
        BreakPoint.checkContinue(this.orderState.getClass().getSimpleName(),isCompletedOrderState(orderState),new BreakPoint.ActionCallback() {
            @Override
            public void onContinued(Error error) {

                // 에러가 널이 아니라는것은 브레이크 포인트에 걸렸다는 의미이다.
                if (error != null) {
                    // A break point error replaces the requested state with OrderCompleteState, so
                    // the chain ends and the callback below fires with that error.
                    order.transaction.setError(error);
                    order.orderState = new OrderCompleteState();
                }

                // The state runs before the completion check so its effects, such as
                // PaymentCompleted being set, reach the callback. When a state calls setOrderState
                // again synchronously, as OrderFailState does, the nested call fires and clears
                // the callback, and this outer check then finds it null, so it runs at most once.
                processOrderState();

                // 완료상태까지 왔다면 레이스 케이스를 막기위해 리스너를 널로 만든다.
                if (isCompletedOrderState(order.orderState) && order.processCallback != null) {
                    order.processCallback.onCompleted(order.transaction);
                    order.processCallback = null;
                }
            }
        });
    }

    void processOrderState() {
        if (this.orderState != null) {
            Logger.d(TAG, "--------------------------------");
            Logger.d(TAG, "[Billing#" + getLoggerSerialNumber() + "] " + this.orderState.getClass().getSimpleName() + " will process.");
            Logger.d(TAG, "[" + transaction + "]");

            // A billing log of the current transaction is sent before every state runs.
            LogSender.sendBillingLog(transaction);
            this.orderState.process(this);
        }
    }

    /**
     * Only OrderCompletePaymentState and OrderCompleteState count as completed; null and every
     * other state return false, including fail and cancel, which move on to OrderCompleteState
     * themselves.
     */
    boolean isCompletedOrderState(OrderState o) {
        boolean result = false;

        if (o == null) {
            return result;
        }

        if (o instanceof OrderPromotionVendorCheckState || o instanceof OrderVendorCheckState || o instanceof OrderPromotionIssueState ||
                o instanceof OrderIssueState || o instanceof OrderVendorPurchaseState || o instanceof OrderPurchaseState ||
                o instanceof OrderVendorPreConsumeState || o instanceof OrderRefreshTokenState ||
                o instanceof OrderConsumeState || o instanceof OrderVendorPostConsumeState) {
            result = false;
        } else if(o instanceof OrderCompletePaymentState) {
            result = true;
        } else if(o instanceof OrderFinishState || o instanceof OrderCancelState || o instanceof OrderFailState) {
            result = false;
        } else if(o instanceof OrderCompleteState) {
            result = true;
        }

        return result;
    }

    Transaction getTransaction() {
        return transaction;
    }

    Integer getLoggerSerialNumber() {
        return loggerSerialNumber;
    }

    private Integer generateSerialNumber() {
        Integer serialNumber = g_serialNumberCounter;
        g_serialNumberCounter++;

        return serialNumber;
    }

    Activity getActivity() {
        return activity;
    }

    void setActivity(Activity activity) {
        this.activity = activity;
    }

    interface ProcessCallback {
        void onCompleted(Transaction transaction);
    }

}
