package cn.m15.demo.wpalbum.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

/**
 * A GridView whose header views span whole rows. Its item listener gets the grid's own positions,
 * header cells included, as a ListView's does.
 */
public class HeaderGridView extends GridViewWithHeaderAndFooter {

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        // The parent hands on positions less the header cells; they are added back here.
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With one header row and two columns, the first wallpaper (parent position 0) is
                // reported as 2. Both counts are read at click time.
                listener.onItemClick(parent, view,
                        position + getHeaderViewCount() * getNumColumns(), id);
            }
        });
    }
}
