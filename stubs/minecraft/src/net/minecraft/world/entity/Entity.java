// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** An entity: a position, rotation and motion in a level, identified by its UUID; no physics. */
public abstract class Entity {
    private static final int TAG_FLOAT = 5, TAG_DOUBLE = 6;
    public int tickCount;
    public double xOld, yOld, zOld;
    public float yRotO;
    private final EntityType<?> type;
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    private float yRot, xRot;
    private boolean removed;
    private boolean shiftKeyDown;
    @Nullable private CompoundTag persistentData;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** Head rotation: nothing here turns heads apart from bodies. */
    public void setYHeadRot(float yHeadRot) {
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        deltaMovement = new Vec3(dx, dy, dz);
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + type.eyeHeight(), z);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Whether this entity's box (width/height of its type; a point for size 0) touches the given box. */
    public boolean intersects(AABB box) {
        // The game uses strict comparisons here, so boxes that only touch do not intersect; this
        // stub's >= and <= count touching boxes as intersecting.
        double half = type.width() / 2;
        return x + half >= box.minX && x - half <= box.maxX && y + type.height() >= box.minY && y <= box.maxY
                && z + half >= box.minZ && z - half <= box.maxZ;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Removes the entity from its level for good. */
    public void discard() {
        if (removed) return;
        removed = true;
        level.entityRemoved(this);
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
    }

    /** NeoForge's per-entity data, saved with the entity (players: with their player data). */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /** One game tick: remembers the previous position for interpolation. */
    public void tick() {
        xOld = x;
        yOld = y;
        zOld = z;
        yRotO = yRot;
        tickCount++;
    }

    public CompoundTag saveWithId() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", type.toString());
        return saveWithoutId(tag);
    }

    /**
     * Only Pos, Motion, Rotation, UUID and NeoForgeData are written here, far fewer fields than
     * the game saves for an entity.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", doubles(x, y, z));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rotation);
        tag.putUUID("UUID", uuid);
        if (persistentData != null) tag.put("NeoForgeData", persistentData);
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        // The game clamps a loaded position into the world's bounds and drops overly large motion;
        // this stub takes both as stored.
        ListTag pos = tag.getList("Pos", TAG_DOUBLE);
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        xOld = x;
        yOld = y;
        zOld = z;
        ListTag motion = tag.getList("Motion", TAG_DOUBLE);
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        ListTag rotation = tag.getList("Rotation", TAG_FLOAT);
        if (rotation.size() == 2) {
            yRot = rotation.getFloat(0);
            yRotO = yRot;
            xRot = rotation.getFloat(1);
        }
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData");
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    @Override
    public String toString() {
        return type + "[" + uuid + " @ " + x + ", " + y + ", " + z + "]";
    }
}
