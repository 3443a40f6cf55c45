package com.nordanix.googleiap;

/** Various constants shared between the billing components. */
public final class Consts
{
    /**
     * Declaration order matters: valueOf(int) maps ordinals to these constants.
     */
    public enum PurchaseState
    {
        PURCHASED,
        CANCELED,
        REFUNDED;

        // Converts from an ordinal value to the PurchaseState
        public static PurchaseState valueOf(int index)
        {
            PurchaseState[] values = PurchaseState.values();
            // Out-of-range ordinals become CANCELED, so unknown states are never treated as
            // purchases.
            return (index >= 0 && index < values.length) ? values[index] : CANCELED;
        }
    }

    /**
     * Order must match the numeric codes received, since valueOf(int) indexes by ordinal.
     */
    public enum ResponseCode
    {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        // Converts from an ordinal value to the ResponseCode
        public static ResponseCode valueOf(int index)
        {
            ResponseCode[] values = ResponseCode.values();
            // Unknown or negative codes map to RESULT_ERROR instead of throwing.
            return (index >= 0 && index < values.length) ? values[index] : RESULT_ERROR;
        }

    }

    /**
     * This is the ID for a request that's invalid.
     */
    public static long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
}
