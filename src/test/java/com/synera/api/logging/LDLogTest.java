package com.synera.api.logging;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LDLogTest {

	@After
	public void tearDown() {
		LDLog.FORCE_DISABLE_UNDER_INFO_LOG = false;
	}

	/** Logs a message at each level under the tag "t"; returns the levels that reached Log. */
	private static List<Integer> logEachLevel() {
		for (int level = LDLog.LEVEL_VERBOSE; level <= LDLog.LEVEL_ERROR; level++)
			LDLog.log(level, "t", "message " + level);
		return ShadowLog.getLogsForTag("t").stream().map(item -> item.type).collect(Collectors.toList());
	}

	@Test
	public void eachLevelReachesLogAtItsOwnLevel() {
		assertEquals(Arrays.asList(Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR), logEachLevel());
		assertEquals("message 3", ShadowLog.getLogsForTag("t").get(2).msg);
	}

	@Test
	public void forceDisableSilencesOnlyTheLevelsBelowWarn() {
		LDLog.FORCE_DISABLE_UNDER_INFO_LOG = true;
		assertEquals(Arrays.asList(Log.WARN, Log.ERROR), logEachLevel());
	}

	@Test
	public void nullMessageIsAWarningUnderTheTagLog() {
		LDLog.log(LDLog.LEVEL_ERROR, "t", null);
		assertEquals(0, ShadowLog.getLogsForTag("t").size());
		assertEquals(Log.WARN, ShadowLog.getLogsForTag("Log").get(0).type);
	}

}
