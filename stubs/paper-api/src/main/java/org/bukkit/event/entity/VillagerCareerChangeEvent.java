/*
 * Stand-in of Bukkit's VillagerCareerChangeEvent for the stand-in server: a villager is about to
 * take or lose a profession; listeners can change the new profession or cancel the change.
 */
package org.bukkit.event.entity;

import org.bukkit.entity.Villager;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class VillagerCareerChangeEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private Villager.Profession profession;
    private final ChangeReason reason;
    private boolean cancelled;

    public VillagerCareerChangeEvent(Villager what, Villager.Profession profession, ChangeReason reason) {
        super(what);
        this.profession = profession;
        this.reason = reason;
    }

    @Override
    public Villager getEntity() {
        return (Villager) entity;
    }

    public Villager.Profession getProfession() {
        return profession;
    }

    public void setProfession(Villager.Profession profession) {
        this.profession = profession;
    }

    public ChangeReason getReason() {
        return reason;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    // LOSING_JOB: its workstation is gone; EMPLOYED: it claimed one.
    public enum ChangeReason {
        LOSING_JOB,
        EMPLOYED
    }
}
