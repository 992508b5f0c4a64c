/*
 * The help and language jobs through the plugin in the stand-in server: paged help showing only
 * what the sender may use, a player's own language kept in the database, the server-wide language
 * written to config.yml, and the refusals they rest on: no permission, the console for a
 * player-only command, an unknown subcommand.
 */
package com.jaldevik.livingrpg.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import com.jaldevik.livingrpg.StandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

/**
 * These tests do not switch the global language to English first, so a player without their own
 * choice and the console get Spanish replies.
 */
class HelpAndLanguageTest {

    @TempDir
    Path runDir;

    private StandInServer server;

    @BeforeEach
    void start() {
        server = StandIn.start(runDir);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private String run(String line) {
        return StandIn.text(server.run(line));
    }

    @Test
    void helpListsOnlyWhatTheSenderMayUse() {
        // Alex joins without op and with English chosen, so only player entries fit on one page.
        StandIn.join(server, "Alex", false);
        String player = run("Alex: /lrpg");
        assertTrue(player.contains("LivingRPG help 1/1") && player.contains("/lrpg lang <es|en|auto>"), player);
        // A single page needs no pointer to further pages, and a non-op sees no admin entry.
        assertFalse(player.contains("/lrpg admin") || player.contains("More commands"), player);

        // Asking for page 9 of 5 shows the last page, in Spanish for the console, with no link to
        // a page 6.
        String console = run("lrpg help 9");
        assertTrue(console.contains("ayuda 5/5") && console.contains("/lrpg db <backup|stats|prune>"), console);
        assertFalse(console.contains("/lrpg help 6"), console);

        // An admin node alone opens help (and shows that node's entry) without livingrpg.player.
        server.run("perm Alex livingrpg.player false");
        // livingrpg.quests is also turned off, so only the database node is left to open the help.
        server.run("perm Alex livingrpg.quests false");
        server.run("perm Alex livingrpg.admin.database true");
        String admin = run("Alex: /lrpg ayuda");
        assertTrue(admin.contains("help 1/1") && admin.contains("/lrpg db <backup|stats|prune>"), admin);
        assertFalse(admin.contains("/lrpg lang"), admin);

        server.run("perm Alex livingrpg.admin.database false");
        // With every node off, even the help is refused.
        assertTrue(run("Alex: /lrpg help").contains("You do not have permission."));
    }

    @Test
    void aPlayerChoosesALanguageThatIsStoredAndCanGoBackToTheGlobalOne() throws Exception {
        server.run("join Alex");
        // The player's own choice is stored as a row in player_settings.
        assertTrue(run("Alex: /lrpg lang en").contains("[LivingRPG] Your language is now en."));
        assertEquals("en", storedLanguage("Alex"));
        // An unknown language code gets the usage line and stores nothing.
        assertTrue(run("Alex: /lrpg lang klingon").contains("Usage: /lrpg lang <es|en|auto>"));

        // idioma is accepted for lang; auto drops the player's choice, so the reply already uses
        // the global language es.
        assertTrue(run("Alex: /lrpg idioma auto").contains("Ahora usarás el idioma global del servidor: es."));
        // After auto, storedLanguage finds no row or a null column, so Alex follows the global
        // language again.
        assertEquals(null, storedLanguage("Alex"));

        // The console has no language of its own to set, so the player-only refusal appears.
        assertTrue(run("lrpg lang en").contains("Este comando solo se puede usar dentro del juego."));
        server.run("perm Alex livingrpg.player false");
        assertTrue(run("Alex: /lrpg lang en").contains("No tienes permiso."));
    }

    @Test
    void theGlobalLanguageIsWrittenToTheConfigAndNeedsBothNodes() throws Exception {
        server.run("join Alex op");
        server.run("join Bea");
        assertTrue(run("Bea: /lrpg lang global en").contains("No tienes permiso."));
        // livingrpg.admin alone is not enough: the lang branch first asks for livingrpg.player.
        server.run("perm Alex livingrpg.player false");
        assertTrue(run("Alex: /lrpg lang global en").contains("No tienes permiso."));
        server.run("perm Alex livingrpg.player unset");
        // xx is not a known language, so the usage line is printed, still in Spanish.
        assertTrue(run("Alex: /lrpg lang global xx").contains("Uso: /lrpg lang global <es|en>"));

        // english is accepted and stored as en.
        assertTrue(run("Alex: /lrpg lang global english").contains("Global language is now en."));
        assertTrue(Files.readString(runDir.resolve("plugins/LivingRPG/config.yml")).contains("language: en"));
        // Bea has no language of her own, so she now gets the English global reply.
        assertTrue(run("Bea: /lrpg nonsense").contains("[to Bea] [LivingRPG] Unknown subcommand. Use /lrpg help"));
        // The console can set the global language back to es.
        assertTrue(run("lrpg lang global es").contains("El idioma global ahora es es."));
    }

    @Test
    void anUnknownSubcommandNeedsSomePermissionToBeNamedUnknown() {
        server.run("join Alex");
        // Without op Alex still has enough permission for the command to call the subcommand
        // unknown, as the console does.
        assertTrue(run("Alex: /lrpg frobnicate").contains("Subcomando desconocido."));
        assertTrue(run("lrpg frobnicate").contains("Subcomando desconocido."));
        // With livingrpg.use off, the same line is refused instead of named unknown.
        server.run("perm Alex livingrpg.use false");
        assertTrue(run("Alex: /lrpg frobnicate").contains("No tienes permiso."));
    }

    private String storedLanguage(String playerName) throws Exception {
        String id = server.getPlayerExact(playerName).getUniqueId().toString();
        try (Connection connection = StandIn.database(runDir);
             Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery(
                     "SELECT language FROM player_settings WHERE player_id = '" + id + "'")) {
            // A player with no stored row counts as null, the same as a cleared choice.
            return rows.next() ? rows.getString(1) : null;
        }
    }
}
