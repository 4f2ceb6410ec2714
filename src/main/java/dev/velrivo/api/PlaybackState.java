package dev.velrivo.api;

/** LOADING lasts until the first frame is decoded. */
public enum PlaybackState { LOADING, PLAYING, PAUSED, ERROR }
