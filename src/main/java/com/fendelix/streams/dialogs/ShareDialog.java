/*
 * Chooses a share target and shares to it. showSelection gathers targets from ShareUtil and, when
 * a filter is set, keeps only those whose config's spingTarget equals it. If exactly one target
 * remains it shares directly; if more remain it shows a list built by ShareAdapter. Every share
 * goes through shareToTarget, where the optional callback can take over before ShareUtil shortens
 * the URL and shares. setTitle, setFilter and setOnSelectionCallback take effect only if called
 * before showSelection.
 */
package com.fendelix.streams.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.util.ShareUtil;
import com.fendelix.streams.util.ShareUtil.ShareTarget;
import com.fendelix.streams.widgets.Spinner;
import com.fendelix.streams.widgets.UrlImageView;

import java.util.LinkedList;
import java.util.List;

public class ShareDialog {

	private ShareUtil shareUtil;
	Context context;
	AbstractBaseActivity activity;
	int widgetId = 0;
	String title = null;
	Spinner updateFrequencySpinner;
	private String filter = null;
	private OnSelectionCallback onSelectionCallback = null;
	
	//======================================================================================	
	// Constructors
	//======================================================================================
	
    public ShareDialog(AbstractBaseActivity activity, ShareUtil shareUtil) 
    {
    	this.shareUtil = shareUtil;
    	this.activity = activity;
        context = activity.getApplicationContext();
    }
    
	//======================================================================================
	// Public members
	//======================================================================================
    
    public void setTitle(String title){
    	this.title = title;
    }
    
    public void setFilter(String filter){
    	this.filter = filter;
    }
    
    public void setOnSelectionCallback(OnSelectionCallback onSelectionCallback){
		this.onSelectionCallback = onSelectionCallback;
	}
     
    /**
     * Returns false only when no target passes the filter. True means a single target was shared
     * immediately or the chooser is now showing, not that the user finished sharing.
     */
    public boolean showSelection(){
    	List<ShareTarget> allTargets = shareUtil.getShareTargets();
    	final List<ShareTarget> targets = new LinkedList<ShareTarget>();
    	for (ShareTarget target: allTargets){
    		
    		if (filter != null){
	    		// With a filter set, targets lacking a config or a spingTarget are dropped as
	    		// well.
	    		if (target.shareTargetConfig == null || 
	    			target.shareTargetConfig.spingTarget == null ||
	    			!target.shareTargetConfig.spingTarget.equals(filter)){
	    			
	    			continue;
	    		}
    		}
    		targets.add(target);
    	}
    	
    	if (targets.size() == 0){
    		return false;
    	}
    	// A single match skips the chooser, and its title, and shares at once.
    	if (targets.size() == 1){
    		final ShareTarget shareTarget = targets.get(0);
    		shareToTarget(shareTarget);
    		return true;
    	}
    	
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    if (title != null){
	    	builder.setTitle(title);
	    }
	    
	    ListAdapter adapter = new ShareAdapter(activity, targets);
	    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int item) {
	    		// The clicked index equals the adapter position because the adapter and this
	    		// listener use the same targets list.
	    		final ShareTarget shareTarget = targets.get(item);
	    		shareToTarget(shareTarget);
	        }
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
	    return true;
    }
    
    private void shareToTarget(ShareTarget shareTarget){
    	// If the callback returns true it has handled the target and no sharing follows. With no
    	// callback, or when it returns false, the URL is shortened and then shared.
    	if (onSelectionCallback == null || !onSelectionCallback.onSelected(shareTarget))
    		shareUtil.shortenUrlAndThenShare(shareTarget); 		
    }

	/**
	 * List adapter over share targets using a view holder: each row is inflated once, its child
	 * views are looked up once and kept in the row's tag for reuse. The item id is simply the
	 * position.
	 */
	static class ShareAdapter extends BaseAdapter {
		
        private List<ShareTarget> items;
        private AbstractBaseActivity activity;
	    private LayoutInflater inflater;
       
        public ShareAdapter(AbstractBaseActivity activity, List<ShareTarget> items) {
            this.items = items;
            this.activity = activity;
    	    inflater = LayoutInflater.from(activity);
        }
        
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;        	
        	if (convertView == null) {
                convertView = inflater.inflate(R.layout.share_list_row, null);
                
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.share_list_row_title);
                holder.subTitleView = (TextView) convertView.findViewById(R.id.share_list_row_subtitle);
                holder.imageView = (UrlImageView)convertView.findViewById(R.id.share_list_row_image);
                
                convertView.setTag(holder);
        	}
        	else {
                holder = (ViewHolder)convertView.getTag();
        	}

        	ShareTarget shareItem = (ShareTarget)getItem(position);
            holder.titleView.setText(shareItem.title);
            
            // A recycled row may still have its subtitle hidden or visible from an earlier target,
            // so visibility is set in both branches.
            if (shareItem.subTitle == null){
            	holder.subTitleView.setVisibility(View.GONE);
            }
            else {
            	holder.subTitleView.setVisibility(View.VISIBLE);
	            holder.subTitleView.setText(shareItem.subTitle);
            }
            
            // A ready drawable takes precedence over an image URL. When loading by URL, the bitmap
            // is cleared first so a recycled row does not keep the previous target's image.
            if (shareItem.image != null){
            	holder.imageView.setImageDrawable(shareItem.image, null);
            }
            else if (shareItem.imageUrl != null){
            	holder.imageView.setImageBitmap(null);
            	holder.imageView.setImageUrl(activity.getServiceApi(), shareItem.imageUrl);
            }
            else
            	holder.imageView.setImageBitmap(null);

            return convertView;

        }
        
        static class ViewHolder {
            TextView titleView;
            TextView subTitleView;
            UrlImageView imageView;
        }

    }
        
    /**
     * Lets the caller intercept a chosen target before the default shortening and sharing.
     */
    public interface OnSelectionCallback {

    	/**
    	 * @param target
    	 * @return true if the selection was handled and no sharing should follow
    	 */
		boolean onSelected(ShareTarget target);

	} 

}
