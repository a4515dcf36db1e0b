/*
 * Builds the rows of the search results list from a SearchResult whose streams are grouped under
 * type keys such as "feed", "tag", "searchstream", "social", "twitter", "rssUrl" and "rss".
 * Callers feed results in through addResults, set per-type progress through setSearchState, pick
 * the overall state with setFendelixState or mergeFendelixState, and then call update, which
 * rebuilds every row from that shared state. In the results state, showFendelixResults adds one
 * section per type through showSearchResultSection, which applies the row limits, the per-type
 * state messages and the expanded-category view. Click handlers on the "load more", login and
 * external-search rows change that state or call out, and some then call update again; clear()
 * resets the results, per-type states, expansion and limits before a new search.
 */
package com.fendelix.streams.adapters;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.UserPrefs;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.fragments.SearchFragment;
import com.fendelix.streams.model.SearchResult;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApiAnalytics;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.util.MiscUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchResultsAdapter extends AbstractStreamListAdapter {

    public static final int SEARCH_STATE_NONE = 0;
    public static final int SEARCH_STATE_SEARCHING = 1;
    public static final int SEARCH_STATE_NO_RESULTS = 2;
    public static final int SEARCH_STATE_ERROR = 3;
    public static final int SEARCH_STATE_PLEASE_LOG_IN = 4;
    public static final int SEARCH_STATE_HAS_MORE = 5;

    public static final int FENDELIX_STATE_HELP = 0;
    public static final int FENDELIX_STATE_SEARCHING = 1;
    public static final int FENDELIX_STATE_RESULTS = 3;
    public static final int FENDELIX_STATE_ERROR = 5;

    /**
     * Null until results arrive. showFendelixResults and addResults create an empty one on demand.
     */
    SearchResult fendelixResults = null;

    /**
     * An int field starts at 0, so a new adapter renders the help text (FENDELIX_STATE_HELP) until
     * another state is set.
     */
    private int fendelixState; // one of FENDELIX_STATE_*

    /**
     * Holds a category name ("feeds", "tags", "twitter", "rss_in_url"), not a result type key, so
     * "feeds" shows the "feed" section and "tags" shows both "tag" and "searchstream". Null means
     * the collapsed overview of all sections.
     */
    private String expandedType = null;     // e.g. feeds
    /**
     * Set to "twitter" while the Twitter login prompt is built and again when its button is
     * clicked; nothing in this class clears it.
     */
    public String autoLoginToStream = null;
    private boolean rssMode = false;        // "Loading..." message instead of "Searching..."

    
    /**
     * May be null; both places that use it check for null first, so without it the external-search
     * row and the header auto-search do nothing.
     */
    AddRssCallback addRssCallback = null;
    
    public interface AddRssCallback {
        // starts an external search
        public void searchExternal(int mode);
    }

    
    /**
     * A type with no entry is treated as SEARCH_STATE_NONE when its section is built.
     */
    private HashMap<String, Integer> searchState = new HashMap<String, Integer>(); // sate of each result type SEARCH_STATE_*
    /**
     * A type with no entry has no limit of its own, so a section shows all of its rows unless the
     * caller passes a positive maxResults.
     */
    private HashMap<String, Integer> resultLimits = new HashMap<String, Integer>(); // max. number of results to show for each result type

    /**
     * Holds the header of the last external-provider section that was built. It is not reset by
     * clear(), so a stale header may remain here after the list is rebuilt.
     */
    private SearchHeaderListItem externalSearchHeader = null;

    // if this property is not null it shows the specified external search provider
    public String externalSearchProvider = null;

    
    /**
     * rssMode changes only texts: "Loading" instead of "Searching", the no-RSS message instead of
     * the no-results message, and the RSS help text.
     */
    public SearchResultsAdapter(AbstractBaseActivity activity, boolean rssMode) {
        super(activity);
        this.rssMode = rssMode;
    }

    public void setFendelixState(int fendelixState) {
        this.fendelixState = fendelixState;
    }

    /**
     * Once results are showing, a later state (e.g. another source still searching or failing)
     * must not replace them. setFendelixState bypasses this.
     */
    public void mergeFendelixState(int fendelixState) {
        if (this.fendelixState == FENDELIX_STATE_RESULTS) {
            return;
        }
        this.fendelixState = fendelixState;
    }

    public void setSearchState(String searchResultType, int searchState) {
        this.searchState.put(searchResultType, searchState);
    }

    public void setAddRssCallback(AddRssCallback addRssCallback) {
        this.addRssCallback = addRssCallback;
    }

    /**
     * Only these four types get a starting limit of 25. Others (twitter, social, rssUrl) stay
     * unlimited when shown expanded. fendelixState and autoLoginToStream are left unchanged.
     */
    public void clear() {
        // Leaving the results null is enough here, because the next render creates an empty
        // SearchResult.
        this.fendelixResults = null;
        this.searchState.clear();
        this.expandedType = null;

        this.resultLimits.clear();
        this.resultLimits.put("feed", 25);
        this.resultLimits.put("tag", 25);
        this.resultLimits.put("searchstream", 25);
        this.resultLimits.put("rss", 25);
    }

    /**
     * Enriches a search hit with data from a stream the user already has. An unsaved feed hit (id
     * 0) is matched by Twitter handle if it has one, otherwise by URL, and every other hit is
     * matched by identifier. Images are copied only where the hit lacks them, and the id only when
     * it is 0. The same object is changed and returned, so the changes stay in fendelixResults.
     */
    private Stream replaceWithExistingStream(Stream stream) {
        Stream existingStream = null;

        if (stream.type.equals("feed") && stream.id == 0) {
            if (stream.has("fendelixTwitterHandle")) {
                existingStream = activity.getStreamsApplication().getStreamByTwitterHandle(stream.get("fendelixTwitterHandle"));
            } else if (stream.getUrl() != null) {
                existingStream = activity.getStreamsApplication().getStreamByUrl(stream.getUrl());
            }
        } else {
            existingStream = StreamsApplication.getStream(stream.getIdentifier());
        }

        if (existingStream != null) {
            if (existingStream.has("imageFavicon") && !stream.has("imageFavicon")) {
                stream.set("imageFavicon", existingStream.get("imageFavicon"));
            }
            if (existingStream.has("imageLarge") && !stream.has("imageLarge")) {
                stream.set("imageLarge", existingStream.get("imageLarge"));
            }
            if (stream.id == 0) {
                stream.id = existingStream.id;
            }
        }

        return stream;
    }

    /**
     * @param listItems
     * @param searchResultType result type, e.g. "feed"
     * @param maxResults       maximum number of results to show, or 0 to use the result limit of the type
     */
    private SearchHeaderListItem showSearchResultSection(List<AbstractListItem> listItems, String searchResultType, String jumpToCategoryOnClick, String headerText, int maxResults, int sizeForHeader, boolean hasEvenMore) {
        // if no max specified, but we have a specified resultLimit for this section, then use that
        int maxCount = maxResults;
        // A positive maxResults from the caller wins over the stored limit. For example, the
        // expanded "feed" section passes 0 and gets 25; the collapsed one passes 3 and keeps 3.
        if (this.resultLimits.containsKey(searchResultType) && maxResults == 0) {
            maxCount = this.resultLimits.get(searchResultType);
        }

        SearchHeaderListItem headerItem = null;
        if (headerText != null) {
            // Every header row is preceded by a spacer. A section without header text gets
            // neither, so its rows continue the section above it, as the searchstream rows do
            // under the tag section.
            SpacerListItem spacer = new SpacerListItem(this, 5);
            listItems.add(spacer);

            headerItem = new SearchHeaderListItem(this, headerText, sizeForHeader, searchResultType);
            // The jump target is kept when the caller says there is more, or when the header count
            // exceeds an explicit maxResults. For example, 8 tags with maxResults 3 keep "tags",
            // and the header then shows the count and the arrow.
            if (hasEvenMore || (sizeForHeader > maxResults && maxResults > 0)) {
                headerItem.jumpToCategoryOnClick = jumpToCategoryOnClick;
            }
            headerItem.hasEvenMore = hasEvenMore;

            listItems.add(headerItem);
        }

        int currentResultCount = 0;

        if (this.fendelixResults.size(searchResultType) > 0) {
            for (Stream stream : this.fendelixResults.getResults(searchResultType)) {
                // The pre-increment with ">" stops after exactly maxCount rows: with maxCount 3,
                // the fourth stream makes the counter 4 and ends the loop. With maxCount 0 the
                // short-circuit skips the increment, so every stream is shown.
                if (maxCount > 0 && ++currentResultCount > maxCount) {
                    break;
                }

                SimpleStreamListItem item = new SimpleStreamListItem(this, this.replaceWithExistingStream(stream));
                // Only feed and Twitter rows show an image. Other types hide the image view when
                // they are bound.
                if (searchResultType.equals("feed") || searchResultType.equals("twitter")) {
                    item.showImage = true;
                }
                listItems.add(item);
            }
        }
        // A missing entry falls back to NONE, which is also the state that later allows the
        // external-search and "load more" rows.
        int ss = SEARCH_STATE_NONE;
        if (this.searchState.containsKey(searchResultType)) {
            ss = this.searchState.get(searchResultType);
        }

        // The spinner shows only while the type is still searching and has room left under its
        // limit. For example, a collapsed Twitter section with 1 of 3 rows shows it, and one that
        // already has 3 rows does not.
        if (ss == SEARCH_STATE_SEARCHING && this.fendelixResults.size(searchResultType) < maxCount) {
            SpinnerListItem searching = new SpinnerListItem(this, this.rssMode ? this.activity.getString(R.string.loading) : this.activity.getString(R.string.search_searching));
            listItems.add(searching);
        }

        // The error and no-results messages only replace an empty section; rows that have already
        // arrived are shown without a message.
        if (ss == SEARCH_STATE_ERROR && this.fendelixResults.size(searchResultType) == 0) {
            TextListItem errorItem = new TextListItem(this, this.activity.getString(R.string.error_unknown));
            errorItem.textSize = 17;
            errorItem.paddingTopBottom = 10;
            errorItem.paddingLeftRight = 10;
            listItems.add(errorItem);
        }

        if (ss == SEARCH_STATE_NO_RESULTS && this.fendelixResults.size(searchResultType) == 0) {
            TextListItem noResultsItem = new TextListItem(this, this.activity.getString(this.rssMode ? R.string.error_no_rss : R.string.search_no_result1));
            noResultsItem.textSize = 17;
            noResultsItem.paddingTopBottom = 10;
            noResultsItem.paddingLeftRight = 10;
            listItems.add(noResultsItem);
        }

        if (ss == SEARCH_STATE_PLEASE_LOG_IN && searchResultType.equals("twitter") && (this.fendelixResults.size(searchResultType) < maxCount || this.expandedType != null)) {
            // Rendering the prompt sets the auto-login target as a side effect, even before the
            // user taps the button.
            this.autoLoginToStream = "twitter";

            String button = this.activity.getString(R.string.streamlogin_button_login);
            String text = this.activity.getString(R.string.search_login_twitter_for_more_results);

            TextListItem textListItem = new TextListItem(this, text);
            textListItem.textSize = 17;
            textListItem.paddingTopBottom = 5;
            textListItem.paddingLeftRight = 10;
            listItems.add(textListItem);

            // The click adds a new Twitter stream with id 0 and an empty third argument through
            // the service API, then records a "search/login/twitter" analytics event.
            ButtonListItem buttonListItem = new ButtonListItem(this, button, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SearchResultsAdapter.this.autoLoginToStream = "twitter";
                    Stream stream = new Stream(0L, "twitter", "");
                    ServiceApiStreams.addStream(SearchResultsAdapter.this.activity.getServiceApi(), stream, true);

                    ServiceApiAnalytics.googleTrackEvent("search", "login", "twitter", 1);
                }
            });
            listItems.add(buttonListItem);

        }

        // search externally button
        if ((searchResultType.equals("rss") && ss == SEARCH_STATE_NONE && this.fendelixResults.size(searchResultType) == 0 && this.fendelixResults.externalProviderType != null)) {
            // Reaching this line takes an "rss" section that is idle, has no rows, and whose
            // results name an external provider. A Bing provider gets a localized description; any
            // other provider uses the description text from the results.
            String externalSearchText = this.fendelixResults.externalProviderButtonDescription;
            if (this.fendelixResults.externalProviderType.equals("bing")) {
                externalSearchText = this.activity.getString(R.string.search_external_bing_description);
            }

            TextListItem externalItem = new TextListItem(this, externalSearchText);
            externalItem.textSize = 17;
            externalItem.paddingTopBottom = 10;
            externalItem.paddingLeftRight = 10;
            externalItem.onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row starts the external RSS search only if a callback has been
                    // set.
                    if (SearchResultsAdapter.this.addRssCallback != null) {
                        SearchResultsAdapter.this.addRssCallback.searchExternal(SearchFragment.SEARCH_PROVIDER_RSS);
                    }
                }
            };
            listItems.add(externalItem);
        }

        // "Load more" appears only when the limit came from resultLimits (maxResults 0), the
        // section is idle, and there are more results than the limit. For example, 60 expanded
        // feeds show 25 rows plus the button; taps raise the limit to 50 and then 75, and at 75
        // the button goes away.
        if (ss == SEARCH_STATE_NONE && this.fendelixResults.size(searchResultType) > 0 && maxResults == 0 && maxCount > 0 && maxCount < this.fendelixResults.size(searchResultType)) {
            TextListItem moreResultsItem = new TextListItem(this, this.activity.getString(R.string.search_load_more));
            moreResultsItem.textSize = 18;
            moreResultsItem.bold = true;
            moreResultsItem.paddingTopBottom = 15;
            moreResultsItem.paddingLeftRight = 10;
            moreResultsItem.onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the limit again at click time rather than using maxCount, so repeated
                    // taps keep adding 25 to the latest stored value.
                    int currentLimit = 0;
                    if (SearchResultsAdapter.this.resultLimits.containsKey(searchResultType)) {
                        currentLimit = SearchResultsAdapter.this.resultLimits.get(searchResultType);
                    }

                    currentLimit += 25;
                    SearchResultsAdapter.this.resultLimits.put(searchResultType, currentLimit);

                    ServiceApiAnalytics.googleTrackEvent("search", "load more", searchResultType, 1);

                    // The list is rebuilt from scratch so that the new limit takes effect.
                    SearchResultsAdapter.this.update();
                }
            };
            listItems.add(moreResultsItem);
        }

        // Null when no header text was given. Callers use the result only for the
        // external-provider section.
        return headerItem;
    }

    /**
     * Emits sections in this fixed order: sources, topics, search streams, social, Twitter,
     * RSS-in-URL, then the external provider. In the overview most sections are capped at 3 rows
     * and their headers point to their expanded category; in an expanded view only the chosen
     * category's sections appear, without jump targets.
     */
    private void showFendelixResults(List<AbstractListItem> listItems) {
        if (this.fendelixResults == null) {
            this.fendelixResults = new SearchResult();
        }

        // Feed headers always pass hasEvenMore=true, so the collapsed header always shows a count
        // with "+" and an arrow.
        if (this.fendelixResults.size("feed") > 0 && (this.expandedType == null || this.expandedType.equals("feeds"))) {
            showSearchResultSection(listItems, "feed", this.expandedType == null ? "feeds" : null, this.activity.getString(R.string.search_headline_sources), this.expandedType == null ? 3 : 0, this.fendelixResults.size("feed"), true);
        }

        // Tags and search streams share one header, whose count is the sum of both types.
        if (this.fendelixResults.size("tag") > 0 && (this.expandedType == null || this.expandedType.equals("tags"))) {
            // if tag results are expanded then also expand searchstreams (that come after tags)
            int sizeForTagHeader = this.fendelixResults.size("tag") + this.fendelixResults.size("searchstream");

            showSearchResultSection(listItems, "tag", this.expandedType == null ? "tags" : null, this.activity.getString(R.string.search_headline_topics_short), this.expandedType == null ? 3 : 0, sizeForTagHeader, false);

            // In the overview, tags and search streams share three slots. For example, 1 tag
            // leaves maxResults 3 - 1 = 2 for search streams, which are listed under the tag
            // header without their own header. With 3 or more tags, no search streams appear.
            if (this.fendelixResults.size("tag") < 3 && this.expandedType == null) {
                // we want 3 elements, i.e. tags + searchstream
                showSearchResultSection(listItems, "searchstream", "tags", null, 3 - this.fendelixResults.size("tag"), 0, false);
            }
        }

        // Search streams get their own header only in the "tags" view, or in the overview when
        // there are no tags, which is the case the block above does not cover.
        if (this.fendelixResults.size("searchstream") > 0 && ((this.expandedType != null && this.expandedType.equals("tags")) || (this.expandedType == null && this.fendelixResults.size("tag") == 0))) {
            showSearchResultSection(listItems, "searchstream", this.expandedType == null ? "tags" : null, this.activity.getString(R.string.search_headline_search_streams), this.expandedType == null ? 3 : 0, this.fendelixResults.size("searchstream"), false);
        }

        // Social is shown only in the overview. It has no limit and no jump target, so all of its
        // rows are listed.
        if (this.fendelixResults.size("social") > 0 && (this.expandedType == null)) {
            showSearchResultSection(listItems, "social", null, this.activity.getString(R.string.search_headline_social), 0, 0, false);
        }

        // The Twitter section is skipped for the "cn" language code. It is still shown with zero
        // rows if Twitter has a state, so the login prompt can appear.
        if (!UserPrefs.getLanguageCode().equalsIgnoreCase("cn") && (this.fendelixResults.size("twitter") > 0 || this.searchState.containsKey("twitter")) && (this.expandedType == null || this.expandedType.equals("twitter"))) {
            boolean hasEvenMore = false;
            // The login state marks the header as having more, so the arrow shows even without
            // Twitter rows.
            if (this.searchState.containsKey("twitter") && this.searchState.get("twitter") == SEARCH_STATE_PLEASE_LOG_IN) {
                hasEvenMore = true; // show arrow for searching in twitter, even when there are no twitter results
            }

            showSearchResultSection(listItems, "twitter", this.expandedType == null ? "twitter" : null, this.activity.getString(R.string.search_headline_twitter), this.expandedType == null ? 3 : 0, this.fendelixResults.size("twitter"), hasEvenMore);
        }

        // RSS-in-URL results use the literal title "RSS". As with Twitter, a state alone is enough
        // to show the section, so its spinner or messages can appear before any rows do.
        if ((this.fendelixResults.size("rssUrl") > 0 || this.searchState.containsKey("rssUrl")) && (this.expandedType == null || this.expandedType.equals("rss_in_url"))) {
            showSearchResultSection(listItems, "rssUrl", this.expandedType == null ? "rss_in_url" : null, "RSS", this.expandedType == null ? 3 : 0, this.fendelixResults.size("rssUrl"), false);
        }

        // The external section needs a provider. It is shown in the overview once "rss" has rows
        // or a state, and in the expanded "feeds" view it is shown in every case.
        if (this.externalSearchProvider != null && (((this.fendelixResults.size("rss") > 0 || this.searchState.containsKey("rss")) && this.expandedType == null) || (this.expandedType != null && this.expandedType.equals("feeds")))) {
            // Title order: the localized Bing title for a Bing provider, otherwise the provider
            // type from the results, and finally the provider name itself.
            String searchEngine = this.fendelixResults.externalProviderType;
            if (this.externalSearchProvider.equals("bing")) {
                searchEngine = this.activity.getString(R.string.search_external_bing_title);
            }
            if (searchEngine == null) {
                searchEngine = this.externalSearchProvider;
            }

            this.externalSearchHeader = showSearchResultSection(listItems, "rss", this.expandedType == null ? "feeds" : null, searchEngine, this.expandedType == null ? 3 : 0, this.fendelixResults.size("rss"), false);

            // In the expanded view with no RSS rows yet, the header is flagged so that binding its
            // view starts the external search with mode 1.
            if (this.expandedType != null && this.fendelixResults.size("rss") == 0) {
                externalSearchHeader.searchExternalWhenVisible = 1; // search externally as soon as the header is shown
            }
        }
    }

    /**
     * Ignored until results exist, so the expansion cannot be set before a search.
     */
    public void expandStreams(String expandType) {
        if (this.fendelixResults == null) {
            return;
        }

        this.expandedType = expandType;

        this.update();
    }

    public boolean isExpanded() {
        return this.expandedType != null;
    }


    /**
     * Adds the results of one result type, e.g. "social".
     */
    public void addResults(String type, List<Stream> fendelix) {
        if (this.fendelixResults == null) {
            this.fendelixResults = new SearchResult();
        }

        this.fendelixResults.add(type, fendelix);
    }

    public void replaceResultStream(Stream search, Stream actual) {
        if (this.fendelixResults == null) {
            return;
        }

        this.fendelixResults.replaceStream(search, actual);
    }

    /**
     * The first SearchResult is kept as the same object, not copied; later ones are merged into
     * it.
     */
    public void addResults(SearchResult results) {
        if (results == null) {
            return;
        }

        if (this.fendelixResults == null) {
            this.fendelixResults = results;
        } else {
            this.fendelixResults.add(results);
        }
    }

    public int getSizeOfResults(String searchResultType) {
        return (this.fendelixResults == null ? 0 : this.fendelixResults.size(searchResultType));
    }

    public int size() {
        return (this.fendelixResults == null ? 0 : this.fendelixResults.size());
    }

    public boolean isSearchStreamsHeader(AbstractListItem item) {
    	return false;
    }
    
    /**
     * Looks the stored header up in the current rows, so it returns -1 when there is no header or
     * when the last rebuild did not include it.
     */
    public int getExternalSearchHeaderPosition() {
        return (this.externalSearchHeader != null ? this.listItems.indexOf(this.externalSearchHeader) : -1);
    }

    /**
     * The list is rebuilt from scratch on every call. A fendelixState outside the four known values
     * yields an empty list.
     */
    @Override
    public void update() {
        // A fresh list is built and assigned to listItems only at the end, and the base update
        // then runs on it.
        List<AbstractStreamListAdapter.AbstractListItem> listItems = new ArrayList<AbstractStreamListAdapter.AbstractListItem>();

        if (this.fendelixState == FENDELIX_STATE_HELP) {
            String helpText = this.rssMode ? this.activity.getString(R.string.rss_search_description) : this.activity.getString(R.string.search_short_help);

            TextListItem helpFendelixItem = new TextListItem(this, helpText);
            // Tablet layouts get larger help text: 19 instead of 17.
            if ((Settings.tablet || Settings.lightTablet)) {
                helpFendelixItem.textSize = 19;
            }
            else {
                helpFendelixItem.textSize = 17;
            }
            helpFendelixItem.paddingTopBottom = 10;
            helpFendelixItem.paddingLeftRight = 10;
            listItems.add(helpFendelixItem);
        } else if (this.fendelixState == FENDELIX_STATE_SEARCHING) {
            SpinnerListItem discoverToolTipItem = new SpinnerListItem(this, this.rssMode ? this.activity.getString(R.string.loading) : this.activity.getString(R.string.search_searching));
            listItems.add(discoverToolTipItem);
        } else if (this.fendelixState == FENDELIX_STATE_RESULTS) {
            this.showFendelixResults(listItems);
        } else if (this.fendelixState == FENDELIX_STATE_ERROR) {
            TextListItem errorItem = new TextListItem(this, MiscUtil.getErrorMessageByResultCode(this.activity, StreamsApplication.RESULT_ERROR_UNKNOWN, true));
            errorItem.paddingLeftRight = 10;
            errorItem.paddingTopBottom = 5;
            errorItem.textSize = 17;
            listItems.add(errorItem);
        }

        this.listItems = listItems;

        super.update();
    }

    /**
     * A row with a single button. The click listener and label are set on each bind, and padding
     * of 5/2/5/5 dp (left, top, right, bottom) is applied.
     */
    public class ButtonListItem extends AbstractListItem {
        SearchResultsAdapter adapter;
        String text;
        View.OnClickListener onClickListener = null;

        public ButtonListItem(SearchResultsAdapter adapter, String text, View.OnClickListener onClickListener) {
            this.adapter = adapter;
            this.text = text;
            this.onClickListener = onClickListener;
        }

        @Override
        public AbstractListViewWrapper getViewWrapper() {
            return new AbstractListViewWrapper(this.adapter) {
                @Override
                public View inflate() {
                    this.view = SearchResultsAdapter.this.activity.getLayoutInflater().inflate(R.layout.listitem_button, null, false);
                    return this.view;
                }

                @Override
                public void setListItem(AbstractListItem listItem) {
                    super.setListItem(listItem);

                    final String text = ((ButtonListItem) this.listItem).text;

                    Button button = (Button) this.view.findViewById(R.id.listitem_button);
                    button.setOnClickListener(ButtonListItem.this.onClickListener);
                    button.setText(text);

                    this.view.setPadding((int) MiscUtil.dipsToPixels(this.view.getContext(), 5), (int) MiscUtil.dipsToPixels(this.view.getContext(), 2), (int) MiscUtil.dipsToPixels(this.view.getContext(), 5), (int) MiscUtil.dipsToPixels(this.view.getContext(), 5));
                }
            };
        }

    }

    /**
     * Header row of a result section. Of its fields, binding reads the text, type, count,
     * hasEvenMore, jump target and searchExternalWhenVisible; for the jump target, only whether it
     * is null is read.
     */
    public class SearchHeaderListItem extends AbstractListItem {
        SearchResultsAdapter adapter;
        String text;

        public String searchResultType = "";    // result type, e.g. "feed"
        public int resultCount = 0;
        public boolean additionalResults = false;

        public int expandExternalProvider = 0;

        public int searchExternalWhenVisible = 0;

        public int maxVisibleItems = 0;
        public String jumpToCategoryOnClick = null;

        public boolean hasEvenMore = false;

        public SearchHeaderListItem(SearchResultsAdapter adapter, String text, int resultCount, String searchResultType) {
            this.adapter = adapter;
            this.text = text;

            this.searchResultType = searchResultType;
            this.resultCount = resultCount;
        }

        @Override
        public AbstractListViewWrapper getViewWrapper() {
            return new AbstractListViewWrapper(this.adapter) {
                @Override
                public View inflate() {
                    this.view = SearchResultsAdapter.this.activity.getLayoutInflater().inflate(R.layout.listitem_search_header, null, false);
                    return this.view;
                }

                @Override
                public void setListItem(AbstractListItem listItem) {
                    super.setListItem(listItem);

                    final String text = ((SearchHeaderListItem) this.listItem).text;
                    final String jumpToCategoryOnClick = ((SearchHeaderListItem) this.listItem).jumpToCategoryOnClick;
                    final String searchResultType = ((SearchHeaderListItem) this.listItem).searchResultType;
                    final boolean hasEvenMore = ((SearchHeaderListItem) this.listItem).hasEvenMore;
                    final int searchExternalWhenVisible = ((SearchHeaderListItem) this.listItem).searchExternalWhenVisible;
                    final int resultCount = ((SearchHeaderListItem) this.listItem).resultCount;

                    TextView headerText = (TextView) this.view.findViewById(R.id.listitem_expandable_header_text);
                    ImageView headerArrow = (ImageView) this.view.findViewById(R.id.listitem_expandable_header_arrow);
                    ImageView headerImage = (ImageView) this.view.findViewById(R.id.listitem_expandable_header_image);

                    View headerSeperator = this.view.findViewById(R.id.listitem_search_header_seperator);
                    headerSeperator.setBackgroundColor(SearchResultsAdapter.this.activity.getResources().getColor(R.color.seperator_line));

                    headerText.setText(text.toUpperCase());
                    headerText.setTextColor(Color.WHITE);
                    
                    if (Settings.lightTablet){
                    	headerText.setTextSize(21);
                    }
                    else{
                    	headerText.setTextSize(18);
                    }

                    TextView moreText = (TextView) this.view.findViewById(R.id.listitem_expandable_header_button);

                    // Count and arrow appear only in the overview, on headers with a jump target,
                    // and only for a non-zero count. "$1" in the template is replaced by the
                    // count, with "+" added when there is more, e.g. "12+".
                    if (SearchResultsAdapter.this.expandedType == null && jumpToCategoryOnClick != null) {
                        if (resultCount == 0) {
                            headerArrow.setVisibility(View.GONE);
                            moreText.setText("");
                        } else {
                            headerArrow.setVisibility(View.VISIBLE);
                            moreText.setText(SearchResultsAdapter.this.activity.getString(R.string.search_results_count).replace("$1", resultCount + (hasEvenMore ? "+" : "")));
                        }
                    } else {
                        moreText.setText("");
                        headerArrow.setVisibility(View.GONE);
                    }

                    // Sources, social and RSS-in-URL share the source icon. Any other type leaves
                    // the header image as it was.
                    if (searchResultType.equals("feed") || searchResultType.equals("social") || searchResultType.equals("rssUrl")) {
                        headerImage.setImageResource(R.drawable.ic_search_source);
                    } else if (searchResultType.equals("tag")) {
                        headerImage.setImageResource(R.drawable.ic_search_tag);
                    } else if (searchResultType.equals("twitter")) {
                        headerImage.setImageResource(R.drawable.ic_search_twitter);
                    } else if (searchResultType.equals("searchstream")) {
                        headerImage.setImageResource(R.drawable.ic_search_searchstream);
                    } else if (searchResultType.equals("rss")) {
                        headerImage.setImageResource(R.drawable.ic_search_rss);
                    }

                    // Each bind of a flagged header calls the external search again while "rss"
                    // has no rows and its state is unset or NONE. Once a different state is stored
                    // for "rss", later binds no longer trigger it.
                    if (searchExternalWhenVisible > 0 && SearchResultsAdapter.this.addRssCallback != null) {
                        if (SearchResultsAdapter.this.fendelixResults.size(searchResultType) == 0) {
                            if (!SearchResultsAdapter.this.searchState.containsKey(searchResultType) || SearchResultsAdapter.this.searchState.get(searchResultType) == SEARCH_STATE_NONE) {
                                SearchResultsAdapter.this.addRssCallback.searchExternal(searchExternalWhenVisible);
                            }
                        }
                    }
                }
            };
        }
    }

    /**
     * Row for one stream result. Its title, subscribed tick and optional image depend on the
     * stream's data and on whether the app already holds the stream.
     */
    public class SimpleStreamListItem extends AbstractSimpleStreamListItem {
        public boolean showImage = false;
        public Stream stream;

        public SimpleStreamListItem(SearchResultsAdapter adapter, Stream stream) {
            super(adapter, stream);

            this.stream = stream;
        }

        @Override
        public AbstractListViewWrapper getViewWrapper() {
            return new AbstractSimpleStreamViewWrapper(this.adapter) {
                @Override
                public View inflate() {
                    View view = super.inflate();
                    this.setContentHeight(true);
                    return view;
                }

                @Override
                public void setListItem(AbstractListItem newListItem) {
                    super.setListItem(newListItem);

                    final Stream stream = ((SimpleStreamListItem) this.listItem).stream;
                    boolean showImage = ((SimpleStreamListItem) this.listItem).showImage;

                    // Title choice: the Twitter username if present; otherwise, for a
                    // Twitter-handle stream whose title ends in " on Twitter" and does not start
                    // with "!", that suffix is cut off ("Example on Twitter" becomes "Example");
                    // otherwise the visible title.
                    if (stream.has("fendelixTwitterUsername")) {
                        this.titleTextView.setText(stream.get("fendelixTwitterUsername"));
                    } else if (stream.has("fendelixTwitterHandle") && stream.getTitle().endsWith(" on Twitter") && !stream.getTitle().startsWith("!")) {
                        this.titleTextView.setText(stream.getTitle().substring(0, stream.getTitle().length() - " on Twitter".length()).trim());
                    } else {
                        this.titleTextView.setText(stream.getVisibleTitle(SearchResultsAdapter.this.activity));
                    }

                    this.showDescription(stream);

                    this.tickIconView.setVisibility(View.VISIBLE);
                    // The tick shows the selected icon for streams the app already holds and the
                    // add icon for all others.
                    if (SearchResultsAdapter.this.activity.getStreamsApplication().hasStream(stream.getIdentifier())) {
                        this.tickIconView.setImageResource(R.drawable.boarding_selected);
                    } else {
                        this.tickIconView.setImageResource(R.drawable.ic_add);
                    }

                    // A large image gets 7 dp of side padding, a favicon gets 13 dp on all sides
                    // so that it sits smaller, and with neither the view stays visible but is
                    // given a null URL.
                    if (showImage) {
                        if (stream.has("imageLarge")) {
                            int padding = (int) (7.0 * Settings.resDensity);
                            this.imageView.setVisibility(View.VISIBLE);
                            this.imageView.setImageUrl(SearchResultsAdapter.this.activity.getServiceApi(), stream.get("imageLarge"));
                            this.imageView.setPadding(padding, 0, padding, 0);
                        } else if (stream.has("imageFavicon")) {
                            this.imageView.setVisibility(View.VISIBLE);
                            this.imageView.setImageUrl(SearchResultsAdapter.this.activity.getServiceApi(), stream.get("imageFavicon"));
                            int padding = (int) (13.0 * Settings.resDensity);
                            this.imageView.setPadding(padding, padding, padding, padding);
                        } else {
                            this.imageView.setVisibility(View.VISIBLE);
                            this.imageView.setImageUrl(SearchResultsAdapter.this.activity.getServiceApi(), null);
                        }
                    } else {
                        this.imageView.setVisibility(View.GONE);
                    }
                }
            };
        }
    }

}
