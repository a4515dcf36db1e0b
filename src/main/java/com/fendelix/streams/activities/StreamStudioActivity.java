/*
 * Hosts two editors in one popup activity: a sortable list of streams, and a feeds and preferences
 * editor for a single stream. The "mode" extra set by createIntentSort or createIntentFeedEdit
 * chooses which editor opens. Only one container is visible at a time, and drawActionBar picks the
 * title from whichever one is showing. The back action (end) first returns from the feeds editor
 * to the list in sort mode, then leaves merge mode, and only then closes. Popup results and stream
 * events push the affected stream into the feeds fragment; replaceStream carries a pending stream
 * switch from onActivityResult to streamEvent.
 */
package com.fendelix.streams.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.actionbar.StreamsActionItem;
import com.fendelix.streams.dialogs.MenuQuickActions;
import com.fendelix.streams.fragments.StreamStudioFeedsFragment;
import com.fendelix.streams.fragments.StreamStudioStreamsFragment;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApiAnalytics;
import com.fendelix.streams.service.ServiceApiStreams;

public class StreamStudioActivity extends AbstractBaseActivity implements StreamsApplication.StreamEventCallbackInterface {
    
    /**
     * Request codes for popups whose results onActivityResult handles; a result with any other
     * code only redraws the action bar.
     */
    public static final int REQUEST_POPUP_CHANGE_TITLE     = 305;
    public static final int REQUEST_POPUP_ADD_SEARCH_STREAM   = 306;
    public static final int REQUEST_POPUP_CHANGE_SEARCHTERM   = 307;

    public static final int TAB_NONE = -1;
    public static final int TAB_FEEDS = 0;
    public static final int TAB_PREFERENCES = 1;

    protected static int inAnimation = -2;
    protected static int outAnimation = -2;
    
