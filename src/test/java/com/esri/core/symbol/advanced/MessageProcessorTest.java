/*
 * Checks that a MessageProcessor for the MIL2525C dictionary type attaches itself to the
 * MessageGroupLayer it is given. A second processor of another type for that same layer is
 * expected to be refused with IllegalArgumentException. With no dictionary files in its folder, a
 * processed message returns false and the processor exposes no SymbolDictionary.
 */
package com.esri.core.symbol.advanced;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import host.HostRunner;

import java.io.FileNotFoundException;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/**
 * A message processor over a symbol dictionary. The symbol dictionary engine is a plain
 * stand-in, and the dictionary file is missing, so messages draw nothing and the dictionary can't
 * be opened.
 */
@RunWith(HostRunner.class)
public class MessageProcessorTest {

    /**
     * A fresh, empty folder for each test, so every lookup in it finds no dictionary file.
     */
    @Rule
    public TemporaryFolder local = new TemporaryFolder();

    @Test
    public void aProcessorBindsToItsLayerButHasNoDictionaryToDrawFrom() throws Exception {
        String folder = local.getRoot().getPath();
        try {
            // Building the dictionary straight from the empty folder must throw
            // FileNotFoundException; fail() is reached only if it doesn't.
            new SymbolDictionary(SymbolDictionary.DictionaryType.MIL2525C, folder);
            fail();
        } catch (FileNotFoundException expected) {
        }
        MessageGroupLayer layer = new MessageGroupLayer();
        MessageProcessor processor = new MessageProcessor(SymbolDictionary.DictionaryType.MIL2525C, layer, folder);
        assertSame(processor, layer.getMessageProcessor());
        try {
            // The layer already holds the MIL2525C processor, so binding another with a different
            // dictionary type is expected to be rejected.
            new MessageProcessor(SymbolDictionary.DictionaryType.APP6B, layer, folder);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        Message message = new Message();
        message.setID("unit-1");
        HashMap<String, Object> properties = new HashMap<>();
        // The message carries type and action properties as a position report update would, under
        // the ID set above; the assertion below expects it to draw nothing.
        properties.put("_type", "position_report");
        properties.put("_action", "update");
        message.setProperties(properties);
        assertFalse(processor.processMessage(message));
        assertNull(processor.getSymbolDictionary());
    }
}
