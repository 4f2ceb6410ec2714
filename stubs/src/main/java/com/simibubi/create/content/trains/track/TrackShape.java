// Stand-in for Create's TrackShape: straight along x (XO) or z (ZO).
package com.simibubi.create.content.trains.track;

public enum TrackShape { XO, ZO }
