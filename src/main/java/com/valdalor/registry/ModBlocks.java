/*
 * Registers thirteen blocks under "valdalor": twelve device blocks with their own classes and one
 * plain block for the vacuum robot. Each registration passes a lambda that builds the properties,
 * which is map color, strength as destroy time and explosion resistance, sound, an optional light
 * level, and noOcclusion on all of them so neighbouring faces still render. Light lambdas that
 * read a state property need that property in the block's state definition, or getValue throws.
 * init exists only to force this class to load.
 */
package com.valdalor.registry;

import com.valdalor.block.HaActionBlock;
import com.valdalor.block.HaCameraBlock;
import com.valdalor.block.HaControllerBlock;
import com.valdalor.block.HaCoverBlock;
import com.valdalor.block.HaLightSwitchBlock;
import com.valdalor.block.HaMediaPlayerBlock;
import com.valdalor.block.HaMotionSensorBlock;
import com.valdalor.block.HaSensorBlock;
import com.valdalor.block.HaSensorScreenBlock;
import com.valdalor.block.HaServerBlock;
import com.valdalor.block.HaThermostatBlock;
import com.valdalor.block.HaVacuumDockBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Deferred registry of every mod block.
 */
public final class ModBlocks {

    /**
     * Block ids live under "valdalor". Renaming one changes the id saved in worlds, so already
     * placed blocks of the old id no longer load as this block.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("valdalor");

    /**
     * Toughest device at destroy time 2 and blast resistance 6, and it glows at a constant level 3
     * whatever its state.
     */
    public static final DeferredBlock<HaServerBlock> HA_SERVER = BLOCKS.register("ha_server",
            () -> new HaServerBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_GRAY)
                    .strength(2f, 6f).sound(SoundType.NETHERITE_BLOCK).lightLevel(s -> 3).noOcclusion()));

    /**
     * The light switch gives off no light; without lightLevel the level stays 0.
     */
    public static final DeferredBlock<HaLightSwitchBlock> HA_LIGHT_SWITCH = BLOCKS.register("ha_light_switch",
            () -> new HaLightSwitchBlock(BlockBehaviour.Properties.of().mapColor(MapColor.STONE)
                    .strength(1f, 3f).sound(SoundType.STONE).noOcclusion()));

    /**
     * Constant light 2, independent of block state.
     */
    public static final DeferredBlock<HaControllerBlock> HA_CONTROLLER = BLOCKS.register("ha_controller",
            () -> new HaControllerBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(1.5f, 4f).sound(SoundType.METAL).lightLevel(s -> 2).noOcclusion()));

    /**
     * Constant light 4, the highest fixed level of these blocks.
     */
    public static final DeferredBlock<HaSensorScreenBlock> HA_SENSOR_SCREEN = BLOCKS.register("ha_sensor_screen",
            () -> new HaSensorScreenBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN)
                    .strength(1f, 3f).sound(SoundType.GLASS).lightLevel(s -> 4).noOcclusion()));

    /**
     * POWER is the analog 0–15 redstone level; any value above 0 gives light 2, so brightness does
     * not scale with signal strength.
     */
    public static final DeferredBlock<HaSensorBlock> HA_SENSOR = BLOCKS.register("ha_sensor",
            () -> new HaSensorBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_GREEN)
                    .strength(1f, 3f).sound(SoundType.STONE)
                    .lightLevel(s -> s.getValue(BlockStateProperties.POWER) > 0 ? 2 : 0).noOcclusion()));

    /**
     * POWERED is a boolean, so the sensor is either dark or at light 3.
     */
    public static final DeferredBlock<HaMotionSensorBlock> HA_MOTION_SENSOR = BLOCKS.register("ha_motion_sensor",
            () -> new HaMotionSensorBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE)
                    .strength(1f, 3f).sound(SoundType.STONE)
                    .lightLevel(s -> s.getValue(BlockStateProperties.POWERED) ? 3 : 0).noOcclusion()));

    /**
     * Wooden sound and no light; strength 1.5 and 4 match the controller and dock.
     */
    public static final DeferredBlock<HaCoverBlock> HA_COVER = BLOCKS.register("ha_cover",
            () -> new HaCoverBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BROWN)
                    .strength(1.5f, 4f).sound(SoundType.WOOD).noOcclusion()));

    public static final DeferredBlock<HaThermostatBlock> HA_THERMOSTAT = BLOCKS.register("ha_thermostat",
            () -> new HaThermostatBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLUE)
                    .strength(1f, 3f).sound(SoundType.STONE).noOcclusion()));

    /**
     * LIT gives light 8, the brightest state-driven level here, and 0 when off.
     */
    public static final DeferredBlock<HaActionBlock> HA_ACTION = BLOCKS.register("ha_action",
            () -> new HaActionBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED)
                    .strength(1f, 3f).sound(SoundType.STONE)
                    .lightLevel(s -> s.getValue(BlockStateProperties.LIT) ? 8 : 0).noOcclusion()));

    /**
     * Camera uses metal sound and gives no light.
     */
    public static final DeferredBlock<HaCameraBlock> HA_CAMERA = BLOCKS.register("ha_camera",
            () -> new HaCameraBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK)
                    .strength(1f, 3f).sound(SoundType.METAL).noOcclusion()));

    /**
     * Constant light 1 whether or not a robot is docked.
     */
    public static final DeferredBlock<HaVacuumDockBlock> HA_VACUUM_DOCK = BLOCKS.register("ha_vacuum_dock",
            () -> new HaVacuumDockBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_GRAY)
                    .strength(1.5f, 4f).sound(SoundType.METAL).lightLevel(s -> 1).noOcclusion()));

    /** Plain block without collision for the vacuum robot. */
    public static final DeferredBlock<Block> HA_VACUUM_ROBOT = BLOCKS.register("ha_vacuum_robot",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK)
                    .strength(1f, 3f).sound(SoundType.METAL).noOcclusion().noCollission()));

    /**
     * PLAYING is defined on HaMediaPlayerBlock itself, not in BlockStateProperties; while true the
     * block gives light 6.
     */
    public static final DeferredBlock<HaMediaPlayerBlock> HA_MEDIA_PLAYER = BLOCKS.register("ha_media_player",
            () -> new HaMediaPlayerBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN)
                    .strength(1f, 3f).sound(SoundType.GLASS)
                    .lightLevel(s -> s.getValue(HaMediaPlayerBlock.PLAYING) ? 6 : 0).noOcclusion()));

    /**
     * Holds only static registrations and is never instantiated.
     */
    private ModBlocks() {
    }

    /** No-op whose only job is triggering {@code <clinit>}, so the registrations above run. */
    public static void init() {
    }
}
