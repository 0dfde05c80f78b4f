/*
 * Supplies a list of strings to an AdapterView, one string_item row per entry, with the text shown
 * in its string_id TextView.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class StrListAdapter extends BaseAdapter
{
	ArrayList<String> strlist=null;
	private Context mContext;
	public StrListAdapter(Context context,ArrayList<String> list)
	{
		strlist=list;
		mContext=context;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are requested from getView.
		return strlist != null ? strlist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return strlist != null ? strlist.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A recycled row is reused as is; only a new row is inflated, with a null parent, and made
		// non-clickable.
		if(convertView==null)
		{
			convertView=inflater.inflate(R.layout.string_item,null);
			convertView.setClickable(false);
		}
		
		TextView tv=(TextView)convertView.findViewById(R.id.string_id);
		
		tv.setText(strlist.get(position));
		return convertView;
	}

}
