/*
 * Holds one entry for QuickPopupDialog: a title, click and long-click listeners, an icon given as
 * a drawable, a resource id or a URL, a bar constant that picks where it is drawn, and a section
 * name that groups vertical entries. The dialog reads it through the getters and also resets and
 * sets the public touched flag while it groups sections.
 */
package com.fendelix.streams.actionpopup;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;

public class PopupAction {

	/**
	 * Values for bar. QuickPopupDialog.showActions compares against these, so an action with any
	 * other value is not drawn.
	 */
	public static final int BAR_MAIN = 1;
	public static final int BAR_TITLE = 2;
	public static final int BAR_VERTICAL = 3;
	

	private String title;
	/**
	 * Zero means no resource icon; the dialog then falls back to the icon URL.
	 */
	private int iconResource;
	private Drawable iconDrawable;
	private String iconUrl;
	private OnClickListener onClickListener;
	private OnLongClickListener onLongClickListener = null;
	private int bar = BAR_MAIN;
	/**
	 * An empty section, or a name starting with "_", still groups vertical entries but gets no
	 * header.
	 */
	private String section = "";

	/**
	 * Scratch flag owned by QuickPopupDialog.showActions, which clears it on every action and sets
	 * it once the action's section group has been drawn.
	 */
	public boolean touched = false;
	
	public PopupAction(String title, OnClickListener onClickListener) {
		this.title = title;
		this.onClickListener = onClickListener ;
	}
	
	public PopupAction() {
	}

	public void setBar(int bar) {
		this.bar = bar;
	}
	
	public int getBar() {
		return this.bar;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public void setSection(String section) {
		this.section = section;
	}
	
	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}
	public void setOnLongClickListener(OnLongClickListener onLongClickListener) {
		this.onLongClickListener = onLongClickListener;
	}
	
	public void setIcon(int iconResource) {
		this.iconResource = iconResource;
	}
	public void setIcon(Drawable iconDrawable) {
		this.iconDrawable = iconDrawable;
	}
	public void setIcon(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getTitle() {
		return title;
	}
	public int getIconResource() {
		return iconResource;
	}
	public Drawable getIconDrawable() {
		return iconDrawable;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	
	public String getSection() {
		return section;
	}
	
	public View.OnClickListener getOnClickListener() {
		return onClickListener;
	}
	public View.OnLongClickListener getOnLongClickListener() {
		return onLongClickListener;
	}
	

}
