/*
 * Builds the general quick-actions popup for a stream header, offering delete, share, edit, mark
 * as read, card resize, refresh, search and, with advanced features, clear. Each action appears
 * only when the stream qualifies for it. show creates the QuickPopupDialog, fills it through
 * updatePopup and opens it. Most click listeners dismiss the popup and call a private helper that
 * hands the work to ServiceApiStreams, a dialog or an activity. Resize is the exception: it keeps
 * the popup open, rebuilds the actions so the resize icon and the next size match the new size,
 * and shows them again.
 */
package com.fendelix.streams.dialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;

import java.util.regex.Matcher;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.actionpopup.PopupAction;
import com.fendelix.streams.actionpopup.QuickPopupDialog;
import com.fendelix.streams.activities.MainActivity;
import com.fendelix.streams.activities.SearchInStreamActivity;
import com.fendelix.streams.activities.StreamStudioActivity;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.providers.Providers;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.util.ShareUtil;

/**
 * Quick-actions dialog for streams.
 * 
 */
public class StreamQuickActions
{
	/**
	 * Set by show; updatePopup, the listeners and resize all use this same popup instance.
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
	public StreamQuickActions(MainActivity activity, Stream stream)
	{
		super();
		this.activity = activity;
		
		this.stream = stream;
	}
	
	/** Show the quick-actions dialog for a stream header */
	public void show(Context context,View anchor)
	{
		// The width is 260 on tablets or at densities below 1.3, and 230 otherwise.
		qa = new QuickPopupDialog(activity,context, anchor, 
				(Settings.tablet||Settings.lightTablet||Settings.resDensity<1.3)?260:230);
		this.context=context;
		this.anchor=anchor;
		updatePopup();
		qa.show(3);
	}
	
