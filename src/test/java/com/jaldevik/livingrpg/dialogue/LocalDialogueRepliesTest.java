/*
 * The local dialogue (AI off) on the stand-in server, as the greeting and the replies reach a
 * player: the greeting of the NPC's profession and a reply picked by what the player asked, in the
 * player's language (Spanish by default, English after /lrpg lang en).
 */
package com.jaldevik.livingrpg.dialogue;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.jaldevik.livingrpg.StandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

class LocalDialogueRepliesTest {

    @TempDir
    Path runDir;

    @Test
    void theNpcGreetsByProfessionAndAnswersWhatWasAskedInThePlayersLanguage() {
        StandInServer server = StandIn.startWithAlex(runDir);
        try {
            server.run("join Ana");
            StandIn.Npc hunter = StandIn.npc(server, "Alex", "hunter");

            String hola = StandIn.text(server.run("Ana: click villager"));
            assertTrue(hola.contains("[to Ana] " + hunter.name() + ": El bosque habla bajito. Hay que saber escucharlo."), hola);
            assertTrue(hola.contains("Hablas con " + hunter.name() + ". Escribe adiós para terminar"), hola);
            String libro = StandIn.say(server, "Ana", "busco un libro");
            assertTrue(libro.contains("[to Ana] " + hunter.name() + ": Busca a un bibliotecario."), libro);

            String hello = StandIn.text(server.run("Alex: click villager"));
            assertTrue(hello.contains("[to Alex] " + hunter.name() + ": The forest speaks quietly."), hello);
            String book = StandIn.say(server, "Alex", "where can I find a book?");
            assertTrue(book.contains("[to Alex] " + hunter.name() + ": Find a librarian."), book);
        } finally {
            server.stop();
        }
    }
}
