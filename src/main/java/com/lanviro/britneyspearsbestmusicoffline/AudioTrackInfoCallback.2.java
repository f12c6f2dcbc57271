package com.lanviro.britneyspearsbestmusicoffline;

final class AudioTrackInfoCallback implements TrackInfoCallback {

final Audio472461 audio;
final AudioItem item;

AudioTrackInfoCallback(Audio472461 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed before dialog 2 is shown below.
    this.audio.removeDialog(3);
    Audio472461.access$5300(this.audio);
    this.audio.infoTitle = this.item.title;
    // A null info blanks the three texts so nothing from an earlier track stays.
    if (info != null) {
        this.audio.infoPrimaryText = info.primaryText;
        this.audio.infoSecondaryText = info.secondaryText;
        this.audio.infoDetailText = info.detailText;
    }
    else {
        this.audio.infoPrimaryText = "";
        this.audio.infoSecondaryText = "";
        this.audio.infoDetailText = "";
    }
    // Always cleared, whatever info holds.
    this.audio.infoExtraText = "";
    this.audio.infoDescription = this.item.description;
    Audio472461.access$5100(this.audio);
    this.audio.infoDialogRequested = true;
    Audio472461.access$5500(this.audio);
    this.audio.showDialog(2);
}
}
