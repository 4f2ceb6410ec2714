/*
 * Actions DisplayController.apply can run; SET_URL replaces a display's source.
 */
package dev.velrivo.common.network;

public enum DisplayAction { SET_URL }
