/*
 * Connects "renren" streams to the REST endpoint of that service. Updates use the downloader path:
 * updateInDownloaderGetRequest builds a signed feed request, and updateInDownLoaderProcess parses
 * the JSON response into StreamItems or records an error on the stream. Every call goes through
 * createUrl, which adds the method name and a signature computed over all parameters in sorted key
 * order. processLoginData stores the account's profile on the stream after login.
 * UIpostStatusUpdate sends a status or a link share and reports the outcome in toasts through a
 * Handler message.
 */
package com.fendelix.streams.providers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.fendelix.downloadlib.DataRequest;
import com.fendelix.downloadlib.ResourceItem;
import com.fendelix.streams.R;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.activities.SimpleTextEditActivity;
import com.fendelix.streams.adapters.DetailsArticleAdapter;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.ImageInfo;
import com.fendelix.streams.model.SocialMe;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.StreamItems;
import com.fendelix.streams.service.ServiceApi;
import com.fendelix.streams.service.ServiceApiMisc;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.service.StreamUpdater;
import com.fendelix.streams.service.StreamsService;
import com.fendelix.streams.util.MiscUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RenRenProvider extends SocialProvider {

	/**
	 * Shared and static; the trailing zone pattern parses the "+0800" offset that
	 * updateInDownLoaderProcess appends to each update_time.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzzz", Locale.ENGLISH);

	public RenRenProvider() {
	}

	@Override
	public String getProviderName(Context context, Stream stream) {
		return Stream.getDefaultTitle(context, "renren", -1L);
	}
	
	
	@Override
	public int getDownloadMethod() {
		return DOWNLOAD_METHOD_DOWNLOADER;
	}
	@Override
	public boolean needsItemsBeforeLoading() {
		return true;
	}
	
	
	@Override
	public DataRequest updateInDownloaderGetRequest(StreamsService service,	StreamUpdater.StreamUpdate streamUpdate, StreamItems items, Long after, Long before, String loadingDirection)
	{
		// Returns null when the stream has no credentials, so no request is made.
		DataRequest ret = null;
		Stream stream = streamUpdate.stream;
		Credential c = stream.getCredentials();
		if (c != null) {
			// Refreshes the credentials before the token is read into the parameters.
			ServiceApiStreams.refreshStreamCredentials(service.getServiceApi(), null, stream, c, false);
			TreeMap<String, String> params = new TreeMap<String, String>();
			
			appendCommonParameters(params, c);
			params.put("type", "10,51,30");
			// Paging for older items always asks for 50. Otherwise the count is set only above 30
			// and capped at 50. For example, maxArticles 40 sends "40", 80 sends "50", and 20
			// sends no count.
			if (before != null) {
				params.put("count", "50");
			} else if (streamUpdate.maxArticles > 30) {

				params.put("count", ""+ Math.min(streamUpdate.maxArticles, 50));
			}			
			
			String url = createUrl("feed.get", params);		    
			ret = new DataRequest( url );
			// An empty body makes this a POST while all parameters stay in the URL query.
			ret.setPostData( new byte[0] );

		}
		return ret;
	}

	@Override
	public boolean updateInDownLoaderProcess(StreamsService service, ResourceItem r, StreamUpdater.StreamUpdate streamUpdate)
	{
		Stream stream = streamUpdate.stream;
		boolean result = false;

		// Returns false, with no error recorded, when the download failed or had no data.
		if (r != null && !r.hasError() && r.hasData())
		{

			try
			{					
				// A response that starts with "{" is always treated as failure. It becomes a
				// reported error if it carries error_msg or error_code, and otherwise only sets
				// updateError2. A response that starts with "[" is the item list, and anything
				// else sets updateError2 and fails.
				if ((r.getContentString().startsWith("{")))
				{
					JSONObject j = new JSONObject(r.getContentString() );
					if (!j.isNull("error_msg") || !j.isNull("error_code")) {
						String errorMessage = "";
						int code = -1;
						if (!j.isNull("error_code")) {
							code = j.getInt("error_code");
							// Code 105 drops the stored credentials, marks the stream empty and
							// asks for its properties to be saved, so the login row is shown
							// again. This error is not reported as an update error.
							if (code == 105) { // delete the stored credentials
								stream.deleteCredentials(null);
								stream.set("streamIsEmpty", "true");
								streamUpdate.saveProperties = true;
								return false;								
							}
						}
						errorMessage = j.isNull("error_msg")? "": j.getString("error_msg");
						// Builds the extra error text, for example error_msg "x" with code 3 gives
						// "x; code: 3". A missing code stays -1 and adds nothing.
						errorMessage += (code > 0? "; code: "+code: "");
						
						stream.set("updateError2", "5");
						if (errorMessage.length() > 0) {
							stream.set("updateErrorExtra", errorMessage);
						}
						StreamsApplication.fireStreamUpdated(stream.getIdentifier(), false, StreamsApplication.RESULT_ERROR_SERVER);
					} else {
						stream.set("updateError2", "5");
					}
					return false;
				} else if (r.getContentString().startsWith("[")) {
					// success, assume
				} else {					
					stream.set("updateError2", "5");
					return false;
				}

				JSONArray statuses = new JSONArray(r.getContentString());
				LinkedList<StreamItem> items = new LinkedList<StreamItem>();
				
				for (int i = 0; i < statuses.length(); i++)
				{
					// Each status is parsed in its own try block, so a bad entry is logged and
					// skipped while the rest are still kept.
					try
					{
						JSONObject statusJson = statuses.getJSONObject(i);
						int feedType = 0;
						if (!statusJson.isNull("feed_type")) {
							feedType = statusJson.getInt("feed_type");
						}
						
						StreamItem item = new StreamItem();
						item.streamId = stream.id;
						item.streamType = stream.type;
						
						item.id = statusJson.getLong("post_id");
			    		item.setDomain("renren.com");		    		
			    		// Reads update_time as UTC+8 and stores it in seconds. For example,
			    		// "2012-05-01 12:00:00" becomes 04:00 UTC, and the milliseconds from
			    		// getTime are divided by 1000.
			    		Date date = dateFormat.parse(statusJson.getString("update_time")+ " +0800");
						item.timestamp = date.getTime() / 1000;
						
						if (!statusJson.isNull("name")) {
							item.setTitle( statusJson.getString("name") );
						}
						if (!statusJson.isNull("message")) {
							item.set("summary", statusJson.getString("message") );
						}
						if (!statusJson.isNull("headurl")) {
							String image = statusJson.getString("headurl");
							item.setFavImageUrl( image );
							// The avatar URL serves both as the favicon and as the item image.
							item.setImage( new ImageInfo(6, image , 0) );
						}
						// Only feed_type 51 with an href gets a linkedContentURL.
						if (feedType == 51 && !statusJson.isNull("href") ) {
							item.set("linkedContentURL", statusJson.getString("href"));
						}
						if (!statusJson.isNull("attachment")) {
							JSONArray jsonAttachmentList = statusJson.getJSONArray("attachment");
							// The first photo attachment with a raw_src becomes the main image.
							// Its content becomes a plaintext summary only if the status had no
							// message.
							for (int j = 0; j < jsonAttachmentList.length(); j++ ) {
								JSONObject jsonAttachment = jsonAttachmentList.getJSONObject(j);
								if ( !jsonAttachment.isNull("media_type") && jsonAttachment.getString("media_type").equals("photo")) {
									if (!jsonAttachment.isNull("raw_src")) {
										if (item.getMainImageUrl() == null) {
											item.setMainImageUrl( jsonAttachment.getString("raw_src") );
											if (!jsonAttachment.isNull("content") && item.getString("summary") == null ) {
												item.set("summary", jsonAttachment.getString("content"));
												item.set("summary_type", "plaintext" );
											}
										}
									}
								}
							}
						}
						if (item.getString("linkedContentURL") != null) {
							// Calls getLinkedContent for the linked URL with a null handler; the
							// result is not used here.
							ServiceApiMisc.getLinkedContent(service.getServiceApi(), null, item.getString("linkedContentURL"));
						}
						items.add(item);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				// Success covers an empty array too: an empty list is handed over and true is
				// returned.
				streamUpdate.setNewItems(items);
				result = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return result;

	}

	@Override
	public void processLoginData(ServiceApi serviceApi, Stream stream, Credential credential, JSONObject j) {
		if (stream != null && j!= null) {
			if (j.has("user")) {
		    	try {
					JSONObject user = j.getJSONObject("user");
					SocialMe socialMe = stream.getSocialMe();
					if (socialMe == null) {
						socialMe = new SocialMe();
					}
					if (user.has("id")) {
						socialMe.setId( user.getString("id") );
					}
					if (user.has("name")) {
						socialMe.setName( user.getString("name") );
					}
					if (user.has("avatar") && (user.get("avatar") instanceof JSONArray)) {
						JSONArray jsonAvatarList = user.getJSONArray("avatar");
						for (int i = 0; i < jsonAvatarList.length(); i++) {
							JSONObject jsonAvatar = jsonAvatarList.getJSONObject(i);
							if (jsonAvatar.has("url") && jsonAvatar.has("type") && jsonAvatar.getString("type").equals("avatar")) {
								socialMe.setProfileImage( jsonAvatar.getString("url") );
							}
						}
					}
					// Nothing is stored unless the profile has content and an id.
					if (socialMe.hasContent() && socialMe.getId() != null) {
						stream.setSocialMe(socialMe);
						ServiceApiStreams.setStreamProperties(serviceApi, stream);
						// Titles starting with "!" are kept; any other title is replaced with a
						// fixed prefix followed by the user's name and then saved.
						if (!stream.getTitle().startsWith("!") && socialMe.getName() != null) {
							stream.setTitle("人人网 - " + socialMe.getName() );
							ServiceApiStreams.setStreamTitle(serviceApi, stream);
						}
					}
				} catch (JSONException e) {
				}
			}
		}
	}
	
	
	/**
	 * call_id takes the current time in milliseconds, so every request carries a different value
	 * and therefore a different signature.
	 */
	private void appendCommonParameters(Map<String, String> params, Credential c) {
	    params.put("call_id", ""+System.currentTimeMillis());
	    params.put("v", "1.0");
	    params.put("access_token", ""+c.token);
	    params.put("format", "JSON");
	    
	}

	// MD5 over the sorted key=value pairs followed by the app secret
	private String getSigParameter(TreeMap<String, String> params) {
		// The TreeMap iterates in ascending key order, so the signature input is the same for the
		// same parameters whatever order they were inserted in.
		Iterator<Map.Entry<String, String>> itr = params.entrySet().iterator();
		StringBuilder sb = new StringBuilder();
		while (itr.hasNext()) {
			Map.Entry<String, String> e = itr.next();
			sb.append(e.getKey());
			sb.append("=");
			sb.append(e.getValue());
		}
		sb.append("YOUR_RENREN_APP_SECRET");
		String plainSig = sb.toString();
		String md5Sig = MiscUtil.md5(plainSig);
		return md5Sig;
		
	}	
	private String createUrl(String requestMethod, TreeMap<String, String> params) {
		StringBuilder sb = new StringBuilder("https://api.renren.com/restserver.do");
		// The method name is inserted before signing so that it is covered by sig. The query then
		// lists the parameters in the same sorted order. Values are signed raw but URL-encoded in
		// the query, and keys are not encoded.
		params.put("method", requestMethod);
		String sig = getSigParameter(params);
		sb.append("?sig=" +sig);
		Iterator<Map.Entry<String, String>> itr = params.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, String> e = itr.next();
			sb.append("&");
			sb.append(e.getKey());
			sb.append("=");
			try {
			sb.append(URLEncoder.encode( e.getValue(), "utf-8"));
			} catch (UnsupportedEncodingException ex) {}
			
		}		
		
		return sb.toString();
	}
	
	
	@Override
	public DetailsFactory getDetailsFactory(AbstractBaseActivity activity, DetailsArticleAdapter adapter, Stream stream) {
		// Returns the inner FacebookDetailsFactory, which adds nothing to SocialDetailsFactory.
		return new FacebookDetailsFactory(activity, adapter, stream);
	}
	
	class FacebookDetailsFactory extends SocialDetailsFactory {
		public FacebookDetailsFactory(AbstractBaseActivity activity, DetailsArticleAdapter adapter, Stream stream) {
			super(activity, adapter, stream);
		}

	}


	@Override
	public void UIopenTextEditorForStatusUpdate(AbstractBaseActivity activity, Stream stream, String textValue, int replyToId) {
		int title = R.string.social_popup_update_status_title;
		// replyToId 3 switches the editor title to the reply title. The value is also passed on as
		// the "type" extra, and the activity result comes back with request code 1005.
		if (replyToId == 3) {
			title = R.string.social_popup_reply_title;
		}
		Intent intent = SimpleTextEditActivity.createIntent(activity, "updatesocialstatus", activity.getString(title),
				textValue, 120);
		intent.putExtra("okButtonText", activity.getString(R.string.social_popup_update_status_button_send) );
		intent.putExtra("lines", 5);
		intent.putExtra("stream", stream);
		intent.putExtra("type", replyToId);
		activity.startActivityForResult(intent, 1005);
	}
	
	@Override
	public void UIpostStatusUpdate(final AbstractBaseActivity activity, final Stream stream, String value, String linkedUrl, StreamItem item, int replyToId) {
		Credential c = stream.getCredentials();
		if (c == null) {
			Toast.makeText(activity, "Error: credentials are missing", Toast.LENGTH_SHORT).show();
		} else {
		    TreeMap<String, String> params = new TreeMap<String, String>();
		    appendCommonParameters(params, c);		    
		    String url;
		    // Without a link, value is sent as a status. With a link, a share is sent that carries
		    // the URL, plus value as a comment only when it is non-empty.
		    if (linkedUrl == null) {
			    params.put("status", value);
			    url = createUrl("status.set", params);
			} else {
			    params.put("type", "6");
			    params.put("url", linkedUrl);
			    if (value != null && value.length() > 0) {
				    params.put("comment", value);
			    }
			    url = createUrl("share.share", params);
			}
			
			// The Handler is created on the calling thread, which therefore needs a Looper. The
			// response handler in handleMessage runs on that thread with msg.obj set to either a
			// parsed JSONObject or a raw ResourceItem.
			Message returnMessage = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					boolean unknownError = true;
					if (msg.obj != null && (msg.obj instanceof JSONObject)) {
						JSONObject j = (JSONObject) msg.obj;
						try {
							// Success means result "1", or the presence of a url key. An
							// error_code shows error_msg if there is one and the code otherwise,
							// and any other reply falls through to the generic error toast.
							if ((j.has("result") && j.getString("result").equals("1")) || j.has("url")) {
								Toast.makeText(activity, R.string.social_message_status_updated, Toast.LENGTH_SHORT).show();
								unknownError = false;
							} else if (j.has("error_code")) {
								Toast.makeText(activity, activity.getString(R.string.social_error_unknown) + " ("+(j.has("error_msg")? j.getString("error_msg"): j.getString("error_code"))+")", Toast.LENGTH_SHORT).show();
								unknownError = false;
							}
						} catch (JSONException e) {}
					} else if (msg.obj instanceof ResourceItem) {
						ResourceItem resItem = (ResourceItem) msg.obj;
						// A raw item is checked only for an error_code in its JSON body;
						// everything else falls through to the generic error toast.
						if (resItem.hasData()) {
							try {
								JSONObject j = new JSONObject(resItem.getContentString());
								if (j.has("error_code")) {
									Toast.makeText(activity, activity.getString(R.string.social_error_unknown) + " ("+(j.has("error_msg")? j.getString("error_msg"): j.getString("error_code"))+")", Toast.LENGTH_SHORT).show();
									unknownError = false;
								}
							} catch (JSONException e) {}
						}
					}
					if (unknownError) {
						Toast.makeText(activity, R.string.social_error_unknown, Toast.LENGTH_SHORT).show();
					}
				}
			}.obtainMessage();

			DataRequest request = new DataRequest(url);
			request.setPostData( new byte[0] );
		
			Toast.makeText(activity, R.string.social_message_updating_status, Toast.LENGTH_SHORT).show();
			// Shows the "updating" toast before the request is sent, and passes the prepared
			// message so the reply reaches the handler above.
			ServiceApiMisc.getJsonData(activity.getServiceApi(), returnMessage, request, -1);
			
		}
	}	
	
}
