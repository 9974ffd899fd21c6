package com.cylatra.tubemusic.jeeto_tube_audioplayer;

import java.io.Serializable;

/**
 * What the player plays: a shown name and an address (a path, or a file:, content: or http URL).
 */
public class PlaySource implements Serializable {
    /**
     * Both fields are final, so a source never changes once it is made, including after it passes
     * through an intent.
     */
    private final String name;
    private final String url;

    public PlaySource(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
