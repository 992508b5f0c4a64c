/*
 * Builds NPC dialogue lines from text held in this class or looked up through LanguageService.
 * When the intent is chat and the player typed something, the message is normalized and tested
 * against keyword groups in a fixed order, then answered with a canned reply in Spanish or
 * English. Every other request gets a greeting for the NPC's profession. Most replies go through
 * pick, which chooses randomly among alternatives but avoids the previous choice for the same set
 * of lines, using one map shared by every player and NPC this instance serves.
 */
package com.jaldevik.livingrpg.dialogue;

import com.jaldevik.livingrpg.i18n.LanguageService;
import com.jaldevik.livingrpg.npc.NpcData;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.entity.Player;

public final class BasicDialogueEngine implements DialogueEngine {
    private final LanguageService languageService;
    /**
     * Maps an option list, keyed by its lines joined with U+001F, to the index chosen last time
     * for it. ConcurrentHashMap lets parallel calls read and write it without extra locking.
     * Entries are only ever removed all at once, when pick passes its size limit.
     */
    private final Map<String, Integer> recentChoiceByOptions = new ConcurrentHashMap<>();

    public BasicDialogueEngine(LanguageService languageService) {
        this.languageService = languageService;
    }

    @Override
    public DialogueResponse generateResponse(NpcData data, Player player, DialogueContext context) {
        // Free chat needs all three conditions: the intent "chat" in any case, and a message that
        // is neither null nor blank. A chat context with an empty message, such as
        // DialogueContext("chat"), falls through to the greeting.
        if ("chat".equalsIgnoreCase(context.intent())
            && context.playerMessage() != null
            && !context.playerMessage().isBlank()) {
            return new DialogueResponse(chatFallback(data, player, context));
        }
        // This switch expression over the profession enum has no default, so adding a constant
        // will not compile until a key is added here. The same holds for greetingReply, idleReply
        // and idleReplyEn.
        String textKey = switch (data.profession()) {
            case FARMER -> "npc_greeting_farmer";
            case BLACKSMITH -> "npc_greeting_blacksmith";
            case MERCHANT -> "npc_greeting_merchant";
            case FISHERMAN -> "npc_greeting_fisherman";
            case ADVENTURER -> "npc_greeting_adventurer";
            case MINER -> "npc_greeting_miner";
            case ALCHEMIST -> "npc_greeting_alchemist";
            case LIBRARIAN -> "npc_greeting_librarian";
            case GUARD -> "npc_greeting_guard";
            case HUNTER -> "npc_greeting_hunter";
            case TRAVELER -> "npc_greeting_traveler";
        };
        // The key, the player and the pair "npc" plus the NPC name go to the lookup. The returned
        // text is used as is, without the name prefix that chat replies get.
        return new DialogueResponse(languageService.text(player, textKey, "npc", data.name()));
    }

