// Stand-in for NeoForge's FMLCommonSetupEvent: setup on both sides.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {}
