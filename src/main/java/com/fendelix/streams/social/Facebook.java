/*
 * Wraps the Facebook Graph API and the FQL endpoint behind one access token. Reads parse the JSON
 * reply. On an HTTP error they pass the error body to handleError, which throws OAuthException for
 * an OAuth error; other failures are logged and yield null. FQL lookups build a quoted IN list
 * with toInList and run it through query, and getComments merges in author names from a second
 * getUsers call. Writes POST form-encoded bodies and judge success by how the reply begins.
 * UIsendFacebookWallPost runs a status post off the UI thread and reports back on it.
 */
package com.fendelix.streams.social;

import android.widget.Toast;

import com.fendelix.streams.R;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.model.Credential;
import com.fendelix.streams.model.SocialMe;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.service.StreamUpdater;
import com.fendelix.streams.util.IOUtil;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook extends AbstractSocial {
  
	/**
	 * Access token appended to every request; it is fixed for the lifetime of the object.
	 */
	private String token;
	/**
	 * Shared static parser whose pattern reads timestamps with a numeric zone offset, for example
	 * a trailing +0000.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
	
	public Facebook(String token){
		this.token = token;
	}
	
	/**
	 * Returns normally for anything that is not an OAuthException error: a null body, unparsable
	 * JSON and errors of another type. The caller then logs the body and falls back to null.
	 */
	private void handleError(String jstr) throws OAuthException {
		// {"error":{"message":"...","type":"OAuthException"}}
		if (jstr != null){
			try {
				JSONObject jobj = new JSONObject(jstr);
				if (jobj.has("error") && jobj.getJSONObject("error").has("type") && jobj.getJSONObject("error").getString("type").equals("OAuthException")) 
					throw new OAuthException();
			} catch (JSONException e) {}
		}
	}

	/**
	 * Returns the stream's cached SocialMe when it already has content, which skips the network.
	 * Otherwise it fetches /me and stores a new SocialMe on the stream. Without a stream nothing
	 * is stored and the result is null.
	 */
	public SocialMe updateSocialMe(StreamUpdater.StreamUpdate streamUpdate) throws IOException, JSONException, OAuthException{
		SocialMe retVal = null;
		Stream stream = streamUpdate.stream;
		if (stream != null){
			retVal = stream.getSocialMe();
			if (retVal != null && retVal.hasContent()) return retVal; 
		}
		
		String url = "https://graph.facebook.com/me?access_token=" + token;
		InputStream in = null;
		URL u = new URL(url);
		HttpURLConnection urlConnection =(HttpURLConnection)u.openConnection();
		try {
			in = urlConnection.getInputStream();
			String jstr = IOUtil.toString(in);
			JSONObject me = new JSONObject(jstr);
			// Cleared so that a cached but empty SocialMe is not returned when the reply lacks
			// name or id.
			retVal = null;
			
			if (stream != null && !me.isNull("name") && !me.isNull("id") ){
				retVal = new SocialMe();
				retVal.setName(me.getString("name"));
				retVal.setId(me.getString("id"));
				// The image URL is derived from the id alone, so no extra request is made.
				retVal.setProfileImage("http://graph.facebook.com/"+me.getString("id")+"/picture");
				stream.setSocialMe(retVal);
				// Sets saveProperties on the update after the stream's SocialMe has been replaced.
				if (streamUpdate != null) streamUpdate.saveProperties = true;
			}
			
		} catch (IOException e){
			in = urlConnection.getErrorStream();
			// The error body is read so that handleError can throw OAuthException for an OAuth
			// error. Any other error is logged and the method returns null.
			String errorString = IOUtil.toString(in); 
			this.handleError(errorString);
			System.out.println("Fendelix: error while fetching me-data from facebook: " + errorString);
			return null;
		} finally {
			if (in != null) try { in.close(); } catch (Exception e){}
		}
		return retVal;
	}

	public JSONObject getUser(String uid) throws IOException, JSONException {
		// Single-id form of getUsers. The set already holds uid, so adding it again has no effect.
		// Returns the first row, or null when nothing comes back.
		Set<String> uids = toSet(uid); uids.add(uid);
		JSONArray arr = getUsers(uids);
		
		return (arr != null && arr.length() >= 1) ? arr.getJSONObject(0) : null; 
	}
	
	public JSONArray getUsers(Collection<String> uids) throws IOException, JSONException{
		String inVal = toInList(uids);
		String query = "SELECT uid, name, pic_small, pic_square FROM user WHERE uid IN ("+inVal+")";
		return queryForMultiple(query);
	}
	
	/**
	 * Fetches the home feed's "data" array, asking for at most maxArticles entries. since and
	 * until are added only when non-null; for example, a limit of 25 and since 1000 give
	 * ...&limit=25&since=1000. Returns null after a non-OAuth HTTP error.
	 */
	public JSONArray getNews(Long since, Long until, int maxArticles) throws IOException, JSONException, OAuthException {
		InputStream in = null;
		String url = "https://graph.facebook.com/me/home?access_token=" + token + "&limit=" + maxArticles;
		
		if (since != null) url += "&since=" + since;
		if (until != null) url += "&until=" + until;
		
		URL u = new URL(url);
		HttpURLConnection urlConnection =(HttpURLConnection)u.openConnection();
		try {
			in = urlConnection.getInputStream();
			String jstr = IOUtil.toString(in);
			JSONObject jobj = new JSONObject(jstr);
			return jobj.getJSONArray("data");
		} catch (IOException e){
			in = urlConnection.getErrorStream();
			String errorString = IOUtil.toString(in); 
			this.handleError(errorString);
			System.out.println("Fendelix: error while fetching data from facebook: " + errorString);
		} finally {
			if (in != null) try { in.close(); } catch (Exception e){}
		}
		
		return null;
	}
	
	public JSONObject getComments(String object_id) throws IOException, JSONException {
		Set<String> object_ids = toSet(object_id); object_ids.add(object_id);
		JSONArray arr = getComments(object_ids);
		
		return (arr != null && arr.length() >= 1) ? arr.getJSONObject(0) : null; 
	}
	
	public JSONArray getComments(Collection<String> object_ids) throws IOException, JSONException {
		String inVal = toInList(object_ids);
		// Rows come back oldest first, capped at 2000.
		String query = "SELECT object_id, post_id, fromid, text, time FROM comment WHERE post_id IN ( " + inVal + " ) order by time asc limit 2000";
		JSONArray arr = this.queryForMultiple(query);
		
		// A set, so that each author is looked up once, in a single getUsers call, however many
		// comments they wrote.
		Set<String> uids = new HashSet<String>();
		for (int x = 0; x < arr.length(); x++){
			uids.add(arr.getJSONObject(x).getString("fromid"));
		}
		
		JSONArray users = this.getUsers(uids);
		
		for (int x = 0; x < arr.length(); x++){
			JSONObject jobj = arr.getJSONObject(x);
			// username is added only when the author is among the returned users. image_url is
			// always added, because profilePictureUrl never returns null.
			String name = getName(users, jobj.getString("fromid"));
			if (name != null) jobj.put("username", name); 
			
			String imageUrl = Facebook.profilePictureUrl(jobj.getString("fromid"));
			if (imageUrl != null) jobj.put("image_url", imageUrl); 
		}
		
		return arr;
	}
	
	/**
	 * Linear scan of the user rows; returns null when no row has that uid.
	 */
	private String getName(JSONArray users, String uid) throws JSONException {
		for (int x = 0; x < users.length(); x++){
			JSONObject user = users.getJSONObject(x);
			if (uid.equals(user.getString("uid"))){
				return user.getString("name");
			}
		}
		return null;
	}
	
	/**
	 * Posts message as a comment on objectId. Returns true only when the reply starts with {"id":,
	 * and false on any other reply or any exception. The connection is disconnected in every case.
	 */
	@Override
	public boolean postComment(String objectId, String message) {
		HttpURLConnection httpCon = null;
		try {
			String urlString = "https://graph.facebook.com/" + objectId + "/comments?access_token=" + token;
			URL url = new URL(urlString);
			httpCon = (HttpURLConnection)url.openConnection();
			httpCon.setRequestMethod("POST");
			httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpCon.setDoOutput(true);
			httpCon.setDoInput(true);
			
			String postData = "message=" + URLEncoder.encode(message);
			// URLEncoder output is ASCII, so the byte count equals the character count, and
			// writeBytes sends each character as one byte.
			httpCon.setRequestProperty( "Content-Length", "" + postData.getBytes().length);

			DataOutputStream out = new DataOutputStream(httpCon.getOutputStream());
			out.writeBytes(postData);
			out.flush();
			out.close();

			InputStream in = new BufferedInputStream(httpCon.getInputStream());
			String responseString = IOUtil.toString(in); 
			boolean commentPosted = responseString.startsWith("{\"id\":");
			if (!commentPosted){ in.close(); return false; } 
		} catch (MalformedURLException e) {
			return false;
		} catch (ProtocolException e) {
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			if (httpCon != null) httpCon.disconnect();
		}
		return true;
	}
	
	/**
	 * Returns null on success and an empty string when the reply does not start with {"id":.
	 * Returns a short text naming the exception when one is thrown. UIsendFacebookWallPost treats
	 * null as success.
	 */
	@Override
	public String postStatusUpdate(String message, String url) {
		HttpURLConnection httpCon = null;
		try {
			String urlString = "https://graph.facebook.com/me/feed?access_token=" + token;
			URL urlObj = new URL(urlString);
			httpCon = (HttpURLConnection)urlObj.openConnection();
			httpCon.setRequestMethod("POST");
			httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpCon.setDoOutput(true);
			httpCon.setDoInput(true);
			
		    // The link parameter is added only for a non-null url; fb:explicitly_shared=true is
		    // always sent.
		    String postData = "message=" + URLEncoder.encode(message)+(url!=null?("&link="+URLEncoder.encode(url)):"")+"&fb:explicitly_shared=true";
			httpCon.setRequestProperty( "Content-Length", "" + postData.getBytes().length);

			DataOutputStream out = new DataOutputStream(httpCon.getOutputStream());
			out.writeBytes(postData);
			out.flush();
			out.close();

			InputStream in = new BufferedInputStream(httpCon.getInputStream());
			String responseString = IOUtil.toString(in); 
			if (responseString.startsWith("{\"id\":")) return null;
			else {in.close(); return ""; } 
		} catch (MalformedURLException e) {
			return "malformed URL";
		} catch (ProtocolException e) {
			return "Protocol Exception";
		} catch (IOException e) {
			return "IO Exception";
		} finally {
			if (httpCon != null) httpCon.disconnect();
		}
	}

	@Override
	public String postStatusUpdate(String message) {return this.postStatusUpdate(message, null);}
	
	public JSONObject getLikes(String object_id) throws IOException, JSONException {
		Set<String> object_ids = toSet(object_id);
		JSONArray arr = getLikes(object_ids);
		
		return (arr != null && arr.length() >= 1) ? arr.getJSONObject(0) : null; 
	}
	
	public JSONArray getLikes(Collection<String> object_ids) throws IOException, JSONException {
		String inVal = toInList(object_ids);
		String query = "SELECT object_id, "+"user_id FROM like WHERE object_id IN ( "+inVal+" )";
		return this.queryForMultiple(query);
	}

	/**
	 * A like is sent as a POST, and an unlike is the same POST with method=delete in the query.
	 * Success means the reply text starts with true.
	 */
	@Override
	public boolean setLike(String objectId, boolean isLike) {
		HttpURLConnection httpCon = null;
		try {
			String urlString = "https://graph.facebook.com/" + objectId + "/likes?access_token=" + URLEncoder.encode(token) + (!isLike ? "&method=delete" : "");
			URL url = new URL(urlString);
			httpCon = (HttpURLConnection)url.openConnection();
			httpCon.setRequestMethod("POST");
			httpCon.setDoInput(true);
			httpCon.setDoOutput(true);
			httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			// The token is sent both in the query string and in the form body.
			String postData = new String("access_token=" + URLEncoder.encode(token));
			httpCon.setRequestProperty( "Content-Length", "" + postData.getBytes().length);

			DataOutputStream out = new DataOutputStream(httpCon.getOutputStream());
			out.writeBytes(postData);
			out.flush();
			out.close();
			
			InputStream in = new BufferedInputStream(httpCon.getInputStream());
			String responseString = IOUtil.toString(in); 
			boolean likePosted = responseString.startsWith("true");
			if (!likePosted){ in.close(); return false; } 
		} catch (MalformedURLException e) {
			return false;
		} catch (ProtocolException e) {
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			if (httpCon != null) httpCon.disconnect();
		}
		return true;
	}
	
	/**
	 * Parses the raw FQL reply as one object, while queryForMultiple parses it as an array. The
	 * caller must pick the one that matches the shape of the reply, or parsing throws
	 * JSONException.
	 */
	public JSONObject queryForSingle(String query) throws IOException, JSONException{
		String jstr = query(query);
		return new JSONObject(jstr);
	}
	
	public JSONArray queryForMultiple(String query) throws IOException, JSONException{
		String jstr = null;
		jstr = query(query);
		return new JSONArray(jstr);
	}
	
	/**
	 * Runs an FQL statement through the fql.query method with JSON output and returns the raw
	 * reply text. The stream is closed in every case, and IO errors propagate to the caller.
	 */
	public String query(String query) throws IOException, JSONException{
		InputStream in = null;
		try {
			String url = "https://api.facebook.com/method/fql.query?query="+
					URLEncoder.encode(query)+
					"&format=json&access_token=" + token;
			in = new URL(url).openStream();
			return IOUtil.toString(in);
		} finally {
			if (in != null) try { in.close(); } catch (Exception e){}
		}
	}
	
	/**
	 * Builds the normal-size profile picture URL from the user id alone, without a request.
	 */
	public static String profilePictureUrl(String userId){
		return "http://graph.facebook.com/"+userId+"/picture"+"?type=normal";
	}
	
	public static String permaLink(String userId, String postId){
		return "http://www.facebook.com/permalink.php?story_fbid=" + postId + "&id=" + userId;
	}
		
	/**
	 * Does nothing when the stream has no credentials. Otherwise it shows a sharing or updating
	 * toast, chosen by whether url is set, and posts on a new thread. Back on the UI thread it
	 * either shows a success toast and asks the service to update the stream, or shows the
	 * unknown-error text. The reason follows in parentheses when postStatusUpdate returned a
	 * non-empty one.
	 */
	public static void UIsendFacebookWallPost(final AbstractBaseActivity activity, final Stream stream, final String message, final String url){
		final Credential c = stream.getCredentials();
		if (c != null){
			Toast.makeText(activity,url!=null?R.string.social_message_sharing_link:R.string.social_message_updating_status, Toast.LENGTH_SHORT).show();

			new Thread(new Runnable(){
				public void run(){
					Facebook fb = new Facebook(c.token);
					final String result = fb.postStatusUpdate(message, url);
					
					activity.runOnUiThread(new Runnable(){
						public void run(){
							if (result == null){
								Toast.makeText(activity,url!=null?R.string.social_message_link_shared:R.string.social_message_status_updated, Toast.LENGTH_SHORT).show();
								ServiceApiStreams.updateStream(activity.getServiceApi(), activity.getApplicationContext(), stream, false, true);
							} 
							else Toast.makeText(activity,activity.getString(R.string.social_error_unknown)+(result.length() == 0 ? "" : " ("+result+")"), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * Collects the varargs into a HashSet, so duplicate values collapse.
	 */
	private Set<String> toSet(String... values){
		Set<String> retVal = new HashSet<String>();
		for (String value : values) retVal.add(value);
		return retVal;
	}
	
	/**
	 * Joins values as quoted FQL literals separated by ", ". Backslashes are doubled before quotes
	 * are escaped, so the escape backslashes are not doubled themselves: a and it's give 'a',
	 * 'it\'s'. An empty collection gives an empty string, and a null element becomes 'null'.
	 */
	private static String toInList(Collection<String> values){
		StringBuilder sb = new StringBuilder();
		for (String value : values){
			if (sb.length() > 0) sb.append(", ");
			sb.append('\'').append(String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")).append('\'');
		}
		return sb.toString();
	}
}
