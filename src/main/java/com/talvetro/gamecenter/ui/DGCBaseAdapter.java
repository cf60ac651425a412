/*
 * Exposes a list as adapter rows: getObject gives typed access, getItem delegates to it, and each
 * row's id is its position. The mutators change the list held by reference, so the caller's list
 * changes with them.
 */
package com.talvetro.gamecenter.ui;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over a list kept by reference: the caller's list is the adapter's data.
 */
public abstract class DGCBaseAdapter<T> extends BaseAdapter
{
	protected Profile mProfile;
	private final List<T> mObjects;

	public DGCBaseAdapter(Profile profile, List<T> objects)
	{
		mProfile = profile;
		mObjects = objects;
	}

	/**
	 * Only adapters that answer true take appendMore, append and remove; the others keep the rows
	 * they were built with.
	 */
	protected boolean isUpdatable()
	{
		return false;
	}

	public T getObject(int position)
	{
		return mObjects.get(position);
	}

	public void appendMore(List<T> more)
	{
		if (isUpdatable())
		{
			// The change lands in the list that was passed in, so the caller sees it too;
			// notifyDataSetChanged then refreshes the attached views.
			mObjects.addAll(more);
			notifyDataSetChanged();
		}
	}

	public void append(T object)
	{
		if (isUpdatable())
		{
			mObjects.add(object);
			notifyDataSetChanged();
		}
	}

	public void remove(T object)
	{
		if (isUpdatable())
		{
			// Removes the first element that equals the argument; for Player, equality is by id,
			// so a different instance with the same id is removed.
			mObjects.remove(object);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount()
	{
		// A null list counts as having no rows.
		return mObjects == null ? 0 : mObjects.size();
	}

	@Override
	public Object getItem(int position)
	{
		return getObject(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are positions, so a row's id changes when an earlier row is removed.
		return position;
	}
}
