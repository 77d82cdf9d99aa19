/* Stand-in for the Paper server API, not the real one: see the README. */
package org.bukkit;

import java.util.Locale;

public interface Registry<T> {
    Registry<Sound> SOUNDS = new Registry<>() {
        @Override
        public Sound match(String input) {
            String key = input.toLowerCase(Locale.ROOT).replace(' ', '_');
            String full = key.contains(":") ? key : "minecraft:" + key;
            for (Sound sound : Sound.values()) {
                if (getKey(sound).toString().equals(full)) {
                    return sound;
                }
            }
            return null;
        }

        @Override
        public NamespacedKey getKey(Sound sound) {
            // Turns every underscore into a dot, though some real sound keys keep underscores.
            return new NamespacedKey("minecraft", sound.name().toLowerCase(Locale.ROOT).replace('_', '.'));
        }
    };

    T match(String input);

    NamespacedKey getKey(T value);
}
