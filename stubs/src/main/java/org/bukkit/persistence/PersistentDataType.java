/* Stand-in for the Paper server API, not the real one: see the README. */
package org.bukkit.persistence;

/** Only names the stored type here: the stand-in keeps values as they are given. */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>() {
    };
}
