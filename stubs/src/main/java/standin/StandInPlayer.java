/* Stand-in for the Paper server's players, not the real ones: see the README. */
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * A player that no client plays: what it would see and hear is printed, a line each, naming it.
 */
final class StandInPlayer extends StandInEntity implements Player {
    private final String name;
    private final boolean op;
    GameMode gameMode = GameMode.SURVIVAL;

    StandInPlayer(StandInServer server, String name, boolean op, Location location) {
        super(server, "PLAYER", location, 20.0);
        this.name = name;
        this.op = op;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Only an operator has any permission, as every permission of the plug-in defaults to op. */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public boolean isOnline() {
        return !isRemoved();
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void sendMessage(Component message) {
        show("chat: " + StandInServer.text(message));
    }

    @Override
    public void sendActionBar(Component message) {
        show("actionbar: " + StandInServer.text(message));
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        show("sound " + Registry.SOUNDS.getKey(sound) + " " + volume + " " + pitch);
    }

    @Override
    String label() {
        return "[" + name + "]";
    }
}
