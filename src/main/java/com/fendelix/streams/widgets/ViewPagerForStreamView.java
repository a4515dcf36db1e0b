/*
 * A CustomViewPager that is given stream_list_row_content as its child id when constructed.
 */
package com.fendelix.streams.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.fendelix.streams.R;

public class ViewPagerForStreamView extends CustomViewPager {

    public ViewPagerForStreamView(Context context,AttributeSet attrs) {
        super(context, attrs);
        setChildId(R.id.stream_list_row_content);
    }
}
