/*
 * Part of the AuraSkills stand-in for the stand-in server: installs the stand-in's API in the real
 * auraskills-api's AuraSkillsProvider, whose register/unregister are package-private, so that
 * AuraSkillsApi.get() returns it.
 */
package dev.aurelium.auraskills.api;

public final class ApiRegistration {

    private ApiRegistration() {
    }

    public static void register(AuraSkillsApi api) {
        AuraSkillsProvider.register(api);
    }

    public static void unregister() {
        AuraSkillsProvider.unregister();
    }
}
