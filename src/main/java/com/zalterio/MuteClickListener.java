/*
 * Toggles the player's volume between 0 and 1 on each click, muting or unmuting it; clicks change
 * nothing while the activity has no player.
 */
package com.zalterio;

import android.view.View;

class MuteClickListener implements View.OnClickListener {
    final ZalteRioEditActivity activity;

    MuteClickListener(ZalteRioEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Logger.verbose("ZalteRioEditActivity","Mute button onClick called");
        Logger.postAction("Mute button clicked");

        if (activity.mPlayer != null) {
            if (activity.mPlayer.getVolume() == 0)
                activity.mPlayer.setVolume(1);
            else
                activity.mPlayer.setVolume(0);
        }
    }
};
