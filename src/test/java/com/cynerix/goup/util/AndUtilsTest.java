/*
 * Checks AndUtils date handling in a given time zone, its unit and pace conversions, and
 * DataConversion's byte decoding together with the packet HeartRateSettings builds. Dates are cut
 * and shifted in New York time, while their stored text reads as UTC.
 */
package com.cynerix.goup.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cynerix.goup.model.HeartRateSettings;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class AndUtilsTest {

	/**
	 * New York uses daylight saving time, so the 8 March 2015 switch is a real short day here.
	 */
	private static final TimeZone NY = TimeZone.getTimeZone("America/New_York");

	@Test
	public void daysAreCutAndCountedInTheAppZoneAndStoredAsSortableText() {
		Date morning = AndUtils.getDateByInt(2015, 3, 10, 7, 15, 30, NY);
		Date day = AndUtils.getNormalizedDate(morning, NY);
		// Normalizing drops the New York time of day, so 07:15:30 becomes midnight; at UTC-4 that
		// midnight is 04:00 UTC, the stored text below.
		assertEquals(AndUtils.getDateByInt(2015, 3, 10, NY), day);
		// the database keeps UTC text; it reads back as the same instant
		assertEquals("2015-03-10 04:00:00", AndUtils.stringFromDate(day));
		assertEquals(day, AndUtils.dateFromString("2015-03-10 04:00:00"));
		assertEquals(AndUtils.getDateByInt(2015, 3, 1, NY), AndUtils.getNormalizedMonth(morning, NY));
		// 8/3/15 has 23 hours there: the next day is still one day on
		Date dstDay = AndUtils.getDateByInt(2015, 3, 8, NY);
		Date next = AndUtils.getDateOffsetDay(dstDay, 1, NY);
		assertEquals(AndUtils.getDateByInt(2015, 3, 9, NY), next);
		// Clocks jump from 02:00 to 03:00 that night, so one day on must not mean 24 hours on.
		assertEquals(23 * 3600 * 1000L, next.getTime() - dstDay.getTime());
		// Plain truncating division of 23 hours by 24 would give 0, so daysBetween must allow for
		// the short day.
		assertEquals(1, AndUtils.daysBetween(dstDay, next));
		assertEquals(7, AndUtils.daysBetween(AndUtils.getDateOffsetDay(day, -7, NY), day));
		// Adding one month to 31 January clamps to 28 February, as 2015 is not a leap year.
		assertEquals(AndUtils.getDateByInt(2015, 2, 28, NY),
				AndUtils.getDateOffsetMonth(AndUtils.getDateByInt(2015, 1, 31, NY), 1, NY));
		// The year comes back as two digits: 2015 gives 15.
		assertArrayEquals(new int[] { 15, 3, 10, 7, 15, 30 }, AndUtils.timeArrayByDate(morning, NY));
		// 5110 seconds are 1 hour (3600), 25 minutes (1500) and 10 seconds.
		assertArrayEquals(new int[] { 1, 25, 10 }, AndUtils.timesFromTimeInterval(5110));
	}

	@Test
	public void unitsConvertBothWays() {
		assertEquals(1.0f, AndUtils.kmCovertToMile(1.609344f), 1e-5f);
		assertEquals(8.04672f, AndUtils.mileCovertToKm(5), 1e-4f);
		assertEquals(3.10686f, AndUtils.mCovertToMile(5000), 1e-4f);
		assertEquals(154.32f, AndUtils.kgCovertToLb(70), 0.01f);
		assertEquals(70f, AndUtils.lbCovertToKG(AndUtils.kgCovertToLb(70)), 1e-4f);
		assertEquals(177.8f, AndUtils.inchConvertToCM(70), 1e-3f);
		assertEquals(70f, AndUtils.cmCovertToInch(177.8f), 1e-4f);
		// Pace is 60 divided by speed: 60 / 12 = 5; zero speed gives 0, not infinity.
		assertEquals(5.0f, AndUtils.paceFromSpeed(12), 1e-6f);
		assertEquals(0.0f, AndUtils.paceFromSpeed(0), 0);
		assertEquals(12.0f, AndUtils.speedFromPace(5), 1e-6f);
	}

	@Test
	public void packetsAreLowerCaseHexLittleEndianAndZonesMakeTheShrzPacket() {
		byte[] packet = { 0x00, 0x0a, (byte) 0xfa, (byte) 0xff };
		assertEquals("00 0a fa ff ", AndUtils.stringFromBytes(packet));
		// Bytes are passed least significant first: 0x34, 0x12 give 0x1234.
		assertEquals(0x1234, DataConversion.getUnsigned_Data((byte) 0x34, (byte) 0x12));
		// The high byte 0xfa stays unsigned rather than making the value negative.
		assertEquals(0xfa0a00, DataConversion.getUnsigned_Data(packet[0], packet[1], packet[2]));
		assertEquals(0x12345678, DataConversion.getUnsigned_Data((byte) 0x78, (byte) 0x56, (byte) 0x34, (byte) 0x12));
		assertEquals(255, DataConversion.getUnsignedByte((byte) 0xff));

		HeartRateSettings zones = new HeartRateSettings(90, 110, 110, 130, 130, 150, 1);
		assertEquals(130, zones.getCurrentMax());
		// Twenty bytes: four header bytes, then 01 from the last argument, then the six bounds in
		// hex (90 = 5a, 110 = 6e, 130 = 82, 150 = 96), then nine zero bytes.
		assertEquals("53 48 52 5a 01 5a 6e 6e 82 82 96 00 00 00 00 00 00 00 00 00 ",
				AndUtils.stringFromBytes(zones.toBle()));
	}
}
