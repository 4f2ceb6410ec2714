// Stand-in for Create's DiscoveredPath: a route to a station, its length in blocks.
package com.simibubi.create.content.trains.graph;

import com.simibubi.create.content.trains.station.GlobalStation;

public record DiscoveredPath(GlobalStation destination, double distance) {}
