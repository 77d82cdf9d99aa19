/*
 * Runs the MosquitoSwarm plug-in in a StandInServer built afresh in a temporary folder for each
 * test, types console lines into it and asserts on what it prints. All printing goes to one
 * buffer, which run empties before sending its lines, so only a test that reads it before any run
 * sees the enable log. Settings change through configure, which rewrites keys in config.yml and
 * reloads, and bat counts come from the fields of the entities listing.
 */
package com.dornevik.mosquitoswarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Drives the plug-in through the stand-in server as a console would, and reads what it prints.
 */
final class MosquitoSwarmPluginTest {
    @TempDir
    Path dir;

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;
    /**
     * Set by a test that stops the server itself, so stop skips it afterwards.
     */
    private boolean stopped;

    @BeforeEach
    void start() throws Exception {
        // The default locale is JVM-wide and one test sets it to German, which can decide the
        // plug-in's language, so it is reset before each start.
        Locale.setDefault(Locale.ENGLISH);
        // Encoded as UTF-8 to match the decoding in run, so Russian and German messages compare
        // intact.
        server = new StandInServer(dir.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        server.start();
    }

    @AfterEach
    void stop() {
        if (!stopped) {
            server.stop();
        }
    }

    /** Runs console lines and gives what they printed. */
    private String run(String... lines) {
        // Emptied first so the result holds only the output of these lines.
        output.reset();
        for (String line : lines) {
            server.console(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Sets config.yml keys, each "key: value", then reloads. */
    private String configure(String... settings) throws IOException {
        Path config = dir.resolve("plugins/MosquitoSwarm/config.yml");
        String text = Files.readString(config);
        for (String setting : settings) {
            // The key is the text before the first colon: bite-distance for "bite-distance: 20".
            String key = setting.substring(0, setting.indexOf(':'));
            // Replaces only the first line, at any depth, made of indentation then the key, and
            // restores that indentation through $1, so a nested key stays in its section; a key
            // absent from the file changes nothing.
            text = text.replaceFirst("(?m)^(\\s*)" + key + ":.*$", "$1" + setting);
        }
        Files.writeString(config, text);
        return run("mosquito reload");
    }

    /** Counts the bats that `entities` lists in a world within 20 blocks of x. */
    private long bats(String world, double x, String name) {
        // Fields by position: second the type, third the world, fourth x, seventh name=<name>. The
        // 20-block window keeps players spaced 100 blocks apart from counting each other's bats: x
        // 203 counts for 200, x 221 does not.
        return run("entities").lines().map(line -> line.split(" "))
                .filter(word -> word[1].equals("BAT") && word[2].equals(world) && Math.abs(Double.parseDouble(word[3]) - x) < 20)
                .filter(word -> word[6].equals("name=" + name)).count();
    }

    private long bats() {
        return run("entities").lines().filter(line -> line.contains(" BAT ")).count();
    }

    @Test
    void enableWritesConfigAndLanguagesAndRegistersTheCommand() {
        // No run has happened yet, so the buffer still holds the enable log.
        String log = output.toString(StandardCharsets.UTF_8);
        assertTrue(log.contains("Loaded language: en (en.yml)"), log);
        assertTrue(log.contains("MosquitoSwarm enabled (Paper API 1.21.11)"), log);
        for (String file : new String[] {"config.yml", "lang/en.yml", "lang/ru.yml", "lang/de.yml", "lang/fr.yml"}) {
            assertTrue(Files.exists(dir.resolve("plugins/MosquitoSwarm/" + file)), file);
        }
        assertEquals("&e/mosquito spawn <player> [normal|malaria] [count] &7| &e/mosquito reload\n", run("mosquito foo"));
    }

    @Test
    void languageFollowsSelectedThenCustomFileThenSystem() throws IOException {
        // Each reload shows which source wins: selected ru gives Russian, custom file fr.yml
        // overrides it, a custom file that does not exist warns and falls back to the selected
        // Russian, and with neither set the German default locale decides.
        assertTrue(configure("selected: ru").contains("&aКонфиг MosquitoSwarm перезагружен."));
        assertTrue(configure("custom-file: fr.yml").contains("&aConfiguration de MosquitoSwarm rechargée."));
        String missing = configure("custom-file: xx.yml");
        assertTrue(missing.contains("Configured custom language file does not exist") && missing.contains("&aКонфиг MosquitoSwarm"), missing);
        Locale.setDefault(Locale.GERMAN);
        assertTrue(configure("custom-file: \"\"", "selected: auto").contains("&aMosquitoSwarm-Konfiguration neu geladen."));
    }

    @Test
    void spawnCommandSpawnsOnThePlayerAndTellsBoth() {
        String spawned = run("join Alex op", "mosquito spawn Alex normal 2");
        assertTrue(spawned.contains("&aSpawned 2x normal mosquitoes for Alex."), spawned);
        assertTrue(spawned.contains("[Alex] chat: &e2x normal mosquitoes were spawned on you."), spawned);
        assertEquals(2, run("entities").lines().filter(line -> line.contains(" BAT world ") && line.contains("ai=false aware=false gravity=false")).count());
        // Without type or count one normal mosquito spawns, and a player spawning on himself gets
        // just the confirmation.
        assertEquals("[Alex] chat: &aSpawned 1x normal mosquitoes for Alex.\n", run("as Alex mosquito spawn Alex"));
    }

    @Test
    void mosquitoFliesToItsPlayerAndBitesOrEndsAfterItsLifetime() throws IOException {
        // At bite distance 20 the first tick brings a bite, after which no bat remains.
        configure("bite-distance: 20");
        String bite = run("join Alex", "mosquito spawn Alex", "tick");
        assertTrue(bite.contains("[Alex] damage 1.0, health 19.0") && bite.contains("[Alex] actionbar: &"), bite);
        assertTrue(bite.contains("[Alex] sound minecraft:entity.bee.sting 0.8 1.35"), bite);
        assertEquals(0, bats());

        // Now Alex is 300 blocks off and out of reach, so only the 5-second lifetime ends the
        // mosquito: present after 100 ticks, gone without a bite one tick later.
        configure("bite-distance: 0.5", "max-lifetime-seconds: 5");
        run("mosquito spawn Alex", "tp Alex world 300 64 0", "tick 100");
        assertEquals(1, bats());
        assertFalse(run("tick").contains("damage"));
        assertEquals(0, bats());
    }

    @Test
    void malariaMosquitoAttachesAndPoisonsWhenLeftAlone() throws IOException {
        configure("attach-distance: 2.5", "attach-seconds-min: 1", "attach-seconds-max: 1");
        String sick = run("join Alex", "mosquito spawn Alex malaria", "tick 70");
        int dust = sick.indexOf("particle world DUST");
        int warning = sick.indexOf("[Alex] chat: &c&l⚠ A MALARIA MOSQUITO LANDED ON YOU!");
        // All three lines must exist in this order: with dust >= 0 and each later index larger, a
        // missing line's -1 index fails the check.
        assertTrue(dust >= 0 && dust < warning && warning < sick.indexOf("[Alex] effect poison"), sick);
        assertTrue(sick.contains("Color[red=190, green=35, blue=35]"), sick);
        assertTrue(sick.contains("[Alex] actionbar: &c&l⚠ A MALARIA MOSQUITO LANDED ON YOU!"), sick);
        assertTrue(sick.contains("[Alex] effect poison 10s amplifier 1") && sick.contains("[Alex] effect nausea 5s amplifier 0"), sick);
        assertTrue(sick.contains("[Alex] damage 2.0") && sick.contains("[Alex] chat: &cYou feel sick..."), sick);
        assertTrue(sick.contains("[Alex] sound minecraft:entity.zombie.infect 1.0 0.95"), sick);
        assertEquals(0, bats());
    }

    @Test
    void leftClickSlapsAnAttachedMalariaMosquito() throws IOException {
        // Attach distance 20 makes the malaria mosquito attach on the first tick.
        configure("attach-distance: 20");
        run("join Alex", "mosquito spawn Alex malaria", "tick");
        String click = run("click Alex");
        assertTrue(click.contains("[Alex] chat: &a*Phew, swatted the pest...*"), click);
        assertTrue(click.contains("[Alex] sound minecraft:entity.player.attack.sweep 0.9 1.1"), click);
        assertEquals(0, bats());
    }

    @Test
    void hittingOrShootingSwatsAMosquitoAndOtherDamageIsLeftToTheServer() throws IOException {
        configure("attach-distance: 20");
        // By creation order, entities 1 and 2 are Alex and Bea, 3 to 5 Alex's mosquitoes and 6
        // Bea's malaria one.
        run("join Alex", "join Bea", "mosquito spawn Alex normal 3", "mosquito spawn Bea malaria", "tick");
        String hit = run("hit Alex 3", "shoot Alex 4");
        // Limit -1 keeps trailing pieces, so n SLAP! messages split into n + 1 pieces: Alex's hit
        // and shot give 3 - 1 = 2.
        assertEquals(2, hit.split("\\[Alex] actionbar: &fSLAP!", -1).length - 1, hit);
        assertFalse(hit.contains("BAT damage"), hit);
        // A shot with no shooter is no swat, so mosquito 5 takes the 6.0 damage.
        assertTrue(run("shoot - 5").contains("#5 BAT damage 6.0, health 0.0"));
        assertTrue(run("hit Alex 6").contains("[Bea] chat: &a*Phew, swatted the pest...*"));
        assertEquals(0, bats());
    }

    @Test
    void mosquitoTargetingIsCancelled() {
        run("join Alex", "join Bea", "mosquito spawn Alex");
        // Entity 3 is a mosquito and its targeting is cancelled; entity 2 is Bea.
        assertEquals("target cancelled\n", run("target 3 Alex"));
        assertEquals("target not cancelled\n", run("target 2 Alex"));
    }

    @Test
    void quitDeathWorldChangeAndUnloadCleanUp() throws IOException {
        run("join Alex", "join Bea", "join Cid", "mosquito spawn Alex", "mosquito spawn Bea", "mosquito spawn Cid", "quit Alex");
        assertEquals(2, bats());
        // Entity 2 is Bea, who dies, and Cid changes world; both mosquitoes go, as Alex's did when
        // he quit.
        run("kill 2", "tp Cid world_nether 0 64 0", "tick");
        assertEquals(0, bats());

        // With one mosquito allowed, a natural spawn shows that the dead or unloaded one is no longer counted.
        configure("spawn-chance: 1.0", "check-interval: 40", "max-active-per-player: 1", "move-speed: 0.05", "cooldown-min-seconds: 1", "cooldown-max-seconds: 1");
        // Dan's commanded mosquito fills his cap of one; killing it (entity 8) before the next
        // check lets that check spawn a replacement.
        run("join Dan", "mosquito spawn Dan", "tick 39", "kill 8", "tick 2");
        assertEquals(1, bats());
        // The four chunks unloaded are those meeting at x 0, z 0; the mosquito in them stops
        // counting and the next check replaces it.
        run("tick 38", "unload world 0 0", "unload world -1 0", "unload world 0 -1", "unload world -1 -1", "tick 2");
        assertEquals(1, bats());
    }

    @Test
    void mosquitoesSpawnNaturallyNearPlayers() throws IOException {
        configure("spawn-chance: 1.0", "check-interval: 20");
        run("join Alex", "tick 21");
        assertEquals(1, bats("world", 0.5, "mosquito_entity"));
    }

    @Test
    void reloadAppliesAChangedConfig() throws IOException {
        run("join Alex");
        assertEquals("&cCount must be a number from 1 to 5.\n", run("mosquito spawn Alex normal 6"));
        configure("max-spawn-per-command: 6");
        assertTrue(run("mosquito spawn Alex normal 6").contains("&aSpawned 6x normal mosquitoes for Alex."));
    }

    @Test
    void tabCompletesSubcommandsPlayersTypesAndCounts() {
        run("join Bea", "join Alex");
        // Names come sorted though Bea joined first, the prefix m leaves only malaria, counts run
        // to the cap of 5, and Bea, without permission, gets nothing.
        assertEquals("completions: spawn reload\n", run("tab mosquito "));
        assertEquals("completions: Alex Bea\n", run("tab mosquito spawn "));
        assertEquals("completions: malaria\n", run("tab mosquito spawn Alex m"));
        assertEquals("completions: 1 2 3 4 5\n", run("tab mosquito spawn Alex normal "));
        assertEquals("completions: \n", run("tab Bea mosquito "));
    }

    @Test
    void disableRemovesEveryMosquito() {
        run("join Alex", "mosquito spawn Alex normal 2");
        server.stop();
        stopped = true;
        assertEquals(0, bats());
    }

    @Test
    void commandChecksPermissionPlayerTypeAndCount() {
        run("join Alex", "join Bea");
        assertEquals("[Bea] chat: &cYou do not have permission.\n", run("as Bea mosquito reload"));
        assertEquals("&cPlayer Nobody not found.\n", run("mosquito spawn Nobody"));
        assertEquals("&cType must be normal or malaria.\n", run("mosquito spawn Alex big"));
        for (String count : new String[] {"0", "6", "x"}) {
            assertEquals("&cCount must be a number from 1 to 5.\n", run("mosquito spawn Alex normal " + count));
        }
        assertTrue(run("mosquito spawn Alex BOSS").contains("&aSpawned 1x malaria mosquitoes for Alex."));
        assertEquals(1, bats("world", 0.5, "malaria_mosquito_entity"));
    }

    @Test
    void naturalSpawnsKeepToTheCapCooldownAndPlace() throws IOException {
        configure("spawn-chance: 1.0", "check-interval: 20", "move-speed: 0.05", "swamp-malaria-chance: 1.0", "attach-distance: 20");
        // One rule per player, 100 blocks apart: Alex in creative, Bea in the nether, Cid under
        // stone three blocks above his feet, Dan under leaves two above, Eve in a swamp, Fay and
        // Gus already with commanded mosquitoes.
        run("join Alex", "gamemode Alex creative", "join Bea", "tp Bea world_nether 0 64 0",
                "join Cid", "tp Cid world 100 64 0", "setblock world 100 67 0 stone",
                "join Dan", "tp Dan world 200 64 0", "setblock world 200 66 0 oak_leaves",
                "join Eve", "tp Eve world 300 64 0", "biome world 300 0 swamp",
                "join Fay", "tp Fay world 400 64 0", "mosquito spawn Fay normal 2",
                "join Gus", "tp Gus world 500 64 0", "mosquito spawn Gus malaria", "tick 21");
        // Creative, the nether and a solid roof prevent a spawn but leaves do not; the swamp gives
        // a malaria one; Fay stays at two and Gus gains no normal one.
        assertEquals(0, bats("world", 0.5, "mosquito_entity"));
        assertEquals(0, bats("world_nether", 0, "mosquito_entity"));
        assertEquals(0, bats("world", 100, "mosquito_entity"));
        assertEquals(1, bats("world", 200, "mosquito_entity"));
        assertEquals(1, bats("world", 300, "malaria_mosquito_entity"));
        assertEquals(2, bats("world", 400, "mosquito_entity"));
        assertEquals(0, bats("world", 500, "mosquito_entity"));
        // Twenty ticks on, Dan still has one, held back by the cooldown.
        run("tick 20");
        assertEquals(1, bats("world", 200, "mosquito_entity"));
    }

    @Test
    void soundNamesAreConstantsOrKeysAndAnUnknownOneFallsBack() throws IOException {
        // Sounds may be a constant name, a bare key or a namespaced key; an unknown name warns and
        // falls back.
        String reload = configure("bite-distance: 20", "bite: ENTITY_PLAYER_ATTACK_SWEEP", "slap: entity.bee.loop", "malaria-fail: nope");
        assertTrue(reload.contains("[WARNING] [MosquitoSwarm] Unknown sound in config: nope. Fallback = minecraft:entity.zombie.infect"), reload);
        assertTrue(run("join Alex", "mosquito spawn Alex", "tick").contains("[Alex] sound minecraft:entity.player.attack.sweep 0.8 1.35"));
        configure("bite: minecraft:entity.bee.loop");
        assertTrue(run("mosquito spawn Alex", "tick").contains("[Alex] sound minecraft:entity.bee.loop 0.8 1.35"));
        configure("bite-distance: 0.5");
        // The hit plays the slap sound, entity.bee.loop here, at volume 0.9 and pitch 1.1.
        assertTrue(run("mosquito spawn Alex", "hit Alex 4").contains("[Alex] sound minecraft:entity.bee.loop 0.9 1.1"));
    }
}
