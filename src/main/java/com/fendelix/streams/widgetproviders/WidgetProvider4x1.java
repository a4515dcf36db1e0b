/*
 * Empty subclass; its short class name selects the widget type in WidgetConfig.
 */
package com.fendelix.streams.widgetproviders;

public class WidgetProvider4x1 extends AbstractDefaultWidgetProvider
{
	
}
