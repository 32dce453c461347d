package app.planb.vpn.desktop

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SingleInstanceTest {
    @Test
    fun `a second start asks the first to show its window and gives up`() {
        assertTrue(SingleInstance.acquire())
        val raised = SingleInstance.raise.intValue
        assertFalse(SingleInstance.acquire())
        waitFor { SingleInstance.raise.intValue == raised + 1 }
    }
}