	private void updatePopup()
	{
		// This is needed because resize calls updatePopup on a popup that is already open; without
		// it the actions would be added twice.
		qa.clearActions();
	
		/* The search button is only offered when the search is not shown inline. */
		final boolean PERFORM_INLINE_SEARCH = AnimatedSearchInStreamDialog.shouldShowInline();
		
		// Social credential
		Credential			credential		= null;
		// The credential is looked up only for social streams and stays null for the others; it
		// decides whether mark as read is offered.
		if (stream.isSocial())
		{
			Providers.getSocialProvider(stream.type);
			credential = stream.getCredentials(null);
		}
		
		
		// delete
		final PopupAction deleteAction = new PopupAction();
		deleteAction.setBar(2);
		deleteAction.setTitle(activity.getString(R.string.streamaction_delete));
		deleteAction.setIcon(this.activity.getResources().getDrawable(R.drawable.ic_delete));
		
		deleteAction.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				qa.dismiss();
				delete();
			}
		});
		qa.addAction(deleteAction);
		
		// share
		if (Stream.isSupported(stream.id, stream.type) && !Stream.isSocial(stream.type)
				&& stream.id != -1L
				&& (!stream.type.equals("merged") || stream.get("shortenedid") != null))
		{
			final PopupAction shareAction = new PopupAction();
			shareAction.setIcon(activity.getResources().getDrawable(R.drawable.ic_share));
			shareAction.setTitle(activity.getString(R.string.streamaction_share));
			shareAction.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					qa.dismiss();
					share();
				}
			});
			shareAction.setBar(2);
			
			qa.addAction(shareAction);
		}
		
		
		// edit
		if (Stream.isSupported(stream.id, stream.type))
		{
			final PopupAction editAction = new PopupAction();
			editAction.setTitle(activity.getString(R.string.streamaction_edit));
			editAction.setIcon(this.activity.getResources().getDrawable(R.drawable.ic_mix));
			editAction.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					qa.dismiss();
					edit();
				}
			});
			editAction.setBar(3);
			qa.addAction(editAction);
		}
		
        // Social streams offer mark as read only when they have credentials, while non-social
        // streams need only to be supported.
        if (Stream.isSupported(stream.id, stream.type)
                && (!stream.isSocial() || credential != null))
        {
                final PopupAction markReadAction = new PopupAction();
                markReadAction.setTitle(activity.getString(R.string.streamaction_mark_as_read));
                markReadAction.setIcon(activity.getResources().getDrawable(
                        R.drawable.ic_menu_view));
                markReadAction.setOnClickListener(new View.OnClickListener()
                {
                        @Override
                        public void onClick(View v)
                        {
                                qa.dismiss();
                                markAsRead();
                        }
                });
                markReadAction.setBar(3);
                qa.addAction(markReadAction);
        }
		
		
		
		final int currentSize = stream.getPrefsCardSize();
		
		/* new size: 100->200->300->100->... */
		final int newSize;
		// Any size other than 100 or 200, including unexpected values, goes back to 100.
		if (currentSize == 100)
			newSize = 200;
		else if (currentSize == 200)
			newSize = 300;
		else
			newSize = 100;
		
		final PopupAction resizeAction = new PopupAction();
		
		final Drawable resizeDrawable;
		// The icon shows the current size, not the next one. For example, at size 200 the icon is
		// resize_medium while a click sets 300.
		if (currentSize == 100)
			resizeDrawable = activity.getResources().getDrawable(R.drawable.resize_small);
		else if (currentSize == 200)
			resizeDrawable = activity.getResources().getDrawable(R.drawable.resize_medium);
		else
			resizeDrawable = activity.getResources().getDrawable(R.drawable.resize_large);
		
		
		resizeAction.setIcon(resizeDrawable);
		resizeAction.setBar(3);
		resizeAction.setTitle(activity.getString(R.string.streamaction_resize));
		final int newCardSize = newSize;
		resizeAction.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Unlike the other actions, this does not dismiss the popup, so the user can keep
				// cycling through sizes.
				resize(newCardSize);
			}
		});
		
		qa.addAction(resizeAction);
		
		
		
		// refresh
		if (stream.isUpdateable())
		{
			boolean supported = true;
			// A social stream without credentials gets no refresh action.
			if (Stream.isSocial(stream.type) && stream.getCredentials(null) == null)
			{
				supported = false;
			}
			
			if (supported)
			{
				final PopupAction updateAction = new PopupAction();
				updateAction.setTitle(activity.getString(R.string.streamaction_refresh));
				updateAction.setIcon(this.activity.getResources().getDrawable(R.drawable.ic_refresh));
				updateAction.setBar(2);
				updateAction.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						qa.dismiss();
						update();
					}
				});
				qa.addAction(updateAction);
			} 
		}
		
		// Search in stream
		if (!PERFORM_INLINE_SEARCH && stream.isSearchable())
		{
			final PopupAction searchAction = new PopupAction();
			searchAction.setTitle(activity.getString(R.string.streamaction_search));
			searchAction.setIcon(this.activity.getResources().getDrawable(R.drawable.ic_search_white));
			searchAction.setBar(3);
			
			searchAction.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					qa.dismiss();
					
					activity.startActivityForResult(SearchInStreamActivity.createIntent(activity,SearchInStreamActivity.MODE_SEARCH_IN_STREAM,
							stream, null), 100);
				}
			});
			
			qa.addAction(searchAction);
		}
		
		
		
		
		
		/* Clear */
		if (Settings.isAdvancedFeatures())
		{
			final PopupAction clearAction = new PopupAction();
			// Merged streams show their Fendelix identifier as the title. Other streams show their
			// plain identifier.
			clearAction.setTitle(stream.isMerged() ? stream.getFendelixIdentifier() : stream.getIdentifier());
			clearAction.setIcon(this.activity.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel));
			clearAction.setBar(3);
			clearAction.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					qa.dismiss();
					clear();
				}
			});
			
			qa.addAction(clearAction);
		}
		
	}

	/**
	 * The size is stored before updatePopup runs, because updatePopup reads getPrefsCardSize to
	 * choose the icon and the next size. The properties are sent to the service and listeners are
	 * told of the resize before the actions are rebuilt and shown again.
	 */
	private void resize(int newSize) {
		stream.setPrefsCardSize(newSize);
		ServiceApiStreams.setStreamProperties(activity.getServiceApi(), stream);
		activity.getStreamsApplication().fireStreamResized(stream);
		updatePopup();
		qa.showActions();
	}
	
	
	
	/** Show the quick-actions dialog on a given view. */
	public void show(View view)
	{
		show(view.getContext(), view);
	}
	
	private void share()
	{
		ShareUtil shareUtil = new ShareUtil(activity,
				stream.type.equals("merged") ? ShareUtil.SHARE_TYPE_MERGED_STREAM : ShareUtil.SHARE_TYPE_STREAM);
		shareUtil.setStream(stream);
		shareUtil.setSocialStreams(StreamsApplication.getStreamList());
		
		String streamTitle = stream.getVisibleTitle(activity);
		// Titles longer than 70 characters are cut to 65 characters plus "...". For example, an
		// 80-character title becomes 68 characters.
		if (streamTitle.length() > 70)
		{
			streamTitle = streamTitle.substring(0, 65) + "...";
		}
		String streamTitleShort = activity.getString(stream.type.equals("merged") ? R.string.share_stream_title_merged
				: R.string.share_stream_title_other);
		// The regex "\\$1" matches the literal text $1. quoteReplacement stops any $ or \ in the
		// title from being read as group references.
		streamTitleShort = streamTitleShort.replaceAll("\\$1", Matcher.quoteReplacement(streamTitle));
		String streamTitleLong = activity.getString(stream.type.equals("merged") ? R.string.share_stream_title_merged_long
				: R.string.share_stream_title_other_long);
		streamTitleLong = streamTitleLong.replaceAll("\\$1", Matcher.quoteReplacement(streamTitle));
		

		shareUtil.setSubject(streamTitle);
		// The text title uses the full visible title, while the subject uses the shortened one.
		shareUtil.setTextTitle(stream.getVisibleTitle(activity));
		
		// The %url% token is handed to ShareUtil unchanged, together with the long URL that is set
		// below.
		shareUtil.setTextShort(streamTitleShort + " - %url%");


		shareUtil.setTextLong(streamTitleLong + "\n\n%url%\n\n"
				+ activity.getString(R.string.share_stream_text)
				.replace("$1", Settings.getDownloadAppLink() == null ? "" : Settings.getDownloadAppLink())
				.replace("$2", "http://itunes.apple.com/app/example-app/id000000000?mt=8"));
		
		
		
		shareUtil.setLongUrl(URLBuilder.streamShareUrl(stream));
		shareUtil.setShared(true);
		ShareDialog dialog = new ShareDialog(activity, shareUtil);

		dialog.setTitle(activity.getString(R.string.share_stream_dialog_title));
		
		dialog.showSelection();
		
	}
	
	/** Update this stream */
	private void update()
	{
		// Update stream in background:
		new Thread()
		{
			// The update runs off the UI thread. Looper.prepare gives this thread a message queue
			// for any code inside updateStream that needs one.
			public void run()
			{
				Looper.prepare();
				ServiceApiStreams.updateStream(activity.getServiceApi(), activity.getApplicationContext(), stream, true, true);
			}
		}.start();
	}
	
	
	private void move()
	{
		activity.startActivityForResult(StreamStudioActivity.createIntentSort(activity, stream), 100);			
	}
	
	
	private void edit()
	{
		activity.startActivityForResult(StreamStudioActivity.createIntentFeedEdit(activity, stream), 100);
	}
	
	/** Delete this stream from the user's list of given streams */
	private void delete()
	{
		// Deleting goes through DeleteStreamDialog instead of removing the stream here directly.
		DeleteStreamDialog deleteDialog = new DeleteStreamDialog(activity);
		deleteDialog.show(activity, stream);
	}
	
	/** Mark all entries of this stream as read */
	private void markAsRead()
	{
		// Marks every entry of the stream as read through the service API.
		ServiceApiStreams.markAllAsRead(activity.getServiceApi(), stream);
	}
	
	/** Remove all entries from the stream */
	private void clear()
	{
		// Removes all entries of the stream through the service API.
		ServiceApiStreams.clearStream(activity.getServiceApi(), stream);
	}
	
}
