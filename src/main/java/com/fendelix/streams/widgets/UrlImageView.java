/*
 * Shows an image that may come from a URL, taken from ImageCache when present and otherwise
 * requested through ServiceApiMisc.getBitmap. The url field is what the view currently expects:
 * every set call updates it and marks any pending request invalid, and the shared handler shows a
 * downloaded bitmap only while its URL still matches. Public flags turn on blur, a fade-in and the
 * dropping of layout requests.
 */
package com.fendelix.streams.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.fendelix.streams.Downloader;
import com.fendelix.streams.caches.ImageCache;
import com.fendelix.streams.model.BitmapWithUrl;
import com.fendelix.streams.service.ServiceAction;
import com.fendelix.streams.service.ServiceApi;
import com.fendelix.streams.service.ServiceApiMisc;
import com.fendelix.streams.util.UiUtil;

import java.lang.ref.WeakReference;

public class UrlImageView extends ImageView {

    /**
     * URL of the image shown or awaited; null after a resource or a null URL, so no downloaded
     * bitmap matches.
     */
    private String url = null;

    boolean hasBitmap = false;
    public boolean blur = false;
    /**
     * Time of the first draw; the fade-in is only allowed once the view has been drawn.
     */
    long firstDrawTimestamp = 0;
    boolean showAnimation = false;
    private Handler handler = null;
    /**
     * Held weakly so this view does not keep a dropped request reachable.
     */
    WeakReference <ServiceAction> currentServiceAction = null;

    private boolean fixedSizeHackActive = false;
    public boolean fixedSizeHack = false;
    int oldWidth = 0;

    public UrlImageView(Context context) {
        super(context);
    }

    public UrlImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

     public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
     }

    @Override
    public void onDraw(Canvas canvas) {
        if (firstDrawTimestamp == 0) {
            firstDrawTimestamp = System.currentTimeMillis();
        }
        super.onDraw(canvas);
    }

    @Override
    public void setImageResource(int resid) {
        url = null;
        blockLayoutIfPossible();
        super.setImageResource(resid);
        invalidateCurrentServiceAction();
    }

    @Override
    public void setImageBitmap(Bitmap bmp) {
        setImageBitmap(bmp, null);
    }

    public void setImageBitmap(Bitmap bmp, String url) {
        this.url = url;
        // Blurring needs a bitmap with a known config; one without is shown unblurred.
        if (blur && bmp!=null && bmp.getConfig()!=null){
            Bitmap b = UiUtil.fastblur(bmp,2);
            blockLayoutIfPossible();
            super.setImageBitmap(b);
        } else {
            blockLayoutIfPossible();
            super.setImageBitmap(bmp);
        }
        // The fade-in runs only when enabled, the view had no bitmap before and it has already
        // been drawn, so an image set before the first draw appears without animation.
        if (showAnimation && !hasBitmap && firstDrawTimestamp > 0 && firstDrawTimestamp < System.currentTimeMillis() ) {
            showAnimation();
        }
        if (bmp!=null) {
            hasBitmap = true;
        } else {
            hasBitmap = false;
        }
        invalidateCurrentServiceAction();
    }

    public void setImageDrawable(Drawable drawable, String url) {
        this.url = url;
        invalidateCurrentServiceAction();
        blockLayoutIfPossible();
        super.setImageDrawable(drawable);
    }

    public void showAnimation(){
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(300);
        this.startAnimation(anim);
    }

    public void setImageUrl(ServiceApi serviceApi, String setUrl) {
        setImageUrl(serviceApi,setUrl,false);
    }

    public void setImageUrl(ServiceApi serviceApi, String setUrl, boolean highPrio) {
        if (setUrl==null) {
            setImageBitmap(null, (String) null);
            invalidateCurrentServiceAction();

        } else {
            // A request is skipped only when the same URL already shows a bitmap; the same URL
            // with no bitmap yet is requested again.
            if(this.url==null || !this.url.equals(setUrl) || !hasBitmap) {
                this.url = setUrl;
                Bitmap cachedBitmap = ImageCache.getBitmapFromCache(this.url);
                if (cachedBitmap!=null) {
                    setImageBitmap(cachedBitmap, url);

                } else {
                    // Clearing the image first invalidates the earlier request while keeping the
                    // new URL, so only the new download is accepted.
                    setImageBitmap(null, this.url);
                    currentServiceAction = new WeakReference<ServiceAction>(ServiceApiMisc.getBitmap(serviceApi, getReturnMessage(), this.url, false, Downloader.CLASS_VISIBLE_IMAGE));
                }
            }
        }
    }

    private void invalidateCurrentServiceAction() {
        if (currentServiceAction!=null) {
            ServiceAction currentAction = currentServiceAction.get();
            if (currentAction!=null) {
                currentAction.invalid = true;
            }
        }

    }

    public Message getReturnMessage(){
        if (handler==null) {
            // Created once, on the calling thread's looper, and reused for every request.
            handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    BitmapWithUrl r = (BitmapWithUrl)msg.obj;
                    // Replies for an older URL, or without a bitmap, are dropped.
                    if (r.bitmap!=null && r.url != null && url!=null && r.url.equals(url)) {
                        setImageBitmap(r.bitmap, url);

                    }
                }
            };
        }
        return handler.obtainMessage();
    }

    private void blockLayoutIfPossible() {
        // Layout blocking is disabled.
    }

    public void requestLayout() {


        // With fixedSizeHack set, this view's own layout requests are dropped, so a new image does
        // not trigger a relayout.
        if (!fixedSizeHack)
        super.requestLayout();
    }

}
