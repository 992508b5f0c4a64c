/*
 * Work blocks and item-taking mobs of the stand-in server, driven from the console: a furnace
 * burns its fuel and cooks its input, a brewing stand takes its fuel and brews, a crafter crafts
 * from its grid, a player uses a composter with the held item, a mob picks an item up from the
 * ground, a piglin or allay takes the item a player hands it, and a piglin barters what it took.
 * Each step fires the real event through the plugin manager and does its work only when the event
 * allows it; "* ..." lines tell what happened. Items get into a block with the player action
 * "put". Slots follow Bukkit: furnace 0 input, 1 fuel, 2 result; brewing stand 0-2 bottles,
 * 3 ingredient, 4 fuel; crafter 0-8 grid.
 */
package standin.server;

import java.util.ArrayList;
import java.util.List;

import io.papermc.paper.event.entity.EntityCompostItemEvent;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Allay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Piglin;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockCookEvent;
import org.bukkit.event.block.CrafterCraftEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PiglinBarterEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.BrewingStandFuelEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.BrewerInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.standin.SimpleInventory;

final class Machines {

    private final StandInServer server;

    Machines(StandInServer server) {
        this.server = server;
    }

    /** The inventory of a brewing stand: slot 3 is the ingredient. */
    static final class BrewerContents extends SimpleInventory implements BrewerInventory {
        BrewerContents() {
            super(null, 5, "BREWING_STAND");
        }

        @Override
        public ItemStack getIngredient() {
            return getItem(3);
        }
    }

    // Player action "put": the held stack, or n of it, goes into an empty slot of the block's inventory.
    void put(Player player, Block block, int slot, int amount) {
        Inventory inventory = inventory(block, null);
        if (inventory == null) return;
        ItemStack hand = player.getInventory().getItem(EquipmentSlot.HAND);
        if (hand == null || hand.getType().isAir()) {
            server.print("* " + player.getName() + " holds nothing");
            return;
        }
        if (inventory.getItem(slot) != null) {
            server.print("* Slot " + slot + " of " + block.getType() + " is taken");
            return;
        }
        ItemStack moved = hand.clone();
        moved.setAmount(Math.min(amount, hand.getAmount()));
        inventory.setItem(slot, moved);
        hand.setAmount(hand.getAmount() - moved.getAmount());
        player.getInventory().setItem(EquipmentSlot.HAND, hand.getAmount() > 0 ? hand : null);
        server.print("* " + player.getName() + " put " + Entities.describe(moved) + " into " + where(block) + " slot " + slot);
    }

    // Console "smelt": the furnace burns one fuel item, then cooks one input item into the result.
    void smelt(Block block, Material result) {
        Inventory inventory = inventory(block, "FURNACE");
        if (inventory == null) return;
        ItemStack input = inventory.getItem(0);
        ItemStack fuel = inventory.getItem(1);
        if (input == null || fuel == null) {
            server.print("* " + where(block) + " needs an input and a fuel");
            return;
        }
        if (!server.actions().call(new FurnaceBurnEvent(block, one(fuel)))) return;
        takeOne(inventory, 1);
        server.print("* " + where(block) + " burns " + Entities.describe(one(fuel)));
        BlockCookEvent cook = new BlockCookEvent(block, one(input), new ItemStack(result));
        if (!server.actions().call(cook)) return;
        ItemStack made = cook.getResult();
        ItemStack done = inventory.getItem(2);
        if (done != null && (!done.isSimilar(made) || done.getAmount() + made.getAmount() > done.getMaxStackSize())) {
            server.print("* The result slot of " + where(block) + " is full");
            return;
        }
        takeOne(inventory, 0);
        if (done == null) inventory.setItem(2, made);
        else done.setAmount(done.getAmount() + made.getAmount());
        server.print("* " + where(block) + " cooked " + Entities.describe(one(input)) + " into " + Entities.describe(made));
    }

    // Console "brew": the stand takes one fuel item, then brews with one ingredient item.
    void brew(Block block) {
        Inventory inventory = inventory(block, "BREWING_STAND");
        if (!(inventory instanceof BrewerInventory brewer)) return;
        ItemStack fuel = brewer.getItem(4);
        if (brewer.getIngredient() == null || fuel == null) {
            server.print("* " + where(block) + " needs an ingredient and a fuel");
            return;
        }
        if (!server.actions().call(new BrewingStandFuelEvent(block, one(fuel)))) return;
        takeOne(brewer, 4);
        server.print("* " + where(block) + " takes " + Entities.describe(one(fuel)) + " as fuel");
        ItemStack ingredient = one(brewer.getIngredient());
        if (!server.actions().call(new BrewEvent(block, brewer))) return;
        takeOne(brewer, 3);
        server.print("* " + where(block) + " brewed with " + Entities.describe(ingredient));
    }

