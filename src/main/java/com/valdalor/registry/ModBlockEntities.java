/*
 * Registers twelve block entity types under the "valdalor" namespace, each built from its
 * constructor reference and one block held in ModBlocks. Nothing is built when the class loads:
 * each lambda runs only when the registry fires, and it calls get() on the block, so that block
 * must already be registered by then. The vacuum robot block has no entry here, so it carries no
 * block entity.
 */
package com.valdalor.registry;

import com.valdalor.block.entity.HaActionBlockEntity;
import com.valdalor.block.entity.HaCameraBlockEntity;
import com.valdalor.block.entity.HaControllerBlockEntity;
import com.valdalor.block.entity.HaCoverBlockEntity;
import com.valdalor.block.entity.HaLightSwitchBlockEntity;
import com.valdalor.block.entity.HaMediaPlayerBlockEntity;
import com.valdalor.block.entity.HaMotionSensorBlockEntity;
import com.valdalor.block.entity.HaSensorBlockEntity;
import com.valdalor.block.entity.HaSensorScreenBlockEntity;
import com.valdalor.block.entity.HaServerBlockEntity;
import com.valdalor.block.entity.HaThermostatBlockEntity;
import com.valdalor.block.entity.HaVacuumDockBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Deferred registry of every mod block entity type, each bound to its block from {@link ModBlocks}.
 */
public final class ModBlockEntities {

    /**
     * Ids land in the "valdalor" namespace, e.g. valdalor:ha_server. Nothing is created until this
     * register is attached to the mod event bus.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "valdalor");

    /**
     * The constructor reference is the factory the game calls to create this block entity when the
     * block is placed or loaded. A type accepts only the blocks passed to Builder.of, so pairing
     * it with a different block leaves the intended block without its entity. The null given to
     * build is the data-fixer type, so no data-fixing is attached.
     */
    public static final Supplier<BlockEntityType<HaServerBlockEntity>> HA_SERVER =
            BLOCK_ENTITIES.register(
                    "ha_server",
                    () -> BlockEntityType.Builder.of(HaServerBlockEntity::new, ModBlocks.HA_SERVER.get()).build(null));

    /**
     * Each id string becomes part of the saved data for placed block entities, so renaming one
     * stops existing ones from loading as this type.
     */
    public static final Supplier<BlockEntityType<HaLightSwitchBlockEntity>> HA_LIGHT_SWITCH =
            BLOCK_ENTITIES.register(
                    "ha_light_switch",
                    () -> BlockEntityType.Builder.of(HaLightSwitchBlockEntity::new, ModBlocks.HA_LIGHT_SWITCH.get()).build(null));

    public static final Supplier<BlockEntityType<HaControllerBlockEntity>> HA_CONTROLLER =
            BLOCK_ENTITIES.register(
                    "ha_controller",
                    () -> BlockEntityType.Builder.of(HaControllerBlockEntity::new, ModBlocks.HA_CONTROLLER.get()).build(null));

    public static final Supplier<BlockEntityType<HaSensorScreenBlockEntity>> HA_SENSOR_SCREEN =
            BLOCK_ENTITIES.register(
                    "ha_sensor_screen",
                    () -> BlockEntityType.Builder.of(HaSensorScreenBlockEntity::new, ModBlocks.HA_SENSOR_SCREEN.get()).build(null));

    public static final Supplier<BlockEntityType<HaSensorBlockEntity>> HA_SENSOR =
            BLOCK_ENTITIES.register(
                    "ha_sensor",
                    () -> BlockEntityType.Builder.of(HaSensorBlockEntity::new, ModBlocks.HA_SENSOR.get()).build(null));

    public static final Supplier<BlockEntityType<HaMotionSensorBlockEntity>> HA_MOTION_SENSOR =
            BLOCK_ENTITIES.register(
                    "ha_motion_sensor",
                    () -> BlockEntityType.Builder.of(HaMotionSensorBlockEntity::new, ModBlocks.HA_MOTION_SENSOR.get()).build(null));

    public static final Supplier<BlockEntityType<HaCoverBlockEntity>> HA_COVER =
            BLOCK_ENTITIES.register(
                    "ha_cover",
                    () -> BlockEntityType.Builder.of(HaCoverBlockEntity::new, ModBlocks.HA_COVER.get()).build(null));

    public static final Supplier<BlockEntityType<HaThermostatBlockEntity>> HA_THERMOSTAT =
            BLOCK_ENTITIES.register(
                    "ha_thermostat",
                    () -> BlockEntityType.Builder.of(HaThermostatBlockEntity::new, ModBlocks.HA_THERMOSTAT.get()).build(null));

    public static final Supplier<BlockEntityType<HaActionBlockEntity>> HA_ACTION =
            BLOCK_ENTITIES.register(
                    "ha_action",
                    () -> BlockEntityType.Builder.of(HaActionBlockEntity::new, ModBlocks.HA_ACTION.get()).build(null));

    /**
     * The camera gets its own block entity type like every other device block, bound to the single
     * camera block.
     */
    public static final Supplier<BlockEntityType<HaCameraBlockEntity>> HA_CAMERA =
            BLOCK_ENTITIES.register(
                    "ha_camera",
                    () -> BlockEntityType.Builder.of(HaCameraBlockEntity::new, ModBlocks.HA_CAMERA.get()).build(null));

    /**
     * Bound only to the dock block; the robot block registered next to it in ModBlocks is not
     * listed here.
     */
    public static final Supplier<BlockEntityType<HaVacuumDockBlockEntity>> HA_VACUUM_DOCK =
            BLOCK_ENTITIES.register(
                    "ha_vacuum_dock",
                    () -> BlockEntityType.Builder.of(HaVacuumDockBlockEntity::new, ModBlocks.HA_VACUUM_DOCK.get()).build(null));

    /**
     * The media player block entity is paired with the block whose light level reads the PLAYING
     * property.
     */
    public static final Supplier<BlockEntityType<HaMediaPlayerBlockEntity>> HA_MEDIA_PLAYER =
            BLOCK_ENTITIES.register(
                    "ha_media_player",
                    () -> BlockEntityType.Builder.of(HaMediaPlayerBlockEntity::new, ModBlocks.HA_MEDIA_PLAYER.get()).build(null));

    /**
     * Holds only static registrations and is never instantiated.
     */
    private ModBlockEntities() {
    }
}
