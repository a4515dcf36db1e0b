/*
 * Bundles a StreamItem with its summary, pre-rendered as Spannables, and a code for the summary's
 * format.
 */
package com.fendelix.streams.model;

import android.text.Spannable;

import java.util.ArrayList;

public class ItemDataForDetails {
	public static final int SUMMARY_TYPE_NONE = 0;
	public static final int SUMMARY_TYPE_TEXT = 1;
	public static final int SUMMARY_TYPE_HTML = 2;

	public StreamItem fullItem;
	/**
	 * One of the SUMMARY_TYPE constants; NONE means summarySpannables may be unset.
	 */
	public int summaryType = SUMMARY_TYPE_NONE;
	public ArrayList<Spannable> summarySpannables;
}
