// Stand-in for Create's Carriage: a train carriage and its entity.
package com.simibubi.create.content.trains.entity;

public record Carriage(CarriageContraptionEntity entity) {}
