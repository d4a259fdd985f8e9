package com.mivorio.dev546104.app966849;

/** How the screens play their tracks: streamed by AudioService. */
public enum PlayerType {
    STREAM
}
