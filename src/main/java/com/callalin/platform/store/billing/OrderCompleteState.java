/*
 * Terminal state that only logs; Order then fires the completion callback.
 */
package com.callalin.platform.store.billing;

import kr.co.callalin.utility.Logger;

class OrderCompleteState extends OrderState {

    private static final String TAG = OrderCompleteState.class.getName();

    @Override
    void process(Order order) {

        Logger.d(TAG, "[Billing#" + order.getLoggerSerialNumber() + "]");
    }

}
