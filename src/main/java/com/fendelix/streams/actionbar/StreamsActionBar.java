/*
 * Builds and positions a custom action bar, at the top or bottom of a screen, from a queue of
 * StreamsActionItem entries. Callers fill items with add or clear and set title, stream and the
 * other public fields, then call renderActionBar. It discards and rebuilds every child view and
 * routes taps to the activity's onActionItemPressed. Once a MagicActionbarListView is registered
 * and a hide method is set for the current orientation, scroll callbacks pick a destination of
 * shown or hidden. updateAnimation then steps currentPos toward it, re-posting itself through
 * animationHandler every 30 ms until it arrives.
 */
package com.fendelix.streams.actionbar;

import android.graphics.PorterDuff.Mode;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.util.UiUtil;
import com.fendelix.streams.widgets.MagicActionbarListView;
import com.fendelix.streams.widgets.UrlImageView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Actionbar class which abstracts implementation to handle older Android devices as well
 */
public class StreamsActionBar implements MagicActionbarListView.OnPixelScrollListener {
	/** items queued for actionbar/menu */
	public List<StreamsActionItem> items = new LinkedList<StreamsActionItem>();
	/** title string to show */
	public String title = "";
	/** big title string to show*/
	public String bigTitle = "";
	/** stream whose title colour is used to draw the background */
	public Stream stream = null;
	
	/** image to show before title string */
	public int titleImage = 0; 
	/** custom view put up as the title */
	public View bigView = null;
		
	/** show and enable the "back button" button */
	private boolean backButtonEnabled = false;
	
	private boolean forceRender = false;
	
	private LinearLayout actionBarView = null;
	/** we're the bottom one */
	private boolean isBottom = false;
	/**
	 * Maps an item id to the image view built for it; a later render with the same id replaces the
	 * entry, and getView returns null for ids that never had an image.
	 */
	private Map<Integer, View> views = new HashMap<Integer, View>();
		
	boolean firstStart = true;
	public boolean dontRender = false;
	
	/**
	 * Makes the bar visible, then applies the hide method for the current orientation; as both
	 * orientation methods start at HIDE_METHOD_NONE, the call changes nothing until setHideMethod
	 * picks another.
	 */
	public StreamsActionBar(AbstractBaseActivity activity, LinearLayout actionBarView, boolean isBottom) {
		this.actionBarView = actionBarView;		
		this.isBottom = isBottom;
		this.activity = activity;
		
		actionBarView.setVisibility(View.VISIBLE);
		
		//set up hide method for the current orientation
		updateOrientationChange(!MiscUtil.isLandscape(actionBarView.getContext()));
	}
	
	public void clear() {
		synchronized (items) {
			items.clear();	
		}
	}
	
	public void add(StreamsActionItem actionItem) {
		synchronized (items) {
			items.add(actionItem);
		}
	}
	
	public void setBackButtonEnabled(boolean enable) {		
		backButtonEnabled = enable;
	}
	
