/*
 * Runs a popup where the user types a term to search within a given stream, previews the results,
 * and then either saves the term into the existing search stream or adds a new search stream.
 * handleIntent reads the stream identity, the previous term and the mode from the extras that
 * createIntent writes. onCreate needs that step to succeed first, because the view setup reads
 * stream and oldSearchTerm. Each text change calls updateSearchField, which blanks the preview and
 * decides whether OK is enabled; Enter and the stream view's refresh button build a fresh stream
 * through createSearchStream. The result intent carries the identifier of the saved or added
 * stream.
 */
package com.fendelix.streams.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.caches.CardCache;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.util.UiUtil;
import com.fendelix.streams.widgets.StreamLoadingSpinner;
import com.fendelix.streams.widgets.StreamView;

import java.util.LinkedList;
import java.util.List;

public class SearchInStreamActivity extends AbstractBaseActivity {
    
    /**
     * Of the two modes, only MODE_SEARCH_IN_STREAM changes anything here (it sets the edit hint);
     * it is also the default when the intent has no "mode" extra.
     */
    public static int MODE_SEARCH_IN_STREAM = 1, MODE_STREAMSTUDIO = 2;
    
    String title = null;
    Stream stream = null;
    /**
     * Set in onCreate when the source stream is itself a search; OK then rewrites that stream in
     * place instead of adding a new one.
     */
    boolean updateCurrentStream = false;
    
    StreamView streamView;
    
    private int mode;
    private String oldSearchTerm = null;
    /**
     * Placeholder stream the preview shows after every edit, so old results disappear until a new
     * search runs.
     */
    private Stream nullStream = new Stream(0, "nostream", "");
    /**
     * One card cache is passed to every streamView.init call in this activity.
     */
    private CardCache cardCache = new CardCache();
    
