/*
 * Lists challenge modes as plain text rows, one per mode, and reads the list passed to it by
 * reference through DGCBaseAdapter. isUpdatable is not overridden, so append and remove leave the
 * rows unchanged.
 */
package com.talvetro.gamecenter.ui;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.talvetro.gamecenter.resource.ChallengeMode;
import com.talvetro.gc.Configuration;

import java.util.List;

/**
 * One row per challenge mode, showing its title.
 */
final class ChallengeModesAdapter extends DGCBaseAdapter<ChallengeMode>
{
	public ChallengeModesAdapter(Profile profile, List<ChallengeMode> modes)
	{
		super(profile, modes);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView row = (TextView) convertView;
		// A recycled row is reused as it is and only its text is replaced; this cast holds because
		// this adapter creates nothing but TextViews.
		if (row == null)
		{
			// 12dp of padding on every side.
			int padding = (int) (12 * Configuration.getDensity(mProfile));
			row = AbstractView.generateTextView(mProfile, -1, null, 18, Gravity.CENTER_VERTICAL,
					-1, null);
			row.setTextColor(Color.BLACK);
			row.setPadding(padding, padding, padding, padding);
			row.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		}
		row.setText(getObject(position).title);
		return row;
	}
}
