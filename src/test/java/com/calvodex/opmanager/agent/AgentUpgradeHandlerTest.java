/*
 * Tests AgentUpgradeHandler, which finds agents on older versions and offers upgrades to at most
 * AGENT_UPGRADE_BATCH_SIZE of them at a time. restart shuts down the singleton so that getInstance
 * builds a new handler, which queries AgentObject again and applies the current batch size and
 * isZipUpdated flag. After each test the system properties are restored and the static flag is
 * reset.
 */
package com.calvodex.opmanager.agent;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class AgentUpgradeHandlerTest {

    private final Properties props = (Properties) System.getProperties().clone();

    @After
    public void restore() {
        System.setProperties(props);
        // isZipUpdated is static, so it is reset to keep it from carrying over into the next test.
        AgentUpgradeHandler.isZipUpdated = false;
    }

    /** A fresh handler, as after a restart: pending agents are queried again. */
    private static AgentUpgradeHandler restart(String batchSize, boolean zipUpdated) {
        // Set before the new handler is obtained, because the tests expect that handler to use
        // this size.
        System.setProperty("AGENT_UPGRADE_BATCH_SIZE", batchSize);
        AgentUpgradeHandler.isZipUpdated = zipUpdated;
        AgentUpgradeHandler.getInstance().shutDown();
        return AgentUpgradeHandler.getInstance();
    }

    @Test
    public void agentsOnOlderVersionsAreUpgradedOneBatchAtATime() throws Exception {
        // Agents 101 and 102 on 12.7.0 are pending; agent 103 on 12.8.100 is not offered an
        // upgrade.
        TestData.sql("INSERT INTO AgentObject (AGENTKEY, OS, AGENT_VERSION) VALUES (101, 'Windows 10', '12.7.0'),"
                + " (102, 'Linux', '12.7.0'), (103, 'Windows 11', '12.8.100')");
        AgentUpgradeHandler upgrades = restart("1", true);

        assertTrue(upgrades.getUpgradeAgentVector().containsAll(List.of("101", "102")));
        assertFalse(upgrades.checkForUpgrade("103"));
        // With a batch of 1, agent 101 takes the slot and keeps getting true; agent 102 is refused
        // until 101's entry is removed.
        assertTrue(upgrades.checkForUpgrade("101"));
        assertTrue(upgrades.checkForUpgrade("101"));
        assertFalse(upgrades.checkForUpgrade("102"));

        upgrades.removeUpgradeEntry("101");

        assertTrue(upgrades.checkForUpgrade("102"));
    }

    @Test
    public void nothingIsOfferedBeforeTheDownloadIsUpdatedUnlessZipCheckIsSkipped() throws Exception {
        TestData.sql("INSERT INTO AgentObject (AGENTKEY, OS, AGENT_VERSION) VALUES (201, 'Linux', '12.0.0')");
        AgentUpgradeHandler upgrades = restart("5", false);

        // Because the download is not updated, a forced request is refused; the request that skips
        // the zip check is accepted.
        assertFalse(upgrades.checkForUpgrade("201", false, true));
        assertTrue(upgrades.checkForUpgrade("201", true, false));
    }

    @Test
    public void forcedUpgradeTakesAFreeSlotButAFullBatchRefusesIt() {
        AgentUpgradeHandler upgrades = restart("1", true);

        // Agent 301 is not pending, so it is offered only when forced; the forced 302 then finds
        // the single slot already taken.
        assertFalse(upgrades.checkForUpgrade("301", false, false));
        assertTrue(upgrades.checkForUpgrade("301", false, true));
        assertFalse(upgrades.checkForUpgrade("302", false, true));
    }

    @Test
    public void shutDownDropsTheBatchAndTheNextHandlerQueriesAgain() throws Exception {
        AgentUpgradeHandler old = restart("5", true);
        assertTrue(old.checkForUpgrade("401", false, true));
        TestData.sql("INSERT INTO AgentObject (AGENTKEY, OS, AGENT_VERSION) VALUES (402, 'Windows Server 2022', '12.0.0')");

        old.shutDown();

        // After shutDown the old handler refuses even the agent it had accepted.
        assertFalse(old.checkForUpgrade("401", false, true));
        // The new handler sees 402, which was inserted after the old handler was created.
        assertTrue(AgentUpgradeHandler.getInstance().getUpgradeAgentVector().contains("402"));
    }

    @Test
    public void meInfraAgentIsForcedWhenItsDotlessVersionDiffers() {
        AgentUpgradeHandler upgrades = restart("5", false);
        // 128100 is 12.8.100 without dots, the version treated elsewhere as current; 128099
        // differs, so an upgrade is forced even though isZipUpdated is false.
        assertFalse(upgrades.checkForMEInfraAgentUpgrade("501", "128100"));
        assertTrue(upgrades.checkForMEInfraAgentUpgrade("502", "128099"));
    }
}
