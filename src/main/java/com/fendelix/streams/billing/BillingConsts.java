/*
 * Maps the Market's integer billing codes onto enums by ordinal, so each constant's position is
 * its code: ResponseCode.valueOf(1) gives RESULT_USER_CANCELED.
 */
package com.fendelix.streams.billing;

/**
 * Constants of the in-app billing, in the numbering of the Market billing API.
 */
public class BillingConsts
{
	/**
	 * State of a purchase. BillingDatabase stores the ordinal, so the order must not change.
	 */
	public enum PurchaseState
	{
		PURCHASED,
		CANCELED,
		REFUNDED;

		public static PurchaseState valueOf(int index)
		{
			// No range check is made here, so an index outside 0 to 2 throws
			// ArrayIndexOutOfBoundsException.
			return values()[index];
		}
	}

	/**
	 * Answer of the Market to a billing request.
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

		/**
		 * Codes the Market does not define count as RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index)
		{
			ResponseCode[] values = values();
			// With seven constants, both 7 and -1 fall outside 0 to 6.
			if (index < 0 || index >= values.length)
			{
				return RESULT_ERROR;
			}
			return values[index];
		}
	}
}
