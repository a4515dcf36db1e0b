/*
 * Builds a popup menu from the action bar's items and forwards taps to the activity by item id.
 * show picks the matching items and wires click and long-click handlers that call
 * onActionItemPressed and then close the popup. It shows the popup only if at least one entry was
 * added.
 */
package com.fendelix.streams.dialogs;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.fendelix.streams.Settings;
import com.fendelix.streams.actionbar.StreamsActionBar;
import com.fendelix.streams.actionbar.StreamsActionItem;
import com.fendelix.streams.actionpopup.PopupAction;
import com.fendelix.streams.actionpopup.QuickPopupDialog;
import com.fendelix.streams.activities.AbstractBaseActivity;

public class MenuQuickActions {

	private AbstractBaseActivity activity;

	//======================================================================================
	// Constructors
	//======================================================================================

	public MenuQuickActions(AbstractBaseActivity activity) {
		this.activity = activity;
	}

	//======================================================================================
	// Public members
	//======================================================================================

	public QuickPopupDialog show(Context context, View anchor, StreamsActionBar actionBar, String subset){

		// Width divisor passed to the popup: tablets and screens with density below 1.3 use 290
		// instead of 250.
		int widthDiv = 250;
		if (Settings.tablet || Settings.lightTablet || Settings.resDensity < 1.3)
			widthDiv = 290;

		boolean foundSomething = false;
		QuickPopupDialog qa = new QuickPopupDialog(activity, context, anchor, widthDiv);
		for (StreamsActionItem item: actionBar.items){
			// With no subset, only items flagged useInMenu appear. With a subset, every item whose
			// section equals it appears, whatever its useInMenu flag.
			if (item.useInMenu || subset != null){
				if (subset == null || item.section.equals(subset)) {
					foundSomething = true;
					PopupAction action = new PopupAction();
					// Copied into final locals so the anonymous listeners below can capture them.
					final int id = item.id;
					final int longPressId = item.longPressId;
					final boolean invisibleLongPress = item.invisibleLongPress;
					final QuickPopupDialog dialog = qa;

					action.setTitle(item.menuTitle);
					action.setSection(item.section);
					action.setBar(3);
					action.setIcon(item.imageResource);
					action.setIcon(item.imageUrl);

                    action.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            activity.onActionItemPressed(id);
                            // The popup closes 50 ms later through a Handler on the current
                            // thread's looper, after the action has already been dispatched.
                            new Handler().postDelayed(new Runnable(){
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                }
                            }, 50);
                        }
                    });
					// A long-press handler exists only for items with a positive longPressId.
					// Items marked invisibleLongPress keep the popup open afterwards, and
					// returning true consumes the long press so no normal click follows.
					if (longPressId > 0){
						action.setOnLongClickListener(new View.OnLongClickListener(){
							@Override
							public boolean onLongClick(View v) {
								activity.onActionItemPressed(longPressId);
								if (!invisibleLongPress)
									new Handler().postDelayed(new Runnable(){
										@Override
										public void run() {
											dialog.dismiss();
										}
									}, 50);
								return true;
							}
						});
					}

					qa.addAction(action);
				}
			}
		}
		// When no item matched, the popup is never shown and null is returned, so callers must
		// check the result before using it.
		if (foundSomething)
			qa.show(2);
		else
			qa = null;

		return qa;		

	}

}
