package cz.eltelio.halberstat.waiter.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView of the chosen items; ItemListActivity sets its maximum height (the number of visible
 * rows from the settings) through LayoutParams.
 */
public class ScrollViewWithMaxHeight extends ScrollView {

    public ScrollViewWithMaxHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
