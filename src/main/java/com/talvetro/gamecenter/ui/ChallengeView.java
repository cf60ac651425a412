package com.talvetro.gamecenter.ui;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talvetro.gamecenter.resource.Game;
import com.talvetro.gc.Configuration;

/**
 * 挑战历史记录: the current player's challenges in a game. For now only the title; the list comes
 * with the challenge issue.
 */
final class ChallengeView extends AbstractView
{
	private Game mGame;

	public ChallengeView(Profile profile, Game game)
	{
		super(profile);
		mGame = game;
	}

	@Override
	protected ViewGroup returnParent(Profile profile)
	{
		LinearLayout container = new LinearLayout(profile);
		container.setOrientation(LinearLayout.VERTICAL);
		return container;
	}

	@Override
	public void enrichContent(ViewGroup parent)
	{
		float density = Configuration.getDensity(mProfile);
		int margin = (int) (7 * density);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(margin, (int) (10 * density), margin, 0);
		Profile.addHeadView(mProfile, parent, params, "挑战历史记录 - " + mGame.name, -1);
	}
}