    // Console "craft": the crafter uses one item of each filled grid slot and drops the result.
    void craft(Block block, Material result) {
        Inventory inventory = inventory(block, "CRAFTER");
        if (inventory == null) return;
        if (inventory.isEmpty()) {
            server.print("* " + where(block) + " is empty");
            return;
        }
        CrafterCraftEvent event = new CrafterCraftEvent(block, new ItemStack(result));
        if (!server.actions().call(event)) return;
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) takeOne(inventory, slot);
        }
        Item made = Entities.dropItem((StandInWorld) block.getWorld(), block.getLocation().add(0.5, 1, 0.5), event.getResult());
        server.print("* " + where(block) + " crafted " + Entities.describe(event.getResult()) + " as item " + Entities.shortId(made));
    }

    // Player action "use": right-click on a block with the held item; a composter takes one.
    void use(Player player, Block block) {
        ItemStack hand = player.getInventory().getItem(EquipmentSlot.HAND);
        ItemStack item = hand == null || hand.getType().isAir() ? null : hand;
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, item, block, BlockFace.UP, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        if (event.useInteractedBlock() == Event.Result.DENY) {
            server.print("* " + player.getName() + " may not use " + where(block));
            return;
        }
        if (block.getType() != Material.COMPOSTER || item == null || event.useItemInHand() == Event.Result.DENY) return;
        EntityCompostItemEvent compost = new EntityCompostItemEvent(player, block, one(item), true);
        if (!server.actions().call(compost)) return;
        takeOne(player.getInventory(), player.getInventory().getHeldItemSlot());
        server.print("* " + player.getName() + " composted " + Entities.describe(compost.getItem())
                + (compost.willRaiseLevel() ? "; the level rises" : "; the level stays"));
    }

    // Console "grab": a mob picks an item up from the ground into its hand; a piglin then barters.
    void grab(Entity mob, Entity target) {
        if (!(mob instanceof LivingEntity living) || mob instanceof Player || !(target instanceof Item item)) {
            server.print("* grab needs a mob and an item on the ground");
            return;
        }
        if (!server.actions().call(new EntityPickupItemEvent(living, item, 0))) return;
        ItemStack stack = item.getItemStack();
        item.remove();
        server.print("* " + mob.getName() + " " + Entities.shortId(mob) + " picked up " + Entities.describe(stack));
        take(living, stack);
    }

    /**
     * After a player's click on a piglin or allay that no listener cancelled: the mob takes one of
     * the held item.
     */
    void handedOver(Player player, Entity target) {
        if (!(target instanceof Piglin) && !(target instanceof Allay)) return;
        ItemStack hand = player.getInventory().getItem(EquipmentSlot.HAND);
        if (hand == null || hand.getType().isAir()) return;
        ItemStack given = one(hand);
        takeOne(player.getInventory(), player.getInventory().getHeldItemSlot());
        server.print("* " + target.getName() + " " + Entities.shortId(target) + " took " + Entities.describe(given) + " from " + player.getName());
        take((LivingEntity) target, given);
    }

    // A mob holds what it got; a piglin barters it at once, dropping it again when refused.
    private void take(LivingEntity mob, ItemStack stack) {
        if (!(mob instanceof Piglin piglin)) {
            mob.getEquipment().setItem(EquipmentSlot.HAND, stack);
            return;
        }
        List<ItemStack> outcome = new ArrayList<>();
        if (!server.actions().call(new PiglinBarterEvent(piglin, stack, outcome))) {
            Item back = Entities.dropItem((StandInWorld) piglin.getWorld(), piglin.getLocation(), stack);
            server.print("* " + piglin.getName() + " " + Entities.shortId(piglin) + " dropped " + Entities.describe(stack) + " as item " + Entities.shortId(back));
            return;
        }
        server.print("* " + piglin.getName() + " " + Entities.shortId(piglin) + " bartered " + Entities.describe(stack));
        for (ItemStack gained : outcome) {
            Entities.dropItem((StandInWorld) piglin.getWorld(), piglin.getLocation(), gained);
        }
    }

    // The block's inventory when it is of the wanted kind (any container when kind is null).
    private Inventory inventory(Block block, String kind) {
        String name = block.getType().name();
        boolean fits = kind == null ? Blocks.containerSize(block.getType()) > 0
                : kind.equals("FURNACE") ? name.equals("FURNACE") || name.equals("BLAST_FURNACE") || name.equals("SMOKER")
                : name.equals(kind);
        if (!fits) {
            server.print("* There is no " + (kind == null ? "container" : kind) + " at " + block.getX() + " " + block.getY() + " " + block.getZ());
            return null;
        }
        return ((Blocks.StandInBlock) block).tile().inventory(block.getType());
    }

    private static ItemStack one(ItemStack stack) {
        ItemStack copy = stack.clone();
        copy.setAmount(1);
        return copy;
    }

    private static void takeOne(Inventory inventory, int slot) {
        ItemStack stack = inventory.getItem(slot);
        stack.setAmount(stack.getAmount() - 1);
        if (stack.getAmount() <= 0) inventory.setItem(slot, null);
    }

    private static String where(Block block) {
        return block.getType() + " at " + block.getX() + " " + block.getY() + " " + block.getZ();
    }
}
