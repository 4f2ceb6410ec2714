// Stand-in for NeoForge's FMLClientSetupEvent: setup of the physical client.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {}
