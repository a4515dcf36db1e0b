/*
 * Turns a nested JSON layout into rows of a grid list, where each row is a list of columns and
 * each column is a list of cell objects. update(rows, cellWidth, cellHeight) stores the layout and
 * the base cell size, then asks the list to redraw. getView builds one horizontal LinearLayout per
 * row with a vertical LinearLayout for each column. It scales each column and each cell by the
 * JSON "size" value. Each cell is drawn by render, which chooses a layout from the cell's
 * "cellType", and cells that fail to render are left out.
 */
package com.fendelix.streams.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.widgets.UrlImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreMainGridAdapter extends BaseAdapter {
    private int cellWidth = 100;
    private int cellHeight = 80;
    private int cellPadding = 0;
    private ArrayList<List<List<JSONObject>>> rows = null;
    private Map<String, Stream> addedStreams = new HashMap<String, Stream>();
    public Map<String, Boolean> checkedStreams = new HashMap<String, Boolean>();
    public boolean justStarted = true;

    AbstractBaseActivity activity;

    public StoreMainGridAdapter(AbstractBaseActivity activity) {
        this.activity = activity;
    }

    public void update() {
        this.justStarted = true;
        this.notifyDataSetChanged();
    }

    /**
     * A null or empty layout keeps the earlier rows and cell size, and only resets justStarted and
     * redraws. So a failed load does not blank a grid that is already showing.
     */
    public void update(ArrayList<List<List<JSONObject>>> rows, int cellWidth, int cellHeight) {
        System.out.println("flotest: newstore: adapter: update(): " + (rows == null ? 0 : rows.size()) + " rows");
        if(rows == null || rows.size() == 0 ) {
            update();
            return;
        }
        this.rows = rows;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        update();
    }

    public List<List<JSONObject>> getRow(int position) {
        return this.rows.get(position);
    }

    @Override
    public int getCount() {
        // Until the first non-empty update, rows is null and the count is 0, so the list never
        // asks getRow for a position in that state.
        return (this.rows == null ? 0 : this.rows.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return getRow(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        System.out.println("flotest: newstore: adapter: getView(): render row " + position);
        List<List<JSONObject>> row = getRow(position);

        // convertView is not reused, so every call builds a fresh row tree.
        LinearLayout rowHolder = new LinearLayout(this.activity);

        try {
            for(int x=0; x<row.size(); x++) {
                List<JSONObject> column = row.get(x);

                double columnSize = 0;
                try {
                    // The column's width comes from the "size" of its first cell. If that key is
                    // missing, columnSize stays 0 and the column gets zero width.
                    columnSize = column.get(0).getDouble("size");
                }
                catch(JSONException e) {
                    e.printStackTrace();
                }

                LinearLayout columnHolder = new LinearLayout(this.activity);
                columnHolder.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams lpColumn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                // With cellWidth 100 and a first-cell size of 1.5, the column is 150 pixels wide.
                lpColumn.width = (int)(this.cellWidth * columnSize);
                columnHolder.setLayoutParams(lpColumn);

                for(int y=0; y<column.size(); y++) {
                    JSONObject cell = column.get(y);
                    View view = render(cell);
                    if(view == null) {
                        continue;
                    }

                    // Each cell's box is its own size times the base cell: size 2 with cells of
                    // 100 by 80 gives 200 by 160 pixels. If a cell has no "size", the outer catch
                    // stops the loop and returns the row built so far.
                    LinearLayout.LayoutParams lpCell = new LinearLayout.LayoutParams((int)(this.cellWidth * cell.getDouble("size")), (int)(this.cellHeight * cell.getDouble("size")));
                    lpCell.weight = 1;

                    view.setLayoutParams(lpCell);

                    columnHolder.addView(view);
                }

                rowHolder.addView(columnHolder);
            }
        }
        catch(final JSONException e) {
            e.printStackTrace();
        }

        return rowHolder;
    }

    /**
     * Returns null when "cellType" is missing or is neither "stream" nor "category". getView skips
     * that cell.
     */
    private View render(JSONObject cell) {
        View view = null;

        String cellType;

        try {
            cellType = cell.getString("cellType");

            if(cellType.equals("stream")) {
                view = renderFeaturedStream(cell);
            }
            else if(cellType.equals("category")) {
                view = renderCategory(cell);
            }


        }
        catch(JSONException e) {

        }


        return view;
    }

    /**
     * Needs both "title" and "imageURL". If either is missing it returns null, so no featured tile
     * is added. The image is loaded from the URL through the activity's service API.
     */
    private View renderFeaturedStream(JSONObject cell) {
        View view = null;

        try {
            view = activity.getLayoutInflater().inflate(R.layout.stream_grid_featured, null, false);
            ((TextView) view.findViewById(R.id.title)).setText(cell.getString("title"));
            ((UrlImageView) view.findViewById(R.id.image)).setImageUrl(activity.getServiceApi(), cell.getString("imageURL"));
        }
        catch(JSONException e) {
            view = null;
        }

        return view;
    }

    /**
     * A category tile shows only its "title" and returns null when the title is missing.
     */
    private View renderCategory(JSONObject cell) {
        View view = null;

        try {
            view = activity.getLayoutInflater().inflate(R.layout.stream_grid_category, null, false);
            ((TextView) view.findViewById(R.id.title)).setText(cell.getString("title"));
        }
        catch(JSONException e) {
            view = null;
        }

        return view;
    }
}
