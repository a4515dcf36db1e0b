/*
 * Shows a tutorial as a list of four downloaded images chosen per device layout, and turns taps on
 * each image into close, next, previous or error callbacks. setDataSet picks the image URLs, the
 * exact image size expected, a visible height and per-page tap rectangles in image pixels. getView
 * starts an asynchronous bitmap fetch through the service, and showImage scales the result to the
 * resolution given by setResolution, which must be set first. The touch and click listeners share
 * touchX and touchY, and the tap is mapped back to image pixels through imageResize, which is set
 * by the most recently shown image.
 */
package com.fendelix.streams.adapters;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fendelix.downloadlib.DataRequest;
import com.fendelix.streams.DownloadRequest;
import com.fendelix.streams.R;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.service.ServiceApiMisc;

public class TutorialAdapter extends BaseAdapter {
	private AbstractBaseActivity activity;
	public static final int BUTTON_CLOSE = 0;
	public static final int BUTTON_NEXT = 1;
    public static final int BUTTON_PREV = 2;
    public static final int BUTTON_ERROR = 3;
	
	public static final int SET_PHONE = 0;
	public static final int SET_TABLET_PORTRAIT = 1;
	public static final int SET_TABLET_LANDSCAPE = 2;
    
    /**
     * Indexes into one clickAreas row, which holds three rectangles as x1,y1,x2,y2 for close, next
     * and previous; the comparisons are strict, so an all-zero rectangle never matches.
     */
    private static final int CLICK_CLOSE_X1 = 0;
    private static final int CLICK_CLOSE_Y1 = 1;
    private static final int CLICK_CLOSE_X2 = 2;
    private static final int CLICK_CLOSE_Y2 = 3;
    private static final int CLICK_NEXT_X1  = 4;
    private static final int CLICK_NEXT_Y1  = 5;
    private static final int CLICK_NEXT_X2  = 6;
    private static final int CLICK_NEXT_Y2  = 7;
    private static final int CLICK_PREV_X1  = 8;
    private static final int CLICK_PREV_Y1  = 9;
    private static final int CLICK_PREV_X2  = 10;
    private static final int CLICK_PREV_Y2  = 11;
	
	public String[] images;
	/**
	 * One row per page, in the same order as images.
	 */
	private int[][] clickAreas;

	private int resX = 0;
	private int resY = 0;
	private int resSmall = 0;
	private int resLarge = 0;
	
	private int touchX = 0;
	private int touchY = 0;
	
	private ClickListener clickListener = null;
	
	/**
	 * Factor from image pixels to screen pixels, written by showImage; it is one field for every
	 * page, so taps on any page use the factor of the last image shown.
	 */
	private double imageResize = 1.0;
	/**
	 * Only this many image rows must fit on screen when the height factor is computed.
	 */
	private int visibleHeight = 0;
	/**
	 * A downloaded bitmap must match this size exactly, or showImage reports BUTTON_ERROR instead
	 * of showing it.
	 */
	private int assertImageWidth = 0;
	private int assertImageHeight = 0;
	
	public interface ClickListener {
		public void onClick(int button);
	}
	
	public TutorialAdapter(AbstractBaseActivity act, ClickListener clickListener, int dataset) {
		this.activity = act;
		this.clickListener = clickListener;
		setDataSet(dataset);
	}

	public void setResolution(int x, int y) {
		resX = x;
		resY = y;
		resSmall = Math.min(resX, resY);
		resLarge = Math.max(resX, resY);		
	}
	
