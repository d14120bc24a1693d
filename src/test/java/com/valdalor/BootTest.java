/*
 * Checks the mod's boot by counting its entries in the game's built-in registries and in the
 * payload registrar. It then runs the help command and compares each new chat line with its
 * translation.
 */
package com.valdalor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

/** J1 and J18: the boot registers the mod's content, payloads and commands; /ha help prints its lines in English. */
class BootTest extends InGame {

    /**
     * Counts only ids in the valdalor namespace, so vanilla entries and other mods' entries never
     * change the totals.
     */
    private static long ours(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals("valdalor")).count();
    }

    @Test
    void bootRegistersEverythingTheModOffers() {
        // Thirteen blocks against fourteen items: the tab's last item, the link tool, has no block
        // of its own.
        assertEquals(13, ours(BuiltInRegistries.BLOCK));
        assertEquals(14, ours(BuiltInRegistries.ITEM));
        assertEquals(12, ours(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        assertTrue(BuiltInRegistries.CREATIVE_MODE_TAB.containsKey(ResourceLocation.fromNamespaceAndPath("valdalor", "main")));
        // Payloads of both directions are summed, so moving one payload from one direction to the
        // other keeps the total at 44.
        assertEquals(44, PayloadRegistrar.TO_SERVER.size() + PayloadRegistrar.TO_CLIENT.size());
    }

    @Test
    void haHelpPrintsSixEnglishLines() {
        // Only lines received after the command are compared, so earlier chat such as the welcome
        // message doesn't shift the indexes.
        int before = player().received.size();
        game.command("/ha help");
        List<String> lines = told(player()).subList(before, player().received.size());
        assertEquals(6, lines.size());
        for (int i = 0; i < 6; i++) {
            assertEquals(t("command.valdalor.help." + (i + 1)), lines.get(i));
            // If a translation were missing, t might return the key and the equality above would
            // still hold; this catches that.
            assertFalse(lines.get(i).startsWith("command."), lines.get(i));
        }
    }
}
