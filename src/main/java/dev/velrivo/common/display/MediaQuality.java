/*
 * Quality levels a display can request; DisplayData stores the chosen constant's name.
 */
package dev.velrivo.common.display;

public enum MediaQuality { P720 }