	/**
	 * A value other than the three SET_ constants leaves images, sizes and click areas unchanged.
	 */
	public void setDataSet(int device) { 
		if (device == SET_PHONE) {
			images = new String[] {
					"http://resources.example/tutorial/android/2.0/phone/1.jpg",
					"http://resources.example/tutorial/android/2.0/phone/2.jpg",
					"http://resources.example/tutorial/android/2.0/phone/3.jpg",
					"http://resources.example/tutorial/android/2.0/phone/4.jpg"};
			visibleHeight = 680;
			assertImageWidth = 480;
			assertImageHeight = 852;
	
			// Example: on phone page 0 the close rectangle spans x 268 to 440 and y 400 to 500,
			// and the next rectangle spans x 345 to 441 and y 319 to 395.
			clickAreas = new int[][] {
					new int[] {268 , 400, 440 , 500 , 345, 319 , 441 , 395 , 0 , 0, 0, 0 },
					new int[] {365 , -100 , 5000 , 160 , 314, 595 , 2000 , 674 , 0 , 0, 0, 0 },
					new int[] {365 , -100 , 5000 , 160 , 327, 570 , 2000 , 664 , 0 , 0, 0, 0 }, 
					new int[] {300 , 550 , 1000 , 690 , 0, 0 , 0 , 0 , 0 , 0, 0, 0 }
			};			
		}

		if (device == SET_TABLET_LANDSCAPE) {
			images = new String[] {
					"http://resources.example/tutorial/android/2.0/tablet/l/1.jpg",
					"http://resources.example/tutorial/android/2.0/tablet/l/2.jpg",
					"http://resources.example/tutorial/android/2.0/tablet/l/3.jpg",
					"http://resources.example/tutorial/android/2.0/tablet/l/4.jpg"};
			visibleHeight = 752;
			assertImageWidth = 1280;
			assertImageHeight = 752;

			clickAreas = new int[][] {
					new int[] {945 , 395, 1030 , 495 , 884, 535 , 1015 , 580 , 0 , 0, 0, 0 },
					new int[] {940 , 455 , 1007 , 540 , 880, 580 , 995 , 623 , 863 , 623, 980, 665 },
					new int[] {950 , 475 , 1030 , 570 , 900, 605 , 1017 , 644 , 871 , 644, 990, 680 }, 
					new int[] {880 , 470 , 990 , 590 , 0, 0 , 0 , 0 , 0 , 0, 0, 0 }
			};	
		}

		if (device == SET_TABLET_PORTRAIT) {
			images = new String[] {
					"http://resources.example/tutorial/android/2.0/tablet/p/1.jpg",
					"http://resources.example/tutorial/android/2.0/tablet/p/2.jpg",
					"http://resources.example/tutorial/android/2.0/tablet/p/3.jpg",
					"http://resources.example/tutorial/android/2.0/tablet/p/4.jpg"};
			visibleHeight = 1232;
			assertImageWidth = 800;
			assertImageHeight = 1232;

			clickAreas = new int[][] {
					new int[] {700 , 660, 2000 , 768 , 646, 794 , 773 , 845 , 0 , 0, 0, 0 },
					new int[] {720 , 690 , 2000 , 799 , 665, 823 , 783 , 870 , 641 , 870, 760, 904 },
					new int[] {700 , 715 , 2000 , 812 , 658, 836 , 771 , 879 , 635 , 879, 754, 915 }, 
					new int[] {704 , 705 , 2000 , 805 , 0, 0 , 0 , 0 , 0 , 0, 0, 0 }
			};	
		}
		
	}
		
	@Override
	public int getCount() {
		// Depends on setDataSet having filled images.
		return images.length;
	}

