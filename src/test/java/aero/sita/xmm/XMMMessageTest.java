/*
 * Exercises XMMMessage as a cursor over one reply text: parse methods return the run they read and
 * advance the cursor, skip methods only advance it, and move methods set it directly. Many checks
 * pair a strict call, which must throw XMMMappingException and leave the cursor where it was, with
 * the same call given a true flag, which instead returns null or does nothing. Restore points save
 * and return cursor positions. The static padding, trimming, date and time helpers are tested
 * apart from any message.
 */
package aero.sita.xmm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import aero.sita.xmm.exceptions.XMMMappingException;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * XMMMessage as a handler uses it on a reply text.
 */
public class XMMMessageTest {

	/**
	 * Asserts that the call throws and leaves the cursor where it was.
	 */
	private static void failsInPlace(XMMMessage message, Executable call) {
		// Reading the position before the call lets a failing parse that had already moved the
		// cursor part way show up as a mismatch.
		int before = message.getCurrentCursorPosition();
		assertThrows(XMMMappingException.class, call);
		assertEquals(before, message.getCurrentCursorPosition());
	}

	@Test
	void aHandlerParsesAReplyText() throws Exception {
		// Each call starts where the previous one stopped, so the order of calls is the layout of
		// the reply: two letters, four digits, a space, a day and month, one space, then the rest
		// of the line.
		XMMMessage reply = new XMMMessage("BA0123 12DEC LHRJFK\r\nSEAT 12A  OK");
		assertEquals("BA", reply.parseAlphaCharacters(2));
		assertEquals("0123", reply.parseNumericCharacters(4));
		// Only one space follows the flight number, so the cursor lands on the first digit of the
		// day, which the anchored regex needs.
		reply.skipWhitespace();
		assertEquals("12DEC", reply.parseCharacters("^[0-9]{2}[A-Z]{3}"));
		reply.skipWhitespace(1);
		assertEquals("LHRJFK", reply.parseRestOfLine());
		// As the skip test shows, the true flag means that when no break is at the cursor the call
		// neither throws nor moves.
		reply.skipCarriageReturn(true);
		assertEquals("SEAT", reply.parseCharactersUntil(" "));
		reply.skipCharacters(" ");
		assertEquals("12A", reply.parseAlphaNumericCharacters());
		reply.skipWhitespace();
		// With no count, parseAnyCharacter takes everything that is left, here the two characters
		// after the double space.
		assertEquals("OK", reply.parseAnyCharacter());
		assertEquals("", reply.getRemainingTextToParse());
		// Once the whole text has been consumed, getParsedData gives back all of it.
		assertEquals("BA0123 12DEC LHRJFK\r\nSEAT 12A  OK", reply.getParsedData());
	}

	@Test
	void parseMethodsTakeCountedOrGreedyRunsAndFailInPlace() throws Exception {
		// Counted forms take exactly that many characters; forms without a count take the longest
		// run of the class, stopping at the first character outside it.
		XMMMessage m = new XMMMessage("ABCD1234");
		assertEquals("ABC", m.parseAlphaCharacters(3));
		assertEquals("D", m.parseAlphaCharacters());
		// Greedy forms need at least one matching character; the cursor sits on a digit here, so
		// the alpha run is empty and the call fails.
		failsInPlace(m, () -> m.parseAlphaCharacters());
		// The true flag turns that failure into a null result.
		assertNull(m.parseAlphaCharacters(true));
		assertEquals("12", m.parseNumericCharacters(2));
		// Only two digits remain after position 6, so a count of 3 cannot be met and the cursor
		// stays at 6.
		failsInPlace(m, () -> m.parseNumericCharacters(3));
		assertNull(m.parseNumericCharacters(3, true));
		assertEquals(6, m.getCurrentCursorPosition());
		// A negative count is refused like a short run.
		failsInPlace(m, () -> m.parseNumericCharacters(-1));
		assertEquals("34", m.parseNumericCharacters());
		failsInPlace(m, () -> m.parseNumericCharacters());

		XMMMessage a = new XMMMessage("AB12 c3\tx-");
		// A count of 0 acts like no count: the run stops at the space after "AB12".
		assertEquals("AB12", a.parseAlphaNumericCharacters(0, false));
		failsInPlace(a, () -> a.parseAlphaNumericCharacters(1));
		assertNull(a.parseAlphaNumericCharacters(1, true));
		// the regex form takes spaces but not tabs
		assertEquals(" c3", a.parseAlphaNumericSpaceCharacters());
		// The cursor is on the tab, which this form does not accept.
		failsInPlace(a, () -> a.parseAlphaNumericSpaceCharacters(2));
		assertNull(a.parseAlphaNumericSpaceCharacters(true));
		// the scanning forms take tabs as spaces
		assertEquals("\tx", a.parseAlphaSpaceCharacters());
		failsInPlace(a, () -> a.parseAlphaSpaceCharacters(1));
		// The scan stopped at '-', since it is neither a letter nor a space.
		assertEquals("-", a.parseAnyCharacter(1));
		failsInPlace(a, () -> a.parseAnyCharacter());
		assertNull(a.parseAnyCharacter(true));

		XMMMessage n = new XMMMessage("1 2\t3X\nYZ");
		// Tabs count as spaces here too, so the greedy call that follows takes "\t3" and stops at
		// 'X'.
		assertEquals("1 2", n.parseNumericSpaceCharacters(3));
		assertEquals("\t3", n.parseNumericSpaceCharacters());
		assertNull(n.parseNumericSpaceCharacters(1, true));
		failsInPlace(n, () -> n.parseAnyCharacter(5));
		// Four characters remain, and any-character runs cross the line break; asking for five
		// fails in place.
		assertEquals("X\nYZ", n.parseAnyCharacter(4));

		XMMMessage r = new XMMMessage("abc123");
		// A pattern that does not compile is reported as XMMMappingException, not as a regex
		// exception.
		failsInPlace(r, () -> r.parseCharacters("[0-9"));
		// The anchored pattern has to match at the cursor, which is on 'a'.
		failsInPlace(r, () -> r.parseCharacters("^[0-9]+", false));
		// a regex without '^' skips ahead to its match
		assertEquals("123", r.parseCharacters("[0-9]+", true));
		assertEquals(6, r.getCurrentCursorPosition());
	}

