/*
 * Talks to the LinkedIn v1 REST API for one user, signing every request with an OAuth consumer
 * built from the app key and secret plus the user's access token and secret. Reads go through
 * getMe, which returns the user's own profile and caches it on the Stream, and getUpdates, which
 * fetches the network feed; both pass the response body to the inner UpdatesParser, which walks it
 * with XPath into SocialMe or StreamItem objects. Writes (status, share, comment, like) send small
 * hand-built XML bodies and judge success only by the HTTP status code. UIpostStatusUpdate runs a
 * post off the UI thread and reports the result back on it.
 */
package com.fendelix.streams.social;

import android.content.Context;
import android.widget.Toast;

import com.fendelix.streams.R;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.ImageInfo;
import com.fendelix.streams.model.SocialMe;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;
import com.fendelix.streams.model.StreamItemComment;
import com.fendelix.streams.parsers.BaseParser;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.service.StreamUpdater;
import com.fendelix.streams.util.IOUtil;

import java.io.Reader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.htmlcleaner.TagNode;

/**
 * Each instance holds one user's tokens, and the client and consumer below are shared by every
 * request it makes.
 */
public class LinkedIn extends AbstractSocial {

	private DefaultHttpClient client = new DefaultHttpClient();
	/**
	 * Configured once in the constructor; every request passes through consumer.sign before
	 * execute, so none goes out unsigned.
	 */
	private CommonsHttpOAuthConsumer consumer;

	public LinkedIn(String key, String secret, String accessToken, String accessSecret) {
		super();
		consumer = new CommonsHttpOAuthConsumer(key, secret);
		// The access token must be set before any sign call, otherwise requests would be signed
		// with the consumer key alone.
		consumer.setTokenWithSecret(accessToken, accessSecret);
	}

