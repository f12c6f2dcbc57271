/*
 * Closes dialog 3, ends the track info request, and fills the info fields from the item's title
 * and description with the other texts cleared. It then refreshes the views, marks the info dialog
 * requested and shows dialog 2.
 */
package com.lanviro.britneyspearsbestmusicoffline;

final class AudioTrackInfoRunnable implements Runnable {
    final Audio472461 audio;
    final AudioItem item;

    AudioTrackInfoRunnable(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.onTrackInfoRequestDone();
        audio.resetTrackInfoDialog();
        audio.infoTitle = item.title;
        audio.infoPrimaryText = "";
        audio.infoSecondaryText = "";
        audio.infoDetailText = "";
        audio.infoExtraText = "";
        audio.infoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.infoDialogRequested = true;
        audio.showDialog(2);
    }
}
