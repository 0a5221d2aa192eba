/*
 * List adapter that shows Common.GetSenData entries as rows inflated from the "itemgetsen" layout,
 * which is looked up by name at runtime. getView reuses a recycled row when one is passed in.
 * Otherwise it inflates a new row and attaches a ViewHolder that caches the row's TextViews, and
 * initializeViews then fills them from the entry. The adapter keeps the caller's list reference,
 * so addItem, removeItem and outside changes all act on one shared list. These methods do not call
 * notifyDataSetChanged, so a ListView shows a change only after the caller notifies the adapter.
 */
package com.belsatia.customadapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belsatia.animalmanager.Common;

import java.util.ArrayList;

public class GetSenListAdapter extends BaseAdapter
{
	Activity mActivity;
	ArrayList<Common.GetSenData> mList;
    
    public GetSenListAdapter(Activity activity, ArrayList<Common.GetSenData> objects)
    {
    	mActivity = activity;
        mList = objects;
    }
    @Override
    public int getCount()
    {
    	// A null list reports zero rows; getItem, getView, addItem and removeItem still expect a
    	// non-null list.
    	if(mList != null)
    		return mList.size();
    	else
    		return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // getIdentifier resolves the layout by name in the activity's package instead of
            // through a compiled R reference.
            int _resid = mActivity.getResources().getIdentifier("itemgetsen", "layout", mActivity.getPackageName());
            convertView = inflater.inflate(_resid, parent, false);

            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        else
        {
            // A recycled row already carries its holder from the branch above, so no view lookups
            // are repeated.
            holder = (ViewHolder)convertView.getTag();
        }              

        initializeViews(holder, mList.get(position), position);

        return convertView;
    }

    public void initializeViews(ViewHolder holder, Common.GetSenData object, int position)
    {
    	// Only three of the four cached fields are filled: mNo, mTe and mHu go to fields 1, 2 and
    	// 3.
    	holder.mTvField1.setText(object.mNo);
    	holder.mTvField2.setText(object.mTe);
    	holder.mTvField3.setText(object.mHu);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public Common.GetSenData getItem(int position)
    {
        return mList.get(position);
    }

    public void addItem(Common.GetSenData item)
    {
    	mList.add(item);
    }
    
    /**
     * Empties the list by removing from the last index down. For a size of 3 it removes indexes 2,
     * 1 and 0, so no elements shift on each removal.
     */
    public void removeItem()
    {
    	int _getcount = mList.size();
    	if (_getcount > 0)
    	{
    		for (int i = _getcount; i != 0;)
    		{
    			mList.remove(--i);
    		}
    	}
    		
    }

    /**
     * Caches the row's TextViews, which are found through ids named field1 to field4 and resolved
     * by name like the layout.
     */
    class ViewHolder
    {
    	public TextView mTvField1;
    	public TextView mTvField2;
    	public TextView mTvField3;
    	public TextView mTvField4;

        public ViewHolder(View view)
        {
            Resources res = mActivity.getResources();
            String packageName = mActivity.getPackageName();

            int _itemfield1 = res.getIdentifier("field1", "id", packageName);
            int _itemfield2 = res.getIdentifier("field2", "id", packageName);
            int _itemfield3 = res.getIdentifier("field3", "id", packageName);
            int _itemfield4 = res.getIdentifier("field4", "id", packageName);
       
            mTvField1 = (TextView) view.findViewById(_itemfield1);
            mTvField2 = (TextView) view.findViewById(_itemfield2);
            mTvField3 = (TextView) view.findViewById(_itemfield3);
            mTvField4 = (TextView) view.findViewById(_itemfield4);
        }
    }
}
