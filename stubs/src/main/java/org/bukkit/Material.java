/* Stand-in for the Paper server API, not the real one: see the README. */
package org.bukkit;

public enum Material {
    AIR, STONE, OAK_LOG, OAK_LEAVES;

    public boolean isSolid() {
        return this != AIR;
    }
}