	@Test
	void skipMethodsPassExactTextWhitespaceAndLineBreaks() throws Exception {
		// Positions: spaces at 2 to 4, 'C' at 5, '\r' at 7, '\n' at 8.
		XMMMessage m = new XMMMessage("AB   CD\r\nEF");
		failsInPlace(m, () -> m.skipCharacters("AC"));
		m.skipCharacters("AC", true);
		m.skipCharacters("AB");
		// Two of the three spaces are passed, leaving the cursor on the last space at 4.
		m.skipWhitespace(2);
		assertEquals(4, m.getCurrentCursorPosition());
		// Only one space remains before 'C', so a count of 2 fails without moving.
		failsInPlace(m, () -> m.skipWhitespace(2));
		m.skipWhitespace(2, true);
		// The greedy form passes the last space to reach 5; called again on 'C' it fails, because
		// it needs at least one whitespace character.
		m.skipWhitespace();
		failsInPlace(m, () -> m.skipWhitespace());
		m.skipWhitespace(true);
		// Nothing breaks the line at 'C'; the check at 5 below shows the tolerant forms left the
		// cursor there.
		failsInPlace(m, () -> m.skipCarriageReturn());
		m.skipCarriageReturn(true);
		assertEquals(5, m.getCurrentCursorPosition());
		m.skipCharactersUntil("\r");
		// Each call passes one break character: the first steps over '\r', the second over '\n',
		// leaving "EF".
		m.skipCarriageReturn();
		m.skipCarriageReturn();
		assertEquals("EF", m.getRemainingTextToParse());
		failsInPlace(m, () -> m.skipCharactersUntil("X"));
	}

	@Test
	void linesAndTextUntilAMarker() throws Exception {
		// Text of 11 characters: '*' at 3, breaks at 5 and 6.
		XMMMessage m = new XMMMessage("a.b*c\n\nlast");
		assertEquals("a.b", m.parseCharactersUntil("*"));
		// parseCharactersUntil stops before the marker without passing it, so a second call on the
		// same marker returns an empty string.
		assertEquals("", m.parseCharactersUntil("*"));
		failsInPlace(m, () -> m.parseCharactersUntil("?"));
		assertNull(m.parseCharactersUntil("?", true));
		// The run starts at the '*' left by the previous call.
		assertEquals("*c", m.parseRestOfLine());
		// an empty line gives an empty string and steps over its break
		assertEquals("", m.parseRestOfLine());
		assertEquals("last", m.parseRestOfLine());
		// The cursor ends one past the 11 characters of the text.
		assertEquals(12, m.getCurrentCursorPosition());
		assertEquals("a.b*c\n\nlast", m.getParsedData());
		// An empty message has no line to read, so the call throws.
		assertThrows(XMMMappingException.class, () -> new XMMMessage("").parseRestOfLine());
	}

