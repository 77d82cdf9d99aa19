/* Stand-in for the Paper server API, not the real one: see the README. */
package org.bukkit.attribute;

public enum Attribute {
    SCALE
}
