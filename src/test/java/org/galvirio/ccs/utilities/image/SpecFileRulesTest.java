/*
 * Checks that a missing resource and a malformed line both refuse loading with the spec name in
 * the message, that missing non-String values are null, that a line without FORMAT leaves a double
 * unchanged, and that a value in a named group is found.
 */
package org.galvirio.ccs.utilities.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import org.junit.Test;

/**
 * The rules that SpecFileLoadingTest does not reach: refused spec files, missing non-String values,
 * lines without a format, and metadata groups.
 */
public class SpecFileRulesTest {

    @Test
    public void testRefusedSpecFiles() {
        FitsHeadersSpecificationsBuilder builder = new FitsHeadersSpecificationsBuilder();
        for (String name : new String[] {"no_such_spec", "short_line"}) {
            // Both failures must name the spec: the builder's message for an absent resource and
            // the constructor's wrapped message for a bad line.
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> builder.addSpecFile(name));
            assertTrue(e.getMessage(), e.getMessage().contains(name));
        }
    }

    @Test
    public void testMissingValuesFormatsAndGroups() {
        FitsHeadersSpecificationsBuilder builder = new FitsHeadersSpecificationsBuilder();
        builder.addSpecFile("replacement");
        HeaderSpecification spec = builder.getHeaderSpecifications().get("replacement");
        MetaDataSet mds = new MetaDataSet();
        // With empty metadata a non-String line gives null rather than "Undefined".
        assertNull(spec.getHeader("DARKTIME").getValue(mds));
        assertNull(spec.getHeader("SEQNUM").getValue(mds));

        // ORIGIN has no FORMAT column.
        assertEquals(1.23456, HeaderWriter.formatDouble(1.23456, spec.getHeader("ORIGIN")), 0d);

        mds.addMetaData("camera", "DarkTime", "2.5");
        // The string "2.5" held in group camera is found by the cross-group lookup and parsed to a
        // Double by the Float line.
        assertEquals(2.5, spec.getHeader("DARKTIME").getValue(mds));
    }
}
