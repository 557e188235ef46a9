/*
 * Checks that a millisecond count formats as minutes:seconds below an hour and as
 * hours:minutes:seconds from an hour on.
 */
package com.privinor.ostnaruto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest
{
	@Test
	public void minutesAndSecondsBelowAnHourHoursFromAnHour()
	{
		assertEquals("0:00", TimeFormatter.format(0));
		// 65999 ms is 65 whole seconds once the leftover 999 ms are dropped, so it reads 1:05.
		assertEquals("1:05", TimeFormatter.format(65999));
		assertEquals("59:59", TimeFormatter.format(3599000));
		assertEquals("1:00:00", TimeFormatter.format(3600000));
		assertEquals("10:01:02", TimeFormatter.format(36062000));
	}
}
