/*
 * Checks that turning a UTC instant into Copenhagen local time adds the offset in force on that
 * day, one hour in January and two in July, and that getUTCDateByLocalized turns each result back
 * into the same instant.
 */
package dk.tallazo.coop.generic.core.rlz;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The date helpers of the core's Utils. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void localizedDateTakesTheOffsetAtThatDate() {
		TimeZone given = TimeZone.getDefault();
		// The default zone is set for the whole JVM, so the finally block puts the earlier zone
		// back for any later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Copenhagen"));
		try {
			// 10:00 UTC on 15 January and on 15 July 2012: 11:00 and 12:00 in Copenhagen.
			Date winter = new Date(1326621600000L), summer = new Date(1342346400000L);
			assertEquals(winter.getTime() + 3600000, Utils.getLocalizedDate(winter).getTime());
			assertEquals(summer.getTime() + 7200000, Utils.getLocalizedDate(summer).getTime());
			// The round trip must give back exactly the starting Date; a conversion that used one
			// fixed offset would fail here for one of the two seasons.
			assertEquals(winter, Utils.getUTCDateByLocalized(Utils.getLocalizedDate(winter)));
			assertEquals(summer, Utils.getUTCDateByLocalized(Utils.getLocalizedDate(summer)));
		} finally {
			TimeZone.setDefault(given);
		}
	}
}
