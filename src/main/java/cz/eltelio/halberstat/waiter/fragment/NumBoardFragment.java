/*
 * A reusable numeric keypad fragment: it inflates a caller-chosen layout, wires its digit keys and
 * optional dot and x keys to one shared click handler, and forwards presses to a NumBoardListener.
 * newInstance stores the listener and layout in fields before any view exists, so onCreateView
 * inflates that layout and onViewCreated then looks up the buttons by id. Each key reports its own
 * label text, so the listener receives whatever the layout shows on the pressed button.
 */
package cz.eltelio.halberstat.waiter.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cz.eltelio.halberstat.waiter.R;

import java.util.LinkedList;
import java.util.List;

public class NumBoardFragment extends Fragment
{
	/**
	 * Callback for the host: onKey gets the pressed button's label text, onClear is called for the
	 * clear key.
	 */
	public interface NumBoardListener
	{
		public void onKey(String key);
		public void onClear();
	}

	List<Button> keys = new LinkedList<Button>();
	NumBoardListener listener;
	/**
	 * Default layout, replaced by setLayout; any replacement must contain buttons vk_b_0 to vk_b_9
	 * and vk_b_clear, because those lookups are used without a null check.
	 */
	int layout = R.layout.fragment_num_board;

	public static NumBoardFragment newInstance(NumBoardListener listener, int layout) {

		NumBoardFragment fragment = new NumBoardFragment();
		fragment.setListener(listener);
		fragment.setLayout(layout);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(layout, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// A new view brings new buttons; those of an earlier view are dropped.
		keys.clear();
		keys.add((Button)view.findViewById(R.id.vk_b_0));
		keys.add((Button)view.findViewById(R.id.vk_b_1));
		keys.add((Button)view.findViewById(R.id.vk_b_2));
		keys.add((Button)view.findViewById(R.id.vk_b_3));
		keys.add((Button)view.findViewById(R.id.vk_b_4));
		keys.add((Button)view.findViewById(R.id.vk_b_5));
		keys.add((Button)view.findViewById(R.id.vk_b_6));
		keys.add((Button)view.findViewById(R.id.vk_b_7));
		keys.add((Button)view.findViewById(R.id.vk_b_8));
		keys.add((Button)view.findViewById(R.id.vk_b_9));

		// The dot and x keys are optional, so layouts without them still work and simply have
		// fewer keys in the list.
		if(view.findViewById(R.id.vk_b_dot) != null)
			keys.add((Button)view.findViewById(R.id.vk_b_dot));

		if(view.findViewById(R.id.vk_b_x) != null)
			keys.add((Button)view.findViewById(R.id.vk_b_x));

		View.OnClickListener appendChar = new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// The listener may be unset, in which case presses are ignored.
					if (listener != null)
						listener.onKey(((Button)v).getText().toString());
				} };

		for (Button b : keys)
			b.setOnClickListener(appendChar);

		Button btClear = (Button)view.findViewById(R.id.vk_b_clear);
		btClear.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (listener!=null)
					listener.onClear();
			}
		});
	}

	public void setListener(NumBoardListener listener) {
		this.listener = listener;
	}

	public void setLayout(int layout) {
		this.layout = layout;
	}

}
