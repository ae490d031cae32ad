package com.allerel.sapience.villager.village;

/**
 * Role presentation code and mastery level, kept apart from the simulated role
 * in VillageManager.
 */
public interface RolePresentationCarrier {
    /**
     * Codes are RolePresentationPolicy constants, and 0 means vanilla presentation.
     */
    int sapience$getRolePresentationCode();
    void sapience$setRolePresentationCode(int code);

    int sapience$getRolePresentationLevel();
    void sapience$setRolePresentationLevel(int level);
}