	/**
	 * Returns the cached SocialMe when the stream already holds one with content, otherwise
	 * fetches first name, last name, id and picture URL. Any failure during fetch or parse is
	 * logged and yields null, and a fresh result is only cached when the stream is non-null.
	 */
	public SocialMe getMe(StreamUpdater.StreamUpdate update, Context ctx) {
		Stream stream = update.stream;
		SocialMe social = stream != null ? stream.getSocialMe() : null;
		if( social == null || !social.hasContent() ) {
			try { // fetch and cache the user's own profile
				HttpGet method = new HttpGet("https://api.linkedin.com/v1/people/~:(first-name,last-name,id,picture-url)");
				consumer.sign(method);
				HttpResponse response = client.execute(method);

				String json = IOUtil.toString(response.getEntity().getContent());

				UpdatesParser parser = new UpdatesParser(ctx);
				social = parser.parseMe(new StringReader(json));
				if( stream != null ) {
					// Stores the serialized profile as a stream property; saveProperties tells the
					// StreamUpdater that the stream's properties changed and need persisting.
					stream.set("social_me2", social.toString());
					if( update != null )
						update.saveProperties = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				social = null;
			}
		}
		return social;
	}

	/**
	 * Query parameters are appended in the order count, after, before, e.g. limit 20, after 1000,
	 * before 2000 gives "...updates?count=20&after=1000&before=2000".
	 */
	public List<StreamItem> getUpdates(Context ctx, Long after, Long before, Integer limit) throws Exception {

		List<StreamItem> items = null;
		String callUrl = "https://api.linkedin.com/v1/people/~/network/updates?";
		if( limit != null )
			callUrl += "count="+limit ;
		if (after!=null) 
			callUrl += "&after="+after;
		if( before != null)
			callUrl += "&before="+before;
		try {
			HttpGet method = new HttpGet(callUrl);
			consumer.sign(method);
			HttpResponse response = client.execute(method);
			
			// A 401 becomes an OAuthException that is rethrown below, so callers can tell rejected
			// tokens apart from other errors; any other status code is still parsed.
			if( response.getStatusLine().getStatusCode() == 401 ) {
				throw new OAuthException();
			} else {
				String json = IOUtil.toString(response.getEntity().getContent());
				
				UpdatesParser parser = new UpdatesParser(ctx);
				
				parser.parse(new StringReader(json));
				items = parser.items;
			}
			
			
		} catch( OAuthException e ) {
			throw e;
		} catch( Throwable t ) {
			t.printStackTrace();
			items = new ArrayList<StreamItem>();
		}

		return items;
	}

	/**
	 * Returns null only on 204, "" for any other status and "Exception" when the request throws;
	 * UIpostStatusUpdate treats only null as success.
	 */
	@Override
	public String postStatusUpdate(String message)
	{
		try
		{
			// Send Status Update
			String url1 = "http://api.linkedin.com/v1/people/~/current-status";
			
			HttpPut method1 = new HttpPut(url1);
			StringBuilder bodyLines = new StringBuilder();
			bodyLines.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			// escapeXml keeps characters such as & and < in the message from breaking the XML
			// body.
			bodyLines.append("<current-status>"+StringEscapeUtils.escapeXml(message) +"</current-status>");
			StringEntity closeBody = new StringEntity(bodyLines.toString());
			closeBody.setContentType("text/xml");
			method1.setEntity(closeBody);
			method1.setHeader("Content-Type","text/xml");
			consumer.sign(method1);
			HttpResponse response1 = client.execute(method1);
			
			if(response1.getStatusLine().getStatusCode() == 204)
				return null;
		}
		catch(Exception t)
		{
			t.printStackTrace();
			return "Exception";
		}
		return "";
	}

	/**
	 * The id is the update key the parser stores under "facebookPostId", URL-encoded into the
	 * path; true only when the server answers 201.
	 */
	@Override
	public boolean postComment(String id, String message) {
		try {
			String u1 = "http://api.linkedin.com/v1/people/~/network/updates/key="+URLEncoder.encode(id)+"/update-comments";

			HttpPost method1 = new HttpPost(u1);
			StringBuilder bodyLines = new StringBuilder();
			bodyLines.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			bodyLines.append("<update-comment><comment>"+StringEscapeUtils.escapeXml(message)+"</comment></update-comment>");
			StringEntity closeBody = new StringEntity(bodyLines.toString());
			closeBody.setContentType("text/xml");
			method1.setEntity(closeBody);
			method1.setHeader("Content-Type","text/xml");
			consumer.sign(method1);
			HttpResponse response1 = client.execute(method1);

			if(response1.getStatusLine().getStatusCode() == 201)
				return true;

		}
		catch(Exception t) {
			t.printStackTrace();
		}
		return false;	
	}

	/**
	 * Title, URL and image elements are written only when non-null, so a share with just a message
	 * sends an empty content element. Returns null on 201 and "" for any other status or an
	 * exception.
	 */
	public String postShare(String title, String fullUrl, String imageUrl, String message)
	{
		try
		{
			// Send share
			String u1 = "http://api.linkedin.com/v1/people/~/shares";
			
			HttpPost method1 = new HttpPost(u1);
			StringBuilder bodyLines = new StringBuilder();
			bodyLines.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			bodyLines.append("<share>\n");
			bodyLines.append("<comment>"+StringEscapeUtils.escapeXml(message)+"</comment>\n");
			bodyLines.append("<content>");
			if (title!=null) bodyLines.append("<title>"+StringEscapeUtils.escapeXml(title)+"</title>\n");
			if (fullUrl!=null) bodyLines.append("<submitted-url>"+StringEscapeUtils.escapeXml(fullUrl)+"</submitted-url>\n");
			if (imageUrl!=null) bodyLines.append("<submitted-image-url>"+StringEscapeUtils.escapeXml(imageUrl)+"</submitted-image-url>\n");
			bodyLines.append("</content>");
			// Every share is posted with visibility code "anyone".
			bodyLines.append("<visibility><code>anyone</code></visibility></share>");
			StringEntity closeBody = new StringEntity(bodyLines.toString());
			closeBody.setContentType("text/xml");
			method1.setEntity(closeBody);
			method1.setHeader("Content-Type","text/xml");
			consumer.sign(method1);
			HttpResponse response1 = client.execute(method1);
			
			if(response1.getStatusLine().getStatusCode() == 201)
				return null;
		}
		catch(Exception t)
		{
			t.printStackTrace();
		}
		return "";
	}

	/**
	 * Sends true or false as the is-liked body to the same update-key path postComment uses; only
	 * a 201 counts as success, and any exception returns false.
	 */
	@Override
	public boolean setLike(String id, boolean like) {
		try {
			String u1 = "http://api.linkedin.com/v1/people/~/network/updates/key="+URLEncoder.encode(id)+"/is-liked";

			HttpPut method1 = new HttpPut(u1);
			StringBuilder bodyLines = new StringBuilder();
			bodyLines.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			bodyLines.append("<is-liked>");
			bodyLines.append(like?"true":"false");
			bodyLines.append("</is-liked>");
			StringEntity closeBody = new StringEntity(bodyLines.toString());
			closeBody.setContentType("text/xml");
			method1.setEntity(closeBody);
			method1.setHeader("Content-Type","text/xml");
			consumer.sign(method1);
			HttpResponse response1 = client.execute(method1);

			if(response1.getStatusLine().getStatusCode() == 201)
				return true;

		}
		catch(Exception t) {
			t.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns without posting or showing anything when the stream has no credentials. A null url
	 * means a plain status update; otherwise the title, url and image are sent as a share.
	 */
	public static void UIpostStatusUpdate(final AbstractBaseActivity activity, final Stream stream, StreamItem item, final String itemTitle, 
			final String message, final String url, final String itemImage) {
		final Credential credential = stream.getCredentials();
		if (credential==null) return;
		Toast.makeText(activity, R.string.social_message_updating_status, Toast.LENGTH_SHORT).show();;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A new LinkedIn is built for each post from the credential's token and secret, so
				// nothing is shared with other instances.
				LinkedIn linkedin = new LinkedIn("YOUR_LINKEDIN_CONSUMER_KEY", "YOUR_LINKEDIN_CONSUMER_SECRET", credential.token, credential.secret);
				final String result;
				if (url==null)
					result = linkedin.postStatusUpdate(message);
				else
					result = linkedin.postShare(itemTitle, url, itemImage, message);
				// Toasts and the stream refresh must run on the UI thread, so the result is handed
				// back through runOnUiThread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if( result == null ) {
							Toast.makeText(activity, R.string.social_message_status_updated, Toast.LENGTH_SHORT).show();
							// On success the stream is refreshed so the new post can appear in it.
							ServiceApiStreams.updateStream(activity.getServiceApi(), activity.getApplicationContext(), stream, false, true);
						}
						else {
							Toast.makeText(activity, R.string.social_error_unknown, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Non-static inner class; items accumulates across every parse call on the same instance, so
	 * each response gets a new parser. The context supplies localized summary templates.
	 */
	class UpdatesParser extends BaseParser {

		Context context;
		List<StreamItem> items = new ArrayList<StreamItem>();

		public UpdatesParser(Context context) {
			super();
			this.context = context;
		}

		/**
		 * First name, last name and id are required: a missing node throws and the method returns
		 * null. The picture URL is optional and simply left unset when absent.
		 */
		public SocialMe parseMe(Reader reader) {
			SocialMe social = null;
			try {
				super.parse(reader);
				social = new SocialMe();
				
				String firstName = StringEscapeUtils.unescapeXml(evalXPathForSingle(root, "//first-name").getText().toString());
				String lastName = StringEscapeUtils.unescapeXml(evalXPathForSingle(root, "//last-name").getText().toString());
				String fullName = firstName+" "+lastName;
				social.setName(fullName);
				
				String id = StringEscapeUtils.unescapeXml(evalXPathForSingle(root, "//id").getText().toString());
				social.setId(id);
				
				TagNode imageNode = evalXPathForSingle(root, "//picture-url");
				if (imageNode!=null) {
					String imageUrl = StringEscapeUtils.unescapeXml(imageNode.getText().toString());
					social.setProfileImage(imageUrl);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				social = null;
			}
			return social;
		}

		/**
		 * Each update is converted on its own, and a failure is logged and skipped so one
		 * malformed update does not drop the rest of the feed.
		 */
		@Override
		public TagNode parse(Reader reader) throws Exception {
			super.parse(reader);	
			List<TagNode> updates = evalXPath(root, "//update");
			for(TagNode update : updates) {
				try {
					itemFromNode(update);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			return root;
		}

		/**
		 * Update type, names, timestamp and update key are required and throw when missing, which
		 * parse catches. The item is returned even when it is not added to items.
		 */
		private StreamItem itemFromNode(TagNode updateNode) throws Exception {

			StreamItem item = new StreamItem();

			String updateType = StringEscapeUtils.unescapeXml(evalXPathForSingle(updateNode, "//update-type").getText().toString());
			String firstName = StringEscapeUtils.unescapeXml(evalXPathForSingle(updateNode, "//first-name").getText().toString());
			String lastName = StringEscapeUtils.unescapeXml(evalXPathForSingle(updateNode, "//last-name").getText().toString());
			String fullName = firstName+" "+lastName;
			String timestampString = evalXPathForSingle(updateNode, "//timestamp").getText().toString();
			// The feed timestamp is in milliseconds; it is used unchanged as the item id and
			// divided for the item timestamp, e.g. 1300000000123 gives id 1300000000123 and
			// timestamp 1300000000.
			long timestamp = Long.parseLong(timestampString);

			String imageUrl;
			// Only the picture directly under this update's person is used; when it is absent a
			// fixed default icon URL is used instead.
			TagNode photoNode = evalXPathForSingle(updateNode, "./update-content/person/picture-url");
			if (photoNode!=null) 
				imageUrl = StringEscapeUtils.unescapeXml(photoNode.getText().toString());
			else
				imageUrl = "http://static03.linkedin.com/img/icon/icon_no_photo_40x40.png";

			String personUrl = null;
			List<TagNode> personNodes = evalXPath(updateNode, "//update-content//person//site-standard-profile-request//url");
			if( personNodes.size() > 0 ) {
				// When several profile URLs match, the last one in document order is kept.
				TagNode personNode = personNodes.get(personNodes.size() - 1);
				personUrl = StringEscapeUtils.unescapeXml(personNode.getText().toString());
			}

			// The update key is saved under "facebookPostId" because postComment and setLike take
			// it as their id.
			item.set("facebookPostId", evalXPathForSingle(updateNode, "//update-key").getText().toString());

			// The commentable and likeable flags are set only when the text is exactly "true";
			// otherwise they are not set at all.
			TagNode commentableNode = evalXPathForSingle(updateNode, "//is-commentable");
			if (commentableNode!=null) {
				String commentable = StringEscapeUtils.unescapeXml(commentableNode.getText().toString());
				if (commentable!=null && commentable.equals("true")) item.set("socialCommentable", true);
			}
			TagNode likeableNode = evalXPathForSingle(updateNode, "//is-likable");
			if (likeableNode!=null) {
				String likeable = StringEscapeUtils.unescapeXml(likeableNode.getText().toString());
				if (likeable!=null && likeable.equals("true")) item.set("socialLikeable", true);
			}
			TagNode likeCountNode = evalXPathForSingle(updateNode, "//num-likes");
			if (likeCountNode!=null) {
				String likeCount = StringEscapeUtils.unescapeXml(likeCountNode.getText().toString());
				// Parsing normalizes the count to a plain integer string; a non-numeric value
				// leaves likesCount unset.
				try {
					item.set("likesCount", ""+Integer.parseInt(likeCount));
				} catch( Exception e) {}
			}

			TagNode commentsCountNode = evalXPathForSingle(updateNode, "//update-comments");
			if (commentsCountNode!=null) {
				// If the total attribute is missing or not numeric, parseInt throws before
				// getComments runs, so comments are loaded only when the total parses.
				String commentCount = commentsCountNode.getAttributeByName("total");
				try {
					item.set("commentsCount", ""+Integer.parseInt(commentCount));
					getComments(commentsCountNode, item);
				}
				catch( Exception e ) {}
			}

			item.setTitle(fullName);
			item.setFavImageUrl(imageUrl);
			item.setImage(new ImageInfo(6, imageUrl));

			item.set("url", personUrl);

			item.id = timestamp;
			item.timestamp = timestamp/1000;//converting back to sec not ms
			item.forceWrite = true;

			boolean add = true;

			// Each supported update type fills "summary" from a localized template whose $1, $2
			// and $3 markers are replaced by names, e.g. with fullName "Ann Lee" every "$1"
			// becomes "Ann Lee".
			if ("STAT".equals(updateType)) {
				String status = StringEscapeUtils.unescapeXml(evalXPathForSingle(updateNode, "//current-status").getText().toString());
				item.set("summary", status);
			}
			else if ("CONN".equals(updateType)) {
				// A CONN update without a connections node is dropped instead of being shown with
				// a half-filled summary.
				TagNode connectionNode = evalXPathForSingle(updateNode, "//connections");
				if (connectionNode!=null) {
					String otherFirstName = StringEscapeUtils.unescapeXml(evalXPathForSingle(connectionNode, "//first-name").getText().toString());
					String otherLastName = StringEscapeUtils.unescapeXml(evalXPathForSingle(connectionNode, "//last-name").getText().toString());
					String otherFullName = otherFirstName+" "+otherLastName;

					item.set("summary", context.getString(R.string.linkedin_action_connected_other).replace("$1", fullName).replace("$2", otherFullName));
					item.set("socialLikeable", false); //these messages aren't likeable or commentable
					item.set("socialCommentable", false);
				}
				else 
					add = false;
			}
			else if ("NCON".equals(updateType)) {
				item.set("summary", context.getString(R.string.linkedin_action_connected_me).replace("$1", fullName));
			}
			else if ("CCEM".equals(updateType)) {
				item.set("summary", context.getString(R.string.linkedin_action_joined_linkedin).replace("$1", fullName));
			}
			else if ("JGRP".equals(updateType)) {
				// The group, question and job branches read their child node and then its name or
				// title; a missing one throws, and parse skips the update.
				TagNode groupNode = evalXPathForSingle(updateNode, "//update-content//member-groups//member-group");
				String groupName = StringEscapeUtils.unescapeXml(evalXPathForSingle(groupNode, "//name").getText().toString());
				item.set("summary", context.getString(R.string.linkedin_action_joined_group).replace("$1", fullName).replace("$2", groupName));
			}
			else if ("QSTN".equals(updateType)) {
				TagNode questionNode = evalXPathForSingle(updateNode, "//question");
				String questionTitle = StringEscapeUtils.unescapeXml(evalXPathForSingle(questionNode, "//title").getText().toString());
				item.set("summary", context.getString(R.string.linkedin_action_question).replace("$1", fullName).replace("$2", questionTitle));
			}
			else if ("PROF".equals(updateType)) {
				String prof = StringEscapeUtils.unescapeXml(evalXPathForSingle(updateNode, "//headline").getText().toString());
				item.set("summary", context.getString(R.string.linkedin_action_profession).replace("$1", fullName).replace("$2", prof));
			}
			else if ("PRFX".equals(updateType)) {
				item.set("summary", context.getString(R.string.linkedin_action_extended_profile).replace("$1", fullName));
			}
			else if ("JOBP".equals(updateType)) {
				TagNode jobNode = evalXPathForSingle(updateNode, "//job");
				String jobTitle = StringEscapeUtils.unescapeXml(evalXPathForSingle(jobNode, "//title").getText().toString());
				String jobName = StringEscapeUtils.unescapeXml(evalXPathForSingle(jobNode, "//name").getText().toString());
				item.set("summary", context.getString(R.string.linkedin_action_job).replace("$1", fullName).replace("$2", jobTitle).replace("$3", jobName));
			}
			else {
				// unsupported update types are not shown
				add = false;
			}

			// Unsupported types and incomplete CONN updates are built but never listed.
			if (add) items.add(item);
			return item;
		}

		/**
		 * Returns how many comments were added; a comment that fails to convert is logged and
		 * skipped without affecting the others.
		 */
		private int getComments(TagNode commentsNode, StreamItem item) throws Exception {
			int count = 0;
			List<TagNode> commentNodes = evalXPath(commentsNode, "//update-comment");
			for(TagNode commentNode : commentNodes) {
				try {
					boolean c = commentFromNode(commentNode, item);
					if (c) count++;
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			return count;
		}

		/**
		 * Commenter names are required; text, timestamp and picture URL are optional and left
		 * unset when missing.
		 */
		private boolean commentFromNode(TagNode commentNode, StreamItem item) throws Exception {

			String firstName = StringEscapeUtils.unescapeXml(evalXPathForSingle(commentNode, "//first-name").getText().toString());
			String lastName = StringEscapeUtils.unescapeXml(evalXPathForSingle(commentNode, "//last-name").getText().toString());
			if( firstName == null || lastName == null ) return false;
			String fullName = firstName+" "+lastName;

			StreamItemComment comment = new StreamItemComment();
			comment.setName(fullName);

			TagNode textNode = evalXPathForSingle(commentNode, "//comment");
			if( textNode != null ) {
				String text =  StringEscapeUtils.unescapeXml(textNode.getText().toString());
				comment.setText(text);
			}

			TagNode timestampNode = evalXPathForSingle(commentNode, "//timestamp");
			if( timestampNode != null ) {
				try {
					// Comment timestamps are also in milliseconds and are divided by 1000; an
					// unparsable value leaves the timestamp unset.
					long timestamp = Long.parseLong(StringEscapeUtils.unescapeXml(timestampNode.getText().toString())) / 1000;
					comment.setTimestamp(timestamp);
				} catch( Exception e ) {}
			}

			TagNode imageNode = evalXPathForSingle(commentNode, "//picture-url");
			if( imageNode != null) {
				String imageUrl = StringEscapeUtils.unescapeXml(imageNode.getText().toString());
				comment.setImageUrl(imageUrl);
			}

			item.addComment(comment);
			return true;
		}
	}
}
