/* Stand-in for the Paper server's worlds, not the real ones: see the README. */
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Bat;
import org.bukkit.entity.Entity;

/**
 * A flat world from y -64 to 319: solid stone up to y 63, air above and plains everywhere, except
 * where a block or biome has been set.
 */
final class StandInWorld implements World {
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 319;
    private static final int GROUND_Y = 63;

    private final StandInServer server;
    private final String name;
    private final Environment environment;
    private final UUID id = UUID.randomUUID();
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    private final Map<List<Integer>, Biome> biomes = new HashMap<>();

    StandInWorld(StandInServer server, String name, Environment environment) {
        this.server = server;
        this.name = name;
        this.environment = environment;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return id;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    void setType(int x, int y, int z, Material type) {
        blocks.put(List.of(x, y, z), type);
    }

    void setBiome(int x, int z, Biome biome) {
        biomes.put(List.of(x, z), biome);
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        // Type and biome are fixed when the block is fetched in this stub, unlike Paper, whose
        // blocks read the world's current state.
        Material type = blocks.getOrDefault(List.of(x, y, z), y <= GROUND_Y ? Material.STONE : Material.AIR);
        Biome biome = biomes.getOrDefault(List.of(x, z), Biome.PLAINS);
        Location location = new Location(this, x, y, z, 0f, 0f);
        return new Block() {
            @Override
            public Material getType() {
                return type;
            }

            @Override
            public Biome getBiome() {
                return biome;
            }

            @Override
            public Location getLocation() {
                return location.clone();
            }
        };
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        int y = MAX_Y;
        while (y > MIN_Y && getBlockAt(x, y, z).getType() == Material.AIR) {
            y--;
        }
        return y;
    }

    @Override
    public Block getHighestBlockAt(Location location) {
        int x = location.getBlockX();
        int z = location.getBlockZ();
        return getBlockAt(x, getHighestBlockYAt(x, z), z);
    }

    /** The entity is made and handed to the function before it joins the world. */
    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        if (type != Bat.class) {
            // Any entity class other than Bat throws in this stub, unlike Paper, which spawns any
            // spawnable entity type.
            throw new UnsupportedOperationException("The stand-in spawns bats only, not " + type.getSimpleName());
        }
        T entity = type.cast(new StandInEntity.StandInBat(server, location.clone()));
        function.accept(entity);
        server.add((StandInEntity) entity);
        return entity;
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, T data) {
        // Particles are only printed to the server output here, with the offsets ignored, unlike
        // Paper, which sends them to nearby players.
        server.out.println(String.format(Locale.ROOT, "particle %s %s %.2f %.2f %.2f x%d%s",
                name, particle, location.getX(), location.getY(), location.getZ(), count, data == null ? "" : " " + data));
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        // The extra value is dropped in this stub, unlike Paper, which passes it on to the
        // particle.
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, (Object) null);
    }

    /** A chunk is 16 by 16 columns; it lists the entities standing in it now. */
    Chunk chunk(int chunkX, int chunkZ) {
        return () -> server.entities.values().stream()
                .filter(entity -> entity.getWorld() == this)
                .filter(entity -> entity.getLocation().getBlockX() >> 4 == chunkX && entity.getLocation().getBlockZ() >> 4 == chunkZ)
                .toArray(Entity[]::new);
    }
}