	/**
	 * Linear scan under the items lock; it returns true at the first item flagged for the menu and
	 * false for an empty queue.
	 */
	public boolean hasItemsInMenu() {
		synchronized (items) {
			for (StreamsActionItem i : items) {
				if (i.useInMenu)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the first queued item with a matching id, or null when none matches.
	 */
	public StreamsActionItem getItem(int id) {
		synchronized (items) {
			for (StreamsActionItem item:items) {
				if (item.id == id)
					return item;
			}
		}
		return null;
	}
	
	
	public View getView (int id) {
		return views.get(id);
	}
	
	
	/**
	 * sets the force render flag
	 * @param force
	 */
	public void forceRender(boolean force) {
		forceRender = force;
	}
	
	public boolean getForceRender() {
		return forceRender;
	}
	
	/**
	 * any views, of any type, are iterated and click handlers added (to both clickable and non-clickable)
	 */
	private void makeAllClickable(final AbstractBaseActivity activity, View v, final int id) {
		// setOnClickListener replaces any listener the view already had, so every view in the
		// subtree reports this item's id, even views that were not clickable before.
		v.setOnClickListener(new View.OnClickListener() {									
			@Override
			public void onClick(View arg0) {
				activity.onActionItemPressed(id);			
			}
		});
		if (v instanceof ViewGroup) {
			for (int i=0;i<((ViewGroup)v).getChildCount();i++) {
				makeAllClickable(activity, ((ViewGroup)v).getChildAt(i), id);
			}				
		}
	}
	
	private AbstractBaseActivity activity = null;
	/**
	 * One listener serves every image/title button, because renderActionBar stores each button's
	 * StreamsActionItem in the view tag.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (activity != null && v.getTag() instanceof StreamsActionItem) { 
				activity.onActionItemPressed(((StreamsActionItem)v.getTag()).id);
			}
		}
	};
	
	/** separate long-click handler - the button to press is encoded in tag object */
	View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			// Returning true consumes the long press, so no normal click follows it.
			if (activity != null && v.getTag() instanceof StreamsActionItem) { 
				activity.onActionItemPressed(((StreamsActionItem)v.getTag()).longPressId);
				return true;
			} else {
				return false;
			}
			
		}
	};
	
	/** render custom views added */
	public void renderActionBar(final AbstractBaseActivity activity) {
		// When dontRender is set, the existing children stay untouched, and updateHiddenPos takes
		// barSize from the measured height instead.
		if (actionBarView == null || dontRender)
			return;
		
		// The height is reset on each render from getBarHeight; for example, 46 dp on a phone at
		// density 2 gives 92 px.
		actionBarView.getLayoutParams().height = getBarHeight();
		
			
		// The dark theme always uses a flat colour; otherwise the stream's title colour drives the
		// background, with a flat fallback when no stream is set.
		if (UserPrefs.getTheme() == UserPrefs.THEME_DARK) {
			actionBarView.setBackgroundColor(-13948117);
		} else {
			if (stream != null) {
				actionBarView.setBackgroundDrawable(UiUtil.createStreamHeaderDrawable(stream.getPrefsTitleColor(), stream));
			} else {
				actionBarView.setBackgroundColor(-13619152);
			}
		}
		// Every child is rebuilt from the current fields and items, so changes to them show only
		// after the next renderActionBar call.
		actionBarView.removeAllViews();
		
		// Only the top bar gets the title area; a bottom bar holds just the item buttons.
		if (!isBottom) {
			LinearLayout llPad = new LinearLayout(actionBarView.getContext());
			
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lp.weight = 1;
			llPad.setGravity(Gravity.CENTER_VERTICAL);
			llPad.setLayoutParams(lp);
			
			LinearLayout back = null; 
			
			// The back group exists whenever one of its three parts will be added, so the
			// back.addView calls below never run on null; a null title is the only way to leave
			// out the text.
			if ( backButtonEnabled || titleImage != 0 || title != null) {		
				back = new LinearLayout(actionBarView.getContext());
				lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				lp.leftMargin = (int)(0 * Settings.resDensity);
				back.setGravity(Gravity.CENTER_VERTICAL);
				back.setBackgroundResource(R.drawable.bar_button);			
				back.setLayoutParams(lp);
				back.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View arg0) {
						activity.onActionItemPressed(android.R.id.home);
					}
				});
			}
			
			if (backButtonEnabled) {
				ImageView arrowImg = new ImageView(actionBarView.getContext());
				arrowImg.setImageResource(R.drawable.icon_back);
				arrowImg.setPadding((int)(3 * Settings.resDensity), (int)(0 * Settings.resDensity), (int)(0 * Settings.resDensity), 0);
				lp = new LayoutParams(LayoutParams.WRAP_CONTENT, (int)( 23 * Settings.resDensity));			
				arrowImg.setLayoutParams(lp);
				back.addView(arrowImg);
			}
			
			if (titleImage != 0) {
				ImageView img = new ImageView(actionBarView.getContext());
				// The left padding is dropped when the back arrow is present, so the image sits
				// right after it.
				img.setPadding(backButtonEnabled?0:(int)(5 * Settings.resDensity), (int)(5 * Settings.resDensity), 0, (int)(5 * Settings.resDensity));				
				img.setImageResource(titleImage);
				img.setScaleType(ScaleType.FIT_START);
				back.addView(img);
			}
			
