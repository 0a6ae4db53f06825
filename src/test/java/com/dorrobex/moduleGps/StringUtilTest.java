/*
 * Checks StringUtil's byte round trip: JSON holding Chinese and accented letters survives toBytes
 * then getJsonObject unchanged, and bytes that are not JSON give null.
 */
package com.dorrobex.moduleGps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringUtilTest {
    @Test
    public void jsonWithNonAsciiTextGoesThroughUtf8BytesUnchanged() throws Exception {
        String text = "{\"name\":\"定位 Zürich\"}";

        assertEquals("定位 Zürich", StringUtil.getJsonObject(StringUtil.toBytes(text)).getString("name"));
    }

    @Test
    public void bytesThatAreNotJsonGiveNull() {
        assertNull(StringUtil.getJsonObject(StringUtil.toBytes("gpio 5")));
    }
}
