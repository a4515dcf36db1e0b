package com.fendelix.streams.actionbar;

import android.view.View;

/**
 * Data object which identifies an action item and provides details about how to render it
 * in the action bar and in the menu.
 */
public class StreamsActionItem {
	
	/**
	 * Passed to onActionItemPressed; getItem returns the first item with a matching id.
	 */
	public int id = 0;
	/**
	 * The long-click handler is attached only when this is greater than 0.
	 */
	public int longPressId = 0;	//long-pressing on the button issues the given action item id
	public boolean invisibleLongPress = false;
	public String menuTitle = null;
	/**
	 * When null, menuTitle is uppercased and shown instead.
	 */
	public String barTitle = null;	//shown in bar, uppercase
	public int imageResource = 0;
	/**
	 * Used only when imageResource is not above 0.
	 */
	public String imageUrl = null;
	public boolean useInMenu = false;
	public boolean useInBar = false;
	public boolean showTitleInBar = false;
	public boolean slim = false;		//0.6 width for slightly thinner actionbar buttons
	public String section = "";
	public double resize = 1.0;
	public boolean tint = true;	//white-ify the image
	public View actionView = null;	//if non-null, this view is shown instead of the image/title
	public Object additionalData;
	public boolean hasArrow = false;
	
	/**
	 * Empty constructor, use with setters
	 */
	public StreamsActionItem() {
	}
	
	/**
	 * Constructor 
	 */
	public StreamsActionItem(int id, String title, int imageResource, boolean useInMenu, boolean useInBar, boolean showTitleInBar) {
		this.id = id;
		this.menuTitle = title;
		this.imageResource = imageResource;
		this.useInMenu = useInMenu;
		this.useInBar = useInBar;
		this.showTitleInBar = showTitleInBar;
	}
	
	/**
	 * Sets the section, returns this item for chaining
	 */
	public StreamsActionItem setSection(String section) {
		this.section = section;
		return this;
	}
	

}