    private String chatFallback(NpcData data, Player player, DialogueContext context) {
        // Keywords are normalized the same way in mentionsAny, so both sides compare in one form;
        // for example, "¡HOLA!" becomes "hola".
        String message = normalize(context.playerMessage());
        // These are legacy Minecraft color codes: §f shows the NPC name in white and §7 makes the
        // reply gray. Every chat reply starts with this prefix.
        String prefix = "§f" + data.name() + ": §7";
        // Only a language of "en", in any case, selects English; any other value, including null,
        // gives Spanish.
        boolean spanish = !"en".equalsIgnoreCase(languageService.language(player));

        // Groups are tried from top to bottom and the first hit wins. So "hola, tienes diamantes"
        // is answered as a greeting, not about diamonds or trade.
        if (mentionsAny(message, "hola", "hello", "buenas", "saludos", "como estas", "que tal", "como va", "how are you", "whats up")) {
            return prefix + greetingReply(data, spanish);
        }
        // Spanish diamond replies vary by profession through diamondHint, while English uses one
        // fixed set. "ore" has fewer than four letters, so only the exact word matches it: "ores"
        // misses, while "diamonds" hits through the "diamond" prefix.
        if (mentionsAny(message, "diamante", "diamond", "mena", "ore")) {
            return prefix + (spanish
                ? diamondHint(data)
                : pick(
                    "A miner or blacksmith is your best bet. If one lives nearby, ask them before digging blind.",
                    "Diamonds are deep work. Ask a miner, or dig low and bring plenty of torches.",
                    "I would not chase diamonds without a miner's hint and a good pickaxe."));
        }
        // "pan" also needs the exact word, so "pantalla" is not treated as food, while "comidas"
        // matches through the "comida" prefix. This group comes before trade, so "vendes pan" gets
        // a food reply.
        if (mentionsAny(message, "comida", "hambre", "food", "hungry", "pan", "bread")) {
            return prefix + (spanish
                ? pick(
                    "Si tienes hambre de verdad, habla claro. A veces alguien de la aldea comparte provisiones.",
                    "Pregunta al granjero, pescador o cazador. Ellos suelen manejar comida.",
                    "La comida no cae del cielo, pero una aldea decente no deja morir a un viajero.")
                : pick(
                    "If you are truly hungry, ask plainly. Someone in a settlement may share supplies.",
                    "Ask a farmer, fisherman or hunter. They usually handle food.",
                    "Food does not fall from the sky, but a decent settlement will not let a traveler starve."));
        }
        // "aldea" is a prefix of "aldeas" and "aldeano", so those words also select the settlement
        // replies.
        if (mentionsAny(message, "aldea", "village", "pueblo", "settlement")) {
            return prefix + (spanish
                ? pick(
                    "Busca caminos, faroles y cultivos. Si conozco una aldea cercana, te daré una pista aproximada.",
                    "Las aldeas buenas dejan señales: luz, caminos y trabajo cerca.",
                    "No prometo coordenadas perfectas, pero puedo orientarte si hay gente cerca.")
                : pick(
                    "Look for paths, lanterns and crops. If I know a nearby settlement, I will give you an approximate hint.",
                    "Good settlements leave signs: light, paths and work nearby.",
                    "I will not promise perfect coordinates, but I can point you in the right direction."));
        }
        // The four-letter "mine" is also a prefix of "minero" and "minerales", so "busco
        // minerales" lands here unless an earlier group matched.
        if (mentionsAny(message, "mina", "cueva", "mine", "cave")) {
            return prefix + (spanish
                ? pick(
                    "Para minas, baja preparado: antorchas, comida y una salida marcada.",
                    "El subsuelo miente mucho. Busca bocas de cueva en laderas o baja cerca de piedra expuesta.",
                    "Una mina útil no siempre se ve desde arriba; pregunta a un minero si hay uno cerca.")
                : pick(
                    "For mines, go prepared: torches, food and a marked way out.",
                    "The underground lies often. Look for cave mouths on slopes or exposed stone.",
                    "A useful mine is not always visible from above; ask a miner if one is nearby."));
        }
        // "oro" must be an exact word, while "armaduras" and "tools" still match their singular
        // keywords by prefix.
        if (mentionsAny(message, "oro", "gold", "armadura", "armor", "herramienta", "tool")) {
            return prefix + (spanish
                ? pick(
                    "Eso suena más a trato de herrero. Si hay uno en la aldea, pregúntale; yo no prometo lo que no manejo.",
                    "Metal, armaduras y herramientas son cosa de herrero. Yo no improvisaría con eso.",
                    "Para equipo serio, busca martillo y yunque antes que palabras bonitas.")
                : pick(
                    "That sounds like blacksmith business. Ask one in the settlement; I will not promise goods I do not handle.",
                    "Metal, armor and tools are blacksmith work. I would not improvise with that.",
                    "For serious gear, find hammer and anvil before sweet talk."));
        }
        // "encant" and "enchant" act as stems that catch "encantamiento" and "enchantment". This
        // group and the next two give one fixed line per language instead of calling pick.
        if (mentionsAny(message, "libro", "book", "encant", "enchant")) {
            return prefix + (spanish
                ? "Busca a un bibliotecario. Esa gente siempre sabe qué libro vale la pena y cuál solo ocupa polvo."
                : "Find a librarian. They usually know which books are worth chasing.");
        }
        // normalize turns "poción" into "pocion", so both listed spellings match the same tokens;
        // the same is true of "mision" and "misión" below.
        if (mentionsAny(message, "pocion", "poción", "potion", "brewing")) {
            return prefix + (spanish
                ? "Un alquimista puede orientarte mejor. Yo no bebo nada que brille raro."
                : "An alchemist can guide you better. I do not drink anything that glows strangely.");
        }
        if (mentionsAny(message, "mision", "misión", "quest", "tarea", "trabajo")) {
            return prefix + (spanish
                ? "Si quieres una tarea real, acércate y pídemela claro. Si ya tienes una, tráeme exactamente lo que acordamos."
                : "If you want real work, ask clearly. If you already have a task, bring exactly what we agreed on.");
        }
        // Spanish trade replies depend on profession through tradeHint; English has one fixed
        // line.
        if (mentionsAny(message, "tienes", "vendes", "cambio", "trade", "sell", "buy", "comprar")) {
            return prefix + (spanish
                ? tradeHint(data)
                : "I can point you to the right worker, but real rewards come through tasks.");
        }
        // This is reached when no group matched. That includes messages made only of punctuation:
        // they normalize to an empty string that no keyword can match.
        return prefix + (spanish ? idleReply(data) : idleReplyEn(data));
    }