	@Override
	public Object getItem(int i) {
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	private void setClickAreas(ImageView imgView, final int position) {
		imgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: with imageResize 1.5, a tap at (600, 675) maps to (400, 450), which
				// lies inside the phone close rectangle of page 0.
				int resizeX = (int) ((1.0/imageResize) * touchX); 
				int resizeY = (int) ((1.0/imageResize) * touchY);
				if (resizeX > clickAreas[position][TutorialAdapter.CLICK_CLOSE_X1]
				&& resizeX < clickAreas[position][TutorialAdapter.CLICK_CLOSE_X2]
				&& resizeY > clickAreas[position][TutorialAdapter.CLICK_CLOSE_Y1]
				&& resizeY < clickAreas[position][TutorialAdapter.CLICK_CLOSE_Y2]) {
					clickListener.onClick(BUTTON_CLOSE);					
				}
				// These are separate ifs, so a point inside overlapping rectangles fires more than
				// one callback.
				if (resizeX > clickAreas[position][TutorialAdapter.CLICK_NEXT_X1]
				&& resizeX < clickAreas[position][TutorialAdapter.CLICK_NEXT_X2]
				&& resizeY > clickAreas[position][TutorialAdapter.CLICK_NEXT_Y1]
				&& resizeY < clickAreas[position][TutorialAdapter.CLICK_NEXT_Y2]) {
					clickListener.onClick(BUTTON_NEXT);
				}
				if (resizeX > clickAreas[position][TutorialAdapter.CLICK_PREV_X1]
				&& resizeX < clickAreas[position][TutorialAdapter.CLICK_PREV_X2]
				&& resizeY > clickAreas[position][TutorialAdapter.CLICK_PREV_Y1]
				&& resizeY < clickAreas[position][TutorialAdapter.CLICK_PREV_Y2]) {
					clickListener.onClick(BUTTON_PREV);
				}		
			}
		});
		
		// Records the ACTION_DOWN point for the click listener above; returning false leaves the
		// event unconsumed, so the click listener still runs afterwards.
		imgView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchX = (int) event.getX();
					touchY = (int) event.getY();
				}
				return false;
			}
		});		
	}
	
	
	private void showImage(Bitmap bmp, LinearLayout container, int position) {
		int bmpW, bmpH;
		int scrW = resX;	// view on full width of device
		int scrH = resY;
		// Example on a 720x1280 screen with a phone image: wFactor 720/480 = 1.5, hFactor
		// 1280/min(852, 680) ≈ 1.88, so resize 1.5 gives 720x1278 and a left margin of 0.
		if (bmp.getWidth() == assertImageWidth && bmp.getHeight() == assertImageHeight) {
			ImageView imgView = new ImageView(activity);
			imgView.setScaleType(ImageView.ScaleType.FIT_START);
			// With no density set, the bitmap is drawn at its pixel size, so the layout size
			// computed below is the size actually shown.
			bmp.setDensity(Bitmap.DENSITY_NONE);
			float wFactor = ((float)scrW) / (float)bmp.getWidth();
			// Only the top visibleHeight rows have to fit vertically; FIT_START aligns the image
			// to the top, so anything below may extend past the screen.
			float hFactor = ((float)scrH) / (float)Math.min(bmp.getHeight(), visibleHeight);
			float wResize = Math.min(wFactor, hFactor);
			imageResize = wResize;
			bmpW = (int) (bmp.getWidth() * wResize);
			bmpH = (int) (bmp.getHeight() * wResize);
			LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(bmpW, bmpH);
			
			// add margins to center horizontally
			para.setMargins((resX - bmpW)/2, 0, 0, 0);
			imgView.setLayoutParams(para);
			imgView.setImageBitmap(bmp);
	
			setClickAreas(imgView, position);
			
			// put image into layout
			container.addView(imgView);			
		} else {
			clickListener.onClick(TutorialAdapter.BUTTON_ERROR);
		}
	}
	
	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		// The recycled view is ignored; every call builds a new layout that is filled once the
		// download returns.
		final LinearLayout linear = new LinearLayout(activity);
		linear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		linear.setGravity(14);
		
		
		final String url = images[position];
		DataRequest downloadRequest = new DataRequest(images[position]); 
		downloadRequest.setMaxRetries(1);
		downloadRequest.setTimeout(20);
		downloadRequest.setGroup(9);
		downloadRequest.setMaxDownloadsInSameGroup(3);
		downloadRequest.setPriority(10010);
		// On a cache miss a loading toast is shown, but only for pages after the first.
		downloadRequest.setReturnCacheMissMessage(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (position > 0) {
					Toast.makeText(activity, R.string.message_loading_image, Toast.LENGTH_SHORT).show();	
				}
			}
		}.obtainMessage());
		ServiceApiMisc.getBitmap(activity.getServiceApi(), new Handler() {
			@Override
			public void handleMessage(Message msg) {
				com.fendelix.streams.model.BitmapWithUrl request = ((com.fendelix.streams.model.BitmapWithUrl)msg.obj);
				// The handler may deliver a bitmap for a different URL; only a matching one is
				// shown, while a null bitmap reports an error whatever its URL.
				if (request.bitmap != null && request.url != null && request.url.equals(url)) {
					showImage(request.bitmap, linear, position);					
				}
				if (request.bitmap == null) {
					clickListener.onClick(BUTTON_ERROR);
				}
			}			
		}.obtainMessage(), images[position], false, downloadRequest.getGroup());
		
		return linear;
	}
}
