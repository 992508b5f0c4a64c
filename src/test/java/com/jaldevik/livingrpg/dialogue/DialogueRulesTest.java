/*
 * The rules under the AI dialogue: the reply is read from choices[0].message.content (or the
 * server's error is reported), a model answer becomes one plain spoken line within the cap, a 429
 * pause refuses every request until it ends, and a player's per-minute window refuses only that
 * player until a minute has passed.
 */
package com.jaldevik.livingrpg.dialogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Each test builds its own limiter on its own TestClock, so no state is shared between tests and
 * time moves only when a test adds to clock.millis, which makes the ends of pauses and minute
 * windows exact to the millisecond. The JSON and sanitizer checks call static helpers directly on
 * fixed strings, with no server.
 */
class DialogueRulesTest {

    /** A clock the test moves by hand. */
    private static final class TestClock extends Clock {
        /**
         * A nonzero starting instant; the tests only add to it, so it serves as the base that
         * pauses and windows are measured from.
         */
        long millis = 1_000_000L;

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(ZoneId zone) {
            // Returning the same instance keeps every view of this clock tied to the one millis
            // field the test moves.
            return this;
        }

        @Override
        public Instant instant() {
            return Instant.ofEpochMilli(millis);
        }
    }

    @Test
    void theReplyIsTheFirstChoicesContentAndAnErrorBodyIsReported() throws IOException {
        assertEquals("Café \"open\"\nnow", DialogueJson.firstMessageContent(
                "{\"id\":\"x\",\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":\"Caf\\u00e9 \\\"open\\\"\\nnow\"}}]}"));
        IOException error = assertThrows(IOException.class,
                () -> DialogueJson.firstMessageContent("{\"error\":{\"message\":\"model not found\"}}"));
        assertTrue(error.getMessage().contains("model not found"), error.getMessage());
    }

    @Test
    void aModelAnswerLosesLabelMarkupQuotesAndCodesAndEndsAtASentence() {
        // The bold "Bram:" label, the outer quotes and the &a colour code are dropped, leaving two
        // sentences; with a cap of 30 the result is cut back to the first sentence end, "Fine
        // crops today!" (17 characters).
        assertEquals("Fine crops today!", DialogueSanitizer.aiReply(
                "**Bram:** \"&aFine crops today! The rain came early this year.\"", "Bram", 30));
    }

    @Test
    void aPauseRefusesEveryRequestUntilItEndsAndAShorterOneDoesNotCutIt() {
        TestClock clock = new TestClock();
        DialogueRateLimiter limiter = new DialogueRateLimiter(clock);
        DialogueRateLimiter.Limits limits = new DialogueRateLimiter.Limits(0, 0, 4, 0);
        limiter.pauseFor(5_000L);
        // The shorter pause comes second and must not cut the first: the pause still runs 5 000 ms
        // from the start, not 1 000 ms.
        limiter.pauseFor(1_000L);
        clock.millis += 4_999L;
        // At 4 999 ms the pause still refuses, both for a player id and for a null one.
        assertFalse(limiter.tryAcquire(UUID.randomUUID(), limits));
        assertFalse(limiter.tryAcquire(null, limits));
        clock.millis += 1L;
        // At exactly 5 000 ms the request is granted, so the pause covers the span from its start
        // up to, but not including, start + 5 000.
        assertTrue(limiter.tryAcquire(null, limits));
    }

    @Test
    void aPlayersMinuteWindowRefusesOnlyThatPlayerUntilAMinutePasses() {
        TestClock clock = new TestClock();
        DialogueRateLimiter limiter = new DialogueRateLimiter(clock);
        DialogueRateLimiter.Limits limits = new DialogueRateLimiter.Limits(2, 0, 4, 0);
        UUID alex = UUID.randomUUID();
        for (int i = 0; i < 2; i++) {
            assertTrue(limiter.tryAcquire(alex, limits));
            // Each grant is released before the next try, so nothing is still held when the third
            // request is made.
            limiter.release();
        }
        // With the first limit at 2, a third request by alex inside the same minute is refused.
        assertFalse(limiter.tryAcquire(alex, limits));
        // A different player id is still granted while alex is refused.
        assertTrue(limiter.tryAcquire(UUID.randomUUID(), limits));
        clock.millis += 60_000L;
        // Exactly 60 000 ms after his first two requests, alex is granted again.
        assertTrue(limiter.tryAcquire(alex, limits));
    }
}