	@Test
	void cursorMovesStayInsideTheMessage() throws Exception {
		XMMMessage m = new XMMMessage("AB\nCDEF\nG");
		// The text is 9 characters long; 9, the position after the last one, is the highest
		// allowed position.
		failsInPlace(m, () -> m.moveToCursorPosition(10));
		failsInPlace(m, () -> m.moveToCursorPosition(-1));
		m.moveToCursorPosition(9);
		// Going back from 9 by 9 reaches 0; one step more would be negative.
		m.moveCursorPositionBackward(9);
		failsInPlace(m, () -> m.moveCursorPositionBackward(1));
		failsInPlace(m, () -> m.moveCursorPositionForward(-1));
		m.moveCursorPositionForward(5);
		// The cursor at 5 is inside "CDEF", whose line starts at 3, just after the first break.
		m.moveCursorPositionToStartOfLine();
		assertEquals(3, m.getCurrentCursorPosition());
		// From 3 the next line begins after the break at 7, so only "G" remains.
		m.moveCursorPositionToNextLine();
		assertEquals("G", m.getRemainingTextToParse());
		failsInPlace(m, () -> m.moveCursorPositionToNextLine());
		// From 8, two steps would reach 10, past the end; one step reaches 9.
		failsInPlace(m, () -> m.moveCursorPositionForward(2));
		m.moveCursorPositionForward(1);
		m.moveCursorPositionToStartOfMessage();
		m.moveCursorPositionToStartOfLine();
		assertEquals(0, m.getCurrentCursorPosition());

		String longText = "x".repeat(70);
		// A 70-character text gives a preview exactly NUMBER_OF_CHARS_TO_DISPLAY long.
		assertEquals(XMMMessage.NUMBER_OF_CHARS_TO_DISPLAY, new XMMMessage(longText).getNextTextToParse().length());
	}

	@Test
	void restorePointsReturnTheCursor() throws Exception {
		XMMMessage m = new XMMMessage("0123456789");
		// Points stack up: one at 0, then one at 2.
		m.setRestorePoint();
		m.moveCursorPositionForward(2);
		m.setRestorePoint();
		m.moveCursorPositionForward(3);
		// reset returns to the latest point, 2, and removes it, so the point at 0 is the only one
		// left.
		m.reset();
		assertEquals(2, m.getCurrentCursorPosition());
		m.moveCursorPositionForward(3);
		// resetAll returns to the earliest point still held, 0.
		m.resetAll();
		assertEquals(0, m.getCurrentCursorPosition());
		m.moveCursorPositionForward(4);
		// commit drops every point, so each reset form and commitRestorePoint then throws without
		// moving the cursor from 4.
		m.commit();
		assertThrows(XMMMappingException.class, () -> m.resetAll());
		assertThrows(XMMMappingException.class, () -> m.reset());
		assertThrows(XMMMappingException.class, () -> m.commitRestorePoint());
		assertEquals(4, m.getCurrentCursorPosition());

		// a restore point used by reset() or dropped by commitRestorePoint() is gone for resetAll()
		XMMMessage used = new XMMMessage("0123456789");
		used.setRestorePoint();
		used.moveCursorPositionForward(2);
		used.reset();
		used.moveCursorPositionForward(4);
		// The point at 0 was used by reset, so nothing is left to return to.
		failsInPlace(used, () -> used.resetAll());
		used.setRestorePoint();
		used.commitRestorePoint();
		failsInPlace(used, () -> used.resetAll());
		used.setRestorePoint();
		used.moveCursorPositionForward(1);
		used.setRestorePoint();
		used.moveCursorPositionForward(1);
		// Points at 4 and 5 are held; resetAll goes to the older one, 4, not to 5.
		used.resetAll();
		assertEquals(4, used.getCurrentCursorPosition());
	}

	@Test
	void paddingAndTrimming() {
		// Shorter text is filled on the right up to the length; longer text is kept whole unless
		// the true flag is given.
		assertEquals("AB000", XMMMessage.padEndOfString("AB", '0', 5));
		assertEquals("ABCDEF", XMMMessage.padEndOfString("ABCDEF", '0', 4));
		// With true, padEndOfString cuts the text to its first four characters.
		assertEquals("ABCD", XMMMessage.padEndOfString("ABCDEF", '0', 4, true));
		assertEquals("007", XMMMessage.padBeginningOfString("7", '0', 3));
		// Truncation keeps the first characters here as well, not the last.
		assertEquals("ABCD", XMMMessage.padBeginningOfString("ABCDEF", '0', 4, true));
		// The second argument is removed as a whole sequence, repeatedly: "XYXY" goes, but "YX"
		// does not match "XY" and stays.
		assertEquals("A", XMMMessage.trimCharactersFromEnd("AXYXY", "XY"));
		assertEquals("AYX", XMMMessage.trimCharactersFromEnd("AYX", "XY"));
		assertEquals("A", XMMMessage.trimCharactersFromBeginning("XYXYA", "XY"));
		// An empty sequence removes nothing.
		assertEquals("XA", XMMMessage.trimCharactersFromBeginning("XA", ""));
	}

