/*
 * States of the cache bootstrap; players are created only in READY.
 */
package dev.velrivo.client.media.bootstrap;

public enum BootstrapState { PENDING, READY, FAILED }
