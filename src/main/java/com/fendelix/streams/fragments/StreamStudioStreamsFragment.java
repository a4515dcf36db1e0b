/*
 * Shows the user's streams in a drag-sortable list, where dropping a row moves that stream, and
 * offers a merge mode in which checked streams can be deleted or merged into one. The adapter owns
 * the checked identifiers and the merge-mode flag, and both button handlers read them, clear the
 * selection and leave merge mode afterwards. The adapter calls CheckBoxCallback when check boxes
 * change, so the Delete and Merge labels follow the selection. Service callbacks such as
 * streamDeleted and streamsModified run their adapter refresh through runOnUiThread and close the
 * progress indicator that the button handlers opened.
 */
package com.fendelix.streams.fragments;

import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.commonsware.cwac.tlv.TouchListView;
import com.fendelix.streams.R;
import com.fendelix.streams.SpingServer;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.activities.SimpleTextEditActivity;
import com.fendelix.streams.adapters.StreamStudioStreamsAdapter;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApiStreams;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.util.StreamMerger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class StreamStudioStreamsFragment extends AbstractBaseFragment {

    public static final int REQUEST_POPUP_CHANGE_TITLE = 1;
    StreamsApplication app;
    TouchListView list;
    private StreamStudioStreamsAdapter adapter;
    private Button deleteButton;
    private Button mergeButton;

    /**
     * Receives check-box events from the adapter and relabels the Delete and Merge buttons from
     * the adapter's selection counts; one instance is handed to the adapter in onCreateView.
     */
    public class CheckBoxCallback {

        /**
         * Set once the wobble has played for a selection that cannot be merged, so further clicks
         * in that state don't repeat it; cleared as soon as the selection becomes mergeable again.
         */
        private boolean mergeWobbled = false;

        public void checkBoxClicked() {
            int checkedTotal = StreamStudioStreamsFragment.this.adapter.getAllSelectedStreamsCount();
            int checkedDeleteable = StreamStudioStreamsFragment.this.adapter.getSelectedAndDeletableStreamsCount();
            // show the count only when every selected stream can be deleted
            String deleteTitle = StreamStudioStreamsFragment.this.getString(R.string.streamedit_button_delete);
            // The count is appended only when something deletable is selected and nothing
            // undeletable is, e.g. 3 checked and 3 deletable gives the label plus " (3)", while 3
            // checked and 2 deletable gives the bare label.
            if (checkedDeleteable > 0 && checkedTotal == checkedDeleteable) {
                StreamStudioStreamsFragment.this.deleteButton.setEnabled(true);
                StreamStudioStreamsFragment.this.deleteButton.setText(deleteTitle + " (" + checkedDeleteable + ")");
            }
            else {
                StreamStudioStreamsFragment.this.deleteButton.setEnabled(true);
                StreamStudioStreamsFragment.this.deleteButton.setText(deleteTitle);
            }
            int checkedMergeable = StreamStudioStreamsFragment.this.adapter.getSelectedAndMergeableStreamsCount();
            // cannot merge: wobble the Merge button once
            String mergeTitle = StreamStudioStreamsFragment.this.getString(R.string.streamedit_button_merge);
            // A selection that contains any stream that cannot be merged shows " (0)"; an empty
            // selection has total and mergeable both 0, so it goes to the else branch instead.
            if (checkedTotal != checkedMergeable) {
                StreamStudioStreamsFragment.this.mergeButton.setEnabled(true);
                if (!mergeWobbled) {
                    wobbleButton(StreamStudioStreamsFragment.this.mergeButton);
                }
                mergeWobbled = true;
                StreamStudioStreamsFragment.this.mergeButton.setText(mergeTitle + " (0)");
            }
            // merge is possible
            else {
                // The count is shown only from two streams upward, because mergeButtonPressed
                // refuses fewer than two.
                if (checkedMergeable > 1) {
                    StreamStudioStreamsFragment.this.mergeButton.setEnabled(true);
                    StreamStudioStreamsFragment.this.mergeButton.setText(mergeTitle + " (" + checkedMergeable + ")");
                    mergeWobbled = false;
                } else {
                    StreamStudioStreamsFragment.this.mergeButton.setEnabled(true);
                    StreamStudioStreamsFragment.this.mergeButton.setText(mergeTitle);
                    mergeWobbled = false;
                }
            }
        }

        public void wobbleButton(View view) {
            // Moves the view horizontally between 0 and 2 pixels with no vertical motion; the
            // CycleInterpolator with 2 cycles makes it swing back and forth twice within the 300
            // ms.
            TranslateAnimation trans = new TranslateAnimation(-0.0f, 2.0f, 0.0f, 0.0f);
            trans.setRepeatCount(0);
            trans.setDuration(300);
            trans.setInterpolator(new CycleInterpolator(2.0f));
            view.startAnimation(trans);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Registers with the base activity before anything is built.
        getBaseActivity().registerFragment(this);
        mainView = inflater.inflate(R.layout.fragment_streamstudio_streams, container, false);

        // Only a bitmap background can tile, so the casts are guarded; other drawable types are
        // left as they are.
        if (mainView.getBackground() instanceof BitmapDrawable) {
            ((BitmapDrawable) mainView.getBackground()).setTileModeX(Shader.TileMode.REPEAT);
            ((BitmapDrawable) mainView.getBackground()).setTileModeY(Shader.TileMode.REPEAT);
        }

        app = getApplication();

        this.deleteButton = (Button) mainView.findViewById(R.id.sort_delete);
        mergeButton = (Button) mainView.findViewById(R.id.sort_merge);

        list = (TouchListView) mainView.findViewById(R.id.sort_list);
        // The adapter is loaded and given its callback and click listeners before it is attached
        // to the list below.
        adapter = new StreamStudioStreamsAdapter(getBaseActivity(), list);
        adapter.update();
        adapter.setCheckBoxCallback(new CheckBoxCallback());
        adapter.registerItemClickListeners(list);

        // A dip value converted to pixels becomes the list's left and right margin; with 0 dips
        // both margins stay 0.
        int margin = 0;
        margin = (int) MiscUtil.dipsToPixels(getContext(), margin);
        LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams) list.getLayoutParams());
        lp.rightMargin = lp.leftMargin = margin;

        list.setAdapter(adapter);
        list.setDropListener(new TouchListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // A drop onto the same row is ignored, so no move request goes to the service.
                if (from != to) {
                    Stream stream = StreamStudioStreamsFragment.this.adapter.getStream(from);
                    if (stream != null) {
                        // from and to are adapter rows, while moveStream expects positions in the
                        // application's full stream list, which are looked up by identifier.
                        int pos = app.getStreams().getPositionByIdentifier(stream.getIdentifier());
                        // correct the place-to to be actual position
                        to = Math.max(0, pos - from + to);
                        ServiceApiStreams.moveStream(getBaseActivity(), stream, pos, to);
                        StreamStudioStreamsFragment.this.adapter.update();
                    }
                }
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Tracks the last reported scroll state, because onScroll itself doesn't receive it.
            int scrollState = SCROLL_STATE_IDLE;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Asks the service API for a 300 ms delay only while the list is actually
                // scrolling, not parked at the top and with the last row still off screen, and
                // only if a service API exists.
                if (getServiceApi() != null)
                    if (scrollState != SCROLL_STATE_IDLE)
                        if (firstVisibleItem > 0)
                            if (firstVisibleItem + visibleItemCount < totalItemCount)
                                getServiceApi().delayStuff(300);
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
            }

        });

        mainView.findViewById(R.id.sort_delete).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                deleteButtonPressed(view);
            }
        });

        mainView.findViewById(R.id.sort_merge).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mergeButtonPressed(view);
            }
        });

        // Entering merge mode only flips the adapter flag; update() then swaps which buttons are
        // visible.
        mainView.findViewById(R.id.sort_button_merge_mode).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // switch on the merge mode
                StreamStudioStreamsFragment.this.adapter.setMergeMode(true);
                update();
            }
        });

        update();

        mainView.findViewById(R.id.buttons_seperator_line).setBackgroundColor(
                activity.getResources().getColor(R.color.seperator_line));

        return mainView;
    }

    /**
     * Redraws the rows and toggles the button bar: merge mode shows Merge and Delete and hides the
     * merge-mode button, and normal mode does the reverse.
     */
    public void update() {
        if (adapter != null)
            adapter.notifyDataSetChanged();

        if (adapter.getMergeMode()) {
            mainView.findViewById(R.id.sort_merge).setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.sort_delete).setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.sort_button_merge_mode).setVisibility(View.GONE);
        } else {
            mainView.findViewById(R.id.sort_merge).setVisibility(View.GONE);
            mainView.findViewById(R.id.sort_delete).setVisibility(View.GONE);
            mainView.findViewById(R.id.sort_button_merge_mode).setVisibility(View.VISIBLE);
        }
    }

    public boolean getMergeMode() {
        return adapter.getMergeMode();
    }

    public void setMergeMode(boolean mergeMode) {
        adapter.setMergeMode(mergeMode);
        update();
    }

    /**
     * For each checked identifier that still resolves to a stream, opens a progress indicator
     * keyed by that identifier and sends a delete request; streamDeleted later closes the
     * indicator by the same identifier. Identifiers that no longer resolve are skipped, but the
     * whole selection is still cleared.
     */
    public void deleteButtonPressed(View view) {
        if (adapter.checkedStreams.size() != 0) {
            Iterator<String> itr = adapter.checkedStreams.iterator();
            while (itr.hasNext()) {
                String streamIdent = itr.next();
                Stream stream = app.getStream(streamIdent);
                if (stream != null) {
                    showProgress(getString(R.string.dialog_streams_delete_title), stream.getIdentifier(), true);
                    ServiceApiStreams.delStream(getServiceApi(), stream, true);
                }
            }
            // clear checked items
            adapter.checkedStreams.clear();
            // cancel merge mode
            adapter.setMergeMode(false);
            update();
        } else {
            Toast.makeText(getBaseActivity(), getString(R.string.streamedit_error_select_one), Toast.LENGTH_SHORT)
                    .show();
        }
        // this is for instant update of the buttons
        adapter.callCheckBoxCallback();
    }

    /**
     * Scores how well a stream suits being the surviving stream of a merge; a feed scores 1 and a
     * social stream 0. Any other stream adds 5 if it is a search, 25 if already merged, 4 with a
     * "titleColor" entry, 10 for a title starting with "!", and a tenth of the length of its
     * "feeds" value. For example, a merged stream titled "!News" with a 47-character feeds value
     * scores 25 + 10 + 4 = 39.
     */
    public int streamMergeWeight(Stream s) {
        int result = 0;
        if (s.isFeed()) {
            result = 1;
        } else if (s.isSocial()) {
            result = 0;
        } else {
            if (s.isSearch()) {
                result += 5;
            }
            if (s.isMerged()) {
                result += 25;
            }
            if (s.has("titleColor")) {
                result += 4;
            }
            // getTitle() is null-checked here, as in mergeButtonPressed, before calling
            // startsWith.
            if (s.getTitle() != null && s.getTitle().startsWith("!")) {
                result += 10;
            }
            if (s.has("feeds")) {
                result += s.get("feeds").length() / 10;
            }
        }
        return result;
    }

    public void mergeButtonPressed(View view) {
        // Merging requires every selected stream to be mergeable; otherwise the social-stream
        // error is shown.
        if (adapter.getAllSelectedStreamsCount() == adapter.getSelectedAndMergeableStreamsCount()) {
            if (adapter.checkedStreams.size() < 2) {
                Toast.makeText(getBaseActivity(), getString(R.string.streamedit_error_select_two), Toast.LENGTH_SHORT)
                        .show();
            } else {
                StreamMerger streamMerger = new StreamMerger(null);
                Stream mainStream = null;
                // Starting at -1 lets the first merged or tag stream win even with weight 0; the
                // strict comparison keeps the earlier stream on a tie.
                int streamWeight = -1;

                List<Stream> allStreams = new LinkedList<Stream>();
                Iterator<String> itr = adapter.checkedStreams.iterator();

                while (itr.hasNext()) {
                    String streamIdent = itr.next();
                    Stream stream = app.getStream(streamIdent);
                    if (stream != null) {
                        streamMerger.addStream(stream);
                        // Only merged or tag streams can become the main stream; when none is
                        // selected, mainStream stays null while every resolved stream still goes
                        // to the merger and into allStreams.
                        if (stream.isMerged() || stream.isTag()) {
                            if (streamWeight < streamMergeWeight(stream)) {
                                mainStream = stream;
                                streamWeight = streamMergeWeight(stream);
                            }
                        }
                        allStreams.add(stream);
                    }
                }

                // Over 100 merged feeds aborts before anything is merged, leaving the selection
                // and merge mode as they are; the labels are refreshed because of the early
                // return.
                if (streamMerger.getMergedFeedsCount() > 100) {
                    Toast.makeText(getBaseActivity(),
                            getString(R.string.streamedit_error_too_much).replace("$1", "100"), Toast.LENGTH_SHORT)
                            .show();
                    adapter.callCheckBoxCallback();
                    return;
                }

                streamMerger.mergeStreams();

                Stream mergedStream = streamMerger.getMergedStream();

                // reset the progress state
                hideProgress(null);
                showProgress(getString(R.string.dialog_stream_merge_title), mergedStream.getIdentifier(), false);

                // The rename step is skipped only when the main stream is an already merged stream
                // whose title starts with "!"; in every other case a Message bound to a new
                // Handler goes with the merge request.
                Message handler = null;
                if (mainStream == null || !mainStream.isMerged() || mainStream.getTitle() == null
                        || !mainStream.getTitle().startsWith("!"))
                    handler = new Handler() {

                        @Override
                        public void handleMessage(android.os.Message msg) {
                            // The message object is read as the identifier of the resulting
                            // stream; if that stream exists, a title editor opens prefilled with
                            // its visible title, or the merged-stream name when that is empty,
                            // under request code 305.
                            String streamIdent = (String) msg.obj;
                            Stream stream = StreamsApplication.getStream(streamIdent);
                            if (stream != null) {
                                String title = stream.getVisibleTitle(getActivity());
                                if (title == null || title.length() == 0) {
                                    title = getActivity().getString(R.string.stream_name_merged);
                                }

                                Intent intent = SimpleTextEditActivity.createIntent(getActivity(),
                                        stream.getIdentifier(),
                                        getString(R.string.feededit_dialog_changetitle_title), title, 0);
                                getActivity().startActivityForResult(intent, 305);
                            }
                        }
                    }.obtainMessage();

                // invoke streams merge
                ServiceApiStreams.mergeStreams(getServiceApi(), handler, mergedStream, mainStream, allStreams);
                // The selection is cleared straight after the merge request is issued, without
                // waiting for a service callback.
                adapter.checkedStreams.clear();
                adapter.update();

                // invoke spings merge
                if (mainStream == null && allStreams.size() > 0) {
                    mainStream = allStreams.get(0);
                }

                if (mainStream != null) {
                    // Each other selected stream is merged into the main stream on the sping
                    // server; streams matching the main stream are skipped so it is never merged
                    // into itself.
                    for (Stream stream : allStreams) {
                        if (!stream.matches(mainStream)) {
                            SpingServer.editStream(getServiceApi(), "merge", mainStream, stream);
                        }
                    }
                }

                adapter.setMergeMode(false);
                update();
            }
        } else {
            Toast.makeText(getBaseActivity(), getString(R.string.streamedit_error_merge_social), Toast.LENGTH_LONG)
                    .show();
        }

        // Keeps the button labels in step with whichever branch ran above.
        adapter.callCheckBoxCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter's whole cache is dropped before reloading, so streams changed while the
        // fragment was paused are rebuilt.
        adapter.clearCache();
        adapter.update();
    }

    @Override
    public void streamAdded(AbstractBaseActivity activity, Stream stream, int resultCode) {
        StreamStudioStreamsFragment.this.getBaseActivity().runOnUiThread(new Runnable() {
            public void run() {
                StreamStudioStreamsFragment.this.adapter.update();
            }
        });
    }

    @Override
    public void streamUpdated(final String streamIdent, boolean reset, int resultCode) {
        StreamStudioStreamsFragment.this.getBaseActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Only the updated stream's cache entry is dropped before the reload.
                StreamStudioStreamsFragment.this.adapter.clearCache(streamIdent);
                StreamStudioStreamsFragment.this.adapter.update();
            }
        });
    }

    @Override
    public void streamDeleted(Stream stream, int resultCode) {
        final Stream fStream = stream;
        StreamStudioStreamsFragment.this.getBaseActivity().runOnUiThread(new Runnable() {
            public void run() {
                // The list reloads only when hideProgress returns true for the deleted stream's
                // identifier; a null stream changes nothing.
                if (fStream != null && hideProgress(fStream.getIdentifier())) {
                    StreamStudioStreamsFragment.this.adapter.update();
                }
            }
        });
    }

    @Override
    public void streamsSorted() {

        StreamStudioStreamsFragment.this.getBaseActivity().runOnUiThread(new Runnable() {
            public void run() {
                // A null identifier is passed here, the same call mergeButtonPressed uses to reset
                // progress, before the list reloads.
                hideProgress(null);
                StreamStudioStreamsFragment.this.adapter.update();
            }
        });
    }

    @Override
    public void streamsModified() {
        StreamStudioStreamsFragment.this.getBaseActivity().runOnUiThread(new Runnable() {
            public void run() {
                hideProgress(null);
                // Unlike streamsSorted, the whole cache is dropped, because any number of streams
                // may have changed.
                StreamStudioStreamsFragment.this.adapter.clearCache();
                StreamStudioStreamsFragment.this.adapter.update();
            }
        });
    }

    public static int inAnimation = R.anim.push_up_in;

}
