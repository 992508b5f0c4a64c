/*
 * NPC protection on the stand-in server: only a player with livingrpg.player hurts an NPC, not a
 * mob, lava or a player without it; mobs do not go after NPCs, though they still go after players;
 * a player's hit costs relationship, warns and angers witnesses, less within the crime cooldown,
 * nothing for a justice bypass holder, and at -25 a single warning witch appears; a kill marks the
 * NPC dead with no drops, pauses its quests and the witnesses remember.
 */
package com.jaldevik.livingrpg.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import com.jaldevik.livingrpg.StandIn;
import com.jaldevik.livingrpg.StandIn.Seen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

class NpcProtectionTest {

    @TempDir
    Path runDir;

    private StandInServer server;
    private StandIn.Npc farmer;
    private StandIn.Npc hunter;

    @BeforeEach
    void start() {
        server = StandIn.startWithAlex(runDir);
        StandIn.join(server, "Bea", false);
        // Both stand at 2.5 2.5, each a witness of what happens to the other.
        farmer = StandIn.npc(server, "Alex", "farmer");
        hunter = StandIn.npc(server, "Alex", "hunter");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private String run(String line) {
        return StandIn.text(server.run(line));
    }

    private String farmerLine() {
        return StandIn.entities(server, "world", "VILLAGER").stream().filter(e -> e.line().contains(farmer.name())).findFirst().orElseThrow()
                .line();
    }

    @Test
    void onlyAPermittedPlayerHurtsAnNpc() {
        run("spawn zombie 40 65 40");
        assertTrue(run("damage " + farmer.name() + " 3 by zombie").contains("* EntityDamageByEntityEvent cancelled"));
        assertTrue(run("damage " + farmer.name() + " 3 lava").contains("* EntityDamageEvent cancelled"));
        run("perm Bea livingrpg.player false");
        assertTrue(run("Bea: hit " + farmer.name() + " 3").contains("* EntityDamageByEntityEvent cancelled"));
        assertTrue(farmerLine().endsWith("hp 20.0/20.0"), farmerLine());

        run("perm Bea livingrpg.player unset");
        assertTrue(run("Bea: hit " + farmer.name() + " 3").contains("health 17.0/20.0"));
    }

    @Test
    void mobsLeaveNpcsAloneButNotPlayers() {
        run("spawn zombie 4.5 65 4.5");
        run("Alex: tp 0.5 65 -30");
        run("Bea: tp 0.5 65 -30");
        // The NPCs are the zombie's only prey in reach: it may not take them as its target.
        String quiet = StandIn.text(server.tick(60));
        assertFalse(quiet.contains("Zombie hits") || quiet.contains("cancelled"), quiet);
        assertTrue(farmerLine().endsWith("hp 20.0/20.0"), farmerLine());

        // The NPCs drove it out of their 24 blocks meanwhile; there a player is fair game.
        Seen zombie = StandIn.entities(server, "world", "ZOMBIE").get(0);
        run("Bea: tp " + zombie.x() + " 65 " + (zombie.z() + 1));
        assertTrue(StandIn.text(server.tick(40)).contains("* Zombie hits Bea"));
    }

    @Test
    void aHitCostsRelationshipAndAngersWitnessesLessWithinTheCrimeCooldown() {
        String first = run("Alex: hit " + farmer.name() + " 1");
        assertTrue(first.contains(farmer.name() + ": Hey! Do not hit me again. Relationship: -5"), first);
        assertTrue(first.contains(hunter.name() + ": Careful. We do not like seeing people hit " + farmer.name() + " here."), first);
        assertTrue(first.contains("health 19.0/20.0"), first);

        String second = run("Alex: hit " + farmer.name() + " 1");
        assertTrue(second.contains("Relationship: -6") && !second.contains("Careful."), second);
        assertTrue(run("Alex: /lrpg npc info " + hunter.id()).contains("Relationship with you: -2"));

        run("perm Bea livingrpg.justice.bypass true");
        String exempt = run("Bea: hit " + farmer.name() + " 1");
        assertTrue(exempt.contains("health 17.0/20.0") && !exempt.contains("[to Bea]"), exempt);
    }

    /** A cooldown of 0 still counts a hit in the same millisecond as the last, so each hit waits one out. */
    private String hitFarmer() throws InterruptedException {
        Thread.sleep(2);
        return run("Alex: hit " + farmer.name() + " 1");
    }

    @Test
    void atMinus25AWarningWitchAppearsOncePerPlayer() throws InterruptedException {
        // Every hit a fresh incident, so each costs the full 5 points.
        StandIn.configure(server, runDir, Map.of("justice.crime-cooldown-seconds", 0));
        for (int hit = 1; hit <= 4; hit++) {
            String reply = hitFarmer();
            assertTrue(reply.contains("Relationship: " + -5 * hit) && !reply.contains("summon"), reply);
            assertEquals(0, StandIn.entities(server, "world", "WITCH").size());
        }
        String fifth = hitFarmer();
        assertTrue(fifth.contains(farmer.name() + ": If you keep hurting me, I will summon more things to defend myself. Relationship: -25"), fifth);
        assertEquals(1, StandIn.entities(server, "world", "WITCH").size());

        String sixth = hitFarmer();
        assertTrue(sixth.contains("Relationship: -30") && !sixth.contains("summon"), sixth);
        assertEquals(1, StandIn.entities(server, "world", "WITCH").size());
    }

    @Test
    void aKillMarksTheNpcDeadPausesItsQuestsAndWitnessesRemember() {
        String token = StandIn.token(run("Alex: click " + hunter.name()));
        run("Alex: /lrpg dialog " + token + " quest");
        assertTrue(run("Alex: /lrpg quest accept").contains("You accepted"));

        String kill = run("Alex: kill " + hunter.name());
        assertTrue(kill.contains("You killed " + hunter.name() + ". Nearby NPCs will not forget this."), kill);
        assertTrue(kill.contains(farmer.name() + ": We all saw what you did to " + hunter.name() + "!"), kill);
        assertTrue(kill.contains("[to Bea] [LivingRPG] The neighbours mourn " + hunter.name()), kill);
        assertTrue(kill.contains("[to Alex] [LivingRPG] Your quest ") && kill.contains(" for " + hunter.name() + " is on hold"), kill);

        assertTrue(StandIn.entities(server, "world", "VILLAGER").stream().noneMatch(e -> e.line().contains(hunter.name())));
        assertEquals(0, StandIn.entities(server, "world", "ITEM").size());
        assertTrue(run("Alex: /lrpg npc info " + hunter.id()).contains("Fallen: returns in about 20 min"));
        // The conversation opened by the click ends with its NPC.
        assertTrue(StandIn.text(server.tick(20)).contains("[to Alex] [LivingRPG] That NPC is no longer registered."));
        // The farmer saw the blow (-2) and the death (-25).
        assertTrue(run("Alex: /lrpg npc info " + farmer.id()).contains("Relationship with you: -27"));
    }
}
