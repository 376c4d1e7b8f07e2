/*
 * Forwards every audio focus change code unchanged to the owner's handleFocusChange.
 */
package unnamed;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final FocusOwner owner;

    public AudioFocusListener(FocusOwner owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        owner.handleFocusChange(focusChange);
    }
}
