/*
 * Shows the store's main screen as a grid of featured streams laid out in rows of varying cell
 * sizes. onCreateView sets up the list and adapter, then load() requests the featured and
 * categories JSON through ServiceApiMisc. Each reply handler stores its result and calls show(),
 * which only goes on once both results are present and the view has a width. show() measures cells
 * with getCellSizes(), then StreamMixer turns the featured streams into sized cells (mix) and
 * packs them into rows of columns (sort), and the rows and pixel cell sizes go to the adapter.
 * Stream add and delete callbacks refresh the adapter on the UI thread.
 */
package com.fendelix.streams.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.URLBuilder;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.adapters.StoreMainGridAdapter;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApiMisc;
import com.fendelix.streams.util.MiscUtil;
import com.fendelix.streams.widgets.Spinner;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreMainGridFragment extends AbstractBaseFragment {

    private ListView mainList;
    private StoreMainGridAdapter adapter;
    private Spinner loadingSpinner;

    /**
     * Parsed replies of the two requests; each is null until a successful reply arrives, and
     * show() draws nothing while either is null.
     */
    private JSONObject categoriesJson = null;
    private JSONObject featuredJson = null;

    /**
     * Pixel size of one unit cell and the number of unit columns that fit the view width, set by
     * getCellSizes() just before each layout pass.
     */
    int cellWidth = 0;
    int cellHeight = 0;
    int columnCount = 0;

    public static StoreMainGridFragment newInstance() {
        StoreMainGridFragment f = new StoreMainGridFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        getBaseActivity().registerFragment(this);

        mainView = inflater.inflate(R.layout.fragment_store_main_grid, container, false);
        mainList = (ListView) findViewById(R.id.fragment_store_main_grid_listview);
        adapter = new StoreMainGridAdapter(getBaseActivity());
        mainList.setFocusable(false);
        mainList.setAdapter( adapter );
        load();

        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Packs cells into rows, where a row is a list of columns and a column is a vertical list of
     * cell JSON objects. Sizes are in unit columns: a cell's size is its width, and the sizes down
     * a column add up to its height. mix() must run before sort(), which takes cells out of the
     * queue and fills rows.
     */
    private static class StreamMixer {
        ArrayList<List<List<JSONObject>>> rows = new ArrayList<List<List<JSONObject>>>();
        List<JSONObject> cells = new LinkedList<JSONObject>();
        Random random = new Random();

        /**
         * Gives every featured stream a size, a minSize it may be shrunk to and cellType "stream",
         * writing these keys into the featured objects of rawFeatured themselves, then queues them
         * in cells in their original order.
         */
        public void mix(JSONObject rawCategories, JSONObject rawFeatured, double maxColumns) {
            double columnSize;
            double smallCellSize;
            // Large cell width: 2 columns give 1.333, 3 give min(1.5, 2) = 1.5, and 4 or more give
            // 2.0; small cells are half of that, so 0.667, 0.75 or 1.0.
            if (maxColumns == 2.0) {
                columnSize = 1.3333333333333333;
            }
            else {
                columnSize = Math.min(maxColumns/2.0, 2.0);
            }
            double cellSize = 1.0;
            smallCellSize = columnSize / 2.0;

            try {
                JSONArray categories = rawCategories.getJSONArray("categories");
                JSONArray featured = rawFeatured.getJSONArray("featuredStreams");
                int categoriesIndex = 0;
                int featuredIndex = 0;

                // every featured stream becomes a cell; categories are not placed,
                // so the loop ends with a JSONException once the featured streams run out
                while (categories.length() > categoriesIndex || featured.length() > featuredIndex) {
                    boolean isFeatured = (Math.random() * (categories.length() + featured.length()) < featured.length() / 1.1);

                    if (!isFeatured || featuredIndex >= featured.length()) {
                        categories.length();
                    }

                    JSONObject f = featured.getJSONObject(featuredIndex);
                    // A tag stream becomes a large cell at random half the time, fixed at the
                    // large width; other tag streams are fixed at 1.0, and non-tag streams start
                    // at 1.0 but may shrink to the small size.
                    if (random.nextInt(2) == 1 && f.getString("type").equals("tag")) {
                        f.put("size", columnSize);
                        f.put("minSize", columnSize);
                    } else {
                        f.put("size", cellSize);
                        f.put("minSize", f.getString("type").equals("tag") ? cellSize : smallCellSize);
                    }
                    f.put("cellType", "stream");
                    cells.add(f);

                    featuredIndex++;
                }
            } catch (JSONException ignore) {
            }
        }

        /**
         * Builds rows greedily: while the current row has width left, each cell found opens a new
         * column; once the widths add up exactly to maxColumns, shorter columns are topped up with
         * cells stacked below and the row is stored. The loop ends only when no queued cell fits
         * the remaining width, which includes the queue running empty. Example with 3 columns: a
         * large tag (1.5) leaves 1.5; a stream of 1.0 would leave 0.5, less than the smallest
         * minSize 0.75, so it shrinks to 0.75; the next stream also shrinks to 0.75 and the row is
         * full.
         */
        public void sort(double maxColumns) {
            ArrayList<List<JSONObject>> currentRow = null;

            while (true) {
                double remainingRowSize = maxColumns - getRowSize(currentRow);
                double minRemainingCellSize = getSmallestRemainingSize();

                // The exact comparison works because the sizes are sums of the few values set in
                // mix(); a remaining width of 0 means the row is complete.
                if ( remainingRowSize == 0) {
                    // we have a full row, normalize rows and reset current row
                    double maxColumnSize = getMaxColumnSize(currentRow);
                    for ( int x = 0 ; x < currentRow.size(); x++ ) {
                        List<JSONObject> column = currentRow.get(x);
                        double columnSize = getColumnSize(column);
                        while ( columnSize < maxColumnSize ) {
                            // fill the column up to the height of the tallest one
                            JSONObject cell = getNext(maxColumnSize - columnSize, 0 );
                            if ( cell == null ) {
                                break;
                            }
                            column.add( cell );
                            columnSize = getColumnSize(column);
                        }
                    }

                    // add current row to result
                    rows.add(currentRow);

                    // reset current row
                    currentRow = null;
                }
                else {
                    // we have at least 1 more column

                    // pick next cell, shrink to 'best fit'
                    JSONObject cell = getNext(remainingRowSize, minRemainingCellSize);
                    if ( cell == null ) {
                        // remainingRowSize was invalid or too small
                        System.out.println("flotest: gridtest: couldnt find cell for remaining size: " + remainingRowSize);
                        break;
                    }

                    List<JSONObject> newColumn = new LinkedList<JSONObject>();
                    newColumn.add(cell);
                    if (currentRow == null) currentRow = new ArrayList<List<JSONObject>>();
                    currentRow.add(newColumn);
                }

            }
        }

        /**
         * A row's width is the sum of the first cell's size in each column, since the top cell
         * sets the column's width. On a JSON error 1000 is returned, which makes the remaining
         * width negative, so no cell fits and sort() stops.
         */
        private double getRowSize(ArrayList<List<JSONObject>> row) {
            if (row == null) {
                return 0;
            }
            else {
                double size = 0;
                try {
                    for ( int x = 0 ; x < row.size(); x++ ) {
                        if ( row.get(x) != null && row.get(x).size() > 0 ) {
                            size += row.get(x).get(0).getDouble("size");
                        }
                    }
                } catch (JSONException e) {
                    // something is wrong, return large number
                    size = 1000;
                }
                return size;
            }
        }

        /**
         * Height of the tallest column in the row; the other columns are filled up to this target.
         */
        private double getMaxColumnSize(ArrayList<List<JSONObject>> row) {
            if (row == null) {
                return 0;
            }
            else {
                double maxSize = 0;
                for (int x = 0; x < row.size(); x++) {
                    double columnSize = getColumnSize(row.get(x));
                    maxSize = Math.max(columnSize, maxSize);
                }
                return maxSize;
            }
        }

        /**
         * A column's height is the sum of its cells' sizes; it is 0 for a null or empty column or
         * when a size is missing.
         */
        private double getColumnSize(List<JSONObject> column) {
            try {
                double columnSize = 0;
                if (column != null && column.size() > 0) {
                    for (int y = 0; y < column.size(); y++) {
                        columnSize += column.get(y).getDouble("size");
                    }
                }
                return columnSize;
            } catch (JSONException e) {
                return 0;
            }
        }

        /**
         * Scans the queue in order and takes out the first cell that can fit remainingSize,
         * returning it with size set to the width it will take up, or null when none fits. A
         * minRemainingCellSize of 0 or less turns off the checks against leaving a gap narrower
         * than any queued cell.
         */
        private JSONObject getNext(double remainingSize, double minRemainingCellSize) {
            try {
                for (int i = 0; i < cells.size(); i++) {
                    JSONObject cell = cells.get(i);
                    double size = cell.getDouble("size");
                    double minSize = cell.getDouble("minSize");

                    // ignore bigger ones
                    if (minSize > remainingSize) {
                        continue;
                    }

                    // if the cell can be shrinked as to leave too small space
                    // for other cells then ignore it
                    if (minRemainingCellSize > 0 && remainingSize - minSize > 0 && remainingSize - size > 0 && (remainingSize - minSize < minRemainingCellSize)) {
                        System.out.println("flotest: gridtest: remaining would be too small: size: "+size+"; minSize: "+minSize+"; remainingSize: "+remainingSize+"; minRemainingCellSize: "+minRemainingCellSize);
                        continue;
                    }

                    // if it doesn't fit or would leave too small a gap, shrink it
                    if (remainingSize < size || (minRemainingCellSize > 0 && remainingSize - size > 0 && remainingSize - size < minRemainingCellSize) ) {
                        cell.put("size", minSize);
                        System.out.println("flotest: gridtest: shrinked cell: size: "+size+"; minSize: "+minSize+"; remainingSize: "+remainingSize+"; minRemainingCellSize: "+minRemainingCellSize);
                    }
                    else {
                        System.out.println("flotest: gridtest: picked cell: size: "+size+"; minSize: "+minSize+"; remainingSize: "+remainingSize+"; minRemainingCellSize: "+minRemainingCellSize);
                    }

                    // Removing the taken cell means each cell is placed at most once, and the
                    // queue shrinks until sort() finds nothing.
                    cells.remove(i);
                    return cell;
                }
            } catch ( JSONException e ) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Smallest minSize among the queued cells, or -1 when the queue is empty, which turns off
         * the gap checks in getNext.
         */
        private double getSmallestRemainingSize() {
            double minSize = -1;
            try {
                for (int i = 0; i < cells.size(); i++) {
                    double size = cells.get(i).getDouble("minSize");
                    if (minSize == -1 || size < minSize) {
                        minSize = size;
                    }
                }
            } catch ( JSONException e ) {
                e.printStackTrace();
            }
            return minSize;
        }

        public ArrayList<List<List<JSONObject>>> getRows() {
            return rows;
        }
    }

    private void show() {
        System.out.println("flotest: newstore: loaded both categories and featured, can be displayed now");
        if ( categoriesJson != null && featuredJson != null ) {
            // before its first layout the view has no width to size the cells by; show again
            // once it is laid out
            if ( mainView.getWidth() == 0 ) {
                mainView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // The listener removes itself first, so it fires once and a later layout
                        // does not rebuild the grid again.
                        v.removeOnLayoutChangeListener(this);
                        show();
                    }
                });
                return;
            }
            getCellSizes();
            // A fresh mixer is made for each pass, so the rows reflect only the current column
            // count; mix() rewrites the size keys that an earlier sort may have shrunk.
            StreamMixer mixer = new StreamMixer();
            mixer.mix(categoriesJson, featuredJson, columnCount);
            mixer.sort(columnCount);
            adapter.update(mixer.getRows(), cellWidth, cellHeight);
        }
    }

    /**
     * Starts whichever of the two requests is still missing. Each reply arrives through its own
     * Handler, created here and so bound to the thread that calls load(), the one onCreateView
     * runs on.
     */
    private void load() {
        if ( featuredJson == null ) {
            Message returnMessage = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // arg1 of 0 marks success; on any other value featuredJson stays null and
                    // show() draws nothing.
                    if (msg.arg1 == 0) {
                        featuredJson = ((JSONObject) msg.obj);
                    }
                    show();
                }
            }.obtainMessage();
            ServiceApiMisc.getJsonData(getBaseActivity().getServiceApi(), returnMessage, URLBuilder.featuredURL(4.0, null, "en", "GB"), 3600);
        }

        // get categories
        if ( categoriesJson == null ) {
            Message returnMessage = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.arg1 == 0) {
                        categoriesJson = ((JSONObject) msg.obj);
                    }
                    // Either reply may come last; show() waits for both.
                    show();
                }
            }.obtainMessage();
            ServiceApiMisc.getJsonData(getBaseActivity().getServiceApi(), returnMessage,URLBuilder.categoriesURL(null, "en", "GB", -1000.0, -1000.0), 3600);
        }

        // if both was cached show directly
        if ( categoriesJson != null && featuredJson != null ) {
            show();
        }
    }

    private void getCellSizes() {
        // Worked example, if the dip conversions give 210 by 160 px on a device whose density is
        // at least 0.9: the 1.2 scale makes 252 by 192 (compound assignment truncates to int), a
        // 1080 px view fits floor(1080/252) = 4 columns, scaleX = 1080/1008 = 1.0714, and cells
        // become 270 by 205 so that four of them fill the width.
        int itemWidth = (int) MiscUtil.dipsToPixels(getContext(), 105);
        int itemHeight = (int) MiscUtil.dipsToPixels(getContext(), 80);
        int margin = 0;
        double extra_scale = 1.2;
        itemWidth *= extra_scale;
        itemHeight *= extra_scale;

        // density dependent tweaks
        if ( Settings.resDensity < 0.9 ) {
            extra_scale = 1.3;
            itemWidth *= extra_scale;
            itemHeight *= extra_scale;
        } else if ( Settings.tablet ) {
            extra_scale = 1.38;
            itemWidth *= extra_scale;
            itemHeight *= extra_scale;
        }
        else if ( Settings.lightTablet ) {
            extra_scale = 1.4;
            itemWidth *= extra_scale;
            itemHeight *= extra_scale;
        }

        // calculate best fitting integer numbers for the x axis

        int maxColumns = (int) Math.floor((double) mainView.getWidth() / (itemWidth + margin));
        // With margin 0 the total width is the whole view width, and scaleX stretches the cells so
        // that maxColumns of them span it exactly.
        float totalWidth = (float) mainView.getWidth() - (maxColumns * margin * 2);
        float scaleX = totalWidth / (maxColumns * itemWidth);
        itemWidth *= scaleX;
        itemHeight *= scaleX;

        cellWidth = itemWidth;
        cellHeight = itemHeight;
        columnCount = maxColumns;
    }

    @Override
    public void streamAdded(AbstractBaseActivity activity, Stream stream, int status) {
        AbstractBaseActivity baseActivity = getBaseActivity();
        // Refreshes the adapter through runOnUiThread, whichever thread delivered the callback.
        baseActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                adapter.update();
            }
        });
    }

    @Override
    public void streamDeleted(Stream stream, int status) {
        super.streamDeleted(stream, status);
        AbstractBaseActivity baseActivity = getBaseActivity();
        baseActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                adapter.update();
            }
        });
    }
}
