package com.allerel.sapience.villager.memory;

/**
 * Only SPATIAL changes storage: MemoryBank.store also files it by description.
 */
public enum MemoryType {
    EPISODIC, // Specific events
    SEMANTIC, // General knowledge
    SPATIAL,  // Locations
    SOCIAL,   // People and relationships
    EMOTIONAL // Emotional associations
}
