/*
 * Builds rows of plain TextViews in code inside a dialog's plate_list container, without a list
 * adapter. showItem clears the container and groups the items into horizontal rows of one or two
 * equal-width cells, depending on orientation. Each cell's tap reports its index to the listener.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

import java.util.ArrayList;

import kr.co.callalin.mdev.android.util.NXGraphicUtil;

/**
 * Fills the plate_list of a plate layout (plate_portrait / plate_landscape) with one row per item:
 * one column in portrait, two in landscape. A tap reports the item's index.
 */
public class NPPlateAdapter {

	/**
	 * Receives the position of the tapped item in the list that was given to the constructor.
	 */
	public interface ItemClickListener {
		void onItemClick(int selected);
	}

	private final Activity activity;
	private final Dialog dialog;
	/**
	 * Holds the caller's list itself, not a copy, so showItem lays out whatever the list contains
	 * at that moment.
	 */
	private final ArrayList<String> items;
	private ItemClickListener itemClickListener;
	private int background = Color.BLACK;

	public NPPlateAdapter(Activity activity, Dialog dialog, ArrayList<String> items) {
		this.activity = activity;
		this.dialog = dialog;
		this.items = items;
	}

	public void setOnItemClickListener(ItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	/**
	 * The rows' colour; their text is white.
	 */
	public void setBackground(int color) {
		this.background = color;
	}

	public void showItem(int orientation) {
		LinearLayout list = (LinearLayout) dialog.findViewById(R.id.plate_list);
		// Clearing the container first lets showItem run again, for example after an orientation
		// change, without duplicating rows.
		list.removeAllViews();

		int columns = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 2 : 1;
		int gap = NXGraphicUtil.dipToPix(activity, 1);
		LinearLayout row = null;
		for (int i = 0; i < items.size(); i++) {
			// A new row starts at each multiple of columns. In landscape with 5 items, indexes 0,
			// 2 and 4 open rows, giving [0,1], [2,3] and [4]. The last row's single cell spans the
			// full width because it carries the only weight in that row.
			if (i % columns == 0) {
				row = new LinearLayout(activity);
				row.setOrientation(LinearLayout.HORIZONTAL);
				list.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			// A width of 0 with weight 1 splits the row evenly. The 1dp margin on every side
			// leaves a 2dp gap between neighbouring cells.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, NXGraphicUtil.dipToPix(activity, 48), 1f);
			params.setMargins(gap, gap, gap, gap);
			row.addView(createItemView(i), params);
		}
	}

	private TextView createItemView(final int index) {
		TextView itemView = new TextView(activity);
		itemView.setText(items.get(index));
		itemView.setTextColor(Color.WHITE);
		itemView.setTextSize(16);
		itemView.setGravity(Gravity.CENTER_VERTICAL);
		itemView.setPadding(NXGraphicUtil.dipToPix(activity, 16), 0, NXGraphicUtil.dipToPix(activity, 16), 0);
		// The colour is read when the view is built, so calling setBackground after showItem only
		// affects views made by a later showItem.
		itemView.setBackgroundColor(background);
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at tap time, so it can be set after showItem. A tap with no
				// listener is ignored.
				if (itemClickListener != null) {
					itemClickListener.onItemClick(index);
				}
			}
		});
		return itemView;
	}
}
