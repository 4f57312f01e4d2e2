/*
 * JUnit tests that load named header specification files into a FitsHeadersSpecificationsBuilder
 * and check the HeaderSpecification it returns for a spec name. Each test builds its own builder
 * and adds spec files by name. It then looks up lines with
 * getHeaderSpecifications().get(name).getHeader(keyword), and checks either a line's meta name or
 * the value it computes from a MetaDataSet filled through addMetaData("", key, value). Between
 * them the tests cover meta names that take in a system property, constant values, the set of
 * required lines, speed and results of expression lines, and the fallback value when metadata is
 * missing. The system property set in the first test is JVM-wide state, so it is set back before
 * the values are checked.
 */
package org.galvirio.ccs.utilities.image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import org.junit.Test;

public class SpecFileLoadingTest {

    /**
     * Checks meta names and values for lines of the test_cond spec, with the three files loaded
     * together in this order.
     */
    @Test
    public void testLoadSpecFile() {
        // Set before the spec files are added and the meta names are read. The PD_SER assertion
        // expects this "123" at the front of its meta name.
        System.setProperty("some.other.prop", "123");
        FitsHeadersSpecificationsBuilder headerSpecsBuilder = new FitsHeadersSpecificationsBuilder();
        headerSpecsBuilder.addSpecFile("primary");
        headerSpecsBuilder.addSpecFile("extended");
        // All three files are added, though only test_cond is queried in this test.
        headerSpecsBuilder.addSpecFile("test_cond");

        // PD_MODEL uses no property, so its meta name is expected as a fixed string.
        assertEquals("PhotodiodeModeldef", headerSpecsBuilder.getHeaderSpecifications().get("test_cond").getHeader("PD_MODEL").getMetaName());
        // The expected name is "123" followed by "PhotodiodeSignalabc". The leading digits equal
        // the property value set above, so changing that value changes this expectation.
        assertEquals("123PhotodiodeSignalabc", headerSpecsBuilder.getHeaderSpecifications().get("test_cond").getHeader("PD_SER").getMetaName());

        // Sets the property to the empty string rather than removing it, so later code in the same
        // JVM reads "" instead of null.
        System.setProperty("some.other.prop", "");

        MetaDataSet mds = new MetaDataSet();
        // Every entry in these tests passes "" as the first argument. Only the key and value vary.
        mds.addMetaData("", "one", "1");
        mds.addMetaData("", "two", "2");
        mds.addMetaData("", "three", "3");
        mds.addMetaData("", "one3", "13");

        // Integer values, not strings. The assertions below pair SOME1 with Some1 (1234), SOME2
        // with Some12 (4453453) and SOME3 with Some132 (34).
        mds.addMetaData("", "Some1", 1234);
        mds.addMetaData("", "Some12", 4453453);
        mds.addMetaData("", "Some132", 34);

        // The int expected value is boxed to Integer and compared with equals. A Long or a String
        // "1234" coming back from getValue would fail.
        assertEquals(1234, headerSpecsBuilder.getHeaderSpecifications().get("test_cond").getHeader("SOME1").getValue(mds));
        assertEquals(4453453, headerSpecsBuilder.getHeaderSpecifications().get("test_cond").getHeader("SOME2").getValue(mds));
        assertEquals(34, headerSpecsBuilder.getHeaderSpecifications().get("test_cond").getHeader("SOME3").getValue(mds));

        // Neither constant needs any entry in mds. The whole string, spaces included, must come
        // back unchanged.
        assertEquals("Constant with spaces", headerSpecsBuilder.getHeaderSpecifications().get("test_cond").getHeader("C_SPACE").getValue(mds));
        assertEquals("Vera C. Rubin Observatory", headerSpecsBuilder.getHeaderSpecifications().get("test_cond").getHeader("TELESCOP").getValue(mds));

    }

