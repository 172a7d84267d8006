/*
 * Pins down how Present, Absent and Optionals compare and fall back to defaults, with
 * Present(null) kept apart from Absent.
 */
package com.calravik.retail.android.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The rules of Optional that callers rely on: PhoneStateReporter compares the optionals read from
 * settings with equals, and the readers of settings fall back to their defaults.
 */
public class OptionalTest {

	@Test
	public void optionalsAreEqualByValueAndAbsentOnesAlike() {
		// Not one of the cached Integers, so the values are two instances, as a read setting and a
		// version found on the device are.
		assertEquals(new Present<>(12451000), Optionals.of(12451000));
		assertEquals(Absent.<Integer>instance(), Absent.<Integer>instance());
		// A stored NULL reads back as Present(null): equal to itself, not to a missing setting.
		assertEquals(new Present<String>(null), new Present<String>(null));
		// Checked in both directions, since equals must agree whichever side is Present and
		// whichever is Absent.
		assertNotEquals(new Present<String>(null), Absent.<String>instance());
		assertNotEquals(Absent.<String>instance(), new Present<String>(null));
		// Present compares its contents, so neighbouring values differ.
		assertNotEquals(new Present<>(12451000), new Present<>(12451001));
	}

	@Test
	public void onlyAnAbsentValueFallsBackToTheDefault() {
		// or and getOrElse give the default only for an absent value. fromNullable(null) is
		// absent, and fromNullable of a string is present.
		assertEquals(Integer.valueOf(100), Absent.<Integer>instance().or(100));
		assertEquals("eSave", Optionals.<String>fromNullable(null).getOrElse("eSave"));
		assertEquals("Offers", Optionals.fromNullable("Offers").getOrElse("eSave"));
		// A stored NULL keeps its null: LocationCodec.decode takes the null that orElse("") hands it.
		assertNull(new Present<String>(null).orElse(""));
	}
}
