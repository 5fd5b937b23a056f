/*
 * Handles the choices of a popup menu for a ZalteRioEditActivity, which it reaches through the
 * MuteClickListener given at construction. Each menu id maps to one action: opening the
 * tempo/pitch or metronome dialogs, storing the current start and end positions into the selected
 * slot, renaming or deleting that slot, setting its repeat count, or toggling play-all mode. Slot
 * actions first check that a slot is selected and show a toast if none is. Actions that change
 * slots persist through saveConfig and refresh the slot adapter so the list shows the change.
 */
package com.zalterio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.PopupMenu;

class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    /**
     * Kept only for its activity field, through which every action below reaches the editor's
     * state.
     */
    final MuteClickListener muteListener;

    MenuItemClickListener(MuteClickListener listener) {
        muteListener = listener;
    }

    /**
     * Returns true for each id it handles, which marks the click as consumed; unknown ids fall to
     * default and return false so other handlers can act.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_change_tempo_pitch:
                Logger.postAction("Changing tempo/pitch");
                muteListener.activity.showSettingsDialog();
                return true;

            case R.id.action_save_slot:

                Logger.postAction("Saving slot");
                if (ZalteRioEditActivity.getSelectedSlot(muteListener.activity) != null) {
                    // Positions are cast to double before dividing, so start and end are stored as
                    // fractions of mMaxPos; for example, mStartPos 250 and mMaxPos 1000 store 0.25
                    // where integer division would give 0.
                    ZalteRioEditActivity.getSelectedSlot(muteListener.activity).start = ((double) muteListener.activity.mStartPos) / ((double) muteListener.activity.mMaxPos);
                    ZalteRioEditActivity.getSelectedSlot(muteListener.activity).end = ((double) muteListener.activity.mEndPos) / ((double) muteListener.activity.mMaxPos);
                    muteListener.activity.saveConfig();
                    // The dirty flag is cleared only after saveConfig, once the slots have been
                    // written.
                    muteListener.activity.setSlotsDirty(false);
                    muteListener.activity.toastMsg(muteListener.activity.getString(R.string.slot_saved_info));

                } else muteListener.activity.toastMsg(muteListener.activity.getString(R.string.no_slot_selected));

                return true;

            case R.id.action_rename_slot:
                Logger.postAction("Renaming slot");
                if (ZalteRioEditActivity.getSelectedSlot(muteListener.activity) != null) {
                    // The callback looks up the selected slot again when it runs rather than
                    // holding the one checked here.
                    InputDialog.show(muteListener.activity, InputType.TYPE_CLASS_TEXT, "New slot name:", new ZalteRioEditActivity.ResultListener() {
                        @Override
                        public void onResult(String input) {
                            ZalteRioEditActivity.getSelectedSlot(muteListener.activity).name = input;
                            ZalteRioEditActivity.getSlotNameView(muteListener.activity).setText(input);
                            ZalteRioEditActivity.getSlotAdapter(muteListener.activity).notifyDataSetChanged();
                            muteListener.activity.saveConfig();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                } else
                    muteListener.activity.toastMsg(muteListener.activity.getString(R.string.no_slot_selected));

                return true;

            case R.id.action_delete_slot:
                Logger.postAction("Deleting slot");
                // setCancelable(false) stops the dialog from being dismissed outside its buttons,
                // so only Yes deletes and No does nothing.
                if (ZalteRioEditActivity.getSelectedSlot(muteListener.activity) != null)
                    new AlertDialog.Builder(muteListener.activity)
                            .setMessage(muteListener.activity.getString(R.string.delete_slot_confirm, ZalteRioEditActivity.getSelectedSlot(muteListener.activity).id))
                            .setCancelable(false)
                            .setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            ZalteRioEditActivity.getSelectedSlotView(muteListener.activity).setBackgroundResource(R.drawable.slot_text_view_border_green);
                                            // The slot is removed while it is still the selection;
                                            // clearing the selection first would pass null to
                                            // remove.
                                            ZalteRioEditActivity.getSlots(muteListener.activity).remove(ZalteRioEditActivity.getSelectedSlot(muteListener.activity));
                                            ZalteRioEditActivity.getSlotAdapter(muteListener.activity).notifyDataSetChanged();
                                            // The selection and its view are both cleared, so
                                            // later slot actions see nothing selected and show the
                                            // toast.
                                            ZalteRioEditActivity.setSelectedSlot(muteListener.activity, null);
                                            ZalteRioEditActivity.setSelectedSlotView(muteListener.activity, null);
                                            muteListener.activity.saveConfig();
                                        }
                                    })
                            .setNegativeButton("No", null)
                            .show();

                else muteListener.activity.toastMsg("No slot selected!");
                return true;

            case R.id.action_repeat_slot:
                Logger.postAction("Repeat slot");
                if (ZalteRioEditActivity.getSelectedSlot(muteListener.activity) != null) {
                    InputDialog.show(muteListener.activity, InputType.TYPE_CLASS_NUMBER, "How many repeats:", new ZalteRioEditActivity.ResultListener() {
                        @Override
                        public void onResult(String input) {
                            // Defaults to 1 and stays there if parsing fails; for example, empty
                            // input or a number too large for an int throws, the message is logged
                            // and 1 is kept.
                            Integer repeat = 1;
                            try {
                                Logger.verbose("ZalteRioEditActivity", "Repeat: " + input);
                                repeat = Integer.parseInt(input);
                            } catch (Exception ex) {
                                Logger.verbose("ZalteRioEditActivity", ex.getMessage());
                            }
                            // Zero or negative counts are raised to 1, so the stored repeat count
                            // is at least 1.
                            if (repeat <= 0)
                                repeat = 1;

                            // The selection is checked again because it may have been cleared
                            // between opening the dialog and confirming it.
                            if (ZalteRioEditActivity.getSelectedSlot(muteListener.activity) != null)
                                ZalteRioEditActivity.getSelectedSlot(muteListener.activity).repeats = repeat;

                            muteListener.activity.saveConfig();
                            ZalteRioEditActivity.getSlotAdapter(muteListener.activity).notifyDataSetChanged();

                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                } else muteListener.activity.toastMsg("No slot selected!");
                return true;

            case R.id.action_play_all:
                Logger.postAction("Play all mode clicked");
                // Toggles the checked state; both branches stop playback, show the play icon, zero
                // the loop counter and rewind to position 0, differing only in the play-all flag
                // and whether repeats are shown in the slots.
                if (item.isChecked()) {
                    Logger.verbose("ZalteRioEditActivity", "Play all menu option checked");
                    item.setChecked(false);

                    ZalteRioEditActivity.stopPlayback(muteListener.activity);
                    muteListener.activity.showPlayIcon();
                    muteListener.activity.mPlayAllSlotsMode = false;
                    muteListener.activity.mSlotLoopCounter = 0;
                    ZalteRioEditActivity.setPlayPosition(muteListener.activity, 0);
                    muteListener.activity.showRepeatsInSlots(false);

                } else {
                    Logger.verbose("ZalteRioEditActivity", "Play all menu option unchecked");
                    item.setChecked(true);
                    ZalteRioEditActivity.stopPlayback(muteListener.activity);
                    muteListener.activity.showPlayIcon();
                    muteListener.activity.mPlayAllSlotsMode = true;
                    muteListener.activity.mSlotLoopCounter = 0;
                    ZalteRioEditActivity.setPlayPosition(muteListener.activity, 0);
                    muteListener.activity.showRepeatsInSlots(true);
                }
                return true;

            case R.id.action_metronome:
                muteListener.activity.showMetronomeSettingsDialog();
                return true;


            default:
                return false;

        }
    }
}