    EditText edit = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, ACTIVITY_LAYOUT_POPUP, true);

        this.getWindow().getAttributes().dimAmount = 0.5f;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        
        setContentView(R.layout.activity_searchinstream);

        if (Settings.firmwareVersion >= 11)  {
            // no background on 11+
            findViewById(R.id.searchinstream_background).setBackgroundDrawable(null);
        } else {
            // On older firmware the background stays and gets padding scaled by screen density;
            // for example, a density of 2 gives 3, 3, 8 and 0 pixels.
            findViewById(R.id.searchinstream_background).setPadding(
                    (int) (1.5 * Settings.resDensity), 
                    (int) (1.5 * Settings.resDensity), 
                    (int) (4 * Settings.resDensity), 
                    0);
        }
        
        connectService();

        // Every later step dereferences stream, so missing extras close the dialog before any view
        // is wired.
        if (!handleIntent(getIntent())) {
            finish();
            return;
        }

        streamView = (StreamView) findViewById(R.id.searchinstream_streamview);
        streamView.init(this, nullStream, cardCache, 0, 0, true, false);
        // A refresh press swaps the placeholder for a new search built from the current text
        // rather than reloading the placeholder.
        streamView.setOnRefreshButtonPressListener(new StreamView.OnRefreshButtonPressListener() {
            @Override
            public Stream replaceStream(Stream stream) {
                // change the stream
                return createSearchStream();
            }
        });
        // The stream view's refresh, error and loading texts are relabelled so its built-in states
        // read as search actions.
        streamView.setStringReplacement(R.string.main_menu_refresh, getString(R.string.searchdialog_button_search));
        streamView.setStringReplacement(R.string.error_refresh, getString(R.string.searchdialog_help));
        streamView.setStringReplacement(R.string.loading, getString(R.string.searchdialog_searching));

        ((Button) findViewById(R.id.searchinstream_button_cancel)).setText(getText(R.string.button_close));
        
        UiUtil.setStreamBackground(findViewById(R.id.searchinstream_streamview));

        edit = (EditText) findViewById(R.id.searchinstream_edit);

        if (mode == MODE_SEARCH_IN_STREAM) {
            edit.setHint(getString(R.string.searchdialog_hint));
        }
        
        // If the caller passed no old term, a search or search-feed stream supplies its own term,
        // so editing an existing search starts prefilled.
        if (oldSearchTerm == null && (stream.isSearch() || stream.isSearchFeed())) {
            oldSearchTerm = stream.getSearchTermOfFeeds();
        }
        
        if (oldSearchTerm != null) {
            edit.setText(oldSearchTerm);
        }

        if (stream.isSearch()) {
            updateCurrentStream = true;
            ((Button) findViewById(R.id.searchinstream_button_ok)).setText(getString(R.string.button_save));
        } else {
            ((Button) findViewById(R.id.searchinstream_button_ok)).setText(getString(R.string.button_add_stream));
        }

        findViewById(R.id.searchinstream_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.searchinstream_button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // createSearchStream gives each call a new id, so OK builds a new stream rather
                // than reusing the one shown by an Enter preview.
                Stream searchStream = createSearchStream();
                if (searchStream != null) {
                    Intent intent = new Intent();
                    String term = edit.getText().toString().trim();
                    // The title joins the source stream's title with the trimmed term, plus a
                    // leading "!", and replaces the search stream's own title.
                    String title  = "!" + Stream.getSearchStreamTitle(stream.getTitle(), term, getActivity()); 
                    searchStream.setTitle(title);
                    if (updateCurrentStream) {
                        // update current stream
                        stream.setTitle(searchStream.getTitle());
                        // Only the title and the "feeds" value move into the existing stream, so
                        // it keeps its identifier; the stream is then reloaded and its title
                        // stored.
                        stream.set("feeds", searchStream.get("feeds"));
                        ServiceApiStreams.reloadStream(getActivity().getServiceApi(), stream);
                        ServiceApiStreams.setStreamTitle(getServiceApi(), stream);
                        intent.putExtra("streamIdent", stream.getIdentifier());
                    } else {
                        // add new stream
                        if (stream != null) {
                            // if stream is a tag, merged or search feed stream, fetch the children for this entity
                            if (stream.isTag() || stream.isMerged() || stream.isSearchFeed()) {
                                // For tag, merged or search-feed sources, the new stream's
                                // children come from syncing its compressed feed list against the
                                // children the DAO loads for the source.
                                searchStream.children = Stream.syncChildren(Stream.compressed2children(searchStream.get("feeds")), getStreamsApplication().getDAO().streamDAO.loadChildren(stream));
                            } else if (stream.isFeed()) {
                                // A single feed source is synced against a one-element list
                                // holding just that feed.
                                List<Stream> l = new LinkedList<Stream>();
                                l.add(stream);
                                searchStream.children = Stream.syncChildren(Stream.compressed2children(searchStream.get("feeds")), l);
                            }
                        }
                        ServiceApiStreams.addStream(getServiceApi(), searchStream, true);
                        intent.putExtra("streamIdent", searchStream.getIdentifier());
                    }
                    // RESULT_OK is set only when a stream was built; the dialog closes either way.
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });

        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateSearchField();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        edit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of Enter runs a search, so one press gives one search; returning
                // true consumes it, and every other key falls through to normal editing.
                if ((keyCode == android.view.KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    Stream searchStream = createSearchStream();
                    streamView.init(getActivity(), searchStream, cardCache, 0, 0, true, false);
                    ServiceApiStreams.updateStream(getServiceApi(), getApplicationContext(), searchStream, false, true);
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Initial call so the button state matches any prefilled term.
        updateSearchField();
    }

    private void updateSearchField() {
        String term = edit.getText().toString().trim();
        // Every edit resets the preview to the placeholder stream.
        streamView.init(getActivity(), nullStream, cardCache, 0, 0, true, true);
        // OK becomes visible on the first non-blank term and is not hidden again here.
        if (term.length() > 0) {
            ((Button) findViewById(R.id.searchinstream_button_ok)).setVisibility(View.VISIBLE);
        }
        // Example: with old term "cat", typing "cat " trims to "cat" and disables OK, while "cats"
        // or an empty field enables it; with no old term, any non-blank text enables it.
        if (oldSearchTerm == null && term.length() > 0 ||
                oldSearchTerm != null && !oldSearchTerm.equals(term)) {
            ((Button) findViewById(R.id.searchinstream_button_ok)).setEnabled(true);
        } else {
            ((Button) findViewById(R.id.searchinstream_button_ok)).setEnabled(false);
        }
    }
    
    private Stream createSearchStream() {
        String term = edit.getText().toString().trim();
        // The search stream is derived from the source stream, the old term and the trimmed new
        // term.
        Stream searchStream = stream.toSearchStream(oldSearchTerm, term, true);
        searchStream.set("cardSize", "200");
        // A new stream id on every call keeps repeated searches apart; the service is then asked
        // to clear that stream.
        searchStream.id = getStreamsApplication().getNewStreamId();
        ServiceApiStreams.clearStream(getServiceApi(), searchStream);
        
        // activate loading spinner
        StreamLoadingSpinner spinner = (StreamLoadingSpinner) findViewById(R.id.searchinstream_spinner);
        // The spinner is bound to this search stream's identifier, so it follows the newest
        // search.
        spinner.init(this, searchStream.getIdentifier());
        
        return searchStream;
    }
    
    /**
     * true forces the soft keyboard up for the edit field; false hides it using the field's window
     * token.
     */
    protected void showKeyboard(boolean flag) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (flag) {
            imm.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
        } else {
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        }
    }
    
    /**
     * Returns false unless the id, type and title extras are all present; a stream the application
     * already holds is reused, otherwise one is built from the extras.
     */
    public boolean handleIntent(Intent intent) {
        if (!intent.hasExtra("streamId") || !intent.hasExtra("streamType") || !intent.hasExtra("streamTitle")) {
            return false;
        }
        
        String streamIdent = Stream.getIdentifier(intent.getStringExtra("streamType"), intent.getLongExtra("streamId", 0));
        if (getStreamsApplication().hasStream(streamIdent)) {
            stream = StreamsApplication.getStream(streamIdent);
        } else {
            stream = new Stream(intent.getLongExtra("streamId", 0), intent.getStringExtra("streamType"), intent.getStringExtra("streamTitle"));
        }
        
        oldSearchTerm = intent.getStringExtra("oldSearchTerm");
        
        mode = intent.getIntExtra("mode", MODE_SEARCH_IN_STREAM);

        return true;
    }

    /**
     * Writes the extras that handleIntent reads; a null oldSearchTerm makes onCreate fall back to
     * the stream's own term.
     */
    public static Intent createIntent(Context context, int mode, Stream stream, String oldSearchTerm) {
        Intent intent = new Intent(context, SearchInStreamActivity.class);
        intent.putExtra("streamType", stream.type);
        intent.putExtra("streamId", stream.id);
        intent.putExtra("streamTitle", stream.getTitle());
        intent.putExtra("oldSearchTerm", oldSearchTerm);
        intent.putExtra("mode", mode);
        return intent;
    }

}
