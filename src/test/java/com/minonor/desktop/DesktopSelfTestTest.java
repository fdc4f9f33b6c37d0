package com.minonor.desktop;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DesktopSelfTestTest {
    @Test
    void selfTestPassesOnTheBuiltRuntime() {
        assertEquals(0, DesktopSelfTest.run());
    }
}