    /**
     * Checks that test_cond marks exactly ND_FILT, PD_SER and SOME3 as required, with no others
     * and none repeated.
     */
    @Test
    public void testRequiredHeaders() {
        FitsHeadersSpecificationsBuilder headerSpecsBuilder = new FitsHeadersSpecificationsBuilder();
        headerSpecsBuilder.addSpecFile("primary");
        headerSpecsBuilder.addSpecFile("extended");
        headerSpecsBuilder.addSpecFile("test_cond");
        HeaderSpecification spec = headerSpecsBuilder.getHeaderSpecifications().get("test_cond");
        Collection<HeaderSpecification.HeaderLine> required = spec.getRequiredHeaders();
        assertEquals(3, required.size());
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size, and
        // remove on it would throw UnsupportedOperationException.
        List<String> requiredEntries = new ArrayList<>(Arrays.asList("ND_FILT", "PD_SER", "SOME3"));
        for (HeaderSpecification.HeaderLine l : required) {
            // remove returns false for a keyword that is not expected or was already matched, so
            // an extra line or a duplicate fails here.
            assertTrue(requiredEntries.remove(l.getKeyword()));
        }
        // Confirms that each of the three expected keywords was matched once.
        assertEquals(0, requiredEntries.size());
    }

    /**
     * Loads only the replacement spec and fills metadata for every key its lines read. It then
     * checks the line count, the total evaluation time, and the values of Float and Integer
     * expression lines.
     */
    @Test
    public void testCompilingHeaders() {
        FitsHeadersSpecificationsBuilder headerSpecsBuilder = new FitsHeadersSpecificationsBuilder();
        headerSpecsBuilder.addSpecFile("replacement");
    
        MetaDataSet mds = new MetaDataSet();
        // CCD, RAFT and REB hold the same S22, R22 and Reb2 that appear as segments in the
        // path-like keys below.
        mds.addMetaData("", "CCD", "S22");
        mds.addMetaData("", "RAFT", "R22");
        mds.addMetaData("", "REB", "Reb2");
        mds.addMetaData("", "focal-plane/R22/Reb2/sequencerFile", "someString");
        mds.addMetaData("", "focal-plane/R22/Reb2/sequencerChecksum", "someString");
        mds.addMetaData("", "focal-plane/R22/Reb2/S22/name", "someString");
        mds.addMetaData("", "focal-plane/R22/Reb2/name", "someString");
        mds.addMetaData("", "focal-plane/R22/name", "someString");
        // Numeric data is given as strings ("1.234"), Integers (1234) and Doubles (1.234). The
        // expression checks below must therefore get the same number from any of these forms.
        mds.addMetaData("", "DarkTime", "1.234");
        mds.addMetaData("", "ImageName", "someString");
        mds.addMetaData("", "ImageSource", "someString");
        mds.addMetaData("", "ImageController", "someString");
        mds.addMetaData("", "ImageDate", "someString");
        mds.addMetaData("", "ImageNumber", 1234);
        mds.addMetaData("", "focal-plane/R22/Reb2/CCDtemp0", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/S22/Temp", "1.234");
        mds.addMetaData("", "TestSeqNum", 1234);
        mds.addMetaData("", "ccob/tempLed1", "1.234");
        mds.addMetaData("", "ccob/tempLed2", "1.234");
        mds.addMetaData("", "ccob/tempSphere", "1.234");
        mds.addMetaData("", "ccob/tempBrd", "1.234");
        mds.addMetaData("", "CCOBLED", "someString");
        mds.addMetaData("", "CCOBCURR", "1.234");
        mds.addMetaData("", "CCOBADC", "1.234");
        mds.addMetaData("", "bot-motorplatform/LampStatus/xcam", "1.234");
        mds.addMetaData("", "bot-motorplatform/LampStatus/ycam", "1.234");
        mds.addMetaData("", "bot-motorplatform/LampStatus/xbot", "1.234");
        mds.addMetaData("", "bot-motorplatform/LampStatus/ybot", "1.234");
        mds.addMetaData("", "bot-bench/ColorFWheel/filterName", "someString");
        mds.addMetaData("", "bot-bench/NeutralFWheel/filterName", "someString");
        mds.addMetaData("", "ExposureTime2", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/Temp1", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/Temp2", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/Temp3", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/Temp4", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/Temp5", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/Temp6", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/Atemp0U", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/Atemp0L", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/DigPS_V", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/DigPS_I", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/AnaPS_V", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/AnaPS_I", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/ClkHPS_V", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/ClkHPS_I", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/ODPS_V", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/ODPS_I", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/HtrPS_V", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/HtrPS_I", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/CKPSH_V", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/CKS_V", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/SCKU_V", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/SCKL_V", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/RG_V", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/RGU_V", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/RGL_V", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/CKP0V", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/CKS0V", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/RG0V", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/OD0V", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/OG0V", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/RD0V", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/GD0V", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/OD0I", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/Bias0/gdP", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/Bias0/gd", 1234);
        mds.addMetaData("", "focal-plane/R22/Reb2/Bias0/rdP", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/Bias0/rd", 1234);
        mds.addMetaData("", "focal-plane/R22/Reb2/Bias0/ogP", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/Bias0/og", 1234);
        mds.addMetaData("", "focal-plane/R22/Reb2/Bias0/odP", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/Bias0/od", 1234);
        mds.addMetaData("", "focal-plane/R22/Reb2/Bias0/csGateP", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/Bias0/csGate", "1234");
        mds.addMetaData("", "focal-plane/R22/Reb2/ASPIC0/rc", "1234");
        mds.addMetaData("", "focal-plane/R22/Reb2/ASPIC1/rc", "1234");
        mds.addMetaData("", "focal-plane/R22/Reb2/ASPIC0/gain", "1234");
        mds.addMetaData("", "focal-plane/R22/Reb2/ASPIC1/gain", "1234");
        mds.addMetaData("", "focal-plane/R22/Reb2/ASPIC0/clamp", 1234);
        mds.addMetaData("", "focal-plane/R22/Reb2/ASPIC1/clamp", 1234);
        mds.addMetaData("", "focal-plane/R22/Reb2/ASPIC0/af1", 1234);
        mds.addMetaData("", "focal-plane/R22/Reb2/ASPIC1/af1", 1234);
        mds.addMetaData("", "focal-plane/R22/Reb2/DAC/sclkLowP", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/DAC/sclkLow", 1234);
        mds.addMetaData("", "focal-plane/R22/Reb2/DAC/sclkHighP", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/DAC/sclkHigh", 1234);
        mds.addMetaData("", "focal-plane/R22/Reb2/DAC/pclkLowP", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/DAC/pclkLow", 1234);
        // A Double here, while the neighbouring entries pass the same number as a String.
        mds.addMetaData("", "focal-plane/R22/Reb2/DAC/pclkHighP", 1.234);
        mds.addMetaData("", "focal-plane/R22/Reb2/DAC/pclkHigh", "1234");
        mds.addMetaData("", "focal-plane/R22/Reb2/DAC/rgLowP", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/DAC/rgLow", "1234");
        mds.addMetaData("", "focal-plane/R22/Reb2/DAC/rgHighP", "1.234");
        mds.addMetaData("", "focal-plane/R22/Reb2/DAC/rgHigh", "1234");
        mds.addMetaData("", "focal-plane/R22/Reb2/HVBiasState", "someString");
        mds.addMetaData("", "rebpower/R22/Reb2/Power", 1.234);
        // Longer values such as 1.2343453 still pass the Float check below only if formatDouble
        // rounds them to 1.234 under that line's format.
        mds.addMetaData("", "rebpower/R22/Reb2/digital/VbefLDO", 1.2343453);
        mds.addMetaData("", "rebpower/R22/Reb2/digital/IbefLDO", 1.234);
        mds.addMetaData("", "rebpower/R22/Reb2/digital/VaftLDO", 1.234);
        mds.addMetaData("", "rebpower/R22/Reb2/digital/IaftLDO", "1.234");
        mds.addMetaData("", "rebpower/R22/Reb2/digital/VaftSwch", "1.234");
        mds.addMetaData("", "rebpower/R22/Reb2/analog/VbefLDO", "1.234247575");
        mds.addMetaData("", "rebpower/R22/Reb2/analog/IbefLDO", "1.234");
        mds.addMetaData("", "rebpower/R22/Reb2/analog/VaftLDO", "1.234");
        mds.addMetaData("", "rebpower/R22/Reb2/analog/IaftLDO", 1.234);
        mds.addMetaData("", "rebpower/R22/Reb2/analog/VaftSwch", 1.234);
        mds.addMetaData("", "rebpower/R22/Reb2/OD/VbefLDO", 1.23411111);
        mds.addMetaData("", "rebpower/R22/Reb2/OD/IbefLDO", 1.234);
        mds.addMetaData("", "rebpower/R22/Reb2/OD/VaftLDO", 1.234);
        mds.addMetaData("", "rebpower/R22/Reb2/OD/VaftLDO2", 1.234);
        mds.addMetaData("", "rebpower/R22/Reb2/OD/IaftLDO", 1.234);
        mds.addMetaData("", "rebpower/R22/Reb2/OD/VaftSwch", 1.234);
        mds.addMetaData("", "rebpower/R22/Reb2/clockhi/VbefLDO", 1.23443535);
        mds.addMetaData("", "rebpower/R22/Reb2/clockhi/IbefLDO", "1.234");
        mds.addMetaData("", "rebpower/R22/Reb2/clockhi/VaftLDO", "1.234");
        mds.addMetaData("", "rebpower/R22/Reb2/clockhi/IaftLDO", "1.234");
        mds.addMetaData("", "rebpower/R22/Reb2/clockhi/VaftSwch", "1.234");
        mds.addMetaData("", "rebpower/R22/Reb2/clocklo/VbefLDO", "1.23424644");
        mds.addMetaData("", "rebpower/R22/Reb2/clocklo/VaftLDO", "1.234");
        mds.addMetaData("", "rebpower/R22/Reb2/clocklo/IbefLDO", "1.234");
        mds.addMetaData("", "rebpower/R22/Reb2/clocklo/VaftSwch", "1.234");
        mds.addMetaData("", "rebpower/R22/Reb2/clocklo/VaftLDO2", "1.234");
        mds.addMetaData("", "rebpower/R22/Reb2/clocklo/IaftLDO", 1.234);
        mds.addMetaData("", "rebpower/R22/Reb2/heater/VbefLDO", 1.2341988);
        mds.addMetaData("", "rebpower/R22/Reb2/heater/IbefLDO", 1.234);
        mds.addMetaData("", "rebpower/R22/Reb2/heater/VaftLDO", 1.234);
        mds.addMetaData("", "rebpower/R22/Reb2/heater/IaftLDO", 1.234);
        mds.addMetaData("", "rebpower/R22/Reb2/heater/VaftSwch", 1.234);
        mds.addMetaData("", "rebpower/R22/Reb2/hvbias/VbefSwch", 1.234);
        mds.addMetaData("", "rebpower/R22/Reb2/hvbias/IbefSwch", 1.234);

        Collection<HeaderSpecification.HeaderLine> lines = headerSpecsBuilder.getHeaderSpecifications().get("replacement").getHeaders();
        // The replacement spec is expected to hold 131 lines. Adding or removing a line in that
        // file requires changing this count.
        assertEquals(131, lines.size());

        // Wall-clock time with millisecond resolution, so this is a coarse bound and can vary with
        // machine load. Each line is evaluated once and the results are thrown away.
        long start = System.currentTimeMillis();
        for (HeaderSpecification.HeaderLine line : lines) {
            line.getValue(mds);
        }
        long delta1 = System.currentTimeMillis() - start;
        // Evaluating all of the expressions should take less than 25 msec
        assertTrue(delta1 < 25);

        // The second pass checks values only for expression lines of Float or Integer type. Other
        // lines are evaluated in the timing loop but not compared.
        for (HeaderSpecification.HeaderLine line : lines) {
            HeaderSpecification.DataType type = line.getDataType();
            if (line.isExpression()) {
                if (type == HeaderSpecification.DataType.Float) {
                    // This is the double form of assertEquals with a delta of 0, so the formatted
                    // value must equal 1.234 exactly. For example, 1.2341988 only passes if the
                    // line's format cuts it to three decimals.
                    assertEquals(line.getKeyword(),
                            HeaderWriter.formatDouble(((Number) line.getValue(mds)).doubleValue(), line), 1.234, 0d);
                } else if (type == HeaderSpecification.DataType.Integer) {
                    // Boxed like the SOME checks above, so an Integer-typed expression must return
                    // an Integer equal to 1234.
                    assertEquals(line.getKeyword(), line.getValue(mds), 1234);
                }
            }
        }

    }

    /**
     * Compares the values of four lines when their metadata is absent and when it is present, with
     * all four spec files loaded into one builder.
     */
    @Test
    public void testDefaultValues() {
        FitsHeadersSpecificationsBuilder headerSpecsBuilder = new FitsHeadersSpecificationsBuilder();
        headerSpecsBuilder.addSpecFile("primary");
        headerSpecsBuilder.addSpecFile("extended");
        headerSpecsBuilder.addSpecFile("test_cond");
        headerSpecsBuilder.addSpecFile("replacement");
    
        // Holds only the three identifiers, and none of the keys that TESTTYPE, IMGTYPE, SEQFILE
        // and SEQCKSUM read.
        MetaDataSet emptyMDS = new MetaDataSet();
        emptyMDS.addMetaData("", "CCD", "S22");
        emptyMDS.addMetaData("", "RAFT", "R22");
        emptyMDS.addMetaData("", "REB", "Reb2");
        // With the source key missing, each of these lines yields the string "Undefined" rather
        // than null or an exception.
        assertEquals("Undefined", headerSpecsBuilder.getHeaderSpecifications().get("primary").getHeader("TESTTYPE").getValue(emptyMDS));
        assertEquals("Undefined", headerSpecsBuilder.getHeaderSpecifications().get("primary").getHeader("IMGTYPE").getValue(emptyMDS));
        assertEquals("Undefined", headerSpecsBuilder.getHeaderSpecifications().get("replacement").getHeader("SEQFILE").getValue(emptyMDS));
        assertEquals("Undefined", headerSpecsBuilder.getHeaderSpecifications().get("replacement").getHeader("SEQCKSUM").getValue(emptyMDS));

        // The same identifiers plus the keys the four lines read. The two path keys contain R22
        // and Reb2, matching RAFT and REB.
        MetaDataSet mds = new MetaDataSet();
        mds.addMetaData("", "TestType", "EO");
        mds.addMetaData("", "ImageType", "Bias");
        mds.addMetaData("", "CCD", "S22");
        mds.addMetaData("", "RAFT", "R22");
        mds.addMetaData("", "REB", "Reb2");
        mds.addMetaData("", "focal-plane/R22/Reb2/sequencerFile", "someString");
        mds.addMetaData("", "focal-plane/R22/Reb2/sequencerChecksum", "someOtherString");

        // With the keys present, each line returns the stored string in place of "Undefined". The
        // two sequencer lines get different values, which shows each reads its own key.
        assertEquals("EO", headerSpecsBuilder.getHeaderSpecifications().get("primary").getHeader("TESTTYPE").getValue(mds));
        assertEquals("Bias", headerSpecsBuilder.getHeaderSpecifications().get("primary").getHeader("IMGTYPE").getValue(mds));
        assertEquals("someString", headerSpecsBuilder.getHeaderSpecifications().get("replacement").getHeader("SEQFILE").getValue(mds));
        assertEquals("someOtherString", headerSpecsBuilder.getHeaderSpecifications().get("replacement").getHeader("SEQCKSUM").getValue(mds));

    }
}
