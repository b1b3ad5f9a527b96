package cz.eltelio.halberstat.waiter.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView vybraných položek; jeho nejvyšší výšku (počet viditelných řádků z nastavení) mu
 * nastavuje ItemListActivity přes LayoutParams.
 */
public class ScrollViewWithMaxHeight extends ScrollView {

    public ScrollViewWithMaxHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
