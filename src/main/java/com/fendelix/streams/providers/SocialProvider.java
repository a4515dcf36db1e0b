/*
 * Base for social network providers. It defines post type constants and hooks that do nothing or
 * return false unless a subclass overrides them. Its only concrete behaviour opens the shared text
 * editor for a status update or a reply, passing the stream and the post type along so the result
 * can be posted.
 */
package com.fendelix.streams.providers;

import android.content.Intent;
import android.os.Looper;

import com.fendelix.streams.R;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.activities.SimpleTextEditActivity;
import com.fendelix.streams.activities.SocialWriteActivity;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.service.ServiceApi;
import com.fendelix.streams.thirdparty.mimeMultiPart.FilePart;

import org.json.JSONObject;

public class SocialProvider extends Provider {
	
	/**
	 * Post kinds passed as the "type" extra to the editor and to the posting methods; only
	 * POST_TYPE_REPLY changes the editor title here.
	 */
	public static final int POST_TYPE_STATUS      = 1;
	public static final int POST_TYPE_RETWEET     = 2;
	public static final int POST_TYPE_REPLY       = 3;
	public static final int POST_TYPE_QUOTE       = 4;
	public static final int POST_TYPE_SHARE_LINK  = 5;
	public static final int POST_TYPE_PM          = 6;
	
	public void processLoginData(ServiceApi serviceApi, Stream stream, Credential c, JSONObject otherData) {
	}

	/**
	 * Returns false by default, meaning nothing was updated.
	 */
	public boolean updateSocialMe(ServiceApi serviceApi, Looper looper, Stream stream) {
		return false;
	}

	
	/**
	 * Does nothing by default; it is called when the profile image in the details header is
	 * clicked.
	 */
	public void onClickedOnProfileImage(AbstractBaseActivity activity, Stream stream, StreamItem item) {
		return;
	}	

	public void UIopenTextEditorForStatusUpdate(AbstractBaseActivity activity, Stream stream, String defaultText, int postType) {
		
		int title = R.string.social_popup_update_status_title;
		
		if (postType == POST_TYPE_REPLY) {
			title = R.string.social_popup_reply_title;
		}
		
		// Request code 1005 identifies the editor result, and the stream and type travel as extras
		// so the result handler knows where and how to post.
		Intent i = SimpleTextEditActivity.createIntent(activity, "updatesocialstatus", activity
                .getString(title), defaultText, 0);
		i.putExtra("okButtonText", activity.getString(R.string.social_popup_update_status_button_send));
		i.putExtra("lines", 5);
		i.putExtra("stream", stream);
		i.putExtra("type", postType);
		activity.startActivityForResult(i, 1005);
	}
	
	public void UIpostStatusUpdate(AbstractBaseActivity activity, Stream stream, String text, String url, StreamItem item, int type) {
	}

	public void UInewPostStatusUpdate(SocialWriteActivity activity, Intent data, String text, FilePart filePart, int type, Stream stream, Credential credential){}
}
