// Stand-in for the dedicated server's console: the console lines listed in the README ("Start the server console"), run on the server thread.
package host;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * One console line at a time (see the README, "Start the server console"). {@code wait} and {@code stop} belong to the launcher.
 * Player actions fire the Fabric API events the way the game does; replies are printed as {@code [console] text}.
 */
public final class Console {
    private static final PacketSender NO_PACKETS = new PacketSender() {
    };

    private Console() {
    }

    public static void handle(MinecraftServer server, String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) return;
        try {
            run(server, trimmed);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            reply("error: " + e.getMessage());
        }
    }

    private static void run(MinecraftServer server, String line) {
        if (line.startsWith("/")) {
            dispatch(server.createCommandSourceStack(), line);
            return;
        }
        String[] args = line.split("\\s+");
        switch (args[0]) {
            case "join" -> join(server, args[1], args.length > 2 && args[2].equalsIgnoreCase("op"));
            case "leave" -> leave(server, player(server, args[1]));
            case "op" -> {
                ServerPlayer online = server.getPlayerList().getPlayerByName(args[1]);
                server.getPlayerList().op(online != null ? online.nameAndId() : new NameAndId(offlineUuid(args[1]), args[1]));
                reply("Made " + args[1] + " a server operator");
            }
            case "perm" -> {
                HostState.grant(HostState.PERMISSIONS, args[1], args[2]);
                reply("Granted " + args[2] + " to " + args[1]);
            }
            case "group" -> {
                HostState.grant(HostState.GROUPS, args[1], args[2].toLowerCase(Locale.ROOT));
                reply(args[1] + " is now in group " + args[2]);
            }
            case "give" -> give(player(server, args[1]), item(args[2]), args.length > 3 ? Integer.parseInt(args[3]) : 1);
            case "inv" -> inventory(player(server, args[1]));
            case "setblock" -> {
                ServerLevel level = level(server, args, 5, null);
                BlockPos pos = pos(args, 1);
                BlockState state = blockState(args[4]);
                level.setBlock(pos, state, 3);
                reply("Set " + pos.toShortString() + " to " + state);
            }
            case "block" -> printBlock(level(server, args, 4, null), pos(args, 1));
            case "spawn" -> spawn(server, args);
            case "entities" -> level(server, args, 1, null).getAllEntities().stream().filter(e -> !(e instanceof ServerPlayer))
                    .forEach(e -> reply(EntityType.getKey(e.getType()) + " " + e.getId() + " at "
                            + String.format(Locale.ROOT, "%.1f, %.1f, %.1f", e.getX(), e.getY(), e.getZ())));
            case "piston" -> piston(level(server, args, 5, null), pos(args, 1), direction(args[4]));
            case "explode" -> {
                ServerLevel level = level(server, args, 5, null);
                BlockPos pos = pos(args, 1);
                int destroyed = new ServerExplosion(level, null, Vec3.atCenterOf(pos), Float.parseFloat(args[4])).explode();
                reply("Explosion at " + pos.toShortString() + " destroyed " + destroyed + " blocks");
            }
            case "neighbor" -> {
                ServerLevel level = level(server, args, 4, null);
                BlockPos pos = pos(args, 1);
                BlockPos below = pos.below();
                level.neighborShapeChanged(Direction.DOWN, pos, below, level.getBlockState(below), 3);
                reply("Neighbour update reached " + pos.toShortString());
            }
            case "wait", "stop" -> {
                // the launcher's lines
            }
            default -> playerLine(server, player(server, args[0]), line.substring(args[0].length()).trim(), args);
        }
    }

    private static void playerLine(MinecraftServer server, ServerPlayer player, String rest, String[] args) {
        if (rest.startsWith("/")) {
            dispatch(player.createCommandSourceStack(), rest);
            return;
        }
        if (args[1].equals("tab")) {
            // `NAME tab /COMMAND TEXT|`: what tab completion offers at the cursor `|`
            BiFunction<CommandSourceStack, String, List<String>> suggester = HostState.commandSuggester;
            String input = rest.substring(3).trim();
            List<String> offered = suggester == null ? List.of() : suggester.apply(player.createCommandSourceStack(),
                    input.substring(0, input.length() - (input.endsWith("|") ? 1 : 0)));
            System.out.println("[tab " + player.getScoreboardName() + "] " + String.join(", ", offered));
            return;
        }
        ServerLevel level = player.level();
        switch (args[1]) {
            case "hand" -> {
                player.getInventory().setSelectedSlot(Integer.parseInt(args[2]));
                reply(player.getScoreboardName() + " holds slot " + args[2] + ": " + describe(player.getMainHandItem()));
            }
            case "tp" -> tp(server, player, args);
            case "where" -> reply(player.getScoreboardName() + " is at " + String.format(Locale.ROOT, "%.1f, %.1f, %.1f facing %.0f, %.0f",
                    player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot()) + " in " + level.dimension().identifier());
            case "sign" -> sign(player, pos(args, 2), rest.split("\\s+", 5).length > 4 ? rest.split("\\s+", 5)[4] : "");
            case "use" -> {
                BlockPos pos = pos(args, 2);
                BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
                InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, hit);
                reply(player.getScoreboardName() + " used " + pos.toShortString() + ": " + result);
            }
            case "useitem" -> {
                InteractionResult result = UseItemCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND);
                reply(player.getScoreboardName() + " used " + describe(player.getMainHandItem()) + ": " + result);
            }
            case "attack" -> {
                BlockPos pos = pos(args, 2);
                InteractionResult result = AttackBlockCallback.EVENT.invoker()
                        .interact(player, level, InteractionHand.MAIN_HAND, pos, Direction.UP);
                reply(player.getScoreboardName() + " attacked " + pos.toShortString() + ": " + result);
            }
            case "break" -> breakBlock(player, pos(args, 2));
            case "kill" -> kill(server, player);
            case "craft" -> craft(server, player, args[2]);
            case "anvil" -> anvil(player, Integer.parseInt(args[2]), Integer.parseInt(args[3]));
            case "menu" -> printMenu(player);
            case "click" -> {
                boolean right = args.length > 3 && args[3].equalsIgnoreCase("right");
                boolean shift = args.length > 3 && args[3].equalsIgnoreCase("shift");
                player.containerMenu.clicked(Integer.parseInt(args[2]), right ? 1 : 0,
                        shift ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP, player);
                reply(player.getScoreboardName() + " clicked slot " + args[2] + "; carried: " + describe(player.containerMenu.getCarried()));
            }
            case "close" -> {
                player.closeContainer();
                reply(player.getScoreboardName() + " closed the menu");
            }
            case "leash" -> {
                Entity entity = entity(server, Integer.parseInt(args[2]));
                if (!(entity instanceof Mob mob)) throw new IllegalArgumentException("Entity " + args[2] + " cannot be leashed");
                mob.setLeashedTo(player, true);
                reply(player.getScoreboardName() + " leashed " + entity.getId());
            }
            case "ride" -> {
                Entity entity = entity(server, Integer.parseInt(args[2]));
                reply(player.getScoreboardName() + (player.startRiding(entity) ? " rides " : " cannot ride ") + entity.getId());
            }
            default -> throw new IllegalArgumentException("Unknown line: " + String.join(" ", args));
        }
    }

    // --- players ---

    private static void join(MinecraftServer server, String name, boolean op) {
        if (server.getPlayerList().getPlayerByName(name) != null) throw new IllegalArgumentException(name + " is online already");
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(offlineUuid(name), name),
                ClientInformation.createDefault());
        player.snapTo(0.5, 64, 0.5, 0, 0);
        server.getPlayerList().placeNewPlayer(player);
        if (op) server.getPlayerList().op(player.nameAndId());
        reply(name + " joined the game");
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, NO_PACKETS, server);
    }

    private static void leave(MinecraftServer server, ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        player.closeContainer();
        server.getPlayerList().remove(player);
        player.disconnect();
        reply(player.getScoreboardName() + " left the game");
    }

    /**
     * In the game a dead player stays dead until the client asks to respawn, and the respawn puts
     * a new ServerPlayer in the world; here the same object fires AFTER_DEATH, is moved to 0.5,
     * 64, 0.5 in the overworld and healed at once.
     */
    private static void kill(MinecraftServer server, ServerPlayer player) {
        DamageSource source = new DamageSource("generic");
        player.die(source);
        reply(player.getScoreboardName() + " died");
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(player, source);
        player.closeContainer();
        player.stopRiding();
        player.teleportTo(server.overworld(), 0.5, 64, 0.5, java.util.Set.of(), 0, 0, true);
        player.setHealth(player.getMaxHealth());
        reply(player.getScoreboardName() + " respawned at 0, 64, 0");
    }

    private static void tp(MinecraftServer server, ServerPlayer player, String[] args) {
        ServerLevel target = level(server, args, 5, player);
        double x = coordinate(args[2], true);
        double y = coordinate(args[3], false);
        double z = coordinate(args[4], true);
        if (target == player.level()) {
            Entity mover = player.getVehicle() != null ? player.getVehicle() : player;
            mover.setPos(x, y, z);
        } else {
            player.teleportTo(target, x, y, z, java.util.Set.of(), player.getYRot(), player.getXRot(), true);
        }
        reply(player.getScoreboardName() + " is at " + String.format(Locale.ROOT, "%.1f, %.1f, %.1f", x, y, z)
                + " in " + target.dimension().identifier());
    }

    // --- items ---

    private static void give(ServerPlayer player, Item item, int count) {
        ItemStack stack = new ItemStack(item, count);
        player.getInventory().placeItemBackInInventory(stack);
        reply("Gave " + count + " " + BuiltInRegistries.ITEM.getKey(item) + " to " + player.getScoreboardName());
    }

    private static void inventory(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        reply(player.getScoreboardName() + "'s inventory (selected slot " + inventory.getSelectedSlot() + "):");
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) reply("  " + i + ": " + describeFully(stack));
        }
    }

    private static void craft(MinecraftServer server, ServerPlayer player, String grid) {
        String[] ids = grid.split(",");
        if (ids.length != 9) throw new IllegalArgumentException("The grid needs 9 entries");
        List<ItemStack> items = new ArrayList<>();
        for (String id : ids) {
            items.add(id.equals("-") ? ItemStack.EMPTY : new ItemStack(item(id)));
        }
        CraftingInput input = CraftingInput.of(3, 3, items);
        Optional<RecipeHolder<CraftingRecipe>> recipe = server.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, player.level());
        if (recipe.isEmpty()) {
            reply("No recipe matches");
            return;
        }
        ItemStack result = recipe.get().value().assemble(input);
        result.onCraftedBy(player, result.getCount());
        reply(player.getScoreboardName() + " crafted " + describe(result) + " (" + recipe.get().id().identifier() + ")");
        player.getInventory().placeItemBackInInventory(result);
    }

    private static void anvil(ServerPlayer player, int first, int second) {
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new AnvilMenu(id, inventory), Component.literal("Repair & Name")));
        if (!(player.containerMenu instanceof AnvilMenu menu)) throw new IllegalStateException("No anvil opened");
        Inventory inventory = player.getInventory();
        menu.getSlot(0).set(inventory.removeItemNoUpdate(first));
        menu.getSlot(1).set(inventory.removeItemNoUpdate(second));
        Slot result = menu.getSlot(2);
        reply("Anvil result: " + describeFully(result.getItem()));
        if (result.hasItem() && result.mayPickup(player)) {
            menu.clicked(2, 0, ContainerInput.PICKUP, player);
            ItemStack taken = menu.getCarried();
            menu.setCarried(ItemStack.EMPTY);
            reply(player.getScoreboardName() + " took " + describe(taken));
            inventory.placeItemBackInInventory(taken);
        } else {
            reply("Nothing to take");
        }
        player.closeContainer();
    }

    private static void printMenu(ServerPlayer player) {
        AbstractContainerMenu menu = player.containerMenu;
        reply(player.getScoreboardName() + "'s menu: " + (menu == player.inventoryMenu ? "inventory" : menu.getClass().getSimpleName()
                + " #" + menu.containerId));
        for (Slot slot : menu.slots) {
            if (slot.hasItem()) reply("  " + slot.index + ": " + describeFully(slot.getItem()));
        }
        if (!menu.getCarried().isEmpty()) reply("  carried: " + describe(menu.getCarried()));
    }

    // --- blocks ---

    private static void sign(ServerPlayer player, BlockPos pos, String text) {
        ServerLevel level = player.level();
        String[] lines = Arrays.copyOf(text.split("\\|", -1), 4);
        for (int i = 0; i < 4; i++) {
            if (lines[i] == null) lines[i] = "";
        }
        if (!(level.getBlockState(pos).getBlock() instanceof SignBlock)) {
            // rotation 0 faces south, 4 west, 8 north, 12 east: the front turns toward the player
            double dx = player.getX() - (pos.getX() + 0.5);
            double dz = player.getZ() - (pos.getZ() + 0.5);
            double yaw = dx == 0 && dz == 0 ? player.getYRot() + 180.0 : Math.toDegrees(Math.atan2(-dx, dz));
            int rotation = (int) Math.floorMod(Math.round(yaw / 22.5), 16);
            level.setBlock(pos, Blocks.OAK_SIGN.defaultBlockState().setValue(StandingSignBlock.ROTATION, rotation), 3);
        }
        if (level.getBlockEntity(pos) instanceof SignBlockEntity sign && !sign.isWaxed()) {
            sign.setAllowedPlayerEditor(player.getUUID());
        }
        reply(player.getScoreboardName() + " writes the sign at " + pos.toShortString());
        player.connection.handleSignUpdate(new ServerboundSignUpdatePacket(pos, true, lines[0], lines[1], lines[2], lines[3]));
    }

    /**
     * When a player breaks a block in the game, Fabric also fires PlayerBlockBreakEvents AFTER, or
     * CANCELED when BEFORE refuses. This fires only the attack callback, which must PASS, and
     * BEFORE. It then destroys the block with drops.
     */
    private static void breakBlock(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        InteractionResult attack = AttackBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, pos, Direction.UP);
        if (attack != InteractionResult.PASS) {
            reply(player.getScoreboardName() + " cannot break " + pos.toShortString() + ": " + attack);
            return;
        }
        BlockState state = level.getBlockState(pos);
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, level.getBlockEntity(pos))) {
            reply(player.getScoreboardName() + " cannot break " + pos.toShortString());
            return;
        }
        level.destroyBlock(pos, true);
        reply(player.getScoreboardName() + " broke " + state + " at " + pos.toShortString());
    }

    private static void printBlock(ServerLevel level, BlockPos pos) {
        reply(pos.toShortString() + " in " + level.dimension().identifier() + ": " + level.getBlockState(pos));
        if (level.getBlockEntity(pos) instanceof SignBlockEntity sign) {
            reply("  front: " + signLines(sign.getFrontText()));
            reply("  back: " + signLines(sign.getBackText()));
            reply("  waxed: " + sign.isWaxed() + ", editor: " + sign.getPlayerWhoMayEdit());
        }
    }

    private static String signLines(SignText text) {
        return Arrays.stream(text.getMessages(false)).map(Component::getString).collect(Collectors.joining("|"));
    }

    private static void piston(ServerLevel level, BlockPos pos, Direction direction) {
        BlockState piston = Blocks.PISTON.defaultBlockState().setValue(PistonBaseBlock.FACING, direction);
        level.setBlock(pos, piston, 3);
        boolean moved = ((PistonBaseBlock) Blocks.PISTON).triggerEvent(piston, level, pos, 0, direction.ordinal());
        reply("Piston at " + pos.toShortString() + (moved ? " pushed " : " could not push ") + direction);
    }

    // --- entities ---

    private static void spawn(MinecraftServer server, String[] args) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(Identifier.parse(args[1].toLowerCase(Locale.ROOT)))
                .orElseThrow(() -> new IllegalArgumentException("Unknown entity type " + args[1])).value();
        ServerLevel level = level(server, args, 5, null);
        Entity entity = type.create(level, EntitySpawnReason.COMMAND);
        if (entity == null) throw new IllegalArgumentException("Cannot spawn " + args[1]);
        entity.setPos(coordinate(args[2], true), coordinate(args[3], false), coordinate(args[4], true));
        level.addFreshEntity(entity);
        reply("Spawned " + EntityType.getKey(type) + " with id " + entity.getId());
    }

    private static Entity entity(MinecraftServer server, int id) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null) return entity;
        }
        throw new IllegalArgumentException("No entity with id " + id);
    }

    // --- parsing and output ---

    private static void dispatch(CommandSourceStack source, String command) {
        BiConsumer<CommandSourceStack, String> dispatcher = HostState.commandDispatcher;
        if (dispatcher == null) {
            source.sendSystemMessage(Component.literal("Unknown command: " + command));
            return;
        }
        dispatcher.accept(source, command.startsWith("/") ? command.substring(1) : command);
    }

    private static ServerPlayer player(MinecraftServer server, String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException("No player " + name + " online");
        return player;
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static Item item(String id) {
        Identifier key = Identifier.parse(id.toLowerCase(Locale.ROOT));
        if (!BuiltInRegistries.ITEM.containsKey(key)) throw new IllegalArgumentException("Unknown item " + id);
        return BuiltInRegistries.ITEM.getValue(key);
    }

    private static BlockPos pos(String[] args, int from) {
        return new BlockPos(Integer.parseInt(args[from]), Integer.parseInt(args[from + 1]), Integer.parseInt(args[from + 2]));
    }

    /** A whole block coordinate stands for the block's centre (x, z) or floor (y). */
    private static double coordinate(String text, boolean centre) {
        double value = Double.parseDouble(text);
        return centre && !text.contains(".") ? value + 0.5 : value;
    }

    private static Direction direction(String name) {
        Direction direction = Direction.byName(name);
        if (direction == null) throw new IllegalArgumentException("Unknown direction " + name);
        return direction;
    }

    private static ServerLevel level(MinecraftServer server, String[] args, int index, ServerPlayer player) {
        if (args.length <= index) return player != null ? player.level() : server.overworld();
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, Identifier.parse(args[index].toLowerCase(Locale.ROOT)));
        ServerLevel level = server.getLevel(key);
        if (level == null) throw new IllegalArgumentException("Unknown world " + args[index]);
        return level;
    }

    /** {@code id[prop=value,...]} */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState blockState(String text) {
        int bracket = text.indexOf('[');
        String id = bracket < 0 ? text : text.substring(0, bracket);
        Identifier key = Identifier.parse(id.toLowerCase(Locale.ROOT));
        if (!BuiltInRegistries.BLOCK.containsKey(key)) throw new IllegalArgumentException("Unknown block " + id);
        Block block = BuiltInRegistries.BLOCK.getValue(key);
        BlockState state = block.defaultBlockState();
        if (bracket >= 0) {
            for (String pair : text.substring(bracket + 1, text.lastIndexOf(']')).split(",")) {
                if (pair.isBlank()) continue;
                String[] kv = pair.split("=", 2);
                Property property = state.getProperties().stream().filter(p -> p.getName().equals(kv[0].trim())).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException(id + " has no property " + kv[0]));
                Optional<?> parsed = property.getValue(kv[1].trim());
                Comparable value = (Comparable) parsed
                        .orElseThrow(() -> new IllegalArgumentException("Bad value " + kv[1] + " for " + kv[0]));
                state = state.setValue(property, value);
            }
        }
        return state;
    }

    private static String describe(ItemStack stack) {
        if (stack.isEmpty()) return "nothing";
        return stack.getCount() + " x " + stack.getHoverName().getString() + " (" + BuiltInRegistries.ITEM.getKey(stack.getItem()) + ")";
    }

    private static String describeFully(ItemStack stack) {
        if (stack.isEmpty()) return "nothing";
        StringBuilder text = new StringBuilder(describe(stack));
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore != null && !lore.lines().isEmpty()) {
            text.append(" lore=[").append(lore.lines().stream().map(Component::getString).collect(Collectors.joining(" / "))).append(']');
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null && !data.isEmpty()) text.append(" data=").append(data);
        return text.toString();
    }

    private static void reply(String text) {
        System.out.println("[console] " + text);
    }
}
