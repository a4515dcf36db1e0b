/*
 * Builds a PopupWindow from PopupAction entries and splits them into three bars: a main bar, a
 * title bar of icon buttons and a vertical list grouped by section. Callers pass an activity, a
 * context, an optional anchor and a width in dp, add actions, then call show. show sizes the
 * window, inflates the layout, fills the bars in showActions and finally places the window with
 * one of the position methods. Screen size and density are read once in the constructor and reused
 * by every placement. The position methods read mainView and the arrow views that show sets up, so
 * show must have run first.
 */
package com.fendelix.streams.actionpopup;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.widgets.UrlImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup window listing actions, positioned relative to an anchor view or at the right of the screen
 */
public class QuickPopupDialog {

	/**
	 * Placement codes for show(int). With a non-null anchor, any other value leaves the window
	 * filled but never shown.
	 */
	public static final int SHOW_SOMEWHERE_RIGHT = 1;
	public static final int SHOW_TOP_OR_BELOW_ANCHOR = 2;
	public static final int SHOW_LEFT_OF_ANCHOR = 3;


	private int resX;
	private int resY;
	private double resDensity;
	private Context context;

	private String dialogTitle = null;
	private List<PopupAction> actions = new ArrayList<PopupAction>();
	private AbstractBaseActivity activity;

	private PopupWindow window;
	private WindowManager windowManager;
	private View anchor;
	private View mainView;
	private View arrowUp;
	private View arrowDown;
	/**
	 * Requested popup width in dp. prepareWindow multiplies it by the density and caps it at the
	 * screen width.
	 */
	private int width;

	public QuickPopupDialog(AbstractBaseActivity activity, Context context, View anchor, int width) {
		this.context = context;
		this.anchor = anchor;
		this.activity = activity;
		this.width = width;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		window = new PopupWindow(context);

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		mgr.getDefaultDisplay().getMetrics(dm);
		resDensity = Settings.resDensity;
		resX = windowManager.getDefaultDisplay().getWidth();
		resY = windowManager.getDefaultDisplay().getHeight();
	}

	public void setTitle(String title) {
		dialogTitle = title;
	}

	public void addAction(PopupAction action) {
		actions.add(action);
	}
	
	public void clearActions() {
		actions.clear();
	}

