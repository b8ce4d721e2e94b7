// Stand-in for the Nokia UI API's sound device, which no registry serves: it keeps the data and
// the playing state and makes no audio.
package com.nokia.mid.sound;

public class Sound {
    private byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loops) {
        playing = data != null;
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        stop();
        data = null;
    }
}