			if (title != null) {
				TextView tv = new TextView(actionBarView.getContext());
				tv.setText(title);
				tv.setPadding((int)(5 * Settings.resDensity), 0, (int)(5 * Settings.resDensity), 0);
				// Text size in sp: 19 on phones, and 22 when either tablet flag is set.
				tv.setTextSize((!Settings.tablet && !Settings.lightTablet)?19:22);
				tv.setTextColor(-1);
				tv.setShadowLayer(1, 0, 0, 0x88000000);
				tv.setSingleLine();
				tv.setEllipsize(TruncateAt.END);
				tv.setTypeface(Typeface.create("sans-serif-light", 0));
				back.addView(tv);
			}
			
			if (back != null)
				llPad.addView(back);
			
			if (bigView != null) {
				// A View can have only one parent, so bigView is detached from the previous
				// render's container before it is added again.
				if (bigView.getParent() != null) {
					((ViewGroup)bigView.getParent()).removeView(bigView);
				}
				llPad.addView(bigView);
			}
			
			actionBarView.addView(llPad);
		}
		
		//custom action views
		Iterator<StreamsActionItem> iter = items.iterator();
		StreamsActionItem item;
		// Custom action views are added in this first pass and image/title buttons in a second, so
		// all custom views come before any button, whatever the queue order.
		while(iter.hasNext()) {		
			item = iter.next();
			
			if (item.actionView != null) {
				LinearLayout wrapper = new LinearLayout(actionBarView.getContext());
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				lp.weight = 1;
				wrapper.setLayoutParams(lp);
				wrapper.setGravity(Gravity.CENTER_VERTICAL);
				
				makeAllClickable(activity, item.actionView, item.id);
				
				if (item.actionView.getParent() != null
						&& item.actionView.getParent() instanceof ViewGroup) {
					((ViewGroup)item.actionView.getParent()).removeView(item.actionView);
				}
				wrapper.addView(item.actionView);
				actionBarView.addView(wrapper);
			}
		}
		
		//image / title buttons
		iter = items.iterator();
		// Buttons get a 55 x 45 dp image cell; a slim item uses 0.6 of the width, so a 110 px cell
		// becomes 66 px.
		int imageViewHeight = (int) MiscUtil.dipsToPixels(actionBarView.getContext(), 45);		
		int imageViewWidth = (int) MiscUtil.dipsToPixels(actionBarView.getContext(), 55);		
		while(iter.hasNext()) {
			item = iter.next();
			
			// Items with a custom view were handled above, and items not flagged for the bar are
			// skipped here even if they appear in the menu.
			if (item.actionView == null && item.useInBar) {
				LinearLayout imageButton = new LinearLayout(actionBarView.getContext());
				
				imageButton.setTag(item); //so clicks can tell which ActionItem was pressed
				imageButton.setOnClickListener(onClickListener);
				// Long-click is wired only for positive ids, so the default of 0 leaves long
				// presses unhandled.
				if (item.longPressId > 0) {
					imageButton.setOnLongClickListener(onLongClickListener);
				}
				imageButton.setBackgroundResource(R.drawable.bar_button);			
				
				if (isBottom) {
					//bottom bar buttons are weighted
					LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER_HORIZONTAL;			
					imageButton.setGravity(Gravity.CENTER_HORIZONTAL);
					// Every bottom button gets the same weight, so they split the width evenly;
					// with 4 queued items each weight is 0.25.
					lp.weight = (float)1 / (float)items.size();
					imageButton.setLayoutParams(lp);
				}
				// An image is added only when the item has a positive resource id or a URL; when
				// both are set, the resource wins.
				if (item.imageResource > 0 || item.imageUrl != null) {
					UrlImageView imageView = new UrlImageView(actionBarView.getContext()); 
					imageView.setMaxWidth((int)(32 * Settings.resDensity));
					imageView.setMaxHeight((int)(32 * Settings.resDensity));
					imageView.setScaleType(ScaleType.CENTER);
					
					LayoutParams params = new LayoutParams(item.slim?(int)(imageViewWidth * 0.6):imageViewWidth, imageViewHeight);

					imageView.setLayoutParams(params);
					
					if (item.tint)
				    	imageView.setColorFilter(-1, Mode.SRC_ATOP); //make everything white
				     
					if (item.imageResource > 0) {
						imageView.setImageResource(item.imageResource);											
						imageView.setScaleType(ScaleType.CENTER);
						imageView.setPadding(0, 0, 0, 0);
					} else if (item.imageUrl != null) {
						// URL images load through the activity's service API, are scaled to fit
						// inside, and get 8 dp padding on every side, while resource images are
						// centred without padding.
						imageView.setImageUrl(activity.getServiceApi(), item.imageUrl); 
						imageView.setScaleType(ScaleType.CENTER_INSIDE);
						imageView.setPadding((int)(8*Settings.resDensity), (int)(8*Settings.resDensity), (int)(8*Settings.resDensity), (int)(8*Settings.resDensity));
					}
					
					views.put(item.id, imageView);
					imageButton.addView(imageView);
				}
				
				if (item.showTitleInBar) {
					TextView title = new TextView(actionBarView.getContext());
					// The label prefers barTitle and falls back to menuTitle, upper-cased; one of
					// the two must be non-null when showTitleInBar is set.
					title.setText(item.barTitle == null ? item.menuTitle.toUpperCase(): item.barTitle.toUpperCase());
					title.setTextSize(16);
					title.setTextColor(-1);
					LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, imageViewHeight);
					lp.gravity = Gravity.CENTER_VERTICAL;			
					title.setGravity(Gravity.CENTER_VERTICAL);
					title.setLayoutParams(lp);
					title.setPadding(0, 0, (int)MiscUtil.dipsToPixels(actionBarView.getContext(), 10), 0);					
					imageButton.addView(title);
					
					//vertical separator line
		        	View v = new View(actionBarView.getContext());	        	
					// A 1 px wide divider half the cell height follows each titled button, for
					// example 45 px for a 90 px cell.
					LayoutParams lpl = new LayoutParams(1, (int)(imageViewHeight * 0.5));
					lpl.gravity = Gravity.CENTER_VERTICAL;			
		        	v.setLayoutParams(lpl);
		        	v.setBackgroundColor(-10066330);		        	
					imageButton.addView(v);
				}
				
				actionBarView.addView(imageButton);
			}
		}
	}
	
	public static int getBarHeight() {
	    // Returns 46 dp on phones and 56 dp when either tablet flag is set, truncated to whole
	    // pixels; at density 1.5 that is 69 or 84 px.
	    return (!Settings.tablet && !Settings.lightTablet)?(int)(46 * Settings.resDensity):(int)(56 * Settings.resDensity);	    
	}
	
	
	
	//support for moving the bar out of the way while the list scrolls
	
	private MagicActionbarListView magicActionbarListView = null;
	public static final int HIDE_METHOD_NONE = 0;		//never hide
	/**
	 * SCROLL_DOWN takes shown or hidden from onPixelScroll's listEnd argument. WHILE_SCROLL hides
	 * while the list scrolls and shows once it is idle. PIN_TOP jumps straight to hiddenPos with
	 * no easing, so a top bar moves with the content: scrollPos 30 puts it at -30.
	 */
	public static final int HIDE_METHOD_SCROLL_DOWN = 1; 
	public static final int HIDE_METHOD_WHILE_SCROLL = 2;
	public static final int HIDE_METHOD_PIN_TOP = 3;
	
	private int currentPos = 0;			//current y-pos
	private int destinationPos = 0;		//desired position, -1 means hidden
	private int currentDestinationPos = 0;	//latched destination pos
	/**
	 * This is the furthest the bar may move, as a negative offset; updateHiddenPos recomputes it.
	 */
	private int hiddenPos=0;
	/**
	 * True while an animation message is queued, so at most one is pending at a time.
	 */
	private boolean sentAnimationMessage = false;
	/**
	 * Read once when the object is built; updateHiddenPos may later replace it with the measured
	 * height.
	 */
	private int barSize = getBarHeight();
	
	private int screenHeight = -1; 	//height of the list view, from onPixelScroll

	public void registerMagicActionbarListView(MagicActionbarListView listView) {		
		// Moves the scroll listener from any previous list to the new one. The listener is
		// attached only when some orientation has a hide method, and the destination is then reset
		// to shown with direction -1.
		if (magicActionbarListView != null && magicActionbarListView != listView) {
			magicActionbarListView.delOnPixelScrollListener(this);
		}
		
		magicActionbarListView = listView;
		if (hideMethodLandscape != HIDE_METHOD_NONE || hideMethodPortrait != HIDE_METHOD_NONE) {
			if (listView != null) {
				magicActionbarListView.addOnPixelScrollListener(this);
			}
			
			//reset destination to shown
			updateDestinationForHideScrollDown(0, 1, -1);
		}
	}
	
	boolean forceSmoothShowAnimation = false;
	
	public void forceSmoothShowAnimation(boolean enable) {
		// Hidden now means exactly -barSize. The destination becomes shown and one step runs;
		// while enabled, the scroll-down rule also keeps the destination at 0.
		forceSmoothShowAnimation = enable;
		updateHiddenPos();
		if (enable) {		
			destinationPos = 0;
		}
		updateAnimation();
	}
	private int hideMethodPortrait = HIDE_METHOD_NONE;
	private int hideMethodLandscape = HIDE_METHOD_NONE;
	private int hideMethod = HIDE_METHOD_NONE;
	
	public void setHideMethod(int hideMethod, boolean portrait) {
		if (portrait) {
			hideMethodPortrait = hideMethod;
		} else {
			hideMethodLandscape = hideMethod;
		}
		
		// The new method takes effect at once only if it was set for the current orientation. In
		// portrait, isLandscape is false, so portrait=true applies now, while portrait=false waits
		// for the next orientation change.
		if (MiscUtil.isLandscape(actionBarView.getContext()) != portrait) {
			updateOrientationChange(portrait);
		}
	}
	
	private int scrollPos = 0;
		
	/**
	 * called when the list scrolls, moves the action bar according to the hide method
	 */
	@Override
	public void onPixelScroll(int pixelPos, int firstVisible, int listEnd) {
		// scrollPos is kept even when hiding is off, because updateHiddenPos uses it to cap how
		// far a top bar can slide.
		scrollPos = pixelPos;
		if (hideMethod != HIDE_METHOD_NONE) {			
			updateHiddenPos();
			
			// The list height is cached for the bottom bar's pre-API-11 positioning and for
			// updateAnimation's guard against an unmeasured list.
			screenHeight = magicActionbarListView.getHeight();
			
			// For scroll-down hiding, listEnd acts as the direction: 1 hides, -1 shows, and any
			// other value keeps the current destination.
			if (hideMethod == HIDE_METHOD_SCROLL_DOWN) {
				updateDestinationForHideScrollDown(pixelPos, firstVisible, listEnd);
			}
			updateAnimation();
		}
		
	}

	@Override
	public void onPixelScrollStateChanged(AbsListView view, int scrollState) {
		if (hideMethod == HIDE_METHOD_WHILE_SCROLL) {
			updateDestinationForHideWhileScrolling(scrollState);
			updateAnimation();
		}
	}
	
	/**
	 * 
	 * @param portrait
	 */
	public void updateOrientationChange(boolean portrait) {
		int newHideMethod = portrait ? hideMethodPortrait : hideMethodLandscape;
		if (newHideMethod != hideMethod) {
			// After a change, the list is registered again, so the listener is added if a hide
			// method is now set and the destination resets to shown; then hiddenPos and the
			// position are recomputed.
			hideMethod = newHideMethod;
			
			//force latest hide method
			if (magicActionbarListView != null) {
				registerMagicActionbarListView(magicActionbarListView);
			}
			
			updateHiddenPos();
			
			updateAnimation();
		}
	}
	
	
	//sets hiddenPos and returns true if value has changed
	private boolean updateHiddenPos() {
		// Measured heights of 2 px or less are ignored, so barSize keeps its previous value until
		// a larger one is seen.
		if (dontRender && actionBarView.getMeasuredHeight() != barSize && actionBarView.getMeasuredHeight() > 2) {
			barSize = actionBarView.getMeasuredHeight();
		}
		// For a top bar the limit is the scroll distance, capped one pixel past the bar height:
		// barSize 92 with scrollPos 30 gives -30, and with scrollPos 200 gives -93. A bottom bar
		// stops 2 px short of fully hidden.
		int newHiddenPos = forceSmoothShowAnimation? -barSize : (isBottom? -barSize + 2 : Math.max(-scrollPos, -barSize - 1));
		boolean changed = false;
		if (newHiddenPos != hiddenPos) {
			hiddenPos = newHiddenPos;
			changed = true;
		}
		return changed;
	}
	
	private void updateDestinationForHideWhileScrolling(int scrollState) {
		// A scroll state of -1 leaves the destination unchanged.
		if (scrollState != -1) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				destinationPos = 0;
			} else {
				destinationPos = -1;
			}
		}		
	}
	/**
	 * direction: 1 = hide, -1 = show
	 * @param magicViewPos
	 * @param magicViewLast
	 * @param direction
	 */
	private void updateDestinationForHideScrollDown(int magicViewPos, int magicViewLast, int direction) {
		// forceSmoothShowAnimation takes priority and keeps the bar shown; direction values other
		// than 1 and -1 leave destinationPos as it was.
		if (forceSmoothShowAnimation) {
			destinationPos = 0;
		} else if (direction == 1) {
			destinationPos = -1;
		} else if (direction == -1) {
			destinationPos = 0;
		}
	}
	
	long animationLastUpdate = 0;
	/**
	 * Moves the actionbar one step towards its destination and schedules the next step if needed.
	 * 
	 * @return true if there is still animation to be done
	 */
	private boolean updateAnimation () {	
		// A bottom bar is not moved until the list height is known, because the pre-API-11 path
		// positions it from screenHeight.
		if (isBottom && screenHeight < 2) {
			return false;
			
		}
		long time = 1;
		// A new destination restarts the timing with a 1 ms step time, so the first step is small;
		// later steps scale with the milliseconds since the previous one.
		if (currentDestinationPos != destinationPos) {
			currentDestinationPos = destinationPos; 
			time = 1;
			animationLastUpdate = System.currentTimeMillis();
		} else {
			long currentTime = System.currentTimeMillis();
			time = currentTime - animationLastUpdate;		
			animationLastUpdate = currentTime;
		}
		
		// destinationPos -1 stands for hidden and resolves to hiddenPos; 0 means fully shown.
		int destPos = currentDestinationPos == -1? hiddenPos : currentDestinationPos;
		
		int newPos = currentPos;
		if (hideMethod == HIDE_METHOD_NONE) {
			newPos = destPos; 
		} else if (hideMethod == HIDE_METHOD_PIN_TOP) { 
			destPos = hiddenPos;
			newPos = destPos;
		} else if (currentPos != destPos) {
			// Each step covers a fifth of the remaining distance per 20 ms elapsed, with a minimum
			// of 1 px. From 0 toward -93 after 30 ms, the step is int(93 / 5 * 1.5) = 27, giving
			// -27. On the first step after a new destination, int(0.93) is raised to 1.
			int step = (int)Math.max(1, (Math.abs((double)currentPos - (double)destPos)/5.0 * ((double)time / 20.0)));
			// Clamping to 0 keeps the bar from moving past its shown position, and the check below
			// snaps to hiddenPos instead of overshooting it.
			newPos = Math.min(0, destPos > currentPos? currentPos + step : currentPos - step);
			if (newPos < hiddenPos) {
				destPos = hiddenPos;
				newPos = destPos;
			}
		}
		
		// setTranslationY exists from API 11 on; older versions move the view with
		// offsetTopAndBottom.
		if (Settings.firmwareVersion >= 11) {
			if (newPos != currentPos) {				
				// The offset is negated for the bottom bar, so a negative position pushes it down
				// off the screen.
				actionBarView.setTranslationY(isBottom? -newPos:newPos);
			}
		} else {
			if (newPos != currentPos) {
				actionBarView.invalidate();
				// offsetTopAndBottom is relative, so subtracting the current top turns the
				// absolute target into a delta; a bottom bar's target is measured from
				// screenHeight.
				actionBarView.offsetTopAndBottom((isBottom? screenHeight - barSize - newPos: newPos) - actionBarView.getTop());
				// On old versions the bar is set to GONE within 2 px of fully hidden, which
				// matches the bottom bar's hiddenPos of -barSize + 2.
				if (newPos <= -barSize + 2) {
					actionBarView.setVisibility(View.GONE);
				} else {
					actionBarView.setVisibility(View.VISIBLE);
				}
			}
		}
		currentPos = newPos;
		
		if (newPos != destPos) {
			//still need to animate, set a message to fire off to draw again
			if (!sentAnimationMessage) {
				// The handler clears this flag before stepping again, which lets that step queue
				// the next message 30 ms later.
				sentAnimationMessage = true;
				animationHandler.sendEmptyMessageDelayed(1, 30);
			}
			return true;
		}
		return false;
	}

	/** runs the next animation step */
	Handler animationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A message is acted on only while the flag is set.
			if (sentAnimationMessage) {
				sentAnimationMessage = false;
				updateAnimation();							
			}
		}
	};
	
	
}
