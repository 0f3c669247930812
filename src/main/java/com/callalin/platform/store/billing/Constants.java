/*
 * Defines ErrorCode, the enum of billing failure codes, each pairing a fixed numeric value with an
 * English message, and converts vendor in-app billing response codes into it. Values are grouped
 * by range: 1000xx general, 1001xx billing state and parameters, 1002xx and 1003xx the in-app
 * vendor, 1004xx the other vendor platform and the local inventory, and 24xxx for restore and
 * stamp API errors.
 */
package com.callalin.platform.store.billing;

public class Constants {
    public enum ErrorCode {
        /**
         공통
         */
        //Unknown
        UnknownError(100010, "unknown error occurred"),
        //Network
        NetworkError(100011, "network error occurred"),
        //Parse
        InternalParseError(100012, "internal parsing error"),
        //Parameter
        ParameterInvalidError(100013, "parameter is invalid"),
        //server response
        ServerResponseInvalidError(100014, "server response data is invalid"),
        //Store
        StoreInitializeFailError(100050, "store can't initialize"),
        StoreUserSettingError(100051, "user key is not set in nexon store"),

        /**
         빌링 공통
         */
        BillingInvalidTransactionStateError(100100, "the billing transaction state is not valid"),
        BillingParameterInvalidError(100101, "the billing parameter is invalid"),


        /**
         빌링 아이앱빌링
         */
        //BILLING_RESPONSE_RESULT_OK								0
        //BILLING_RESPONSE_RESULT_USER_CANCELED						1
        //BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE				3
        //BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE					4
        //BILLING_RESPONSE_RESULT_ERROR								6
        //BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED				7
        //BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED					8

        BillingVendorPurchaseUserCancel(100200, "user canceled in store"),
        BillingItemNotVendorConsumedError(100201, "item not consumed at vendor yet"),
        BillingVendorError(100300, "error in store"),
        BillingVendorServiceUnavailableError(100301, "service unavailable in store"),
        BillingVendorUnavailableError(100302, "unavailable in store"),
        BillingVendorItemUnavailableError(100303, "item unavailable in store"),
        BillingVendorDeveloperError(100304, "developer error in store"),
        BillingVendorItemNotOwned(100305, "item not owned in store account"),
        BillingVendorAccountInvalidError(100306, "google account is invalid. relogin google account"),
        // item already owned	7

        //IAB
        BillingIabNotInitializedError(100310, "IAB not initialized"),
        BillingIabInProgressError(100311, "another IAB operation in progress"),

        /**
         빌링 아이앱빌링 iOS
         */

        BillingVendorErrorUnknown(100400, "an unknown or unexpected error occurred"),
        BillingVendorErrorClientInvalid(100401, "the client is not allowed to perform the attempted action"),
        BillingVendorErrorPaymentInvalid(100402, "one of the payment parameters was not recognized by the Apple App Store"),
        BillingVendorErrorPaymentNotAllowed(100403, "the user is not allowed to authorize payments"),
        BillingVendorErrorProductNotAvailable(100404, "the requested product is not available in the store"),
        BillingVendorErrorInvalidTransactionState(100405, "the vendor transaction state is not valid"),
        BillingVendorNotFoundVendorTransaction(100406, "payment at vendor, could not find payment result"),
        BillingVendorTransactionFinishFailed(100407, "failed to finish vendor transaction"),
        BillingVendorFailedRefreshReceipt(100408, "failed to refresh receipt in app"),
        BillingVendorFailedValidateProductError(100409, "failed to validate product"),


        //Local inventory
        BillingLocalInventorySaveFailed(100420, "failed to save transaction in local inventory"),
        BillingLocalInventoryFetchFailed(100421, "failed to fetch transaction in local inventory"),
        BillingLocalInventoryNotFoundTransaction(100422, "the transaction does not exist in local inventory"),
        BillingLocalInventoryDeleteFailed(100423, "failed to delete transaction in local inventory"),

        //Restore
        NeedToRestoreError(24001, "need to restore. call the restore API"),


        //Stamp API Errors
        AlreadyConsumedReceipt(24702, "already consumed receipt"),
        PurchaseCanceled(24703, "purchase canceled in receipt"),
        ExceedLimitPurchase(24705, "exceed limit of purchase"),
        NotFoundStampId(24706, "can not find stamp id"),
        NotFoundLimitCondition(24708, "can not find purchase condition");
        /**
         * Fixed per constant at construction and read only through the two getters below.
         */
        final private int value;
        final private String message;

        ErrorCode(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Starts from BillingVendorError and replaces it only when one of the cases 1 to 8
         * matches. Example: 1 gives BillingVendorPurchaseUserCancel (100200) and 8 gives
         * BillingVendorItemNotOwned (100305), while 0, 9 or a negative code all give
         * BillingVendorError (100300), so the result is meaningful only for failure codes.
         */
        public static ErrorCode convertIABCodeToErrorCode(int responseCode) {
            ErrorCode errorCode = BillingVendorError;
            switch (responseCode) {
                case 1:
                    errorCode = BillingVendorPurchaseUserCancel;
                    break;
                case 2:
                    errorCode = BillingVendorServiceUnavailableError;
                    break;
                case 3:
                    errorCode = BillingVendorUnavailableError;
                    break;
                case 4:
                    errorCode = BillingVendorItemUnavailableError;
                    break;
                case 5:
                    errorCode = BillingVendorDeveloperError;
                    break;
                case 6:
                    errorCode = BillingVendorError;
                    break;
                // Response 7, listed above as item already owned, becomes
                // BillingItemNotVendorConsumedError, treating an owned item as one not yet
                // consumed at the vendor.
                case 7:
                    errorCode = BillingItemNotVendorConsumedError;
                    break;
                case 8:
                    errorCode = BillingVendorItemNotOwned;
                    break;
            }
            return errorCode;
        }
    }

}