	@Test
	void changeDateFormatConvertsEachFormat() throws Exception {
		// The ISO input can carry a time after 'T', which the conversion drops; the format codes
		// are not case sensitive.
		assertEquals("20260305", XMMMessage.changeDateFormat("2026-03-05T10:00", "YYYY-MM-DD", "YYYYMMDD"));
		assertEquals("260305", XMMMessage.changeDateFormat("20260305", "YYYYMMDD", "YYMMDD"));
		assertEquals("050326", XMMMessage.changeDateFormat("260305", "YYMMDD", "DDMMYY"));
		// The month is written as its three-letter English name in upper case.
		assertEquals("05MAR26", XMMMessage.changeDateFormat("050326", "ddmmyy", "DDMMMYY"));
		assertEquals("2026-03-05", XMMMessage.changeDateFormat("05MAR26", "DDMMMYY", "yyyy-mm-dd"));
		// The target format can leave out the year altogether.
		assertEquals("05MAR", XMMMessage.changeDateFormat("2026-03-05", "YYYY-MM-DD", "DDMMM"));

		// A format outside the supported set fails on either side of the conversion.
		assertThrows(XMMMappingException.class, () -> XMMMessage.changeDateFormat("20260305", "YYYYMMDD", "MMDD"));
		assertThrows(XMMMappingException.class, () -> XMMMessage.changeDateFormat("20260305", "MMDD", "YYMMDD"));
		// Calendar checks apply: a day that does not exist in its month is refused.
		assertThrows(XMMMappingException.class, () -> XMMMessage.changeDateFormat("2026-02-30", "YYYY-MM-DD", "YYMMDD"));
		assertThrows(XMMMappingException.class, () -> XMMMessage.changeDateFormat("2026-03", "YYYY-MM-DD", "YYMMDD"));
		// Input one character longer than its format fails, as does a day written without its
		// leading zero.
		assertThrows(XMMMappingException.class, () -> XMMMessage.changeDateFormat("202603051", "YYYYMMDD", "YYMMDD"));
		assertThrows(XMMMappingException.class, () -> XMMMessage.changeDateFormat("5MAR", "DDMMM", "YYMMDD"));
	}

	private static LocalDate awayFromLeapDay(LocalDate date) {
		// A DDMMM text has no year, so 29 February might not exist in the year the method picks;
		// moving it a day avoids that.
		return date.getMonthValue() == 2 && date.getDayOfMonth() == 29 ? date.plusDays(1) : date;
	}

	@Test
	void aDDMMMDateTakesTheYearThatPutsItInTheBookingWindow() throws Exception {
		DateTimeFormatter ddmmm = DateTimeFormatter.ofPattern("ddMMM", Locale.ENGLISH);
		LocalDate today = LocalDate.now();
		// the window runs from a year before today plus the offset up to today plus the offset
		for (LocalDate date : new LocalDate[] { today.plusDays(30), today.minusDays(30), today.plusDays(90) }) {
			date = awayFromLeapDay(date);
			// With an offset of 60 the window ends 60 days from today: a date 90 days ahead falls
			// outside it and takes the year before, while dates 30 days either side keep their own
			// year.
			LocalDate expected = date.isAfter(today.plusDays(60)) ? date.minusYears(1) : date;
			assertEquals(expected.toString(), XMMMessage.changeDateFormat(date.format(ddmmm).toUpperCase(), "DDMMM", "YYYY-MM-DD", 60), date.toString());
		}
		LocalDate soon = awayFromLeapDay(today.plusDays(10));
		// The three-argument form also puts a date ten days ahead into its own year.
		assertEquals(soon.toString(), XMMMessage.changeDateFormat(soon.format(ddmmm).toUpperCase(), "DDMMM", "YYYY-MM-DD"));
	}