    StreamsApplication     app;
    View                   streamsFragmentContainer = null;
    View                   feedsFragmentContainer = null;
    private StreamStudioStreamsFragment streamsFragment = null;
    private StreamStudioFeedsFragment feedsFragment = null;
    /**
     * Set once from the intent; "sort" and "feededit" each open a fragment, and any other value
     * opens none.
     */
    private String mode = null;
    /**
     * Set when a search-term popup returns an identifier whose stream does not exist yet;
     * streamEvent clears it and switches the feeds fragment once EVENT_STREAM_ADDED arrives for a
     * known stream.
     */
    private boolean replaceStream = false;
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, ACTIVITY_LAYOUT_LARGE_POPUP, true);
        setContentView(R.layout.activity_streamstudio);
        app = (StreamsApplication)getApplication();
        // Registering here is what routes stream adds and updates to streamEvent below.
        app.registerStreamEventCallback(this,null);
        
        connectService();        
    
        // Look up the containers the fragments are loaded into
        streamsFragmentContainer = this.findViewById(R.id.activity_studio_streams_container);
        feedsFragmentContainer = this.findViewById(R.id.activity_studio_feeds_container);

        Intent i = getIntent();
        // Without a mode there is nothing to show, so the activity ends at once.
        if( i.getStringExtra("mode")==null ) {
            // if no mode passed to the activity. nothing to do then
            end();
        } else {           
            mode = i.getStringExtra("mode");
            if( mode.equals("sort") ) {                
                openStreamsFragment();
            } else if( mode.equals("feededit") ) {
                openFeedsAndPreferences(i);
            }
            ServiceApiAnalytics.googleTrackPage("streamstudio");
        }
    }

    /**
     * Creates a new fragment on every call, replacing whatever the streams container held, and
     * leaves only that container visible.
     */
    public void openStreamsFragment() {       
        StreamStudioStreamsFragment newFragment = new StreamStudioStreamsFragment();
        replaceFragment(newFragment, R.id.activity_studio_streams_container);
        streamsFragmentContainer.setVisibility(View.VISIBLE);
        feedsFragmentContainer.setVisibility(View.GONE);                
        streamsFragment = newFragment;
        drawActionBar();
    }
    
    /**
     * The fragment is created once and reused, so opening another stream only swaps the stream it
     * shows; the action bar is redrawn afterwards because its title comes from that stream.
     */
    public void openFeedsAndPreferences(Stream stream) {
        streamsFragmentContainer.setVisibility(View.GONE);
        feedsFragmentContainer.setVisibility(View.VISIBLE);                
        if( feedsFragment==null ) {
            feedsFragment = StreamStudioFeedsFragment.newInstance();
            replaceFragment(feedsFragment, R.id.activity_studio_feeds_container);
        }
        feedsFragment.setStream(stream);
        drawActionBar();
    }
    
    public void openFeedsAndPreferences(Intent i) {       
        // The id defaults to -1 when the extra is missing; if no stream matches, nothing opens and
        // both containers keep their layout visibility.
        long streamId = i.getLongExtra("streamId",-1);
        String streamType = i.getStringExtra("streamType");
        Stream stream = getStreamsApplication().getStream(streamId,streamType);
        if( stream!=null ) {
            openFeedsAndPreferences(stream);
        }
    }

    @Override
    public void end() {
        // In sort mode a hidden streams container means the feeds editor was opened over the list,
        // so the list is refreshed with update() before it is shown again.
        if( streamsFragmentContainer.getVisibility()==View.GONE && mode.equals("sort")) {
            // If the feeds editor is open over the sort screen then go back to the sort screen
            streamsFragmentContainer.setVisibility(View.VISIBLE);            
            streamsFragment.update();
            feedsFragmentContainer.setVisibility(View.GONE);                        
            drawActionBar();
        } else {
            // Each back press undoes one level: feeds editor first, then merge mode, then closing
            // the activity.
            if( streamsFragment!=null && streamsFragment.getMergeMode() ) {
                // If we're in merge-mode, then cancel that first
                streamsFragment.setMergeMode(false);
            } else {
                super.end();
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode == REQUEST_POPUP_CHANGE_TITLE && resultCode == RESULT_OK ) {
            String streamId = data.getStringExtra("id");
            if( streamId==null ) return;
            String newTitle = data.getStringExtra("newText");
            Stream stream = StreamsApplication.getStream(streamId);
            if( stream!=null ) {
                // The stored title is "!" followed by the trimmed text, e.g. "  News " becomes
                // "!News"; merged streams are also sent through updateStream.
                stream.setTitle("!" + newTitle.trim());
                ServiceApiStreams.setStreamTitle(getServiceApi(), stream);
                if( stream.isMerged() ) {
                    // if this is the merged stream then update the list
                    ServiceApiStreams.updateStream(getServiceApi(),getApplication().getApplicationContext(), stream, false,true);
                }
                if( feedsFragment!=null ) feedsFragment.setStream(stream);                
            }
        }
        if( (requestCode == REQUEST_POPUP_CHANGE_SEARCHTERM || requestCode == REQUEST_POPUP_ADD_SEARCH_STREAM) && resultCode == RESULT_OK ) {
            String streamIdent = data.getStringExtra("streamIdent");
            if( streamIdent!=null ) {
                // This changed search term/tag will result in a new stream being created so
                // wait for that stream to be created (via messages) then update the feeds fragment
                // onto the new stream
                replaceStream = true;
                // If the stream already exists there is nothing to wait for, so the flag is
                // cleared and the fragment switches now.
                Stream stream = StreamsApplication.getStream(streamIdent);
                if( stream!=null ) {
                    replaceStream = false;
                    if( feedsFragment!=null ) feedsFragment.setStream(stream);
                }
            }
        }
        // Runs after every result, including cancelled ones, so the title follows any stream
        // change made above.
        drawActionBar();
    }

    private void drawActionBar() {
        initActionBar((LinearLayout)findViewById(R.id.studio_action_bar));
        actionBar.setBackButtonEnabled(true);           
        actionBar.titleImage = R.drawable.taptut_white;
        // Shows the studio title while the list is visible, otherwise the edited stream's visible
        // title; with no stream in the editor the title is left unchanged.
        if( streamsFragmentContainer.getVisibility()==View.VISIBLE ) { 
            actionBar.title = getString(R.string.streamstudio_title);
        } else {
            if( feedsFragment!=null && feedsFragment.getStream()!=null ) {
                actionBar.title = feedsFragment.getStream().getVisibleTitle(this);
            }
        }
        updateActionBars();
    }

    @Override
    public void streamEvent(int what, final String streamIdent, Object...params) {

        if( what==StreamsApplication.EVENT_STREAM_ADDED ) {
            // a stream was created; if waiting for a replacement stream, open it in the feeds editor
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Stream stream = StreamsApplication.getStream(streamIdent);                    
                    if( stream!=null ) {                
                        // Progress is hidden both for the null key and for the new stream's
                        // identifier.
                        hideProgress(null);
                        hideProgress(stream.getIdentifier());
                        if( replaceStream ) {
                            replaceStream = false;
                            feedsFragment.setStream( stream );
                            drawActionBar();
                        }
                    }
                }
            });
        }
        // Only updates to the stream open in the editor matter; setting the same stream again
        // re-applies it to the fragment.
        if( what==StreamsApplication.EVENT_STREAM_UPDATED && feedsFragment!=null && feedsFragment.getStream()!=null && streamIdent.equals(feedsFragment.getStream().getIdentifier())) { 
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Do this whenever the preferences are updated
                    feedsFragment.setStream(feedsFragment.getStream());
                }
            });
        }               
    }

    @Override
    public void onPrepareActionBar() {
        actionBar.clear();
        // The menu item appears only while the feeds editor is showing and the action bar has menu
        // entries; id 8 is the id that onActionItemPressed checks for.
        if( streamsFragmentContainer!=null && streamsFragmentContainer.getVisibility()!=View.VISIBLE ) {            
            if( actionBar.hasItemsInMenu() ) {
                StreamsActionItem menuAction = new StreamsActionItem(8,"",R.drawable.ic_menu_bars2_slim,false, true, false);
                menuAction.resize = 1.0;
                actionBar.add(menuAction);
            }
        }
    }

    @Override
    public boolean onActionItemPressed(int id) {
        boolean res = false;        
        // Home finishes directly, skipping the step-back logic in end(); true is returned only for
        // home, and the menu press returns false.
        if( id==android.R.id.home ) {
            finish();
            res = true;
        } else if( id==8 ) {
            View menuView = actionBar.getView(8);
            // The bar is rebuilt before the quick-actions popup is anchored to the view of item 8.
            onPrepareActionBar();
            MenuQuickActions menuActions = new MenuQuickActions(this);
            menuActions.show(this,menuView,actionBar,null);
        }
        return res;
    }

    /**
     * The stream id and type are added only when a stream is given; below firmware version 11 the
     * launch animation is turned off.
     */
    public static Intent createIntentSort(Context context, Stream stream) {
        Intent i = new Intent(context, StreamStudioActivity.class);
        i.putExtra("mode", "sort");
        if( stream!=null ) {
            i.putExtra("streamId",stream.id);
            i.putExtra("streamType",stream.type);
        }
        if( Settings.firmwareVersion<11 ) i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return i;
    }
    
    /**
     * Same as createIntentSort but with mode "feededit"; in that mode onCreate needs streamId and
     * streamType to find a stream, otherwise nothing opens.
     */
    public static Intent createIntentFeedEdit(Context context, Stream stream) {
        Intent i = new Intent(context, StreamStudioActivity.class);
        i.putExtra("mode", "feededit");
        if( stream!=null ) {
            i.putExtra("streamId",stream.id);
            i.putExtra("streamType",stream.type);
        }
        if( Settings.firmwareVersion<11 ) i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return i;
    }

}
