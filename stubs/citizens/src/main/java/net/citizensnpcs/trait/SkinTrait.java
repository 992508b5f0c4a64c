/*
 * Stand-in of Citizens' SkinTrait for the stand-in server: the skin of a player NPC, either a
 * player name whose skin is shown, or a persistent signed texture (name, signature, value). The
 * stand-in keeps what was set; "npc list" shows it.
 */
package net.citizensnpcs.trait;

public class SkinTrait {

    private String skinName;
    private String signature;
    private String texture;

    public void setSkinName(String name) {
        setSkinName(name, false);
    }

    public void setSkinName(String name, boolean forceUpdate) {
        skinName = name;
        signature = null;
        texture = null;
    }

    public void setSkinPersistent(String name, String signature, String value) {
        skinName = name;
        this.signature = signature;
        texture = value;
    }

    public String getSkinName() {
        return skinName;
    }

    public String getSignature() {
        return signature;
    }

    public String getTexture() {
        return texture;
    }
}
