/*
 * Declares the audio service that plays keyed main tracks and sound effects.
 */
package com.cyvorio.rc.commons.services.audio;

import com.solsabex.framework.service.Service;

public interface AudioPlayer extends Service {
    /**播放音效*/
    public void play(String key, String path, boolean main);
}
