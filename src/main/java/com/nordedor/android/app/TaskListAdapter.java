/*
 * Turns a list of TaskListItem into rows of task_list_item_row_view. getView reuses a recycled row
 * or inflates a new one, then fills number, title, summary and detail from the item, hiding each
 * view whose value is absent. It also loads the icon from the listicons/ assets folder. The view
 * references and bitmap are held in fields, but getView resets or reassigns them on every call, so
 * they carry nothing from one row to the next.
 */
package com.nordedor.android.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordedor.library.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class TaskListAdapter extends ArrayAdapter<TaskListItem> {

	private static final String ASSETS_DIR = "listicons/";
	private ImageView Icon;
	private TextView number;
	private TextView title;
	private TextView action;
	private TextView summary;
	private TextView detail;
	/**
	 * The same list handed to the superclass; getCount and getItem read it directly.
	 */
	private List<TaskListItem> listitems = null;
	private View row = null;
	private TaskListItem theitem = null;
	private String imgFilePath = null;
	private Bitmap bitmap = null;
	private LayoutInflater inflater = null;

	public TaskListAdapter(int textViewResourceId,
			List<TaskListItem> objects, Context context) {
		super(context, textViewResourceId, objects);
		listitems = objects;
		// With this on, ArrayAdapter's add, insert, remove and clear call notifyDataSetChanged
		// themselves.
		this.setNotifyOnChange(true);
	}

	public int getCount() {
		return listitems.size();
	}

	public TaskListItem getItem(int index) {
		return listitems.get(index);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		row = convertView;
		theitem = null;
		
		imgFilePath = null;
		bitmap = null;

		// When the list recycles, convertView is a row from an earlier position; only a null one
		// needs inflating.
		if (row == null) {
			inflater = (LayoutInflater) super.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.task_list_item_row_view, parent,
					false);

		}

		theitem = getItem(position);

		Icon = (ImageView) row.findViewById(R.id.List_icon);
		number = (TextView) row.findViewById(R.id.TaskNumber);
		title = (TextView) row.findViewById(R.id.Title);
		action = (TextView) row.findViewById(R.id.Action);
		summary = (TextView) row.findViewById(R.id.Summary);
		detail = (TextView) row.findViewById(R.id.Detail);

		// Only "white" and "green" set a color; any other value leaves whatever color the recycled
		// row already had.
		if ("white".equals(theitem.titlecolor)) {
			title.setTextColor(Color.WHITE);
		}
		if ("green".equals(theitem.titlecolor)) {
			title.setTextColor(Color.GREEN);
		}

		if (theitem.number != null) {
			number.setText(theitem.number + "");
			number.setVisibility(View.VISIBLE);
		} else {
			number.setVisibility(View.GONE);
		}

		if (theitem.title != null) {
			title.setText(theitem.title);
			title.setVisibility(View.VISIBLE);
		} else {
			title.setVisibility(View.GONE);
		}

		if (theitem.action != null) {
			action.setText(theitem.action);
			action.setVisibility(View.GONE);
		} else {
			action.setVisibility(View.GONE);
		}

		if (theitem.summary != null) {
			summary.setText(theitem.summary);
			summary.setVisibility(View.VISIBLE);
		} else {
			summary.setVisibility(View.GONE);
		}

		// An empty detail string is hidden, as is a null one.
		if (theitem.detail != null && theitem.detail.length() > 0) {
			detail.setText(theitem.detail);
			detail.setVisibility(View.VISIBLE);
		} else {
			detail.setVisibility(View.GONE);
		}

		imgFilePath = ASSETS_DIR + theitem.image;

		try {
			// Opens the item's image name under listicons/, so "check.png" opens
			// "listicons/check.png".
			InputStream image = super.getContext().getResources().getAssets().open(imgFilePath);
			bitmap = BitmapFactory.decodeStream(image);
			image.close();

			Icon.setImageBitmap(bitmap);
			Icon.setVisibility(View.VISIBLE);

		} catch (IOException ex) {
			// A missing asset hides the icon and clears its bitmap, so a recycled row does not
			// keep the previous item's icon.
			Icon.setVisibility(View.GONE);
			bitmap = null;
			Icon.setImageBitmap(bitmap);

		}

		return row;

	}

}
