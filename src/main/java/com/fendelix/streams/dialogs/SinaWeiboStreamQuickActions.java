/*
 * Builds and shows a popup of actions for the header of a Sina Weibo stream: posting a new status,
 * opening the list of followed users, and adding those default Sina Weibo streams that the user
 * has not added yet. The constructor only stores the activity and the stream. show creates the
 * QuickPopupDialog, fills it through updatePopup and then opens it, so updatePopup depends on show
 * having set qa and context first. Each action's click listener dismisses the popup before it does
 * its work.
 */
package com.fendelix.streams.dialogs;

import android.content.Context;
import android.view.View;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.actionpopup.PopupAction;
import com.fendelix.streams.actionpopup.QuickPopupDialog;
import com.fendelix.streams.activities.MainActivity;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.SocialMe;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.providers.Providers;
import com.fendelix.streams.providers.SocialProvider;
import com.fendelix.streams.service.ServiceApiStreams;

/**
 * Quick-actions dialog for Sina Weibo streams.
 */
public class SinaWeiboStreamQuickActions
{
	/**
	 * Created anew on every call to show; the click listeners reach the popup through this field
	 * so they can dismiss it.
	 */
	QuickPopupDialog qa;
	private MainActivity activity;
	/** the stream which the actions can apply to */
	private Stream	stream = null;
	
	private View anchor;
	private Context context;
	
	/**
	 * Create a new action dialog for the given stream. Use the "show" method to open the
	 * dialog.
	 * 
	 * @param activity
	 * @param stream
	 */
	public SinaWeiboStreamQuickActions(MainActivity activity, Stream stream)
	{
		super();
		this.activity = activity;
		
		this.stream = stream;
	}
	
	/** Show the quick-actions dialog for a stream header */
	public void show(Context context,View anchor)
	{
		// The popup is 260 wide on tablets or on screens with density below 1.3, and 230
		// otherwise.
		qa = new QuickPopupDialog(activity,context, anchor, 
				(Settings.tablet||Settings.lightTablet||Settings.resDensity<1.3)?260:230);
		// Must be set before updatePopup runs, because the default stream titles are looked up
		// with this context.
		this.context=context;
		this.anchor=anchor;
		updatePopup();
		qa.show(3);
	}
	
	private void updatePopup()
	{
		// Clearing first means that rebuilding the popup never leaves duplicate actions behind.
		qa.clearActions();
	
		AnimatedSearchInStreamDialog.shouldShowInline();
		
		// Social Provider
		SocialProvider		socialProvider	= null;
		Credential			credential		= null;
		// The provider and credential are looked up only for social streams. For any other stream
		// both stay null, which hides the status and followed-users actions.
		if (stream.isSocial())
		{
			socialProvider = Providers.getSocialProvider(stream.type);
			credential = stream.getCredentials(null);
		}
		
		// post a new status
		if (socialProvider != null && stream.supportsUpdateSocialStatus() && credential != null)
		{
			final PopupAction statusAction = new PopupAction();
			statusAction.setIcon(activity.getResources().getDrawable(R.drawable.ic_pen_in_box));
			statusAction.setTitle("发表新微博");
			statusAction.setBar(3);
			
			statusAction.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					qa.dismiss();
					// The provider is looked up again at click time, and nothing is opened if none
					// is found for the stream type.
					SocialProvider socialProvider = Providers.getSocialProvider(stream.type);
					if (socialProvider != null)
					{
						socialProvider.UIopenTextEditorForStatusUpdate(activity, stream, "", SocialProvider.POST_TYPE_STATUS);
					}
				}
			});
			qa.addAction(statusAction);
		}
		
		
		// view all followed users
		if (socialProvider != null)
		{
			if (credential != null)
			{
		        final PopupAction statusAction = new PopupAction();
		        statusAction.setIcon(activity.getResources().getDrawable(R.drawable.ic_twofaces));
		        statusAction.setTitle("全部关注");
		        statusAction.setBar(3);

		        statusAction.setOnClickListener(new View.OnClickListener()
		        {
			        @Override
			        public void onClick(View v)
			        {
				        qa.dismiss();
		                // The list opens only when the stream has a SocialMe. Its name becomes the
		                // screen name, and the "infoList" mode gives a dialog with only a Close
		                // button.
		                SocialMe me = stream.getSocialMe();
		                if (me != null) {
		                	String name = me.getName();
		                	SocialListOfUsersDialog d = new SocialListOfUsersDialog(activity, stream,
		                			"infoList", name);
		                	d.show(activity);
		                }
			        }

		        });
		        qa.addAction(statusAction);
			}
		}
		
		
		// add the Sina Weibo streams the user does not have yet
		for (long id = 0; id <= 6; id++)
		{
			if (id == 5 || id == 4)
				continue;
			
			final Stream addStream = new Stream(id, "sinaweibo", "");
			// An add action appears only for a supported id whose identifier is not yet registered
			// in StreamsApplication.
			if (addStream.isSupported())
			{
				if (StreamsApplication.getStream(addStream.getIdentifier()) == null)
				{
					final PopupAction addStreamAction = new PopupAction();
					String shortTitle = Stream.getDefaultTitle(context, addStream.type, addStream.id);
					// Only the text after the first dash is kept and trimmed. For example, "A - B"
					// becomes "B", and a title without a dash stays as it is.
					if (shortTitle.contains("-"))
					{
						shortTitle = shortTitle.substring(shortTitle.indexOf("-") + 1);
						shortTitle = shortTitle.trim();
					}
					addStreamAction.setTitle(shortTitle);
					addStreamAction.setIcon(this.activity.getResources().getDrawable(R.drawable.ic_add));
					addStreamAction.setBar(3);
					
					addStreamAction.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							qa.dismiss();
							ServiceApiStreams.addStream(activity.getServiceApi(), addStream, true);
						}
					});
					
					qa.addAction(addStreamAction);
				}
			}
			
		}
		
	}
	
	/**
	 * Show the quick-actions dialog on a given view.
	 * 
	 * @param view
	 */
	public void show(View view)
	{
		// Uses the view as the anchor and takes the context from it.
		show(view.getContext(), view);
	}
}