	private void prepareWindow() {

		// Example: a width of 300 at density 2.0 gives 600 px, which is capped to 480 on a 480 px
		// wide screen.
		window.setWidth((int)Math.min(resX, width*resDensity));
		window.setHeight(LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
        window.setBackgroundDrawable(new BitmapDrawable());
	}

	// positioned to the left of the anchor
	public void positionLeftOfAnchor() {
		// Measuring with WRAP_CONTENT gives the popup's natural height, which is used to centre it
		// vertically on the anchor.
		mainView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) ;
		int[] anchorPosition = new int[2];
		anchor.getLocationOnScreen(anchorPosition);
		int[] mainSize = {window.getWidth(), 
				mainView.getMeasuredHeight()} ;
		// The left edge sits one popup width left of the anchor, moved right by 42 dp and left by
		// the anchor width, and is capped so the right edge stays on screen. Example at density 1
		// with anchor x 500, anchor width 100 and popup width 400: 500-400+42-100 = 42.
		int x = Math.min(anchorPosition[0] - mainSize[0] + (int)(42*Settings.resDensity) - anchor.getWidth(),
							resX-mainSize[0]) ;
		window.setAnimationStyle(R.style.Animations_PopUpMenu_Right);
		// Centres the popup vertically on a point 80% of the way down the anchor.
		int y = anchorPosition[1] + (int)(anchor.getHeight()*0.80) - mainSize[1]/2;
		arrowDown.setVisibility(View.GONE);
		arrowUp.setVisibility(View.GONE);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The left margin runs from the popup's left edge to the anchor centre, minus half the
		// arrow width.
		params.leftMargin = (anchorPosition[0] - x) + anchor.getWidth()/2 - arrowUp.getMeasuredWidth()/2;
		arrowUp.setLayoutParams(params);
		
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	// positioned above the anchor, or below it when there is not enough room above
	public void positionTopOrBelowOfAnchor() {

		mainView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) ;
		int[] anchorPosition = new int[2];
		anchor.getLocationOnScreen(anchorPosition);
		int[] mainSize = {window.getWidth(), 
				mainView.getMeasuredHeight()} ;
		// The left edge is anchor x minus the popup width, plus 50 dp and half the anchor width.
		// It is capped so the popup ends at the right screen edge, which puts the popup's right
		// part over the anchor.
		int x = Math.min(anchorPosition[0] - mainSize[0]/1 + (int)(50*Settings.resDensity) + anchor.getWidth()/2,
						 resX-mainSize[0]) ;
		
		int y;
		// The popup opens downward when the anchor's top is closer to the screen top than the
		// popup is tall. Example: anchor y 120 with popup height 300 opens below.
		boolean below = anchorPosition[1] < mainSize[1];
		if (below) {
			// Picks the drop animation by where the anchor falls across the popup. With width 600,
			// an offset under 198 uses the left style, one over 396 the right style, and anything
			// else the centre style.
			if (anchorPosition[0] - x < mainSize[0]*0.33) {
				window.setAnimationStyle(R.style.Animations_PopDownMenu_Left);
			} else if (anchorPosition[0] - x > mainSize[0]*0.66) {
				window.setAnimationStyle(R.style.Animations_PopDownMenu_Right);
			} else {
				window.setAnimationStyle(R.style.Animations_PopDownMenu_Center);
			}
			// The top edge sits 80% of the way down the anchor, so the popup overlaps the anchor's
			// lower part.
			y = anchorPosition[1] + (int)(anchor.getHeight()*0.80);
			arrowDown.setVisibility(View.GONE);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Centres the up arrow on the anchor's middle, measured from the popup's left edge.
			params.leftMargin = (anchorPosition[0] - x) + anchor.getWidth()/2 - arrowUp.getMeasuredWidth()/2;
			arrowUp.setLayoutParams(params);
			
		} else {
			window.setAnimationStyle(R.style.Animations_PopUpMenu_Right);
			arrowUp.setVisibility(View.GONE);
			// The bottom edge lands 20% of the way down the anchor, so the popup covers the
			// anchor's top.
			y = anchorPosition[1] - mainSize[1] + (int)(anchor.getHeight()*0.20);

			// Reuses the down arrow's layout params from the inflated layout and changes only the
			// left margin.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) arrowDown.getLayoutParams();
			params.leftMargin = (anchorPosition[0] - x) + anchor.getWidth()/2 - arrowUp.getMeasuredWidth()/2;
			arrowDown.setLayoutParams(params);
		}
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	// positioned horizontally centered, slightly below the top
	public void positionInMiddle() {
		arrowUp.setVisibility(View.GONE);
		arrowDown.setVisibility(View.GONE);

		// Example: a 720 px screen with a 600 px window gives xpos 60.
		int xpos = resX/2 - window.getWidth()/2;

		window.showAtLocation(mainView, Gravity.NO_GRAVITY, xpos, 50);
	}
	
	public void positionSomewhereRight() {
		arrowUp.setVisibility(View.GONE);
		arrowDown.setVisibility(View.GONE);

		// Aligns the right edge with the screen, clamped at 0 when the window is as wide as the
		// screen.
		int xpos=Math.max(0, resX - window.getWidth());
		Rect rect = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		window.setAnimationStyle(R.style.Animations_PopDownMenu_Right);
		// The top is the visible frame's top plus 48 dp on tablets or 40 dp otherwise. Example: a
		// frame top of 50 on a phone at density 1.5 gives 110.
		window.showAtLocation(mainView, Gravity.NO_GRAVITY, xpos, (int) (rect.top+(Settings.tablet?48:40)*Settings.resDensity));
	}

	/**
	 * Rebuilds the three bars from the actions list. Existing views are removed first, so calling
	 * it again does not duplicate entries. A bar is made visible only when at least one action
	 * targets it.
	 */
	public void showActions() {
		LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout mainBar = (LinearLayout)mainView.findViewById(R.id.quickpopupdialog_main_bar); 
		LinearLayout titleBar = (LinearLayout)mainView.findViewById(R.id.quickpopupdialog_title_bar);
		LinearLayout titleBarWrapper = (LinearLayout)mainView.findViewById(R.id.quickpopupdialog_title_bar_wrapper);
		LinearLayout verticalBar = (LinearLayout)mainView.findViewById(R.id.quickpopupdialog_vertical_bar); 
		mainBar.removeAllViews();
		titleBar.removeAllViews();
		verticalBar.removeAllViews();
		
		// Sizes scale with density and the int cast truncates. Example: 35 dp at density 1.5 is
		// 52.5, which becomes 52 px.
		int titleBarHeight = (int)(((Settings.tablet||Settings.lightTablet)?39:35)*Settings.resDensity);
		int titleBarButtonPadding = (int)(4*Settings.resDensity);
		
		boolean showedTitlebarAction = false;
		
		for (PopupAction action : actions) {
			if (action.getBar() == PopupAction.BAR_MAIN) {
				mainBar.setVisibility(View.VISIBLE);
				// Main-bar entries use only the drawable icon; resource and URL icons are ignored
				// here.
				View actionView = inflator.inflate(R.layout.quickpopupdialog_action_main, null);
				((TextView)actionView.findViewById(R.id.quickpopupdialog_action_title)).setText(action.getTitle());
				((TextView)actionView.findViewById(R.id.quickpopupdialog_action_title)).setTextColor(0xffEEEEEE);
	
				if (action.getIconDrawable() != null) {
					((ImageView)actionView.findViewById(R.id.quickpopupdialog_action_icon)).setImageDrawable(action.getIconDrawable());
				}
	
				if (action.getOnClickListener() != null) {
					actionView.setOnClickListener(action.getOnClickListener());
				}
				if (action.getOnLongClickListener() != null) {
					actionView.setOnLongClickListener(action.getOnLongClickListener());
				}
				actionView.setBackgroundResource(R.drawable.bar_button);
	
				mainBar.addView(actionView);
			} else if (action.getBar() == PopupAction.BAR_TITLE) {
				titleBar.setVisibility(View.VISIBLE);
				titleBarWrapper.setVisibility(View.VISIBLE);
				
				// separator line between consecutive title bar buttons
				if (!showedTitlebarAction) {
					showedTitlebarAction = true;
				} else {
					View line = new View(context);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(1, titleBarHeight);
					line.setLayoutParams(lp);
					line.setBackgroundColor(0xff555555);
					titleBar.addView(line);
					showedTitlebarAction = true;
				}
				
				// Title buttons share the bar width equally through weight 1. They use only the
				// drawable icon and the click listener; long-click listeners are not attached.
				ImageButton ib = new ImageButton(context);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, titleBarHeight);
				lp.weight = 1.0f;
				ib.setLayoutParams(lp);
				ib.setScaleType(ScaleType.FIT_CENTER);
				ib.setPadding(titleBarButtonPadding, titleBarButtonPadding, titleBarButtonPadding, titleBarButtonPadding);

				ib.setBackgroundResource(R.drawable.bar_button);
				if (action.getIconDrawable() != null) {
					ib.setImageDrawable(action.getIconDrawable());
				}
				if (action.getOnClickListener() != null) {
					ib.setOnClickListener(action.getOnClickListener());
				}

				titleBar.addView(ib);
			}
		}
		
		// Clears touched on every action so marks left by an earlier call do not cause vertical
		// entries to be skipped.
		for (int i = 0; i < actions.size(); i++) {
			actions.get(i).touched = false;
		}
		
		// vertical actions are grouped by section, each section shown once with an optional header
		String currentSection = "xxx";
		// An untouched vertical action whose section differs from the last one opens a group. The
		// inner loop then adds every vertical action of that section in list order and marks each
		// one touched. Example: entries in sections A, B, A give both A entries first, then the B
		// entry.
		for (int i = 0; i < actions.size(); i++) {
			if (actions.get(i).getBar() == PopupAction.BAR_VERTICAL) {
				verticalBar.setVisibility(View.VISIBLE);
				if (!actions.get(i).touched && !actions.get(i).getSection().equals(currentSection)) {
					currentSection = actions.get(i).getSection() ;
					// Empty sections and sections starting with "_" group their entries but get no
					// header text.
					if (!currentSection.equals("") &&
						!currentSection.startsWith("_")) {
						TextView head = new TextView(this.context) ;
						head.setText(currentSection) ;
						// The cast applies to resDensity before the multiply, so density 1.5 gives
						// 1*5 = 5 px of padding.
						head.setPadding((int)Settings.resDensity*5, (int)Settings.resDensity*5, 0, 0);
						head.setTextColor(0xffffffff);
						// Header size in sp is 21 on tablets, 18 below density 1.3 and 15
						// otherwise.
						head.setTextSize((Settings.tablet||Settings.lightTablet)?21:
											((Settings.resDensity<1.3)?18:15));
						head.setTypeface(null, Typeface.BOLD);
						verticalBar.addView(head);
					}
					for (int j = 0; j < actions.size(); j++) {
						if (!actions.get(j).getSection().equals(currentSection) ||
							!(actions.get(j).getBar() == PopupAction.BAR_VERTICAL)) {
							continue;
						}
						actions.get(j).touched = true;
						View actionView = inflator.inflate(R.layout.quickpopupdialog_action_vertical, null);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
								(int)MiscUtil.dipsToPixels(context, ((Settings.tablet||Settings.lightTablet)?45:38)));
						actionView.setLayoutParams(lp);
						
						((TextView)actionView.findViewById(R.id.quickpopupdialog_action_title)).setText(actions.get(j).getTitle());
						((TextView)actionView.findViewById(R.id.quickpopupdialog_action_title)).setTextColor(0xffEEEEEE);
						((TextView)actionView.findViewById(R.id.quickpopupdialog_action_title)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 
														((Settings.tablet||Settings.lightTablet)?19:(Settings.resDensity<1.3?17:16)));
						
						// Icon sources are tried in order: the drawable, then a non-zero resource
						// id, then a URL loaded into the UrlImageView through the activity's
						// service API.
						if (actions.get(j).getIconDrawable() != null) {
							((ImageView)actionView.findViewById(R.id.quickpopupdialog_action_icon)).setImageDrawable(actions.get(j).getIconDrawable());
						} else if (actions.get(j).getIconResource() != 0) {
							((ImageView)actionView.findViewById(R.id.quickpopupdialog_action_icon)).setImageResource(actions.get(j).getIconResource());
						} else if (actions.get(j).getIconUrl() != null) {
							((UrlImageView)actionView.findViewById(R.id.quickpopupdialog_action_icon)).setImageUrl(activity.getServiceApi(), actions.get(j).getIconUrl());
						}
			
						if (actions.get(j).getOnClickListener() != null) {
							actionView.setOnClickListener(actions.get(j).getOnClickListener());
						}
						if (actions.get(j).getOnLongClickListener() != null) {
							actionView.setOnLongClickListener(actions.get(j).getOnLongClickListener());
							actionView.setHapticFeedbackEnabled(false);
						}
			
						verticalBar.addView(actionView);
					}
				}
			}
		}
		
	}

	/**
	 * The steps run in a fixed order. prepareWindow sizes the window before the position methods
	 * read its width. The arrows are looked up before showActions and placement use them.
	 * Placement comes last because each position method calls showAtLocation. A null anchor always
	 * gets the right-hand placement.
	 */
	public void show(int showPosition) {

		prepareWindow();
		LayoutInflater inflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		MyFrameLayout mainViewWrapper = new MyFrameLayout(context) ; 
		// Settings.firmwareVersion picks which of the two layouts is inflated.
		if (Settings.firmwareVersion >= 14) {
			mainView = inflator.inflate(R.layout.quickpopupdialog_holo, null);
		} else {
			mainView = inflator.inflate(R.layout.quickpopupdialog, null);			
		}
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
																		 LayoutParams.WRAP_CONTENT) ;
		mainView.setLayoutParams(lp);
		mainView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return false;
			}
		});
		mainViewWrapper.addView(mainView) ;
		arrowUp = mainView.findViewById(R.id.quickpopupdialog_arrow_up);
		arrowDown = mainView.findViewById(R.id.quickpopupdialog_arrow_down);
		window.setContentView(mainViewWrapper);

		showActions();

		if (anchor == null || showPosition == SHOW_SOMEWHERE_RIGHT) {
			positionSomewhereRight();
		} else if (showPosition == SHOW_TOP_OR_BELOW_ANCHOR) {
			positionTopOrBelowOfAnchor();
		} else if (showPosition == SHOW_LEFT_OF_ANCHOR) {
			positionLeftOfAnchor();
		}
	}
	public void show(View anchor) {
		show(SHOW_SOMEWHERE_RIGHT);
	}

	public void dismiss() {
		window.dismiss();
	}

	public boolean isShowing() {
		// Returns false before show and after dismiss.
		return window != null && window.isShowing();
	}
	
	/**
	 * Wraps the inflated content as the popup's content view. Because dispatchKeyEvent returns
	 * true without calling super, no key event reaches mainView or its key listener.
	 */
	private class MyFrameLayout extends FrameLayout {

		public MyFrameLayout(Context context) {
			super(context);
		}

		// consumes all key events
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			return true;
		}
		
	}

}
