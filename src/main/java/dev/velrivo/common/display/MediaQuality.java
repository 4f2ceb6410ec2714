package dev.velrivo.common.display;

public enum MediaQuality { P480, P720, P1080 }