    /**
     * Returns true at the first matching keyword. A keyword that still contains a space after
     * normalizing is searched as a substring of the whole text, so it can match across word edges:
     * "porque tal" contains "que tal". All other keywords are compared word by word.
     */
    private boolean mentionsAny(String text, String... words) {
        for (String word : words) {
            String normalizedWord = normalize(word);
            // A keyword that normalizes to nothing is skipped. Otherwise it would equal the single
            // empty token produced by splitting an empty message, and would report a match.
            if (normalizedWord.isBlank()) {
                continue;
            }
            if (normalizedWord.contains(" ")) {
                if (text.contains(normalizedWord)) {
                    return true;
                }
                continue;
            }
            for (String token : text.split("\\s+")) {
                if (token.equals(normalizedWord)) {
                    return true;
                }
                // Prefix matching needs at least four characters, so short keywords such as "pan"
                // do not fire inside longer words like "pantalla".
                if (normalizedWord.length() >= 4 && token.startsWith(normalizedWord)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and \p{M} drops the
     * marks. Lowercasing with Locale.ROOT keeps the result independent of the server locale. Then
     * every character outside a-z, digits, ñ and space becomes a space, runs of whitespace
     * collapse to one, and the ends are trimmed. Null becomes "". Example: "¿Cómo estás?" becomes
     * "como estas".
     */
    private String normalize(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "")
            .toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9ñ ]", " ")
            .replaceAll("\\s+", " ")
            .trim();
    }

    /**
     * Each profession has two lines per language. Each pair is its own option list in pick, so
     * repeats are avoided per profession and language.
     */
    private String greetingReply(NpcData data, boolean spanish) {
        if (!spanish) {
            return switch (data.profession()) {
                case FARMER -> pick(
                    "Tired, but the fields are still standing. That counts as a good day.",
                    "Busy with the soil. If the rain behaves, I might even smile today.");
                case BLACKSMITH -> pick(
                    "Hot, loud, and covered in soot. So, normal blacksmith work.",
                    "Still breathing, still hammering. If you need gear, bring something worth forging.");
                case MERCHANT -> pick(
                    "Counting stock and watching hands. A peaceful day, mostly.",
                    "Well enough. Trade is better when travelers ask clearly and pay fairly.");
                case FISHERMAN -> pick(
                    "Smelling like river water, but alive. The fish have been stubborn.",
                    "Fine enough. The river is quieter than most people, and I like that.");
                case ADVENTURER -> pick(
                    "Restless. Roads do that to a person. You look like trouble or work.",
                    "Alive, which is already a victory on roads like these.");
                case MINER -> pick(
                    "Dust in my lungs and stone in my boots. Still standing.",
                    "Good enough. The deep places are noisy today, though.");
                case ALCHEMIST -> pick(
                    "Stable, unlike half my bottles. That is progress.",
                    "Fine. Nothing exploded this morning, so the day has promise.");
                case LIBRARIAN -> pick(
                    "Quiet enough to think. Rare gift around here.",
                    "Well, thank you. I was sorting notes before the wind stole my patience.");
                case GUARD -> pick(
                    "Alert. That is healthier than relaxed around here.",
                    "On duty. If the village stays quiet, I call that good.");
                case HUNTER -> pick(
                    "Hungry, tired, and watching the tree line. Usual day.",
                    "Fine. Tracks are fresh nearby, so keep your eyes open.");
                case TRAVELER -> pick(
                    "Feet hurt, map lies, road continues. I cannot complain too much.",
                    "Still moving. That is enough for a traveler.");
            };
        }
        return switch (data.profession()) {
            case FARMER -> pick(
                "Cansado, pero los cultivos siguen en pie. Para mí eso ya es un buen día.",
                "Con tierra en las botas y trabajo pendiente. Si la lluvia ayuda, hasta sonrío.");
            case BLACKSMITH -> pick(
                "Con calor, ruido y hollín encima. O sea, normal para un herrero.",
                "Sigo respirando y golpeando metal. Si necesitas equipo, trae algo que valga la fragua.");
            case MERCHANT -> pick(
                "Contando mercancía y vigilando manos rápidas. Día tranquilo, más o menos.",
                "Bastante bien. El comercio mejora cuando la gente pregunta claro y paga justo.");
            case FISHERMAN -> pick(
                "Oliendo a río, pero vivo. Los peces andan tercos hoy.",
                "Bien. El río habla menos que la gente, y eso se agradece.");
            case ADVENTURER -> pick(
                "Inquieto. Los caminos hacen eso. Tú pareces problema o trabajo.",
                "Vivo, que en caminos como estos ya es bastante victoria.");
            case MINER -> pick(
                "Con polvo en los pulmones y piedra en las botas. Pero sigo de pie.",
                "Bien dentro de lo posible. Aunque abajo la roca está sonando raro.");
            case ALCHEMIST -> pick(
                "Estable, a diferencia de la mitad de mis frascos. Eso ya cuenta.",
                "Bien. Nada explotó esta mañana, así que el día promete.");
            case LIBRARIAN -> pick(
                "Lo bastante tranquilo para pensar. Eso por aquí es raro.",
                "Bien, gracias. Estaba ordenando notas antes de que el viento me robara la paciencia.");
            case GUARD -> pick(
                "Alerta. Aquí eso es más sano que estar relajado.",
                "De guardia. Si la aldea sigue tranquila, lo llamo un buen día.");
            case HUNTER -> pick(
                "Con hambre, cansancio y un ojo en los árboles. Día normal.",
                "Bien. Hay rastros frescos cerca, así que camina con los ojos abiertos.");
            case TRAVELER -> pick(
                "Me duelen los pies, el mapa miente y el camino sigue. No me quejo demasiado.",
                "Sigo en marcha. Para un viajero, eso ya basta.");
        };
    }

    /**
     * This is the Spanish reply when no keyword group matched, with two profession-specific lines
     * that point toward topics the groups recognize; idleReplyEn mirrors it in English.
     */
    private String idleReply(NpcData data) {
        return switch (data.profession()) {
            case FARMER -> pick(
                "Si buscas algo útil, dime si tienes hambre, si quieres trabajo o si vienes por cultivos.",
                "Puedo hablar, pero no suelto semillas por miradas bonitas. Pregunta claro.");
            case BLACKSMITH -> pick(
                "Puedo hablar de metal, herramientas o encargos. Lo demás depende de qué traigas en las manos.",
                "Si vienes por equipo, dime qué necesitas. Si vienes por charla, que sea corta: la fragua no espera.");
            case MERCHANT -> pick(
                "Toda conversación puede ser trato, pista o pérdida de tiempo. Ayúdame a saber cuál es.",
                "Pregunta por trabajo, rutas o mercancía. Si lo dejas en misterio, te cobraré por adivinar.");
            case FISHERMAN -> pick(
                "El río enseña paciencia. Yo no tanta. Pregunta lo que necesites.",
                "Si buscas comida, redes o una pista cerca del agua, puedo orientarte.");
            case ADVENTURER -> pick(
                "Habla claro: ruta, peligro, misión o botín. Todo lo demás lo decide el camino.",
                "Si necesitas una pista, pídela. Si necesitas pelea, el mundo está lleno de voluntarios.");
            case MINER -> pick(
                "Puedo orientarte con piedra, cuevas y rutas profundas. Pero no caves a ciegas.",
                "Si preguntas por minerales, dime cuál. Si preguntas por problemas, abajo sobran.");
            case ALCHEMIST -> pick(
                "Puedo ayudar con frascos, ingredientes o cosas que conviene no oler demasiado.",
                "Si necesitas pociones o reactivos, pregunta. Si algo humea verde, no lo toques.");
            case LIBRARIAN -> pick(
                "Pregunta con calma. Una buena pregunta ahorra más tiempo que una espada nueva.",
                "Puedo hablar de libros, pistas o gente de la aldea. Elige una página.");
            case GUARD -> pick(
                "Si no vienes a causar problemas, podemos hablar. Sé concreto.",
                "La aldea está tranquila por ahora. Dime qué buscas antes de que eso cambie.");
            case HUNTER -> pick(
                "Puedo leer rastros, no pensamientos. Dime si buscas presa, comida o trabajo.",
                "Si escuchaste algo moverse entre los árboles, probablemente no era el viento.");
            case TRAVELER -> pick(
                "He visto caminos peores y mejores tratos. Pregunta, quizá sepa algo útil.",
                "Si buscas una ruta, una aldea o una oportunidad, dilo antes de que siga andando.");
        };
    }

    private String idleReplyEn(NpcData data) {
        return switch (data.profession()) {
            case FARMER -> pick(
                "If you need something useful, tell me whether it is food, work or crops.",
                "I can talk, but I do not hand out seeds for pretty stares. Ask clearly.");
            case BLACKSMITH -> pick(
                "I can talk metal, tools or jobs. The rest depends on what you brought.",
                "If you need gear, say what kind. If you need small talk, make it quick.");
            case MERCHANT -> pick(
                "Every conversation is trade, a clue, or wasted time. Help me know which.",
                "Ask about work, routes or goods. If you leave it mysterious, I charge for guessing.");
            case FISHERMAN -> pick(
                "The river teaches patience. I have less of it. Ask what you need.",
                "If you need food, nets or a water-side clue, I can point you somewhere.");
            case ADVENTURER -> pick(
                "Speak plainly: route, danger, work or loot. The road handles the rest.",
                "If you need a clue, ask. If you need a fight, the world has plenty.");
            case MINER -> pick(
                "I can help with stone, caves and deep routes. Do not dig blind.",
                "If you ask about ore, name it. If you ask about trouble, there is plenty below.");
            case ALCHEMIST -> pick(
                "I can help with bottles, ingredients and things best not sniffed.",
                "If you need potions or reagents, ask. If something smokes green, do not touch it.");
            case LIBRARIAN -> pick(
                "Ask calmly. A good question saves more time than a new sword.",
                "I can discuss books, clues or people in the settlement. Choose a page.");
            case GUARD -> pick(
                "If you are not here to cause trouble, we can talk. Be specific.",
                "The settlement is quiet for now. Tell me what you need before that changes.");
            case HUNTER -> pick(
                "I can read tracks, not minds. Tell me if you need prey, food or work.",
                "If you heard something move in the trees, it probably was not the wind.");
            case TRAVELER -> pick(
                "I have seen worse roads and better deals. Ask, I may know something useful.",
                "If you need a route, a settlement or an opportunity, say it before I move on.");
        };
    }

    /**
     * Used only for Spanish diamond questions. Blacksmith, merchant and miner have their own
     * lines, the miner with three; every other profession shares the default pair.
     */
    private String diamondHint(NpcData data) {
        return switch (data.profession()) {
            case BLACKSMITH -> pick(
                "No regalo diamantes, pero un minero podría saber dónde buscarlos. Yo puedo trabajar metal si traes material.",
                "Un herrero sabe usarlos, no siempre encontrarlos. Pregunta a un minero si tienes uno cerca.");
            case MERCHANT -> pick(
                "Diamantes no aparecen por palabras bonitas. Pregunta a un minero o negocia con alguien que viaje mucho.",
                "He oído rutas, pero nada gratis. Aun así, los mineros suelen saber más que los mercaderes.");
            case MINER -> pick(
                "Los diamantes suelen aparecer profundo. Si me ayudas con una tarea, quizá te diga una ruta mejor.",
                "Si vas por diamantes, baja bien armado y no caves recto. Cerca de la capa profunda suelen esconderse.",
                "Los diamantes no gritan. Busca profundo, con antorchas y paciencia.");
            default -> pick(
                "Para diamantes, busca a un minero o herrero. Yo no quiero mandarte a cavar sin una pista decente.",
                "No soy experto en diamantes, pero ir profundo sin comida ni antorchas es pedir problemas.");
        };
    }

    /**
     * Gives one fixed Spanish line per listed profession and a shared default for the rest. There
     * is no pick here, so a given profession always gets the same answer.
     */
    private String tradeHint(NpcData data) {
        return switch (data.profession()) {
            case FARMER -> "Puedo tratar con comida, semillas o cultivos. Para oro y armas, busca a alguien de otro oficio.";
            case BLACKSMITH -> "Si traes metales o herramientas dañadas, hablamos. No soy vendedor de mercado barato.";
            case MERCHANT -> "Negociar sí, pero con algo útil sobre la mesa. Pregunta por misión si quieres ganarte un trato.";
            case ALCHEMIST -> "Trabajo con frascos, ingredientes y cosas raras. No me traigas chatarra sin motivo.";
            case LIBRARIAN -> "Mis tratos van más por libros, pistas e información. Para armaduras, busca un herrero.";
            default -> "Puedo orientarte, pero cada oficio maneja cosas distintas. Pregunta por una misión si quieres algo concreto.";
        };
    }

    private String pick(String... options) {
        // Zero options give an empty string. A single option is returned directly and leaves the
        // map untouched.
        if (options.length == 0) {
            return "";
        }
        if (options.length == 1) {
            return options[0];
        }
        // The key is the whole list joined by U+001F, a control character that none of the shown
        // lines contain. Lists that differ only in where a space falls, like ["a b","c"] and
        // ["a","b c"], therefore get different keys. Identical lists used from different places
        // share one entry.
        String key = String.join("\u001f", options);
        // A list that has never been seen gets -1. No index equals -1, so the first draw is
        // uniform.
        int recentIndex = recentChoiceByOptions.getOrDefault(key, -1);
        int index = ThreadLocalRandom.current().nextInt(options.length);
        if (index == recentIndex) {
            // On a repeat, the index moves forward by 1 to length-1 places modulo length, which
            // lands uniformly on every index except the previous one. Example: with three options
            // and last index 1, a roll of 1 becomes (1+1+r)%3 with r in {0,1}, giving 2 or 0.
            index = (index + 1 + ThreadLocalRandom.current().nextInt(options.length - 1)) % options.length;
        }
        recentChoiceByOptions.put(key, index);
        // Once more than 256 lists are tracked, the whole map is cleared, including the entry just
        // stored. After that, the next call for any list may repeat its previous line.
        if (recentChoiceByOptions.size() > 256) {
            recentChoiceByOptions.clear();
        }
        return options[index];
    }
}