	@Test
	void adjustDateAddsOrSubtractsDays() throws Exception {
		// The result keeps the input's format; stepping past the last day of a year rolls both the
		// month and the two-digit year.
		assertEquals("01JAN26", XMMMessage.adjustDate("31DEC25", "INC", 1));
		assertEquals("2024-02-29", XMMMessage.adjustDate("2024-03-01", "DEC", 1));
		// A year-less date stepped back from 01MAR gives 28FEB.
		assertEquals("28FEB", XMMMessage.adjustDate("01MAR", "DEC", 1));
		// 30 days on from the first of a 31-day month lands on its 31st.
		assertEquals("310326", XMMMessage.adjustDate("010326", "INC", 30));
		assertEquals("20270101", XMMMessage.adjustDate("20261231", "INC", 1));
		assertThrows(XMMMappingException.class, () -> XMMMessage.adjustDate("2026-03-011", "INC", 1));
		// Text that fits no known format is refused, and the direction must be upper-case INC or
		// DEC.
		assertThrows(XMMMappingException.class, () -> XMMMessage.adjustDate("ABCDEF", "INC", 1));
		assertThrows(XMMMappingException.class, () -> XMMMessage.adjustDate("20261231", "inc", 1));
	}

	@Test
	void timesChangeFormatAndWrapRoundMidnight() throws Exception {
		// Seconds absent from the input come out as 00.
		assertEquals("09:30:00", XMMMessage.changeTimeFormat("0930", "hhmm", "HH:MM:SS"));
		// Seconds are dropped, not rounded: 23:15:59 becomes 2315.
		assertEquals("2315", XMMMessage.changeTimeFormat("23:15:59", "HH:MM:SS", "HHMM"));
		assertEquals("23:15:00", XMMMessage.changeTimeFormat("2315", "HHMM", "hh:mm:ss"));
		// "HH" is not an accepted format, either as input or as output ("MM").
		assertThrows(XMMMappingException.class, () -> XMMMessage.changeTimeFormat("0930", "HH", "HHMM"));
		assertThrows(XMMMappingException.class, () -> XMMMessage.changeTimeFormat("0930", "HHMM", "MM"));
		// Hour 25 and minute 61 are out of range.
		assertThrows(XMMMappingException.class, () -> XMMMessage.changeTimeFormat("2561", "HHMM", "HH:MM:SS"));

		// 23:30 plus 00:45 makes 24:15, which wraps past midnight to 0015.
		assertEquals("0015", XMMMessage.adjustTime("2330", "INC", "0045"));
		// Unlike adjustDate, adjustTime accepts a lower-case direction; 00:30 less one hour wraps
		// back to 2330.
		assertEquals("2330", XMMMessage.adjustTime("0030", "dec", "0100"));
		// The result keeps the input's colons and seconds.
		assertEquals("11:45:30", XMMMessage.adjustTime("10:15:30", "INC", "0130"));
		assertEquals("1230", XMMMessage.adjustTime("1130", "INC", "0100", XMMMessage.TWELVE_HOUR_CLOCK));
		// On the twelve-hour clock 12:30 plus one hour wraps to 0130.
		assertEquals("0130", XMMMessage.adjustTime("1230", "INC", "0100", XMMMessage.TWELVE_HOUR_CLOCK));
		assertThrows(XMMMappingException.class, () -> XMMMessage.adjustTime("1030", "ADD", "0100"));
		// The offset is read as HHMM, so its 60 minutes are out of range; 13 is not an accepted
		// clock.
		assertThrows(XMMMappingException.class, () -> XMMMessage.adjustTime("1030", "INC", "2460"));
		assertThrows(XMMMappingException.class, () -> XMMMessage.adjustTime("1030", "INC", "0100", 13));
		// The hour must have two digits.
		assertThrows(XMMMappingException.class, () -> XMMMessage.adjustTime("9:30", "INC", "0100"));
	}

	@Test
	void dateTimesAreJoinedAndSplit() throws Exception {
		// The date and time are joined with a 'T'.
		assertEquals("2026-03-05T10:20:30", XMMMessage.constructDateTime("2026-03-05", "10:20:30"));
		assertThrows(XMMMappingException.class, () -> XMMMessage.constructDateTime("2026-13-01", "10:20:30"));
		assertThrows(XMMMappingException.class, () -> XMMMessage.constructDateTime("2026-03-05", "25:00:00"));
		// Asking for a format other than the default fails.
		assertThrows(XMMMappingException.class, () -> XMMMessage.constructDateTime("2026-03-05", "10:20:30", "YYYYMMDD"));

		// The split is made at the 'T', giving the date and the time.
		assertArrayEquals(new String[] { "2026-03-05", "10:20:30" }, XMMMessage.deconstructDateTime("2026-03-05T10:20:30"));
		// A space in place of the 'T' is refused, as is the format name "ISO".
		assertThrows(XMMMappingException.class, () -> XMMMessage.deconstructDateTime("2026-03-05 10:20:30"));
		assertThrows(XMMMappingException.class, () -> XMMMessage.deconstructDateTime("2026-03-05T10:20:30", "ISO"));
	}
}
