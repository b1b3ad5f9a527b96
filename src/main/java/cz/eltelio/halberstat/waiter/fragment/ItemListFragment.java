/*
 * Shows a list of order items in a ListView and passes taps and long presses to optional
 * listeners. The list comes from the serialized arguments or from setData. initList attaches one
 * ItemListAdapter and feeds it the current items, showing an empty label when there are none.
 * Outside EditListsActivity, rows of blocked items become selectable one at a time, and a selected
 * row's plus button unblocks a matching item and adds it to Active.account's order. When
 * setShowButtons is on, unblocked rows get plus, minus and note buttons that edit that order and
 * then reload the list from it. setData and getData use listView, so they need onViewCreated to
 * have run.
 */
package cz.eltelio.halberstat.waiter.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.eltelio.halberstat.waiter.App;
import cz.eltelio.halberstat.waiter.R;
import cz.eltelio.halberstat.waiter.activity.BaseActivity;
import cz.eltelio.halberstat.waiter.activity.EditListsActivity;
import cz.eltelio.halberstat.waiter.api.response.Item;
import cz.eltelio.halberstat.waiter.tool.Active;
import cz.eltelio.halberstat.waiter.tool.PreferenceTool;
import cz.eltelio.halberstat.waiter.tool.logging.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ItemListFragment extends Fragment{

	/**
	 * Bundle key under which newInstance stores the list and onCreate reads it back.
	 */
	protected static final String ARG_ITEMS = "items";

	/**
	 * Items to show, replaced by the arguments or by setData; initList treats null the same as an
	 * empty list.
	 */
	private List<Item> items = new ArrayList<>();
	private ListView listView;
	private TextView tvEmpty;
	/**
	 * Read in getView, so a change shows only when rows are next drawn.
	 */
	private boolean showButtons = false;
	/**
	 * Called after the plus and minus buttons change the order; the plus handler on a selected
	 * blocked row skips it when it is null.
	 */
	ButtonsListener buttonsListener;
	private ItemClickListener listenerClick;
	private ItemClickListener listenerLongClick;
	/**
	 * The cast means the caller must pass a List that is Serializable, such as ArrayList or
	 * LinkedList, or a ClassCastException is thrown.
	 */
	public static ItemListFragment newInstance(List<Item> items) {
		ItemListFragment fragment = new ItemListFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_ITEMS, (Serializable) items);
		fragment.setArguments(args);
		return fragment;
	}

	public interface ItemClickListener {
		void onClick(Item item);
	}


	public void setListenerClick(ItemClickListener listenerClick){
		this.listenerClick = listenerClick;
	}

	public void setListenerLongClick(ItemClickListener listenerLongClick){
		this.listenerLongClick = listenerLongClick;
	}

	/**
	 * The framework recreates fragments through this empty constructor, so state must come through
	 * the arguments.
	 */
	public ItemListFragment(){
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment built without newInstance keeps the initial empty list.
		if (getArguments() != null) {
			items = (List<Item>) getArguments().getSerializable(ARG_ITEMS);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_item_list, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
		listView = (ListView) view.findViewById(R.id.listView);
		// Normal transcript mode scrolls to the newest row on a data change only when the list is
		// already scrolled to the bottom.
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		// Reaches only rows that getView leaves non-clickable; blocked rows outside
		// EditListsActivity are clickable and handle their own clicks.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is read from the adapter, so it matches the list last passed to the
				// adapter.
				Item item = (Item) listView.getAdapter().getItem(position);
				if (listenerClick != null) {
					listenerClick.onClick(item);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Item item = (Item) listView.getAdapter().getItem(position);
				if (listenerLongClick != null) {
					listenerLongClick.onClick(item);
				}
				// Returning true consumes the long press, so no normal click follows it.
				return true;
			}
		});
		// Runs after tvEmpty and listView are found, because initList uses both.
		initList();
	}

	/**
	 * initList uses listView, so this must be called after onViewCreated.
	 */
	public void setData(List<Item> items) {
		this.items = items;
		initList();
	}

	public List<Item> getData() {
		// Returns the adapter's list, which is the same list last given to setData if that list
		// was non-empty, otherwise a new empty list.
		return ((ItemListAdapter) listView.getAdapter()).getData();
	}

	private void initList() {
		// The adapter is created once; later calls only swap its data.
		if (listView.getAdapter() == null) {
			listView.setAdapter(new ItemListAdapter());
		}
		// A null or empty list shows the empty label and gives the adapter a new empty list, so
		// initList never hands it null.
		if (items != null && items.size() > 0) {
			tvEmpty.setVisibility(View.GONE);
			((ItemListAdapter) listView.getAdapter()).setData(items);
		} else {
			tvEmpty.setVisibility(View.VISIBLE);
			((ItemListAdapter) listView.getAdapter()).setData(new ArrayList<Item>());
		}
	}

	/**
	 * Only stores the values; nothing is redrawn until getView runs again, for example after
	 * setData. Pass a non-null listener when enabling, since the plus and minus handlers call it
	 * without a null check.
	 */
	public void setShowButtons(boolean showButtons, ButtonsListener listener) {
		this.buttonsListener = listener;
		this.showButtons = showButtons;
	}

	public interface ButtonsListener {
		void onButtonClick(View v);
	}

	/**
	 * Uses views of the host activity's layout (selectNoteDialog, rvNotes, etOwnNote, btOwnNote),
	 * so the activity must contain them.
	 */
	private void addNoteToItem(final Item item){
		getActivity().findViewById(R.id.selectNoteDialog).setVisibility(View.VISIBLE);

		RecyclerView rvNotes = (RecyclerView) getActivity().findViewById(R.id.rvNotes);
		// Column count of the preset-note grid comes from preferences.
		int gridSize = PreferenceTool.getInstance().getGridSizeNote();
		rvNotes.setHasFixedSize(true);
		GridLayoutManager glLayout = new GridLayoutManager(getActivity(),gridSize);
		rvNotes.setLayoutManager(glLayout);
		rvNotes.setAdapter(new CycleTextAdapter(App.data.getTexts(),item));

		final EditText etOwnNote = (EditText)getActivity().findViewById(R.id.etOwnNote);
		// Clears text left from a note entered for a previous item.
		etOwnNote.setText("");
		Button btOwnNote = (Button) getActivity().findViewById(R.id.btOwnNote);

		// Each call replaces the listener, so the button acts on the item most recently passed in.
		btOwnNote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String ownNote = etOwnNote.getText().toString();
				// Empty input keeps the item's current note but still reloads the list and closes
				// the dialog.
				if(!ownNote .isEmpty()){
					item.setNote(ownNote);
					Logger.logLine(Logger.LogTag.UserAction,"Add note > pluID=\""+item.getIdPlu()+"\", itemName=\""+item.getValue()+"\", note=\"" +item.getNote()+"\"");
				}
				// Reloads from the account's order, not from the fragment's own items.
				setData(Active.account.getOrder());
				getActivity().findViewById(R.id.selectNoteDialog).setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Read-only rows over the given list: a positive id shows the PLU in white, any other id shows
	 * its absolute value in light gray, and the price is left blank.
	 */
	class NoteItemListAdapter extends BaseAdapter {
		List<Item> list = new ArrayList<>();

		public NoteItemListAdapter(List<Item> itemList) {
			list = itemList;
		}

		public List<Item> getList() {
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
			return ((Item) getItem(position)).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.row_item_simple, parent, false);
			}

			Item item = (Item) getItem(position);

			TextView tvId = (TextView) convertView.findViewById(R.id.tvId);
			if (item.getId() > 0) {
				tvId.setText(String.valueOf(item.getIdPlu()));
				tvId.setTextColor(getResources().getColor(R.color.white));
			} else {
				tvId.setText(String.valueOf(Math.abs(item.getId())));
				tvId.setTextColor(getResources().getColor(R.color.light_gray));
			}

			TextView tvName = (TextView) convertView.findViewById(R.id.tvValue);
			tvName.setText(item.getValue());

			TextView tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
			tvPrice.setText("");

			return convertView;
		}
	}

		/**
		 * Grid of preset note texts; tapping a cell stores that text as the note of setNoteTo,
		 * reloads the order and hides the dialog.
		 */
		class CycleTextAdapter extends RecyclerView.Adapter<CycleTextAdapter.ViewHolder> {
			private ArrayList<Item> mDataset;
			private Item setNoteTo;
			public class ViewHolder extends RecyclerView.ViewHolder {
				public TextView txtName;
				public RelativeLayout click;

				public ViewHolder(View v)  {
					super(v);
					txtName = (TextView) v.findViewById(R.id.tvValue);
					click = (RelativeLayout)v.findViewById(R.id.click);
				}
			}

			public void add(int position, Item item) {
				mDataset.add(position, item);
				// notifyItemInserted updates only the new cell instead of rebinding the whole
				// grid.
				notifyItemInserted(position);
			}

			public void remove(String item) {
				int position = mDataset.indexOf(item);
				mDataset.remove(position);
				notifyItemRemoved(position);
			}

			public CycleTextAdapter(ArrayList<Item> myDataset, Item item) {
				mDataset = myDataset;
				setNoteTo = item;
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
			public void onBindViewHolder(ViewHolder holder, final int position) {
				final Item item = mDataset.get(position);
				holder.txtName.setText(item.getValue());
				holder.click.setClickable(true);
				holder.click.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The note written is the tapped preset item's value, the same text shown
						// in the cell.
						setNoteTo.setNote(item.getValue());
						setData(Active.account.getOrder());
						getActivity().findViewById(R.id.selectNoteDialog).setVisibility(View.GONE);
					}
				});
			}
			@Override
			public int getItemCount() {
				return mDataset.size();
			}
		}

	/**
	 * Main row adapter; it builds each row from the item's blocked state, selection state and
	 * showButtons.
	 */
	class ItemListAdapter extends BaseAdapter {
		List<Item> list = new LinkedList<>();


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
			// Row ids are the items' own ids.
			return ((Item) getItem(position)).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are recycled, so each listener, visibility and background below is set for
			// every item; a skipped step would keep the previous item's state.
			if (convertView == null) {
				LayoutInflater layoutInflater = getActivity().getLayoutInflater();
				convertView = layoutInflater.inflate(R.layout.row_item_complex_with_note2, parent, false);
			}

			final Item item = (Item) getItem(position);

			final TextView tvCount = (TextView) convertView.findViewById(R.id.tvCount);

			tvCount.setText(((BaseActivity) getActivity()).formatCount(item.getCount()));
			// Resets to a clickable row with no click listener; the branches below then set the
			// listeners or make it non-clickable.
			convertView.setOnClickListener(null);
			convertView.setClickable(true);
			convertView.setFocusable(true);

			// Set when a selected blocked row has already shown its plus button, so the button
			// block further down leaves it visible.
			boolean showJustPlusButton = false;
			// In EditListsActivity, blocked items fall to the plain branch and cannot be selected.
			if (item.getBlocked() && !(getActivity() instanceof EditListsActivity)) {

				if (item.isSelectedForOrder()) {
					showJustPlusButton = true;
					convertView.setBackgroundResource(R.drawable.background_selected);
					Button plus = (Button) convertView.findViewById(R.id.btPlus);
					plus.setVisibility(View.VISIBLE);
					plus.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {

							// Looks up an item in App.data by this row's blocked-order id; if none
							// is found the tap does nothing.
							Item i = App.data.findItemById(item.getIdBlockedOrderForLoadingItemsOnMainScreen());
							if (i != null) {
								i.setIdBlockedOrderForLoadingItemsOnMainScreen(item.getIdBlockedOrderForLoadingItemsOnMainScreen());
								i.setBlocked(false);
								// Adds one unit stamped with the current time, then reloads the
								// list from the order.
								Active.account.addItemImmutable(i, 1.0, System.currentTimeMillis());
								setData(Active.account.getOrder());
								if (buttonsListener != null) {
									buttonsListener.onButtonClick(view);
								}
								((BaseActivity) getActivity()).blink(tvCount);
							}
						}
					});
				} else {
					convertView.setBackgroundResource(R.color.shadow);
				}

				convertView.setClickable(true);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With App.storno at 0 a tap toggles selection: if B is selected, tapping
						// A clears all and selects A, and tapping A again deselects it. Otherwise
						// the tap goes to listenerClick.
						if (App.storno == 0) {
							if (item.isSelectedForOrder()) {
								item.setSelectedForOrder(false);
							} else {
								// Clears every listed item first, so at most one stays selected.
								setAllItemsNotSelectedForOrder();
								item.setSelectedForOrder(true);
							}
							// Redraws so backgrounds and the plus button follow the new selection.
							notifyDataSetChanged();
						} else if (listenerClick != null) {
							listenerClick.onClick(item);
						}
					}
				});

				convertView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// The long press reaches the listener only when App.storno is positive,
						// but it is consumed in every case.
						if (App.storno > 0) {
							if (listenerLongClick != null) {
								listenerLongClick.onClick(item);
							}
						}
						return true;
					}
				});
			} else {
				// Non-clickable, so the ListView's own item click and long-click listeners handle
				// this row.
				convertView.setClickable(false);
				convertView.setFocusable(false);
				// A recycled row of a blocked item must not keep that item's long press.
				convertView.setOnLongClickListener(null);
				convertView.setBackgroundResource(R.color.transparent);
			}

			TextView tvId = (TextView) convertView.findViewById(R.id.tvId);
			// The hide-id preference is applied first; the branches below may then hide the id or
			// show it.
			tvId.setVisibility(PreferenceTool.getInstance().isHideId() ? View.GONE : View.VISIBLE);
			// A positive id shows the PLU in white, or hides the id when there is no PLU; zero or
			// negative ids show the absolute value in light gray, so -12 shows "12".
			if (item.getId() > 0) {
				if (item.getIdPlu() != null) {
					tvId.setText(String.valueOf(item.getIdPlu()));
					tvId.setTextColor(getResources().getColor(R.color.white));
				} else {
					tvId.setVisibility(View.GONE);
				}
			} else {
				tvId.setText(String.valueOf(Math.abs(item.getId())));
				tvId.setTextColor(getResources().getColor(R.color.light_gray));
			}

			TextView tvName = (TextView) convertView.findViewById(R.id.tvValue);
			tvName.setText(item.getValue());

			TextView tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
			// A note is appended in brackets after the price, so note "no ice" gives the formatted
			// price followed by " (no ice)". A row without a price shows no note.
			if (item.getPrice() != null) {
				String priceText = ((BaseActivity) getActivity()).formatNumber(item.getPrice());

				if(item.getNote() != null && !item.getNote().isEmpty()){
					priceText = priceText.concat(" ("+item.getNote()+")");
				}
				tvPrice.setText(priceText);
			} else {
				tvPrice.setText("");
			}

			Button plus = (Button) convertView.findViewById(R.id.btPlus);
			Button minus = (Button) convertView.findViewById(R.id.btMinus);
			ImageButton note = (ImageButton) convertView.findViewById(R.id.btNote);
			// Plus, minus and note appear only when buttons are enabled and the item is not
			// blocked.
			if (showButtons && !item.getBlocked()) {
				plus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Logger.logLine(Logger.LogTag.UserAction, "On plus button click - itemId="+item.getIdPlu()+", itemName="+item.getValue());
						// After the order changes, the whole list reloads from Active.account's
						// order.
						Active.account.addItem(item);
						setData(Active.account.getOrder());
						buttonsListener.onButtonClick(v);
						((BaseActivity) getActivity()).blink(tvCount);
					}
				});
				plus.setVisibility(View.VISIBLE);

				minus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Logger.logLine(Logger.LogTag.UserAction, "On minus button click - itemId="+item.getIdPlu()+", itemName="+item.getValue());
						// The count is read before removal, so the count blinks only when more
						// than one unit was left: 3 blinks, 1 does not.
						double c = item.getCount();
						Active.account.removeItem(item);
						setData(Active.account.getOrder());
						buttonsListener.onButtonClick(v);
						if (c > 1) {
							((BaseActivity) getActivity()).blink(tvCount);
						}
					}
				});
				minus.setVisibility(View.VISIBLE);

				note.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						addNoteToItem(item);

						Logger.logLine(Logger.LogTag.UserAction, "On note button click - itemId="+item.getIdPlu()+", itemName="+item.getValue());
					}
				});
				note.setVisibility(View.VISIBLE);

			} else {
				// Keeps the plus button that was shown for a selected blocked row.
				if (!showJustPlusButton) {
					plus.setVisibility(View.GONE);
				}
				minus.setVisibility(View.GONE);
				note.setVisibility(View.GONE);
			}

			return convertView;
		}

		public void setData(List<Item> list) {
			if (list == null) {
				this.list = new ArrayList<>();
			}
			this.list = list;
			// Redraws every row from the new list.
			notifyDataSetChanged();
		}

		public List<Item> getData() {
			// Replaces null with an empty list, so callers receive a non-null list.
			if (list == null) {
				list = new ArrayList<>();
			}
			return list;
		}

		/**
		 * Clears selection only on items in the current list.
		 */
		private void setAllItemsNotSelectedForOrder() {
			for (Item item : list) {
				item.setSelectedForOrder(false);
			}
		}
	}
}
