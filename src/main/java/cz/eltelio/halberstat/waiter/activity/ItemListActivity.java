/*
 * Lets the user browse sellable items as a flat list, by group or by department, and gather a
 * pending selection with counts, notes and typed prices before it is written to the active
 * account. A preference decides whether each panel is a ListView or a RecyclerView grid. The panel
 * methods share level, lastDepartment, _lastStepToCategory, _lastStepToSideDishes and
 * _lastSelectedItems, and onStepBackClick reads them to choose where to return. Taps on items go
 * into addTempItem or removeTempItem, which rebuild tempSelection from fresh Item copies;
 * updateSelectedItemsViews then matches the llSelected rows one to one with that list and the
 * price total is recomputed. An amount confirmed in the amount dialog waits in App.active until
 * the next add or remove uses it and clears it. onSelectClick commits the selection and closes the
 * activity, and a long press on a grid tile opens a dialog that stores a background colour for
 * that id.
 */
package cz.eltelio.halberstat.waiter.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cz.eltelio.halberstat.waiter.App;
import cz.eltelio.halberstat.waiter.R;
import cz.eltelio.halberstat.waiter.api.response.Department;
import cz.eltelio.halberstat.waiter.api.response.Group;
import cz.eltelio.halberstat.waiter.api.response.Item;
import cz.eltelio.halberstat.waiter.dialog.customColorPicker.ColorPickerPopup;
import cz.eltelio.halberstat.waiter.fragment.NumBoardFragment;
import cz.eltelio.halberstat.waiter.tool.Active;
import cz.eltelio.halberstat.waiter.tool.BackgroundColor;
import cz.eltelio.halberstat.waiter.tool.ColorHelper;
import cz.eltelio.halberstat.waiter.tool.CommonUtils;
import cz.eltelio.halberstat.waiter.tool.Normalizer;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;
import cz.eltelio.halberstat.waiter.tool.ScrollViewWithMaxHeight;
import cz.eltelio.halberstat.waiter.tool.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class ItemListActivity extends BaseActivity {
    /**
     * Each panel initializer hides this container, and the grid initializers also remove all of
     * its children.
     */
    LinearLayout llBase;
    ScrollView svBase;
    LinearLayout llSelected;
    /**
     * Its height is fixed in onCreate to a whole number of selected-item rows, so only that many
     * rows show before it scrolls.
     */
    ScrollViewWithMaxHeight svSelected;
    ListView lvBase;
    TextView tvSelectedItemsPrice;
    Button btList;
    Button btGroup, btDepartment,btTexts;
    EditText etOwnNote;
    EditText etAmount;
    EditText etSearch;
    EditText etAddPrice;
    NumBoardFragment numBoardFragment;
    /**
     * Department whose groups the Groups panel should show. Only a grid department tile sets it,
     * and initDepartment clears it, so afterwards the Groups panel lists every group again.
     */
    Department lastDepartment;
    /**
     * Pending selection, in the same order as the child rows of llSelected. addTempItem and
     * removeTempItem replace it with a new list on every change and never edit it in place.
     */
    List<Item> tempSelection;
    /**
     * Current navigation depth: 0 for items, 1 for groups, 2 for departments, and 3 after the
     * texts panel is selected. onStepBackClick raises it by one to move up a level.
     */
    int level = 0;
    /**
     * Last item list shown outside side-dish mode. onStepBackClick uses it to return from the side
     * dishes to the list that was shown before.
     */
    List<Item> _lastSelectedItems = null;
    private RecyclerView rvBase;
    /**
     * Grid adapter installed most recently. The colour dialog calls notifyDataSetChanged on it so
     * tiles redraw with their new background.
     */
    private RecyclerView.Adapter mAdapter;
    private GridLayoutManager lLayout;
    RecyclerView rvNotes;
    /**
     * Panel that the last normal navigation reached. onStepBackClick reads it only when
     * _lastStepToSideDishes is true.
     */
    LastSelectedCategory _lastStepToCategory = LastSelectedCategory.Items;
    /**
     * True while the side-dish items are shown. initList sets it, and initGroup, initDepartment
     * and initSubdepartment reset it.
     */
    boolean _lastStepToSideDishes = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_list);

        llBase = (LinearLayout)findViewById(R.id.llBase);
        svBase = (ScrollView)findViewById(R.id.svBase);

        llSelected = (LinearLayout)findViewById(R.id.llSelected);
        svSelected = (ScrollViewWithMaxHeight)findViewById(R.id.svSelected);
        // Viewport height is 64dp converted to pixels, times the configured row count. For
        // example, if 64dp comes to 128 px and the count is 3, the selected-items area is 384 px
        // tall.
        int height = CommonUtils.dpToPx(this, 64) * PreferenceTool.getInstance().getSelectedItemsVisibleCount();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        svSelected.setLayoutParams(params);
        svSelected.invalidate();

        rvNotes = (RecyclerView)findViewById(R.id.rvNotes);

        btList = (Button)findViewById(R.id.btList);
        // Initial highlight only. The select call further down first unselects every panel button
        // and then highlights the preferred one.
        btList.setSelected(true);

        btList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(0);
            }
        });
        // A long press stores this panel's index as the preferred one, which onCreate passes to
        // select the next time the activity opens, and confirms this with a long toast.
        btList.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PreferenceTool.getInstance().storePreferredPanel(0);
                Toast.makeText(ItemListActivity.this, "Panel byl nastaven jako preferovaný!", Toast.LENGTH_LONG).show();
                return true;
            }
        });



        btGroup = (Button)findViewById(R.id.btPanel);
        btGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(1);
            }
        });
        btGroup.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PreferenceTool.getInstance().storePreferredPanel(1);
                Toast.makeText(ItemListActivity.this, "Panel byl nastaven jako preferovaný!", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        btDepartment = (Button)findViewById(R.id.btDepartment);
        btDepartment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(2);
            }
        });
        btDepartment.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PreferenceTool.getInstance().storePreferredPanel(2);
                Toast.makeText(ItemListActivity.this, "Panel byl nastaven jako preferovaný!", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        btTexts = (Button)findViewById(R.id.btTexts);
        btTexts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(3);
            }
        });
        btTexts.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PreferenceTool.getInstance().storePreferredPanel(3);
                Toast.makeText(ItemListActivity.this, "Panel byl nastaven jako preferovaný!", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        lvBase = (ListView)findViewById(R.id.lvBase);
        rvBase = (RecyclerView) findViewById(R.id.rvBase);
        tvSelectedItemsPrice = (TextView)findViewById(R.id.tvSelectedItemsPrice);
        etOwnNote = (EditText)findViewById(R.id.etOwnNote);
        etAmount = (EditText)findViewById(R.id.etAmount);
        etSearch = (EditText)findViewById(R.id.etSearch);
        // Filters the panel on screen as the user types. Only the item adapters have a filter
        // method, so while groups or departments are shown the instanceof checks skip the call.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The search text is lowercased and passed through removeDiacritic. The adapters
                // treat item names the same way, so matching ignores case and accents on both
                // sides.
                String f = s.toString();
                f = f.toLowerCase();
                f = Normalizer.removeDiacritic(f);
                if (lvBase.getVisibility() == View.VISIBLE) {
                    if (lvBase.getAdapter() instanceof ItemListAdapter) {
                        ((ItemListAdapter) lvBase.getAdapter()).filter(f);
                    }
                } else {
                    if (rvBase.getAdapter() instanceof CycleItemsAdapter) {
                        ((CycleItemsAdapter) rvBase.getAdapter()).filter(f);
                    }
                }
            }
        });


        // The selection starts empty every time the activity is created. Nothing is restored from
        // savedInstanceState.
        tempSelection = new ArrayList<Item>();

        // Opens the preferred panel. Any stored value other than 0 to 3 falls through to the flat
        // item list.
        select(PreferenceTool.getInstance().getPreferredPanel());

        // The number board types into etAmount through OnNumBoardFragmentListener. The text is
        // parsed only when the amount is confirmed.
        numBoardFragment = NumBoardFragment.newInstance(new OnNumBoardFragmentListener(), R.layout.fragment_num_board_dot);
        getSupportFragmentManager().beginTransaction().replace(R.id.numBoardContainerAmount, numBoardFragment).commit();

        // The first group whose sideDish flag equals 1 is stored as the button's tag, and the loop
        // stops there. A null flag counts as not a side dish.
        List<Group> groups = App.data.getGroups();
        Button btSideDish = (Button)findViewById(R.id.btSideDish);
        boolean someSideDish = false;
        for (Group group : groups) {
            if (group.getSideDish() != null && group.getSideDish() == 1) {
                someSideDish = true;
                btSideDish.setTag(group);
                break;
            }
        }

        // With no side-dish group the button is hidden, so its click handler is never reached with
        // an empty tag.
        if (someSideDish) {
            btSideDish.setVisibility(View.VISIBLE);
        }
        else {
            btSideDish.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the items of the side-dish group stored in the view's tag. Because initList is called
     * with true, _lastSelectedItems and _lastStepToCategory keep the place the user came from, and
     * step back can return there.
     */
    public void onSideDischClick(View view) {
        Object sideDishGroupObject = view.getTag();

        if (sideDishGroupObject != null && sideDishGroupObject instanceof Group) {
            Group sideDishGroup = (Group)sideDishGroupObject;
            initList(sideDishGroup.getGroupPlus(), true);
        }
    }

    /**
     * Clears every panel highlight, records pos as the level, and builds the matching panel. Index
     * 3 changes only the highlight and the level and leaves the current content on screen.
     */
    private void select(int pos) {
        unselect();

        level = pos;

        if (pos == 0) {
            btList.setSelected(true);
            initList(App.data.getPlus(), false);
        }
        else if (pos == 1) {
            btGroup.setSelected(true);
            initGroup();
        }
        else if (pos == 2) {
            btDepartment.setSelected(true);
            initDepartment();
        }
        else if (pos == 3) {
            // Texts panel shows no content here
        }
        else {
            btList.setSelected(true);
            initList(App.data.getPlus(), false);
        }
    }

    /**
     * Clears the highlight on all four panel buttons. Item and group taps in list mode call it so
     * no panel button stays highlighted.
     */
    private void unselect() {
        btList.setSelected(false);
        btTexts.setSelected(false);
        btDepartment.setSelected(false);
        btGroup.setSelected(false);
    }

    /**
     * Shows an item list in the grid or list form the preference picks and sets the level to 0.
     * The history fields are updated only for a normal list, so a side-dish list never overwrites
     * where step back should go.
     */
    private void initList(List<Item> items, boolean sideDishes) {
        llBase.setVisibility(View.GONE);
        level = 0;
        _lastStepToSideDishes = sideDishes;
        if (sideDishes == false) {
            _lastSelectedItems = items;
            _lastStepToCategory = LastSelectedCategory.Items;
        }
        if (PreferenceTool.getInstance().getGrid()) {
            initCycleItems(items);
        } else {
            initListItems(items);
        }
    }

    /**
     * The ListView form of the item panel. The two other containers are hidden so that the
     * visibility test in the search watcher sends the filter here.
     */
    private void initListItems(List<Item> items) {
        svBase.setVisibility(View.GONE);
        rvBase.setVisibility(View.GONE);
        lvBase.setVisibility(View.VISIBLE);

        lvBase.setAdapter(new ItemListAdapter(items));
        lvBase.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped item gets a fresh time stamp. addTempItem merges a tap into an
                // existing row only when the row's stamp is the same, so the stamp decides whether
                // a new row appears.
                Item i = (Item)parent.getAdapter().getItem(position);
                i.setImmutable(System.currentTimeMillis());
                addTempItem(i, true);
                unselect();
            }
        });
    }

    /**
     * The grid form of the item panel. The cast needs the caller to pass an ArrayList at runtime;
     * any other List type throws ClassCastException.
     */
    private void initCycleItems(List<Item> items) {
        lvBase.setVisibility(View.GONE);
        svBase.setVisibility(View.GONE);
        rvBase.setVisibility(View.VISIBLE);
        llBase.setVisibility(View.GONE);
        llBase.removeAllViews();

        // The grid column count comes from the preference. A new GridLayoutManager is created
        // every time, so a change to that preference takes effect the next time a panel is built.
        int gridSize = PreferenceTool.getInstance().getGridSize();

        // Tells the RecyclerView that changes to the adapter do not change its own size, so it can
        // skip some layout passes.
        rvBase.setHasFixedSize(true);

        lLayout = new GridLayoutManager(this, gridSize);
        rvBase.setLayoutManager(lLayout);
        mAdapter = new CycleItemsAdapter((ArrayList<Item>) items);
        rvBase.setAdapter(mAdapter);
    }

    /**
     * Department grid. It follows the same steps as initCycleItems and also needs an ArrayList at
     * runtime.
     */
    private void initCycleDepartments(List<Department> items) {
        lvBase.setVisibility(View.GONE);
        svBase.setVisibility(View.GONE);
        rvBase.setVisibility(View.VISIBLE);
        llBase.setVisibility(View.GONE);
        llBase.removeAllViews();

        int gridSize = PreferenceTool.getInstance().getGridSize();

        rvBase.setHasFixedSize(true);

        lLayout = new GridLayoutManager(this, gridSize);
        rvBase.setLayoutManager(lLayout);
        mAdapter = new CycleDepartmentAdapter((ArrayList<Department>) items);
        rvBase.setAdapter(mAdapter);
    }

    /**
     * Group grid. It follows the same steps as initCycleItems, and its tiles open the group's
     * items.
     */
    private void initCycleGroup(List<Group> items) {
        lvBase.setVisibility(View.GONE);
        svBase.setVisibility(View.GONE);
        rvBase.setVisibility(View.VISIBLE);
        llBase.setVisibility(View.GONE);
        llBase.removeAllViews();

        int gridSize = PreferenceTool.getInstance().getGridSize();

        rvBase.setHasFixedSize(true);

        lLayout = new GridLayoutManager(this, gridSize);
        rvBase.setLayoutManager(lLayout);
        mAdapter = new CycleGroupAdapter((ArrayList<Group>) items);
        rvBase.setAdapter(mAdapter);
    }

    /**
     * Passes each pending row to the active account with its count and time stamp, then closes
     * with a slide animation. If there is no active account, the rows are dropped and the activity
     * still closes.
     */
    public void onSelectClick(View v) {
        for (Item i : tempSelection) {
            if (App.active.account != null) {
                App.active.account.addItemImmutable(i, i.getCount(), i.getImmutable());
            }
        }

        finish();
        // Called right after finish so that the exit uses the slide animation instead of the
        // default transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Adds the tapped item to the pending selection. A row merges when its id and time stamp
     * match, it is not blocked, and its note is equal; its count then grows by the active amount.
     * Otherwise the item is appended as a new row. For example, with a row A x2 and a pending
     * amount of 3, a matching tap makes A x5, and scrollPosition becomes that row's index.
     */
    private void addTempItem(Item item, boolean scroll) {
        if (etSearch != null) {
            // Clearing the search fires the watcher with an empty filter. An empty string is
            // contained in every name, so the full list comes back after each add.
            etSearch.setText("");
        }
        if (tempSelection == null) {
            tempSelection = new ArrayList<Item>();
        }

        // The amount confirmed in the amount dialog applies when it is positive; otherwise each
        // tap counts as 1. The value is cleared at the end of this method, so it affects only one
        // add.
        Double activeCount = 1.0;
        if (App.active.getCount() != null && App.active.getCount() > 0) {
            activeCount = App.active.getCount();
        }
        List<Item> items = new ArrayList<Item>();
        boolean countUp = false;
        int scrollPosition = -1;
        if (!item.getBlocked()) {
            int count = -1;
            for (Item i : tempSelection) {
                count++;
                if (i.getId().intValue() == item.getId().intValue() &&
                        item.getPrice().doubleValue() == item.getPrice().doubleValue() &&
                        i.getImmutable() == item.getImmutable() &&
                        !i.getBlocked()) {
                    // The row's note is dereferenced, so every row in tempSelection needs a
                    // non-null note. Rows with the same id and stamp but a different note stay
                    // separate lines.
                    if (i.getNote().equals(item.getNote())) {
                        i.setCount(i.getCount() + activeCount);
                        items.add(new Item(i));
                        countUp = true;
                        scrollPosition = count;
                    } else {
                        items.add(new Item(i));
                    }
                } else {
                    items.add(new Item(i));
                }
            }

            // No row took the count, so a new row is added with the active amount as its count,
            // for example 1.0 when no amount was confirmed.
            if (!countUp) {
                items.add(new Item(item, activeCount.doubleValue()));
            }
        }

        else {
            // A blocked item never merges. Every tap on it adds its own row.
            items.add(new Item(item));
        }

        // The selection is replaced before the views are redrawn, because updateSelectedItemsViews
        // and scrollToPosition read tempSelection.
        tempSelection = items;
        updateSelectedItemsViews(scrollPosition, scroll);

        // The total is the sum of price times count over every row. For example, rows priced 45 x2
        // and 30 x1 give 120.
        double price = 0;
        for (Item i : tempSelection) {
            price += i.getPrice() * i.getCount();
        }
        tvSelectedItemsPrice.setText(formatNumber(price));
        App.active.setCount(null);
    }

    /**
     * Mirrors addTempItem. The matching unblocked row with an equal note loses the active amount,
     * and it is left out of the new list once its count falls to 0 or below. For example, A x2
     * minus an amount of 5 leaves -3, so the row disappears and scrollPosition stays -1, which
     * means nothing blinks.
     */
    private void removeTempItem(Item item, boolean scroll, boolean considerNote) {
        if (tempSelection == null) {
            tempSelection = new ArrayList<Item>();
        }

        Double activeCount = 1.0;
        if (App.active.getCount() != null && App.active.getCount() > 0) {
            activeCount = App.active.getCount();
        }
        List<Item> items = new ArrayList<Item>();
        int count = -1;
        int scrollPosition = -1;
        for (Item i : tempSelection) {
            count++;
            if (i.getId().intValue() == item.getId().intValue() &&
                i.getImmutable() == item.getImmutable() &&
                 item.getPrice().doubleValue() == item.getPrice().doubleValue()) {
                    // A blocked row is copied unchanged, so the minus button cannot reduce it.
                    if(!i.getBlocked()) {
                        if (i.getNote().equals(item.getNote())) {
                            i.setCount(i.getCount() - activeCount);
                            if (i.getCount() > 0) {
                                scrollPosition = count;
                                items.add(new Item(i));
                            }
                        } else {
                            items.add(new Item(i));
                        }
                    }
                    else {
                        items.add(new Item(i));
                    }
            } else {
                items.add(new Item(i));
            }
        }

        tempSelection = items;

        // Runs with the scroll flag the caller passes. Row buttons pass false, so the view only
        // blinks the changed count and does not jump.
        updateSelectedItemsViews(scrollPosition, scroll);

        double price = 0;
        for (Item i : tempSelection) {
            price += i.getPrice() * i.getCount();
        }
        tvSelectedItemsPrice.setText(formatNumber(price));
        App.active.setCount(null);
    }

    /**
     * Inflated with attachToRoot false so the row gets layout params from llSelected; it is then
     * added explicitly at the end, which keeps the row order the same as tempSelection.
     */
    private void createNewUIForItem(Item item) {
        LayoutInflater layoutInflater = getLayoutInflater();
        View convertView = layoutInflater.inflate(R.layout.row_item_complex_with_note2, llSelected, false);
        setDataForViewFromItem(convertView, item);
        llSelected.addView(convertView);
    }

    /**
     * Finds the row at scrollPosition and its count text, then hands them to scrollToView. An
     * index of -1 means no row was changed in place.
     */
    private void scrollToPosition(int scrollPosition, boolean scroll) {
        View scrollTo = null;
        TextView tvToBlink = null;
        // The index is checked against tempSelection and not against llSelected. The two have the
        // same length once updateSelectedItemsViews has run.
        if (scrollPosition > -1 && tempSelection.size() > scrollPosition) {
            scrollTo = llSelected.getChildAt(scrollPosition);
            tvToBlink = (TextView)scrollTo.findViewById(R.id.tvCount);
        }

        scrollToView(scrollTo, tvToBlink, scroll);
    }

    /**
     * When a row changed in place and scroll is false, its count blinks. When no row was found and
     * scroll is true, a new row was added at the end, so the view scrolls to the bottom and blinks
     * the last row's count.
     */
    private void scrollToView(View scrollTo, TextView tvToBlink, boolean scroll) {
        if (scrollTo != null) {
            if (scroll) {
                svSelected.post(new Runnable() {
                    public void run() {
                    }
                });
            }
            else {
                if (tvToBlink != null) {
                    blink(tvToBlink);
                }
            }
        }
        else {
            // This branch reads the last child of llSelected, so it needs at least one row. Every
            // caller that passes true has just added a row or works on an existing one.
            if (scroll) {
                final TextView finalTvToBlink = (TextView) llSelected.getChildAt(llSelected.getChildCount() - 1).findViewById(R.id.tvCount);
                // The scroll is posted so that it runs after layout, when the newly added row has
                // been measured and fullScroll can reach it.
                svSelected.post(new Runnable() {
                    @Override
                    public void run() {
                        svSelected.fullScroll(ScrollView.FOCUS_DOWN);
                        blink(finalTvToBlink);
                    }
                });
            }
            else {
                if (tvToBlink != null) {
                    blink(tvToBlink);
                }
            }
        }
    }

    /**
     * Fills one selected-item row. A positive id shows the PLU number in white; a zero or negative
     * id shows its absolute value in light gray, so -7 displays as 7. The row's plus, minus and
     * note buttons are rebound to this item.
     */
    private void setDataForViewFromItem(View convertView, final Item item) {
        TextView tvId = (TextView)convertView.findViewById(R.id.tvId);
        if (item.getId() > 0) {
            tvId.setText(String.valueOf(item.getIdPlu()));
            tvId.setTextColor(getResources().getColor(R.color.white));
        }
        else {
            tvId.setText(String.valueOf(Math.abs(item.getId())));
            tvId.setTextColor(getResources().getColor(R.color.light_gray));
        }

        // The id column follows the hide-id preference in every row view, the same as in the item
        // list and grid.
        tvId.setVisibility(PreferenceTool.getInstance().isHideId() ? View.GONE : View.VISIBLE);

        TextView tvName = (TextView)convertView.findViewById(R.id.tvValue);
        tvName.setText(item.getValue());

        TextView tvPrice = (TextView)convertView.findViewById(R.id.tvPrice);
        // The price shows only when it is positive, and a non-empty note follows it in
        // parentheses, for example the formatted price and then " (no ice)". A null price or a
        // price of zero leaves the field blank.
        if (item.getPrice() != null && item.getPrice() > 0) {
            String priceText = formatNumber(item.getPrice());
            if (item.getNote() != null && !item.getNote().isEmpty()) {
                priceText = priceText.concat(" (" + item.getNote() + ")");
            }
            tvPrice.setText(priceText);
        }
        else {
            tvPrice.setText("");
        }

        TextView tvCount = (TextView)convertView.findViewById(R.id.tvCount);
        tvCount.setText(formatCount(item.getCount()));

        Button plus = (Button)convertView.findViewById(R.id.btPlus);
        Button minus = (Button)convertView.findViewById(R.id.btMinus);

        // The listeners capture the item passed in. updateSelectedItemsViews therefore has to
        // re-bind after every change to tempSelection.
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logLine(Logger.LogTag.UserAction, "On plus button click - itemId=" + item.getIdPlu() + ", itemName=" + item.getValue());
                addTempItem(item, false);
            }
        });
        plus.setVisibility(View.VISIBLE);

        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logLine(Logger.LogTag.UserAction, "On minus button click - itemId=" + item.getIdPlu() + ", itemName=" + item.getValue());
                removeTempItem(item, false, true);
            }
        });
        minus.setVisibility(View.VISIBLE);

        ImageButton btNote = (ImageButton)convertView.findViewById(R.id.btNote);
        btNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNoteToItem(item);
                Logger.logLine(Logger.LogTag.UserAction, "On note button click - itemId=" + item.getIdPlu() + ", itemName=" + item.getValue());
            }
        });
        btNote.setVisibility(View.VISIBLE);
        // The notes grid is visible only when predefined texts exist. This is set again for each
        // row and gives the same result every time.
        if (App.data.getTexts() != null && !App.data.getTexts().isEmpty()) {
            rvNotes.setVisibility(View.VISIBLE);
        }
        else {
            rvNotes.setVisibility(View.GONE);
        }
    }

    /**
     * Brings llSelected into step with tempSelection. Existing rows are rebound by position,
     * missing rows are inflated, and surplus rows are removed from the end. For example, three
     * rows and a selection of two items rebinds two rows and removes the third, so afterwards the
     * child count always equals the selection size.
     */
    private void updateSelectedItemsViews(int scrollPosition, boolean scroll) {
        int position = 0;
        for (Item item : tempSelection) {
            if (llSelected.getChildCount() > position) {
                View viewForItem = llSelected.getChildAt(position);
                setDataForViewFromItem(viewForItem, item);
            }
            else {
                createNewUIForItem(item);
            }

            position++;
        }

        // Rows are removed from the end because surplus rows are always past the last index of
        // tempSelection.
        while(llSelected.getChildCount() > tempSelection.size()) {
            llSelected.removeViewAt(llSelected.getChildCount()-1);
        }

        scrollToPosition(scrollPosition, scroll);
    }

    /**
     * Rebuilds every row from scratch instead of reusing views. It fills the rows the same way as
     * setDataForViewFromItem, without the logging, and remembers the row at scrollPosition for
     * scrolling and blinking.
     */
    private void createSelectedItemsView(int scrollPosition, boolean scroll) {
        LayoutInflater layoutInflater = getLayoutInflater();

        // All rows are removed first, so the child indexes start at zero and match the count
        // variable in the loop below.
        llSelected.removeAllViews();
        View scrollTo = null;
        int count = -1;
        TextView tvToBlink = null;
        for (Item item : tempSelection) {
            count++;
            View convertView = layoutInflater.inflate(R.layout.row_item_complex_with_note2, llSelected, false);

            TextView tvId = (TextView)convertView.findViewById(R.id.tvId);
            if (item.getId() > 0) {
                tvId.setText(String.valueOf(item.getIdPlu()));
                tvId.setTextColor(getResources().getColor(R.color.white));
            }
            else {
                tvId.setText(String.valueOf(Math.abs(item.getId())));
                tvId.setTextColor(getResources().getColor(R.color.light_gray));
            }

            tvId.setVisibility(PreferenceTool.getInstance().isHideId() ? View.GONE : View.VISIBLE);

            TextView tvName = (TextView)convertView.findViewById(R.id.tvValue);
            tvName.setText(item.getValue());

            TextView tvPrice = (TextView)convertView.findViewById(R.id.tvPrice);
            if (item.getPrice() != null && item.getPrice() > 0) {
                String priceText = formatNumber(item.getPrice());
                if (item.getNote() != null && !item.getNote().isEmpty()) {
                    priceText = priceText.concat(" (" + item.getNote() + ")");
                }
                tvPrice.setText(priceText);
            }
            else {
                tvPrice.setText("");
            }

            TextView tvCount = (TextView)convertView.findViewById(R.id.tvCount);
            tvCount.setText(formatCount(item.getCount()));

            Button plus = (Button)convertView.findViewById(R.id.btPlus);
            Button minus = (Button)convertView.findViewById(R.id.btMinus);

            plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addTempItem(item, false);
                }
            });
            plus.setVisibility(View.VISIBLE);

            minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeTempItem(item, false, true);
                }
            });
            minus.setVisibility(View.VISIBLE);

            ImageButton btNote = (ImageButton)convertView.findViewById(R.id.btNote);
            btNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addNoteToItem(item);
                }
            });
            btNote.setVisibility(View.VISIBLE);
            if (App.data.getTexts() != null && !App.data.getTexts().isEmpty()) {
                rvNotes.setVisibility(View.VISIBLE);
            }
            else {
                rvNotes.setVisibility(View.GONE);
            }

            llSelected.addView(convertView);

            // The row whose index equals scrollPosition is the one to blink; -1 never matches.
            if (count == scrollPosition) {
                scrollTo = convertView;
                tvToBlink = tvCount;
            }
        }

        // Uses the same scroll and blink rules as scrollToView. The only difference is that the
        // target row comes from the loop.
        if (scrollTo != null) {
            if (scroll) {
                svSelected.post(new Runnable() {
                    public void run() {
                    }
                });
            }
            else {
                if (tvToBlink != null) {
                    blink(tvToBlink);
                }
            }
        }
        else {
            if (scroll) {
                final TextView finalTvToBlink = (TextView) llSelected.getChildAt(llSelected.getChildCount() - 1).findViewById(R.id.tvCount);
                svSelected.post(new Runnable() {
                    @Override
                    public void run() {
                        svSelected.fullScroll(ScrollView.FOCUS_DOWN);
                        blink(finalTvToBlink);
                    }
                });
            }
            else {
                if (tvToBlink != null) {
                    blink(tvToBlink);
                }
            }
        }
    }

    /**
     * Opens the note overlay for one row. The predefined texts and the own-note button both write
     * onto that row's Item object in tempSelection. A row with a note then merges only with taps
     * that carry an equal note.
     */
    private void addNoteToItem(final Item item) {
        findViewById(R.id.selectNoteDialog).setVisibility(View.VISIBLE);
        etOwnNote.setText("");

        // The notes grid has its own column preference, separate from the item grid.
        int gridSize = PreferenceTool.getInstance().getGridSizeNote();
        rvNotes.setHasFixedSize(true);

        GridLayoutManager glLayout = new GridLayoutManager(this, gridSize);
        rvNotes.setLayoutManager(glLayout);
        rvNotes.setAdapter(new CycleTextAdapter(App.data.getTexts(), item));

        Button btOwnNote = (Button)findViewById(R.id.btOwnNote);
        // The listener is set again each time the overlay opens, so it always targets the row that
        // opened it and not an earlier one.
        btOwnNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ownNote = etOwnNote.getText().toString();
                // An empty own note changes nothing; the overlay still closes and the rows are
                // redrawn.
                if (!ownNote.isEmpty()) {
                    item.setNote(ownNote);
                    Logger.logLine(Logger.LogTag.UserAction, "Add note > pluID=\"" + item.getIdPlu() + "\", itemName=\"" + item.getValue() + "\", note=\"" + item.getNote() + "\"");
                }

                // Redraws with index -1 and scroll true, which scrolls to the bottom and blinks
                // the count of the last row.
                updateSelectedItemsViews(-1, true);
                findViewById(R.id.selectNoteDialog).setVisibility(View.GONE);
                etOwnNote.setText("");
            }
        });
    }

    /**
     * Closes both overlays and empties their inputs. An amount confirmed earlier stays in
     * App.active.
     */
    public void onCloseDialogClick(View v) {
        findViewById(R.id.selectNoteDialog).setVisibility(View.GONE);
        findViewById(R.id.selectAmountDialog).setVisibility(View.GONE);
        etOwnNote.setText("");
        etAmount.setText("");
    }

    public void onShowAmountDialogClick(View v) {
        findViewById(R.id.selectAmountDialog).setVisibility(View.VISIBLE);
        etAmount.setText("");
    }

    /**
     * Stores the typed amount for the next add or remove, for example 2.5 from "2.5". Empty or
     * unparsable text is ignored, and the previous pending value stays. A zero or negative value
     * is stored but not used, because addTempItem and removeTempItem require a value above zero.
     */
    public void onConfirmAmountClick(View v) {
        try
        {
            Double d = Double.valueOf(etAmount.getText().toString());
            App.active.setCount(d);
        }
        catch(NumberFormatException nfe)
        {

        }

        findViewById(R.id.selectAmountDialog).setVisibility(View.GONE);
    }

    /**
     * After side dishes it returns to the panel recorded in _lastStepToCategory. Otherwise it
     * climbs one level: items (0) go to groups (1), and groups go to departments (2). At level 2
     * or 3 nothing happens.
     */
    public void onStepBackClick(View v) {
        if (_lastStepToSideDishes) {
            switch (_lastStepToCategory) {
                case Items:
                    // Opened straight from the texts panel, no list was shown before: the whole
                    // item list then.
                    initList(_lastSelectedItems != null ? _lastSelectedItems : App.data.getPlus(), false);
                    break;
                case Groups:
                    select(1);
                    break;
                case Departments:
                    select(2);
                    break;
            }
        } else {
            // For example, in a group's item list the level is 0, so step back selects panel 1. In
            // grid mode initGroup then shows lastDepartment's groups if one was tapped.
            if (level < 2) {
                level++;
                select(level);
            }
        }
    }

    /**
     * Shows the groups of lastDepartment when one is set, otherwise all groups. It also records
     * Groups as the place the side dishes return to.
     */
    private void initGroup() {
        llBase.setVisibility(View.GONE);
        level = 1;

        List<Group> groups = App.data.getGroups();
        _lastStepToCategory = LastSelectedCategory.Groups;
        _lastStepToSideDishes = false;

        if (lastDepartment != null) {
            groups = lastDepartment.getGroups();
        }

        if (PreferenceTool.getInstance().getGrid()) {
            initCycleGroup(groups);
        } else {
            initListGroup(groups);
        }
    }

    /**
     * ListView form of the groups panel. A tap opens the group's items as a normal list and clears
     * the panel highlights.
     */
    private void initListGroup(List<Group> list) {
        svBase.setVisibility(View.GONE);
        lvBase.setVisibility(View.VISIBLE);
        rvBase.setVisibility(View.GONE);

        lvBase.setAdapter(new SubdepartmentListAdapter(list));
        lvBase.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Group group = (Group)parent.getAdapter().getItem(position);
                initList(group.getGroupPlus(), false);
                unselect();
            }
        });
    }

    /**
     * Clears lastDepartment before showing every department, so a later Groups panel is no longer
     * limited to one department.
     */
    private void initDepartment() {
        llBase.setVisibility(View.GONE);
        lastDepartment = null;
        level = 2;
        _lastStepToCategory = LastSelectedCategory.Departments;
        _lastStepToSideDishes = false;
        if (PreferenceTool.getInstance().getGrid()) {
            initCycleDepartments(App.data.getDepartments());
        } else {
            initListDepartment(App.data.getDepartments());
        }
    }

    /**
     * ListView form of the departments panel. A tap opens that department's groups but leaves
     * lastDepartment unset.
     */
    private void initListDepartment(List<Department> list) {
        svBase.setVisibility(View.GONE);
        lvBase.setVisibility(View.VISIBLE);
        rvBase.setVisibility(View.GONE);

        lvBase.setAdapter(new DepartmentListAdapter(list));
        lvBase.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Department d = (Department)parent.getAdapter().getItem(position);
                initSubdepartment(d.getGroups());
                unselect();
            }
        });
    }

    /**
     * Shows the groups of one department at level 1. Groups is recorded so that returning from
     * side dishes goes through select(1), which is rebuilt by initGroup.
     */
    private void initSubdepartment(List<Group> groups) {
        llBase.setVisibility(View.GONE);
        _lastStepToCategory = LastSelectedCategory.Groups;
        _lastStepToSideDishes = false;
        level = 1;
        if (PreferenceTool.getInstance().getGrid()) {
            initCycleGroup(groups);
        } else {
            initListGroup(groups);
        }
    }

    /**
     * Back leaves without writing tempSelection to the account, so the pending selection is
     * discarded.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Asks for a price for an item that has none. The copy gets the typed price and goes through
     * addTempItem, so it merges only with a row that has the same id, stamp and note.
     */
    private void showAddPriceDialog(final Item item) {
        findViewById(R.id.addPriceDialog).setVisibility(View.VISIBLE);
        etAddPrice = (EditText)findViewById(R.id.etAddPrice);
        etAddPrice.setText("");
        etAddPrice.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown for the price field. It is hidden again only after a valid price
        // is confirmed.
        imm.showSoftInput(etAddPrice, InputMethodManager.SHOW_IMPLICIT);

        Button btAddPrice = (Button)findViewById(R.id.btAddPrice);
        // Set again on each open so the click adds the item this dialog was opened for.
        btAddPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Item i = new Item(item);
                Double price = 0.0;
                // Input that fails to parse is refused, and the dialog stays open.
                try {
                    price = Double.valueOf(etAddPrice.getText().toString());
                }
                catch (Exception e) {
                    e.printStackTrace();
                    etAddPrice.setError(getString(R.string.wrong_input));
                    return;
                }

                i.setPrice(price);
                addTempItem(i, true);
                findViewById(R.id.addPriceDialog).setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etAddPrice.getWindowToken(), 0); //force to hide keyboard
            }
        });

        // Closing this dialog only hides it; the keyboard is not hidden here.
        Button btClosePrice = (Button)findViewById(R.id.btClosePrice);
        btClosePrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.addPriceDialog).setVisibility(View.GONE);
            }
        });
    }

    /**
     * The popup most recently built by showCustomColorDialog. It is replaced on each call.
     */
    ColorPickerPopup _colorPickerPopup = null;

    /**
     * Opens a free colour picker that starts from the stored colour for the id and type. The
     * picked colour is stored as #RRGGBB without alpha; for example, 0xFF12AB34 becomes "#12AB34".
     * The colour store is then saved and the current grid is refreshed.
     */
    private void showCustomColorDialog(int id, String type) {
        ColorPickerPopup.Builder builder = new ColorPickerPopup.Builder(this);
        BackgroundColor backgroundColor = getBackgroundColorData(id,type);

        builder.initialColor(ColorHelper.getTrueColor(backgroundColor));
        _colorPickerPopup = builder.build();
        _colorPickerPopup.show((RelativeLayout)findViewById(R.id.container), new ColorPickerPopup.ColorPickerObserver() {
            @Override
            public void onColorPicked(int color) {
                String strColor = String.format("#%06X", (0xFFFFFF & color));
                // Only the strings "department", "group" and "item" store a colour. Any other type
                // stores nothing, but the dialog still closes and the data is still saved.
                if (type.equals("department")) {
                    App.backgroundColors.addDepartmentBackgroundColor(id, strColor);
                } else if (type.equals("group")) {
                    App.backgroundColors.addGroupsBackgroundColor(id, strColor);
                } else if (type.equals("item")) {
                    App.backgroundColors.addItemsBackgroundColor(id, strColor);
                }

                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                mAdapter.notifyDataSetChanged();
            }
            @Override
            public void onColor(int color, boolean fromUser) {
            }
        });
    }

    /**
     * Looks up the stored colour for the id in the store named by type, and returns null for any
     * other type.
     */
    private BackgroundColor getBackgroundColorData(int id, String type) {
        if (type.equals("department")) {
            return App.backgroundColors.getDepartmentsColorById(id);
        } else if (type.equals("group")) {
            return App.backgroundColors.getGroupsColorById(id);
        } else if (type.equals("item")) {
            return App.backgroundColors.getItemsColorById(id);
        }

        return null;
    }

    /**
     * Opens the palette overlay for a tile. bt0 removes the stored colour and bt1 to bt14 store
     * palette index 1 to 14. Every choice saves the whole App.backgroundColors and refreshes
     * mAdapter; only grid tiles open this dialog, so mAdapter is the grid that holds the tile.
     */
    public void showBackgroundColorDialog(final int id, final String type) {
        findViewById(R.id.backgroundColorDialog).setVisibility(View.VISIBLE);

        // Each listener is set again on every open so that it captures the current id and type.
        findViewById(R.id.btCustomColor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               showCustomColorDialog(id, type);
            }
        });

        // Removes the custom colour, so the tile goes back to the background ColorHelper gives for
        // no stored colour.
        Button bt0 = (Button) findViewById(R.id.bt0);
        bt0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                     if (type.equals("department")) {
                         App.backgroundColors.removeDepartmentBackgroundColor(id);
                     }
                     if(type.equals("group")) {
                         App.backgroundColors.removeGroupsBackgroundColor(id);
                     }
                     if(type.equals("item")) {
                         App.backgroundColors.removeItemBackgroundColor(id);
                     }
                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                mAdapter.notifyDataSetChanged();
            }
        });

        // Stores palette index 1. Buttons bt2 to bt14 below differ only in the index they store.
        Button bt1 = (Button) findViewById(R.id.bt1);
        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type.equals("department")) {
                    App.backgroundColors.addDepartmentBackgroundColor(id, 1);
                }
                if(type.equals("group")) {
                    App.backgroundColors.addGroupsBackgroundColor(id, 1);
                }
                if(type.equals("item")) {
                    App.backgroundColors.addItemsBackgroundColor(id, 1);
                }
                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                mAdapter.notifyDataSetChanged();
            }
        });

        Button bt2 = (Button) findViewById(R.id.bt2);
        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type.equals("department")) {
                    App.backgroundColors.addDepartmentBackgroundColor(id, 2);
                }
                if(type.equals("group")) {
                    App.backgroundColors.addGroupsBackgroundColor(id, 2);
                }
                if(type.equals("item")) {
                    App.backgroundColors.addItemsBackgroundColor(id, 2);
                }
                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                mAdapter.notifyDataSetChanged();
            }
        });

        Button bt3 = (Button) findViewById(R.id.bt3);
        bt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type.equals("department")) {
                    App.backgroundColors.addDepartmentBackgroundColor(id, 3);
                }
                if(type.equals("group")) {
                    App.backgroundColors.addGroupsBackgroundColor(id, 3);
                }
                if(type.equals("item")) {
                    App.backgroundColors.addItemsBackgroundColor(id, 3);
                }
                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                mAdapter.notifyDataSetChanged();
            }
        });

        Button bt4 = (Button)findViewById(R.id.bt4);
        bt4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type.equals("department")) {
                    App.backgroundColors.addDepartmentBackgroundColor(id, 4);
                }
                if(type.equals("group")) {
                    App.backgroundColors.addGroupsBackgroundColor(id, 4);
                }
                if(type.equals("item")) {
                    App.backgroundColors.addItemsBackgroundColor(id, 4);
                }
                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                mAdapter.notifyDataSetChanged();
            }
        });


        Button bt5 = (Button)findViewById(R.id.bt5);
        bt5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type.equals("department")) {
                    App.backgroundColors.addDepartmentBackgroundColor(id, 5);
                }
                if(type.equals("group")) {
                    App.backgroundColors.addGroupsBackgroundColor(id, 5);
                }
                if(type.equals("item")) {
                    App.backgroundColors.addItemsBackgroundColor(id, 5);
                }
                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                mAdapter.notifyDataSetChanged();
            }
        });

        Button bt6 = (Button)findViewById(R.id.bt6);
        bt6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type.equals("department")) {
                    App.backgroundColors.addDepartmentBackgroundColor(id, 6);
                }
                if(type.equals("group")) {
                    App.backgroundColors.addGroupsBackgroundColor(id, 6);
                }
                if(type.equals("item")) {
                    App.backgroundColors.addItemsBackgroundColor(id, 6);
                }
                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                mAdapter.notifyDataSetChanged();
            }
        });

        Button bt7 = (Button)findViewById(R.id.bt7);
        bt7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type.equals("department")) {
                    App.backgroundColors.addDepartmentBackgroundColor(id, 7);
                }
                if(type.equals("group")) {
                    App.backgroundColors.addGroupsBackgroundColor(id, 7);
                }
                if(type.equals("item")) {
                    App.backgroundColors.addItemsBackgroundColor(id, 7);
                }
                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                mAdapter.notifyDataSetChanged();
            }
        });

        Button bt8 = (Button)findViewById(R.id.bt8);
        bt8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type.equals("department")) {
                    App.backgroundColors.addDepartmentBackgroundColor(id, 8);
                }
                if(type.equals("group")) {
                    App.backgroundColors.addGroupsBackgroundColor(id, 8);
                }
                if(type.equals("item")) {
                    App.backgroundColors.addItemsBackgroundColor(id, 8);
                }
                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                mAdapter.notifyDataSetChanged();
            }
        });

        Button bt9 = (Button)findViewById(R.id.bt9);
        bt9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type.equals("department")) {
                    App.backgroundColors.addDepartmentBackgroundColor(id, 9);
                }
                if(type.equals("group")) {
                    App.backgroundColors.addGroupsBackgroundColor(id, 9);
                }
                if(type.equals("item")) {
                    App.backgroundColors.addItemsBackgroundColor(id, 9);
                }
                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                mAdapter.notifyDataSetChanged();
            }
        });

        Button bt10 = (Button)findViewById(R.id.bt10);
        bt10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type.equals("department")) {
                    App.backgroundColors.addDepartmentBackgroundColor(id, 10);
                }
                if(type.equals("group")) {
                    App.backgroundColors.addGroupsBackgroundColor(id, 10);
                }
                if(type.equals("item")) {
                    App.backgroundColors.addItemsBackgroundColor(id, 10);
                }
                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                mAdapter.notifyDataSetChanged();
            }
        });

        Button bt11 = (Button)findViewById(R.id.bt11);
        bt11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type.equals("department")) {
                    App.backgroundColors.addDepartmentBackgroundColor(id, 11);
                }
                if(type.equals("group")) {
                    App.backgroundColors.addGroupsBackgroundColor(id, 11);
                }
                if(type.equals("item")) {
                    App.backgroundColors.addItemsBackgroundColor(id, 11);
                }
                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                mAdapter.notifyDataSetChanged();
            }
        });

        Button bt12 = (Button)findViewById(R.id.bt12);
        bt12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type.equals("department")) {
                    App.backgroundColors.addDepartmentBackgroundColor(id, 12);
                }
                if(type.equals("group")) {
                    App.backgroundColors.addGroupsBackgroundColor(id, 12);
                }
                if(type.equals("item")) {
                    App.backgroundColors.addItemsBackgroundColor(id, 12);
                }
                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                mAdapter.notifyDataSetChanged();
            }
        });

        Button bt13 = (Button)findViewById(R.id.bt13);
        bt13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type.equals("department")) {
                    App.backgroundColors.addDepartmentBackgroundColor(id, 13);
                }
                if(type.equals("group")) {
                    App.backgroundColors.addGroupsBackgroundColor(id, 13);
                }
                if(type.equals("item")) {
                    App.backgroundColors.addItemsBackgroundColor(id, 13);
                }
                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                mAdapter.notifyDataSetChanged();
            }
        });

        Button bt14 = (Button)findViewById(R.id.bt14);
        bt14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type.equals("department")) {
                    App.backgroundColors.addDepartmentBackgroundColor(id, 14);
                }
                if(type.equals("group")) {
                    App.backgroundColors.addGroupsBackgroundColor(id, 14);
                }
                if(type.equals("item")) {
                    App.backgroundColors.addItemsBackgroundColor(id, 14);
                }
                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
                PreferenceTool.getInstance().saveBackgroundColorData(App.backgroundColors);
                mAdapter.notifyDataSetChanged();
            }
        });


        // Closes the overlay without storing anything.
        Button backButton = (Button) findViewById(R.id.btColorDialogBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.backgroundColorDialog).setVisibility(View.GONE);
            }
        });
    }


    /**
     * The panel that the last normal navigation reached, used to go back after the side dishes.
     */
    enum LastSelectedCategory {
        Items,
        Groups,
        Departments
    }

    /**
     * Grid of the predefined note texts. Tapping a text makes it the note of setNoteTo, replacing
     * any earlier note, then redraws the selected rows and closes the overlay.
     */
    class CycleTextAdapter extends RecyclerView.Adapter<CycleTextAdapter.ViewHolder> {
        private ArrayList<Item> mDataset;
        private Item setNoteTo;

        /**
         * add and remove change the list passed to the constructor directly, which here is the
         * texts list from App.data.
         */
        public void add(int position, Item item) {
            mDataset.add(position, item);
            notifyItemInserted(position);
        }

        public void remove(String item) {
            int position = mDataset.indexOf(item);
            mDataset.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Holds the name text and the clickable area of one note tile.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView txtName;
            public RelativeLayout click;

            public ViewHolder(View v) {
                super(v);
                txtName = (TextView) v.findViewById(R.id.tvValue);
                click = (RelativeLayout)v.findViewById(R.id.click);
            }
        }

        public CycleTextAdapter(ArrayList<Item> myDataset, Item setNoteTo) {
            mDataset = myDataset;
            this.setNoteTo = setNoteTo;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_simple, null);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final Item item = mDataset.get(position);
            holder.txtName.setText(item.getValue());

            // The click listener is set again on every bind, because recycled holders would
            // otherwise keep the listener from an earlier position.
            holder.click.setClickable(true);
            holder.click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setNoteTo.setNote(item.getValue());
                    // Index -1 with scroll true scrolls to the bottom and blinks the last row's
                    // count, the same as the own-note button.
                    updateSelectedItemsViews(-1, true);
                    findViewById(R.id.selectNoteDialog).setVisibility(View.GONE);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }


    }

    /**
     * Item grid with search. mDataset holds the full list and mDatasetFiltered the visible part;
     * both start as the same list, and binding and the count read only the filtered one.
     */
    class CycleItemsAdapter extends RecyclerView.Adapter<CycleItemsAdapter.ViewHolder> {
        private ArrayList<Item> mDataset;
        private ArrayList<Item> mDatasetFiltered;

        public void add(int position, Item item) {
            mDataset.add(position, item);
            notifyItemInserted(position);
        }

        public void remove(String item) {
            int position = mDataset.indexOf(item);
            mDataset.remove(position);
            notifyItemRemoved(position);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView txtId;
            public TextView txtName;
            public TextView txtPrice;
            public RelativeLayout click;

            /**
             * Sets the id column's visibility once, when the holder is created, from the hide-id
             * preference.
             */
            public ViewHolder(View v) {
                super(v);
                txtId = (TextView) v.findViewById(R.id.tvId);
                txtId.setVisibility(PreferenceTool.getInstance().isHideId() ? View.GONE : View.VISIBLE);
                txtName = (TextView) v.findViewById(R.id.tvValue);
                txtPrice = (TextView)v.findViewById(R.id.tvPrice);
                click = (RelativeLayout)v.findViewById(R.id.click);
            }
        }

        public CycleItemsAdapter(ArrayList<Item> myDataset) {
            mDataset = myDataset;
            mDatasetFiltered = myDataset;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_complex, null);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Positions count into the filtered list, so after a search a position refers to the
            // visible subset.
            final Item item = mDatasetFiltered.get(position);
            // The PLU number is converted with toString, so every item shown in the grid needs a
            // non-null idPlu.
            holder.txtId.setText(item.getIdPlu().toString());
            holder.txtName.setText(item.getValue());
            holder.txtPrice.setText(formatNumber(item.getPrice()));

            holder.click.setClickable(true);
            // The tile background comes from the colour stored for the item id, and the colour
            // dialog changes it through the same store.
            BackgroundColor bc = App.backgroundColors.getItemsColorById(item.getId());
            holder.click.setBackground(ColorHelper.getBtBackgroundForColor(bc));
            holder.click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.logLine(Logger.LogTag.UserAction, "PLU item button click - id=" + item.getId() + ", pluName=" + item.getValue());
                    item.setImmutable(System.currentTimeMillis());

                    // A zero price means the item needs a typed price, so the price dialog opens
                    // instead of adding the item. Any other price adds the item at once and
                    // scrolls to it.
                    if (item.getPrice() == 0 || item.getPrice() == 0.0d) {
                        showAddPriceDialog(item);
                    }
                    else {
                        addTempItem(item, true);
                    }
                }
            });

            // A long press opens the colour overlay for this item id.
            holder.click.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showBackgroundColorDialog(item.getId(), "item");
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDatasetFiltered.size();
        }

        /**
         * Rebuilds the visible subset after 100 ms. Names are lowercased and passed through
         * removeDiacritic before a substring test, so "cola" matches "Coca Cola" and an empty
         * filter keeps every item. Each keystroke schedules its own run; the runs execute in
         * order, so the last one decides the list.
         */
        public void filter(final String filter) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDatasetFiltered = new ArrayList<Item>();
                    for (Item i : mDataset) {
                        if (Normalizer.removeDiacritic(i.getValue().toLowerCase()).contains(filter)) {
                            mDatasetFiltered.add(i);
                        }
                    }
                    // notifyDataSetChanged is called through runOnUiThread so the grid redraws on
                    // the UI thread after the filtered list is replaced.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
            }, 100);
        }
    }

    /**
     * Group grid. A tap opens the group's items as a normal, non-side-dish list; a long press
     * opens the colour overlay for the group id.
     */
    class CycleGroupAdapter extends RecyclerView.Adapter<CycleGroupAdapter.ViewHolder> {
        private ArrayList<Group> mDataset;

        public void add(int position, Group item) {
            mDataset.add(position, item);
            notifyItemInserted(position);
        }

        public void remove(String item) {
            int position = mDataset.indexOf(item);
            mDataset.remove(position);
            notifyItemRemoved(position);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView txtName;
            public RelativeLayout click;

            public ViewHolder(View v) {
                super(v);
                txtName = (TextView) v.findViewById(R.id.tvValue);
                click = (RelativeLayout)v.findViewById(R.id.click);
            }
        }

        public CycleGroupAdapter(ArrayList<Group> myDataset) {
            mDataset = myDataset;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_simple, null);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final Group item = mDataset.get(position);
            holder.txtName.setText(item.getValue());
            holder.click.setClickable(true);

            // The tile background comes from the colour stored for the group id.
            BackgroundColor bc = App.backgroundColors.getGroupsColorById(item.getId());
            holder.click.setBackground(ColorHelper.getBtBackgroundForColor(bc));

            holder.click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initList(item.getGroupPlus(), false);
                }
            });

            holder.click.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showBackgroundColorDialog(item.getId(), "group");
                    return true;
                }
            });

        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }



    }

    /**
     * Department grid. A tap records the department in lastDepartment and shows its groups; a long
     * press opens the colour overlay for the department id.
     */
    class CycleDepartmentAdapter extends RecyclerView.Adapter<CycleDepartmentAdapter.ViewHolder> {
        private ArrayList<Department> mDataset;

        public void add(int position, Department item) {
            mDataset.add(position, item);
            notifyItemInserted(position);
        }

        public void remove(String item) {
            int position = mDataset.indexOf(item);
            mDataset.remove(position);
            notifyItemRemoved(position);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView txtName;
            public RelativeLayout click;

            public ViewHolder(View v) {
                super(v);
                txtName = (TextView) v.findViewById(R.id.tvValue);
                click = (RelativeLayout)v.findViewById(R.id.click);
            }
        }

        public CycleDepartmentAdapter(ArrayList<Department> myDataset) {
            mDataset = myDataset;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_simple, null);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final Department item = mDataset.get(position);
            holder.txtName.setText(item.getValue());
            holder.click.setClickable(true);

            BackgroundColor bc = App.backgroundColors.getDepartmentsColorById(item.getId());
            holder.click.setBackground(ColorHelper.getBtBackgroundForColor(bc));

            holder.click.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recorded before the groups are shown, so that stepping back from an item
                    // list through select(1) shows this department's groups again.
                    lastDepartment = item;
                    initSubdepartment(item.getGroups());
                    unselect();

                }
            });

            holder.click.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                     showBackgroundColorDialog(item.getId(), "department");
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }
    }

    /**
     * ListView adapter for items. Like the grid, it keeps a full list and a filtered list that
     * start as the same object, and every accessor reads the filtered one.
     */
    class ItemListAdapter extends BaseAdapter {
        List<Item> list = new ArrayList<Item>();
        List<Item> listFiltered = new ArrayList<Item>();

        public ItemListAdapter(List<Item> items) {
            list = items;
            listFiltered = items;
        }

        public List<Item> getList() {
            return listFiltered;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the ListView shows no rows and does not fail.
            return listFiltered == null ? 0 : listFiltered.size();
        }

        @Override
        public Object getItem(int position) {
            return listFiltered.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the item's own id as the row id.
            return ((Item)getItem(position)).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused as it is. Every field is set on each call, so no text
                // or colour from an earlier item remains.
                convertView = getLayoutInflater().inflate(R.layout.row_item_simple, parent, false);
            }

            Item item = (Item)getItem(position);

            TextView tvId = (TextView)convertView.findViewById(R.id.tvId);
            if (item.getId() > 0) {
                tvId.setText(String.valueOf(item.getIdPlu()));
                tvId.setTextColor(getResources().getColor(R.color.white));
            }
            else {
                tvId.setText(String.valueOf(Math.abs(item.getId())));
                tvId.setTextColor(getResources().getColor(R.color.light_gray));
            }
            tvId.setVisibility(PreferenceTool.getInstance().isHideId() ? View.GONE : View.VISIBLE);

            TextView tvName = (TextView)convertView.findViewById(R.id.tvValue);
            tvName.setText(item.getValue());

            TextView tvPrice = (TextView)convertView.findViewById(R.id.tvPrice);
            // A null or non-positive price leaves the price blank. Unlike the selected rows, no
            // note is appended here.
            if (item.getPrice() != null && item.getPrice() > 0) {
                tvPrice.setText(formatNumber(item.getPrice()));
            }
            else {
                tvPrice.setText("");
            }

            return convertView;
        }

        /**
         * Uses the same delayed, accent- and case-insensitive filtering as the item grid, applied
         * to the ListView form.
         */
        public void filter(final String filter) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listFiltered = new ArrayList<Item>();
                    for (Item i : list) {
                        if (Normalizer.removeDiacritic(i.getValue().toLowerCase()).contains(filter)) {
                            listFiltered.add(i);
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
            }, 100);
        }
    }

    /**
     * ListView adapter for departments. It shows only the name, at 10pt, and hides the id and
     * price columns of the shared row layout.
     */
    class DepartmentListAdapter extends BaseAdapter {
        List<Department> list = new ArrayList<Department>();

        public DepartmentListAdapter(List<Department> items) {
            list = items;
        }

        public List<Department> getList() {
            return list;
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return ((Department)getItem(position)).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_item_simple, parent, false);
            }

            Department item = (Department)getItem(position);

            TextView tvId = (TextView)convertView.findViewById(R.id.tvId);
            // The id is written even though the column is hidden, because the view may be a
            // recycled row.
            tvId.setText(String.valueOf(item.getId()));
            tvId.setVisibility(View.GONE);

            TextView tvName = (TextView)convertView.findViewById(R.id.tvValue);
            tvName.setText(item.getValue());
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10);

            TextView tvPrice = (TextView)convertView.findViewById(R.id.tvPrice);
            tvPrice.setVisibility(View.GONE);

            return convertView;
        }
    }

    /**
     * ListView adapter for groups. Its rows look like the department rows: the name at 10pt, with
     * id and price hidden.
     */
    class SubdepartmentListAdapter extends BaseAdapter {
        List<Group> list = new ArrayList<Group>();

        public SubdepartmentListAdapter(List<Group> items) {
            list = items;
        }

        public List<Group> getList() {
            return list;
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return ((Group)getItem(position)).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_item_simple, parent, false);
            }

            Group item = (Group)getItem(position);

            TextView tvId = (TextView)convertView.findViewById(R.id.tvId);


            tvId.setText(String.valueOf(item.getId()));
            tvId.setVisibility(View.GONE);

            TextView tvName = (TextView)convertView.findViewById(R.id.tvValue);
            tvName.setText(item.getValue());
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10);

            TextView tvPrice = (TextView)convertView.findViewById(R.id.tvPrice);
            tvPrice.setVisibility(View.GONE);

            return convertView;
        }
    }

    /**
     * Connects the number board to the amount field. Each key's text is appended, so the keys "1",
     * "." and "5" give "1.5", and clear empties the field. The text is parsed only in
     * onConfirmAmountClick.
     */
    class OnNumBoardFragmentListener implements NumBoardFragment.NumBoardListener {
        @Override
        public void onKey(String key) {
            etAmount.setText(etAmount.getText().toString() + key);
        }

        @Override
        public void onClear() {
            etAmount.setText("");
        }
    }
}
