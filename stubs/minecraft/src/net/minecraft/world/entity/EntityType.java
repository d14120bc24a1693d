// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.world.entity;

import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;

/** An entity kind: its id, size and factory. Registered in BuiltInRegistries.ENTITY_TYPE. */
public class EntityType<T extends Entity> {
    public static final EntityType<Display> BLOCK_DISPLAY = register("block_display", Display::new, 0, 0, 0);
    public static final EntityType<Display> ITEM_DISPLAY = register("item_display", Display::new, 0, 0, 0);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25f, 0.25f, 0.2125f);
    public static final EntityType<Entity> PLAYER = register("player", null, 0.6f, 1.8f, 1.62f);

    private final ResourceLocation id;
    @Nullable private final EntityFactory<T> factory;
    private final float width, height, eyeHeight;

    private EntityType(ResourceLocation id, @Nullable EntityFactory<T> factory, float width, float height, float eyeHeight) {
        this.id = id;
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    private static <T extends Entity> EntityType<T> register(String path, @Nullable EntityFactory<T> factory,
                                                             float width, float height, float eyeHeight) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecraft", path);
        EntityType<T> type = new EntityType<>(id, factory, width, height, eyeHeight);
        BuiltInRegistries.ENTITY_TYPE.register(id, type);
        return type;
    }

    /** Builds the entity named by the tag's "id" and loads the rest of the tag into it; empty if unknown. */
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        String id = tag.getString("id");
        int colon = id.indexOf(':');
        ResourceLocation key = colon < 0 ? ResourceLocation.fromNamespaceAndPath("minecraft", id)
                : ResourceLocation.fromNamespaceAndPath(id.substring(0, colon), id.substring(colon + 1));
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.containsKey(key) ? BuiltInRegistries.ENTITY_TYPE.get(key) : null;
        Entity entity = type == null ? null : type.create(level);
        if (entity == null) return Optional.empty();
        entity.load(tag);
        return Optional.of(entity);
    }

    @Nullable
    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    public float eyeHeight() {
        return eyeHeight;
    }

    @Override
    public String toString() {
        return id.toString();
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
