package aero.sita.xmm;

import aero.sita.xmm.exceptions.XMMMappingException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

 /** XMMMessage constructs an XMMMessage object and then provides various parsing 
 * and utility methods to enable the parsing of incoming mapped messages and
 *  construction of outgoing mapped messages.
 * The XMMMessage object keeps track of the position within the message to
 * facilitate parsing. Parsing methods begin at the current cursor position
 * and parse the incoming message using the methods parse...() related to the
 * type of data to be parsed.
 *
 */
public class XMMMessage {
  private XMMLogger logger = XMMLogger.getLogger(XMMMessage.class);
  /**
   * These synchronized maps are shared by all instances. The compound get-then-put in getPattern
   * also holds lock.
   */
  private static final Map<Integer, Pattern> ALPHA_PATTERN_CACHE =
      Collections.synchronizedMap(new HashMap<Integer, Pattern>());
  private static final Map<Integer, Pattern> ALPHA_NUMERIC_PATTERN_CACHE =
      Collections.synchronizedMap(new HashMap<Integer, Pattern>());
  private static final Map<Integer, Pattern> ALPHA_NUMERIC_SPACE_PATTERN_CACHE =
      Collections.synchronizedMap(new HashMap<Integer, Pattern>());
  private static final Map<Integer, Pattern> ALPHA_SPACE_PATTERN_CACHE =
      Collections.synchronizedMap(new HashMap<Integer, Pattern>());
  private static final Map<Integer, Pattern> NUMERIC_SPACE_PATTERN_CACHE =
      Collections.synchronizedMap(new HashMap<Integer, Pattern>());
  private static final Map<Integer, Pattern> NUMERIC_PATTERN_CACHE =
      Collections.synchronizedMap(new HashMap<Integer, Pattern>());
  private static final Map<Integer, Pattern> PARSE_ANY_CHAR_PATTERN_CACHE =
      Collections.synchronizedMap(new HashMap<Integer, Pattern>());
  private static final Map<String, Pattern> PARSE_CHARS_UNTIL_PATTERN_CACHE =
      Collections.synchronizedMap(new HashMap<String, Pattern>());
  private static final Map<String, Pattern> SKIP_CHARS_UNTIL_PATTERN_CACHE =
      Collections.synchronizedMap(new HashMap<String, Pattern>());
  private static final Map<Integer, Pattern> WHITESPACE_PATTERN_CACHE =
      Collections.synchronizedMap(new HashMap<Integer, Pattern>());
  private static final Map<String, Pattern> REGEX_PATTERN_CACHE =
      Collections.synchronizedMap(new HashMap<String, Pattern>());
  /**
   * This matches one \r or one \n, so a \r\n pair needs two skips.
   */
  private static final Pattern SKIP_CARRIAGE_RETURN_PATTERN =
      Pattern.compile("^[\r\n]");
  /**
   * Without DOTALL, '.' stops before \r or \n, so this takes the current line up to its terminator
   * and needs at least one character.
   */
  private static final Pattern PARSE_REST_OF_LINE_PATTERN =
      Pattern.compile("^.+");
  /**
   * There is no '^', so find() searches forward to the first line break of either kind.
   */
  private static final Pattern NEWLINE_PATTERN =
      Pattern.compile("\r|\n");
  private static final Pattern DDMMM_PATTERN =
      Pattern.compile("^[0-9]{2}[A-Z]{3}");
  private static final Pattern YYYY_MM_DD_PATTERN =
      Pattern.compile("^[0-9]{4}-[0-9]{2}-[0-9]{2}");
  private static final Pattern YYYYMMDD_PATTERN =
      Pattern.compile("^[0-9]{8}");
  private static final Pattern YYMMDD_PATTERN =
      Pattern.compile("^[0-9]{6}");
  private static final Pattern DDMMYY_PATTERN =
      Pattern.compile("^[0-9]{6}");
  private static final Pattern DDMMMYY_PATTERN =
      Pattern.compile("^[0-9]{2}[A-Z]{3}[0-9]{2}");
  private static final Pattern HHMM_PATTERN =
      Pattern.compile("^[0-9]{4}");
  private static final Pattern HH_MM_SS_PATTERN =
      Pattern.compile("^[0-9]{2}:[0-9]{2}:[0-9]{2}");
  private static final int MAX_PATTERNS_TO_COMPILE = 10;

  static {
    // Key 0 holds the greedy '+' form used when the count is 0. Keys 1 to 9, filled below, hold
    // exact '{n}' forms.
    ALPHA_PATTERN_CACHE.put(0, Pattern.compile("^[a-zA-Z]+"));
    ALPHA_NUMERIC_PATTERN_CACHE.put(0, Pattern.compile("^[a-zA-Z0-9]+"));
    ALPHA_NUMERIC_SPACE_PATTERN_CACHE.put(0, Pattern.compile("^[a-zA-Z0-9 ]+"));
    ALPHA_SPACE_PATTERN_CACHE.put(0, Pattern.compile("^[a-zA-Z ]+"));
    NUMERIC_SPACE_PATTERN_CACHE.put(0, Pattern.compile("^[0-9 ]+"));
    NUMERIC_PATTERN_CACHE.put(0, Pattern.compile("^[0-9]+"));
    PARSE_ANY_CHAR_PATTERN_CACHE.put(0, Pattern.compile(".+", Pattern.DOTALL));
    WHITESPACE_PATTERN_CACHE.put(0, Pattern.compile("^[ \t]+"));
    // This precompiles counts 1 to MAX_PATTERNS_TO_COMPILE - 1, which is 1 to 9. Higher counts are
    // compiled and cached by getPattern on first use.
    for (int i = 1; i < MAX_PATTERNS_TO_COMPILE; i++) {
      ALPHA_PATTERN_CACHE.put(i,
          Pattern.compile(new StringBuilder("^[a-zA-Z]{").append(i).append('}').toString()));
      ALPHA_NUMERIC_PATTERN_CACHE.put(i,
          Pattern.compile(new StringBuilder("^[a-zA-Z0-9]{").append(i).append('}').toString()));
      ALPHA_NUMERIC_SPACE_PATTERN_CACHE.put(i,
          Pattern.compile(new StringBuilder("^[a-zA-Z0-9 ]{").append(i).append('}').toString()));
      ALPHA_SPACE_PATTERN_CACHE.put(i,
          Pattern.compile(new StringBuilder("^[a-zA-Z ]{").append(i).append('}').toString()));
      NUMERIC_SPACE_PATTERN_CACHE.put(i,
          Pattern.compile(new StringBuilder("^[0-9 ]{").append(i).append('}').toString()));
      NUMERIC_PATTERN_CACHE.put(i,
          Pattern.compile(new StringBuilder("^[0-9]{").append(i).append('}').toString()));

      // There is no '^' here. find() on a subsequence starting at the cursor still matches at
      // index 0 whenever at least n characters remain, because '.' with DOTALL accepts anything.
      PARSE_ANY_CHAR_PATTERN_CACHE.put(i,
          Pattern.compile(new StringBuilder(".{").append(i).append('}').toString(), Pattern.DOTALL));
      WHITESPACE_PATTERN_CACHE.put(i,
          Pattern.compile(new StringBuilder("^[ \t]{").append(i).append('}').toString()));
    }
  }

  private StringBuilder message;
  private int currentPosition;
  private CursorStack cursorStack;
  /**
   * This is scratch state reused by each parse call, so only the latest pattern and matcher are
   * kept.
   */
  private Pattern pattern;
  private Matcher matcher;
  private BaseXMMTransaction transaction;
  /**
   * Being static, this one lock guards the shared caches for all instances.
   */
  private static Object lock = new Object();

  public static final String INCREMENT = "INC";
  public static final String DECREMENT = "DEC";
  public static final String TIME_FORMAT_HHMM = "HHMM";
  public static final String TIME_FORMAT_HH_MM_SS = "HH:MM:SS";
  public static final int TWELVE_HOUR_CLOCK = 12;
  public static final int TWENTY_FOUR_HOUR_CLOCK = 24;
  public static final String DATE_FORMAT_DDMMM = "DDMMM"; // DDMMM
  public static final String DATE_FORMAT_YYYY_MM_DD = "YYYY-MM-DD"; // YYYY-MM-DD
  public static final String DATE_FORMAT_YYYYMMDD = "YYYYMMDD"; // YYYYMMDD
  public static final String DATE_FORMAT_YYMMDD = "YYMMDD";     // YYMMDD
  public static final String DATE_FORMAT_DDMMYY = "DDMMYY";     // DDMMYY
  public static final String DATE_FORMAT_DDMMMYY = "DDMMMYY";   // DDMMMYY
  public static final String DATE_TIME_FORMAT_YYYY_MM_DDTHH_MM_SS = "YYYY-MM-DDTHH:MM:SS";

  private static final String DATE_FORMAT_ERROR =
      "The date format does not match the format specified in currentDateFormat";
  private static final String NEGATIVE_NUMBER_ERROR =
      "Cannot read a negative number";
  private static final String ERROR_PARSING_DATA =
      "PARSE FAILURE - Did not find required characters at current cursor position";
  private static final String INVALID_CHARACTER_POSITION =
      "Invalid character position ";
  private static final String INVALID_DATE = "date parameter is invalid";
  private static final String INVALID_TIME = "time parameter is invalid";

  public static final int NUMBER_OF_CHARS_TO_DISPLAY = 60;

  /**
   * @param message to parse
   */
  public XMMMessage(String message) {
    this(message, null);
  }

  /**
   * @param message to parse
   * @param transaction to associate with this message
   */
  public XMMMessage(String message, BaseXMMTransaction transaction) {
    // A null message becomes empty, so later length and substring calls need no null check.
    this.message = message == null ? new StringBuilder() : new StringBuilder(message);
    currentPosition = 0;
    cursorStack = new CursorStack();
    this.transaction = transaction;
  }

  /**
   * Sets the transaction associated with the message
   * @param transaction to associate with this message
   */
  public void setXMMTransaction(BaseXMMTransaction transaction) {
    this.transaction = transaction;
  }

  /**
   * Returns the transaction associated with the message.
   * @return transaction associated with this message
   */
  public BaseXMMTransaction getXMMTransaction() {
    return transaction;
  }

  /**
   * A convenience method for {@link BaseXMMTransaction#hasTransactionExpired()}.
   * @return boolean - 'true' if the transaction has expired, 'false' otherwise. Please note, if no 
   * transaction is associated with the message, 'false' will be returned to allow the processing
   * of the message to continue.
   */
  public boolean hasTransactionExpired() {
    if (transaction == null) {
      return false;
    }
    return transaction.hasTransactionExpired();
  }

  /**
   * @return String representation of XMMMessage
   */
  @Override
  public String toString() {
    return message.toString();
  }

  /**
   * Compares the XMMMessage with another object.
   * @param obj to compare to
   * @return boolean - true if obj is an instance of XMMMessage and the string 
   * representations of the obj are equal. False otherwise
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof XMMMessage)) {
      return false;
    }
    XMMMessage otherMessage = (XMMMessage) obj;
    // Only the text is compared. The cursor, restore points and transaction are ignored.
    return (message.toString().equals(otherMessage.message.toString()));
  }

  /**
   * @return hashcode of the message
   */
  @Override
  public int hashCode() {
    int hashcode = 0;
    // Summing character codes keeps equal text on equal hash codes, as equals requires. "AB" gives
    // 65 + 66 = 131, and reordered text such as "BA" gets the same value.
    for (int i=0; i< message.length(); i++) {
      hashcode += message.charAt(i);
    }
    return hashcode;
  }

  /**
   * Returns the message as a String
   * @return message String
   */
  public String getMessage() {
    return message.toString();
  }

  /**
   * Sets a restore point for this message by pushing the current cursor position onto the
   * restore point stack.
   *
   * @see #commit()
   * @see #reset()
   * @see #resetAll()
   */
  public void setRestorePoint() {
    cursorStack.push(currentPosition);
  }

  /**
   * Removes the last restore point without moving the current cursor position.
   * @throws XMMMappingException if no restore point(s) set.
   */
  public void commitRestorePoint() throws XMMMappingException {
    try {
      // Only the newest point is discarded, and the cursor stays where it is.
      cursorStack.pop();
    } catch (UnderflowException e) {
      throw new XMMMappingException("commitRestorePoint() called with no restore point set.");
    }
  }

  /**
   * Sets a restore point for this message.
   * @deprecated use setRestorePoint() instead
   */
  @Deprecated
  public void setBlock() {
    setRestorePoint();
  }

  /**
   * Resets the message last restore point.  The current cursor position will be set to the last
   * restore point if available.
   * @throws XMMMappingException if no restore point(s) set.
   */
  public void reset() throws XMMMappingException {
    try {
      currentPosition = cursorStack.pop();
    } catch (UnderflowException e) {
      throw new XMMMappingException("Reset() called with no restore point set.");
    }
  }

  /**
   * Resets the message to first restore point ignore any additional stacked restore points.
   * The current cursor position will be set to the first restore point if available.
   * @throws XMMMappingException if no restore point(s) set.
   */
  public void resetAll() throws XMMMappingException {
    try {
      // The oldest point is read without popping, so the stack keeps its entries until commit().
      currentPosition = cursorStack.getFirstPosition();
    } catch (UnderflowException e) {
      throw new XMMMappingException("Reset called with no restore point set.");
    }
  }

  /**
   * Commits the message restore point. The current cursor position will be left at its
   * present position.
   */
  public void commit() {
    // Every restore point is dropped at once, unlike commitRestorePoint(), which drops only the
    // newest.
    cursorStack.clear();
  }

  /**
   * Returns the cached pattern for the given number of characters, compiling and caching
   * it first if it is not yet present.
   * @param map cache of patterns keyed by number of characters
   * @param patternString base regular expression
   * @param numberOfCharsToParse number of characters the pattern matches
   * @return the compiled pattern
   */
  public Pattern getPattern(Map<Integer, Pattern> map,
      String patternString, int numberOfCharsToParse) {
    // One static lock serialises all caches, so the get, compile and put run as one step. The map
    // is keyed by count alone, so each map must always be used with the same patternString.
    Pattern lpattern = null;
    synchronized (lock) {
      lpattern = map.get(numberOfCharsToParse);
      if (lpattern == null) {
        // Count 0 adds no quantifier. The static block already holds a '+' pattern under key 0 in
        // these caches, so in practice only counts of 10 and above are compiled here.
        if (numberOfCharsToParse > 0) {
          patternString = new StringBuilder(patternString).append('{').append(numberOfCharsToParse).append('}').toString();
        }
        // A leading '.' marks the any-character patterns. They get DOTALL so line breaks count as
        // characters, the same as the precompiled ones.
        if (patternString.startsWith(".")) {
          lpattern = Pattern.compile(patternString, Pattern.DOTALL);
        } else {
          lpattern = Pattern.compile(patternString);
        }
        map.put(numberOfCharsToParse, lpattern);
      }
    }
    return lpattern;
  }

  /**
   * Returns the cached pattern for the given regular expression, compiling and caching
   * it first if it is not yet present.
   * @param map cache of patterns keyed by regular expression
   * @param patternString regular expression
   * @param multiline whether '.' also matches line terminators
   * @return the compiled pattern
   */
  public Pattern getPattern(Map<String, Pattern> map, String patternString, boolean multiline) {
    Pattern lpattern = null;
    synchronized (lock) {
      lpattern = map.get(patternString);
      if (lpattern == null) {
        lpattern = multiline ? Pattern.compile(patternString, Pattern.DOTALL) : Pattern.compile(patternString);
        map.put(patternString, lpattern);
      }
    }
    return lpattern;
  }

  /**
   * Returns the remaining text to be parsed as a String.
   * NB. Any cursor position set by a prior call to setBlock() will be ignored and ALL REMAINING 
   * text will be returned.
   * @return Remaining character data from current cursor position in this message
   */
  public String getRemainingTextToParse() {
    return message.substring(currentPosition);
  }

  /**
   * Returns NUMBER_OF_CHARS_TO_DISPLAY number of chars from the current position of 
   * the message as a string
   * @return remaining text to be parsed
   */
  public String getNextTextToParse() {
    // This supplies error context. A cursor within 60 characters of the end returns the rest.
    if (currentPosition + NUMBER_OF_CHARS_TO_DISPLAY < message.length()) {
      return message.substring(currentPosition, currentPosition + NUMBER_OF_CHARS_TO_DISPLAY);
    } else {
      return getRemainingTextToParse();
    }
  }

  /**
   * Returns character data already parsed from this message object
   * @return Complete parsed character data for this message 
   */
  public String getParsedData() {
    // After parseRestOfLine on a final line with no terminator, the cursor can sit one past the
    // end, where substring would throw.
    if (currentPosition > message.length()) {
      return message.toString();
    } else {
      return message.substring(0, currentPosition);
    }
  }

  /**
   * Returns the current cursor position of the XMMMessage object while parsing
   */
  public int getCurrentCursorPosition() {
    return this.currentPosition;
  }

  /**
   * Resets the current cursor position of the XMMMessage object to 0.
   * NB. Any restore point set by a call to setRestorePoint() will be ignored and the cursor 
   * position will be moved to the beginning of the message. 
   */
  public void moveCursorPositionToStartOfMessage() {
    currentPosition = 0;
  }

  /**
   * Moves the current cursor position to the start of the line whilst parsing.
   * NB. Any restore point set by a call to setRestorePoint() will be ignored and the cursor 
   * position will be moved to the beginning of the line. 
   */
  public void moveCursorPositionToStartOfLine() {
    // Stepping back first keeps a cursor that sits right after a line break where it is. In
    // "AB\nCD", from 3 it steps to 2, stops on '\n' and returns to 3. From 4 it reaches the same
    // break and also ends at 3.
    currentPosition--;
    try {
      while (!(message.charAt(currentPosition) == '\r' || 
               message.charAt(currentPosition) == '\n')) {
        currentPosition--;
      }
      currentPosition++;
    } catch (IndexOutOfBoundsException e) {
      // Running past index 0 without finding a break means the cursor was on the first line, so it
      // goes to 0. This also covers a cursor at 0, where the first step gives -1.
      moveCursorPositionToStartOfMessage();
    }
  }

  /**
   * Moves the current cursor position to the given position whilst parsing.
   * NB. Any restore point set by a call to setRestorePoint() will be ignored.
   * @param position
   * @throws XMMMappingException if the requested position is negative or greater than the
   * message length.
   */
  public void moveToCursorPosition(int position) throws XMMMappingException {
    // The length itself is allowed, so the cursor may sit at the end, where further parses find
    // nothing.
    if (position <= message.length() && position >= 0) {
      currentPosition = position;
    } else {
      throw new XMMMappingException(INVALID_CHARACTER_POSITION + position, 
          getNextTextToParse());
    }
  }

  /**
   * Moves the cursor position of the XMMMessage object forward whilst parsing.
   * @param numberOfPositionsToMove. If the requested shift places the position past the end of 
   * the message, a XMMMappingException is thrown.
   * If the move request places the cursor at the end of the message - no exception is thrown.
   * NB. Any restore point set by a call to setRestorePoint() will be ignored and the cursor 
   * position will be moved forwards; additional calls to parse() will be performed from the new
   * position with the collation of message XMM fields.
   */
  public void moveCursorPositionForward(int numberOfPositionsToMove) throws XMMMappingException {
    if (numberOfPositionsToMove <= message.length() && numberOfPositionsToMove >= 0) {
      // With length 10 and cursor 7, moving 3 reaches the end and is allowed, but moving 4 throws.
      int availablePositions = message.length()-currentPosition;
      if (numberOfPositionsToMove > availablePositions) {
        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append("numberOfPositionsToMove (").append(numberOfPositionsToMove).append(
            ") is greater than possible positions to move forward (").append(availablePositions).append(
            ") from current position (").append(currentPosition).append(")");
        throw new XMMMappingException(errorMessage.toString());
      }
      currentPosition = currentPosition + numberOfPositionsToMove;
    } else {
      throw new XMMMappingException(INVALID_CHARACTER_POSITION + numberOfPositionsToMove);
    }
  }

  /**
   * Moves the cursor position of the XMMMessage object backwards whilst parsing.
   * @param numberOfPositionsToMove. If the requested shift places the position past the start of 
   * the message, a XMMMappingException is thrown.
   * If the move request places the cursor at the beginning of the message - no exception is thrown.
   * NB. Any restore point set by a call to setRestorePoint() will be ignored and the cursor 
   * position will be moved backwards; additional calls to parse() will be performed from the new
   * position with the collation of message XMM fields.
   */
  public void moveCursorPositionBackward(int numberOfPositionsToMove) throws XMMMappingException {
    if (numberOfPositionsToMove <= message.length() && numberOfPositionsToMove >= 0) {
      // With the cursor at 3, moving 3 reaches 0, but moving 4 throws.
      if (numberOfPositionsToMove > currentPosition) {
        throw new XMMMappingException("numberOfPositionsToMove (" + 
            numberOfPositionsToMove + ") is greater than possible positions to move back (" + 
            currentPosition + ")");
      }
      currentPosition = currentPosition - numberOfPositionsToMove;
    } else {
      throw new XMMMappingException(INVALID_CHARACTER_POSITION + numberOfPositionsToMove);
    }
  }

  /**
   * Move the cursor position of the XMMMessage to the next line from the current position whilst parsing.
   * NB. Any restore point set by a call to setRestorePoint() will be ignored and the cursor 
   * position will be moved to the next line; additional calls to parse() will be performed from
   * the new position with the collation of message XMM fields.
   * @throws XMMMappingException if no new line character can be found
   */
  public void moveCursorPositionToNextLine() throws XMMMappingException {
    pattern = NEWLINE_PATTERN;
    matcher = pattern.matcher(message.subSequence(currentPosition, message.length()));
    if (matcher.find()) {
      // end(0) is relative to the cursor because the matcher runs on a subsequence. The cursor
      // lands just after the first \r or \n, so after \r\n it is on the \n.
      int charactersRead = matcher.end(0);
      currentPosition = currentPosition + charactersRead;
    } else {
      throw new XMMMappingException("No newline character found", getNextTextToParse());
    }
  }

  /**
   * Parses as many alphabetic characters as possible from the current position of this message
   * @return Parsed alphabetic character data
   * @throws XMMMappingException if no alphabetic characters are found
   */
  public String parseAlphaCharacters() throws XMMMappingException {
    return parseAlphaCharacters(0, false);
  }

  /**
   * Parses as many alphabetic characters as possible from the current position of this message
   * @param isParseOptional - true if these characters are optional, false otherwise
   * @return String - Parsed alphabetic character data, or null if unsuccessful and
   * isParseOptional is true. 
   * @throws XMMMappingException if no alphabetic characters are found and isParseOptional set
   * to false.
   */
  public String parseAlphaCharacters(boolean isParseOptional) throws XMMMappingException {
    return parseAlphaCharacters(0, isParseOptional);
  }

  /**
   * Parses an specified number of alphabetic characters from the current position of this message
   * @param numberOfCharsToParse - number of alphabetic characters to parse
   * @return Parsed alphabetic character data
   * @throws XMMMappingException if the required number of alphabetic characters are 
   * not read in accordance with the requested number of characters
   */
  public String parseAlphaCharacters(int numberOfCharsToParse) throws XMMMappingException {
    return parseAlphaCharacters(numberOfCharsToParse, false);
  }

  /**
   * Parses an specified number of alphabetic characters from the current position of this message
   * @param numberOfCharsToParse - number of alphabetic characters to parse. '0' means as many as possible
   * @param isParseOptional - determines whether the parsing of the characters is optional
   * @return parsed alphabetic character data, or null if unsuccessful and isParseOptional set to true
   * @throws XMMMappingException if no alphabetic characters are found and isParseOptional set
   * to false.
   */
  public String parseAlphaCharacters(int numberOfCharsToParse, boolean isParseOptional)
      throws XMMMappingException {

    if (numberOfCharsToParse<0) {
      throw new XMMMappingException(NEGATIVE_NUMBER_ERROR);
    }

    int startPosition = currentPosition;
    int pos = currentPosition;
    // With a count, end caps the scan, so exactly that many are taken even if more letters follow.
    // "ABCD" with 3 returns "ABC" and leaves the cursor on D. With 0 the scan runs to the first
    // non-letter or the end.
    int end = numberOfCharsToParse != 0 ? pos + numberOfCharsToParse : message.length();
    while (pos < end && pos < message.length() && isAlphaChar(message.charAt(pos))) {
      pos++;
    }
    int charactersRead = pos - startPosition;
    // A short fixed-count read fails here unless optional. An optional short read falls through
    // and returns null.
    if (charactersRead < numberOfCharsToParse && !isParseOptional) {
      throw new XMMMappingException(ERROR_PARSING_DATA);
    }
    // The cursor only advances on success, so a null return or an exception leaves it unchanged.
    if ((numberOfCharsToParse != 0 && charactersRead == numberOfCharsToParse) ||
        (numberOfCharsToParse == 0 && charactersRead > 0)) {
      currentPosition = pos;
      return message.substring(startPosition, pos);
    } else {
      if (isParseOptional) {
        return null;
      } else {
        throw new XMMMappingException(ERROR_PARSING_DATA);
      }
    }
  }

  private boolean isAlphaChar(char c) {
    // Only ASCII letters count, matching the [a-zA-Z] classes of the patterns.
    return (c>='a' && c<='z') || (c>='A' && c<='Z');
  }

  /**
   * Parses characters which match <regex> from the current position of this message
   * @param regex - a valid regular expression to match characters against
   * @param multiline - tells the Pattern that the text to be matched may have multiple lines
   * @return Parsed character data that matched <regex>
   * @throws XMMMappingException if no matching characters are found
   */
  public String parseCharacters(String regex, boolean multiline) throws XMMMappingException {
    // An invalid regex here propagates as the unchecked PatternSyntaxException. The one-argument
    // form wraps it in an XMMMappingException.
    pattern = getPattern(REGEX_PATTERN_CACHE, regex, multiline);
    matcher = pattern.matcher(message.subSequence(currentPosition, message.length()));
    if (matcher.find()) {
      // A regex without '^' may match further along. The cursor then moves past the skipped text,
      // and only the matched group is returned.
      int charactersRead = matcher.end(0);
      currentPosition = currentPosition + charactersRead;
      return matcher.group();
    }
    throw new XMMMappingException(ERROR_PARSING_DATA);
  }

  /**
   * Parses characters which match <regex> from the current position of this message
   * @param regex - a valid regular expression to match characters against
   * @return Parsed character data that matched <regex>
   * @throws XMMMappingException if no matching characters are found or if <regex> is invalid.
   */
  public String parseCharacters(String regex) throws XMMMappingException {
    try {
      pattern = getPattern(REGEX_PATTERN_CACHE, regex, false);
    } catch (Exception e) {
      throw new XMMMappingException("Invalid regular expression provided");
    }
    matcher = pattern.matcher(message.subSequence(currentPosition, message.length()));
    if (matcher.find()) {
      int charactersRead = matcher.end(0);
      currentPosition = currentPosition + charactersRead;
      return matcher.group();
    }
    throw new XMMMappingException(ERROR_PARSING_DATA);
  }

  /**
   * Parses as many alphanumeric characters as possible from the current position of this message
   * @return Parsed alphanumeric data
   * @throws XMMMappingException if no alphanumeric characters are found
   */
  public String parseAlphaNumericCharacters() throws XMMMappingException {
    return parseAlphaNumericCharacters(0, false);
  }

  /**
   * Parses as many alphanumeric characters as possible from the current position of this message
   * @param isParseOptional - true if these characters are optional, false otherwise
   * @return String - Parsed alphanumeric data, or null if unsuccessful and isParseOptional is true. 
   * @throws XMMMappingException if not alphanumeric characters are found and isParseOptional
   * set to false.
   */
  public String parseAlphaNumericCharacters(boolean isParseOptional) throws XMMMappingException {
    return parseAlphaNumericCharacters(0, isParseOptional);
  }

  /**
   * Parses a specified number of alphanumeric characters from the current position of this message
   * @param numberOfCharsToParse - number of alphanumeric characters to parse
   * @return Parsed alphanumeric character data
   * @throws XMMMappingException if the required number of characters are not 
   * read in accordance with the <numberOfCharsToParse> parameter
   */
  public String parseAlphaNumericCharacters(int numberOfCharsToParse) throws XMMMappingException {
    return parseAlphaNumericCharacters(numberOfCharsToParse, false);
  }

  /**
   * Parses a specified number of alphanumeric characters from the current position of this message
   * @param numberOfCharsToParse - number of possible consecutive alphanumeric characters to parse. 
   * '0' means parse all alphanumeric characters.
   * @param isParseOptional - determines whether the parsing of the characters is optional
   * @return parsed alphanumeric character data, or null if unsuccessful and isParseOptional set
   * to true
   * @throws XMMMappingException if no alphanumeric characters are found and isParseOptional set
   * to false.
   */
  public String parseAlphaNumericCharacters(int numberOfCharsToParse, boolean isParseOptional)
      throws XMMMappingException {

    if (numberOfCharsToParse<0) {
      throw new XMMMappingException(NEGATIVE_NUMBER_ERROR);
    }

    int startPosition = currentPosition;
    int pos = currentPosition;
    // This is the same capped scan as parseAlphaCharacters. Letters and digits are ASCII only.
    int end = numberOfCharsToParse != 0 ? pos + numberOfCharsToParse : message.length();
    while (pos < end && pos != message.length() && 
        (isAlphaChar(message.charAt(pos)) || isDigit(message.charAt(pos)))) {
      pos++;
    }
    int charactersRead = pos - startPosition;
    if (charactersRead < numberOfCharsToParse && !isParseOptional) {
      throw new XMMMappingException(ERROR_PARSING_DATA);
    }
    if ((numberOfCharsToParse > 0 && charactersRead == numberOfCharsToParse) ||
        (numberOfCharsToParse == 0 && charactersRead > 0)) {
      currentPosition = pos;
      return message.substring(startPosition, pos);
    } else {
      // Didn't match criteria. Either in optional in which case return null or throw exception
      if (isParseOptional) {
        return null;
      } else {
        throw new XMMMappingException(ERROR_PARSING_DATA);
      }
    }
  }

  /**
   * Parses as many alphanumeric and space characters as possible from the current position of
   * this message
   * @return Parsed alphanumeric and space data
   * @throws XMMMappingException 
   * no alphanumeric characters are found
   */
  public String parseAlphaNumericSpaceCharacters() throws XMMMappingException {
    return parseAlphaNumericSpaceCharacters(0, false);
  }

  /**
   * Parses as many alphanumeric and space characters as possible from the current position of
   * this message
   * @param isParseOptional - true if these characters are optional, false otherwise
   * @return Parsed alphanumeric and space data, or null if unsuccessful and isParseOptional is
   * true
   * @throws XMMMappingException if no alphanumeric characters are found and isParseOptional set
   * to false.
   */
  public String parseAlphaNumericSpaceCharacters(boolean isParseOptional) throws XMMMappingException {
    return parseAlphaNumericSpaceCharacters(0, isParseOptional);
  }

  /**
   * Parse <numberOfCharsToParse> alphanumeric and spaces characters from the current position
   * of this message
   * @param numberOfCharsToParse - number of alphanumeric and spaces consecutive characters to
   * parse.
   * @return parsed alphanumeric and space data
   * @throws XMMMappingException if the required number of characters are not 
   * read in accordance with the <numberOfCharsToParse> parameter.
   */
  public String parseAlphaNumericSpaceCharacters(int numberOfCharsToParse) throws XMMMappingException {
    return parseAlphaNumericSpaceCharacters(numberOfCharsToParse, false);
  }

  /**
   * Parse <numberOfCharsToParse> alphanumeric and spaces characters from the current position
   * of this message
   * @param numberOfCharsToParse - number of alphanumeric and space consecutive characters to
   * parse. '0' means as many as possible.
   * @param isParseOptional - determines whether the parsing of the characters is optional
   * @return String - parsed alphanumeric data and spaces, or null if isParseOptional is true and 
   * parsing was unsuccessful.
   * @throws XMMMappingException if no alphanumeric characters are found and isParseOptional set
   * to false.
   */
  public String parseAlphaNumericSpaceCharacters(int numberOfCharsToParse, boolean isParseOptional)
      throws XMMMappingException {

    if (numberOfCharsToParse<0) {
      throw new XMMMappingException(NEGATIVE_NUMBER_ERROR);
    }
    // This uses the cached regex rather than a scan, so only ' ' counts as a space, not tab. With
    // count 0 the greedy key-0 pattern applies.
    pattern = getPattern(ALPHA_NUMERIC_SPACE_PATTERN_CACHE, "^[a-zA-Z0-9 ]", numberOfCharsToParse);
    matcher = pattern.matcher(message.subSequence(currentPosition, message.length()));
    return getParsedData(matcher, isParseOptional);
  }

  /**
   * Parses as many numeric characters as possible from the current position of this message
   * @return Parsed numeric data
   * @throws XMMMappingException if no numeric characters are found
   */
  public String parseNumericCharacters() throws XMMMappingException {
    return parseNumericCharacters(0, false);
  }

  /**
   * Parses as many numeric characters as possible from the current position of this message
   * @param isParseOptional - true if these characters are optional, false otherwise
   * @return String - Parsed numeric data, or null if isParseOptional is true and parsing was
   * unsuccessful.
   * @throws XMMMappingException if not numeric characters are found and isParseOptional set
   * to false.
   */
  public String parseNumericCharacters(boolean isParseOptional) throws XMMMappingException {
    return parseNumericCharacters(0, isParseOptional);
  }

  /**
   * Parse a specified number of numeric characters from the current position of this message
   * @param numberOfCharsToParse - number of numbers required
   * @return Parsed numeric data
   * @throws XMMMappingException - thrown if the required number of numbers are not read in 
   * accordance with the numberOfCharsToParse parameter.
   */
  public String parseNumericCharacters(int numberOfCharsToParse) throws XMMMappingException {
    return parseNumericCharacters(numberOfCharsToParse, false);
  }

  /**
   * @param numberOfCharsToParse - number of digit chars to parse. '0' means parse as many as possible
   * @param isParseOptional - determines whether the parsing of the characters is optional
   * @return parsed numeric data
   * @throws XMMMappingException - thrown if the required number of numbers are not read in 
   * accordance with the <numberOfCharsToParse> parameter.
   */
  public String parseNumericCharacters(int numberOfCharsToParse, boolean isParseOptional)
      throws XMMMappingException {

    if (numberOfCharsToParse<0) {
      throw new XMMMappingException(NEGATIVE_NUMBER_ERROR);
    }

    int startPosition = currentPosition;
    int pos = currentPosition;
    // This is the same capped scan. "12345" with 4 returns "1234" and leaves the cursor on 5.
    int end = numberOfCharsToParse != 0 ? pos + numberOfCharsToParse : message.length();
    while (pos < end && pos < message.length() && isDigit(message.charAt(pos))) {
      pos++;
    }
    int charactersRead = pos - startPosition;
    if (charactersRead < numberOfCharsToParse && !isParseOptional) {
      throw new XMMMappingException(ERROR_PARSING_DATA);
    }
    if ((numberOfCharsToParse > 0 && charactersRead == numberOfCharsToParse) ||
        (numberOfCharsToParse == 0 && charactersRead > 0)) {
      currentPosition = pos;
      return message.substring(startPosition, pos);
    } else {
      if (isParseOptional) {
        return null;
      } else {
        throw new XMMMappingException(ERROR_PARSING_DATA);
      }
    }
  }

  private boolean isDigit(int n) {
    // Only ASCII digits count.
    return n >= '0' && n <= '9';
  }

  private boolean isSpaceChar(char c) {
    // Space or tab counts, the same set as the whitespace patterns.
    return c == ' ' || c == '\t';
  }

  /**
   * Parses all remaining characters from the current position of this message
   * @return Parsed character data
   * @throws XMMMappingException 
   * if no characters are found
   */
  public String parseAnyCharacter() throws XMMMappingException {
    return parseAnyCharacter(0, false);
  }

  /**
   * Parses all remaining characters from the current position of this message
   * @param isParseOptional - true if these characters are optional, false otherwise
   * @return Parsed character data, or null if unsuccessful and isParseOptional is true
   * @throws XMMMappingException if no characters are found
   */
  public String parseAnyCharacter(boolean isParseOptional) throws XMMMappingException {
    return parseAnyCharacter(0, isParseOptional);
  }

  /**
   * Parses a specified number of characters from the current position of this message
   * @param numberOfCharsToParse - number of characters required
   * @return Parsed character data
   * @throws XMMMappingException if the required number of characters are 
   * not read in accordance with the <numberOfCharsToParse> parameter.
   */
  public String parseAnyCharacter(int numberOfCharsToParse) throws XMMMappingException {
    return parseAnyCharacter(numberOfCharsToParse, false);
  }

  /**
   * Parses a specified number of characters from the current position of this message
   * @param numberOfCharsToParse - number of characters required. '0' will match all characters.
   * @param isParseOptional - determines whether the parsing of the characters is optional
   * @return parsed character data
   * @throws XMMMappingException if the required number of characters are 
   * not read in accordance with the <numberOfCharsToParse> parameter.
   */
  public String parseAnyCharacter(int numberOfCharsToParse, boolean isParseOptional)
      throws XMMMappingException {

    if (numberOfCharsToParse<0) {
      throw new XMMMappingException(NEGATIVE_NUMBER_ERROR);
    }
    // With 0, the DOTALL '.+' takes everything to the end, line breaks included. With n it takes
    // exactly n characters, or fails when fewer remain.
    pattern = getPattern(PARSE_ANY_CHAR_PATTERN_CACHE, ".", numberOfCharsToParse);
    matcher = pattern.matcher(message.subSequence(currentPosition, message.length()));
    return getParsedData(matcher, isParseOptional);
  }

  /**
   * Read up until parseUntilText, character by character and return them as a String. 
   * If parseUntilText is not found, an XMMMappingException is thrown.  On completion of 
   * this method, the current cursor position will be set at the first character of the 
   * parseUntilText.
   * @param parseUntilText the sequence of characters to stop parsing at
   * @return a String containing the characters parsed
   * @throws XMMMappingException if parseUntilText is not found 
   */
  public String parseCharactersUntil(String parseUntilText) throws XMMMappingException {
    return parseCharactersUntil(parseUntilText, false);
  }

  /**
   * Read up until parseUntilText, character by character and return them as a String. 
   * If parseUntilText is not found, an XMMMappingException is thrown or null is returned if 
   * isParseOptional is true.  On completion of this method, the current cursor position will be
   * set at the first character of the parseUntilText.
   * @param parseUntilText the sequence of characters to stop parsing at
   * @param isParseOptional - determines whether the parsing of the characters is optional
   * @return String - a String containing the characters parsed, or null if isParseOptional is
   * true and parsing was not successful
   * @throws XMMMappingException if parseUntilText is not found and isParseOptional set to false
   */
  public String parseCharactersUntil(String parseUntilText, boolean isParseOptional)
      throws XMMMappingException {

    // The text is quoted, so it is matched literally and regex symbols in it need no escaping.
    String untilPattern = Pattern.quote(parseUntilText);
    pattern = getPattern(PARSE_CHARS_UNTIL_PATTERN_CACHE, untilPattern, false);
    matcher = pattern.matcher(message.subSequence(currentPosition, message.length()));
    if (matcher.find()) {
      // start(0) stops the cursor on the first character of the text, leaving it for the next
      // parse. An empty text matches at once and returns an empty string.
      int charactersRead = matcher.start(0);
      String parsedText = message.substring(currentPosition, currentPosition + charactersRead);
      currentPosition = currentPosition + charactersRead;
      return parsedText;
    } else {
      if (isParseOptional) {
        return null;
      } else {
        throw new XMMMappingException(ERROR_PARSING_DATA, getNextTextToParse());
      }
    }
  }

  /**
   * Parse any characters up to, and NOT including, the carriage return at the end of the line. 
   * The line is defined as beginning at the current cursor position and finishing at a carriage 
   * return or line feed character.
   * If the cursor is at a carriage return or line feed, it is skipped and an empty String is
   * returned; otherwise if no characters are found, an XMMMappingException will be thrown. 
   * On completion of this method, the current cursor position will be set one character past
   * the end of the parsed line.
   * @return String representing the characters found on the line
   * @throws XMMMappingException if no characters are found
   */
  public String parseRestOfLine() throws XMMMappingException {
    pattern = PARSE_REST_OF_LINE_PATTERN;
    matcher = pattern.matcher(message.subSequence(currentPosition, message.length()));
    if (matcher.find()) {
      int charactersRead = matcher.end();
      String restOfline = message.substring(currentPosition, currentPosition + charactersRead);
      // The extra 1 steps over one terminator character, so after \r\n the cursor sits on the \n.
      // On a last line with no terminator, the cursor ends one past the message length, which
      // getParsedData() allows for.
      currentPosition = currentPosition + charactersRead + 1;
      return restOfline;
    } else {
      // The cursor is already on a line break, meaning the line is empty. It is skipped by one
      // character and an empty string is returned.
      pattern = SKIP_CARRIAGE_RETURN_PATTERN;
      matcher = pattern.matcher(message.subSequence(currentPosition, message.length()));
      if (matcher.find()) {
        currentPosition++;
        return "";
      } else {
        throw new XMMMappingException(ERROR_PARSING_DATA, getNextTextToParse());
      }
    }
  }

  /**
   * Parses as many alphabetic and spaces characters as possible from the current position of this 
   * message
   * @return Parsed alphabetic and space data
   * @throws XMMMappingException if no alphabetic characters are found
   */
  public String parseAlphaSpaceCharacters() throws XMMMappingException {
    return parseAlphaSpaceCharacters(0, false);
  }

  /**
   * Parses as many alphabetic and spaces characters as possible from the current position of this 
   * message
   * @param isParseOptional - true if these characters are optional, false otherwise
   * @return String - Parsed alphabetic and space data, or null if unsuccessful and
   * isParseOptional is true.
   * @throws XMMMappingException if no alphabetic characters are found and isParseOptional set
   * to false.
   */
  public String parseAlphaSpaceCharacters(boolean isParseOptional) throws XMMMappingException {
    return parseAlphaSpaceCharacters(0, isParseOptional);
  }

  /**
   * Parses a specified number of alphabetic and spaces characters from the current position 
   * of this message
   * @param numberOfCharsToParse - number of alphabetic and space consecutive characters to parse. 
   * @return Parsed alphabetic and space data
   * @throws XMMMappingException if the required number of alphabetic characters are not 
   * read in accordance with the <numberOfCharsToParse> parameter
   */
  public String parseAlphaSpaceCharacters(int numberOfCharsToParse) throws XMMMappingException {
    return parseAlphaSpaceCharacters(numberOfCharsToParse, false);
  }

  /**
   * Parses a specified number of alphabetic and spaces characters from the current position 
   * of this message
   * @param numberOfCharsToParse - number of alphabetic and space consecutive characters to parse. 
   * '0' means as many as possible.
   * @param isParseOptional - determines whether the parsing of the characters is optional
   * @return String - Parsed alphabetic and space data, or null if isParseOptional is true 
   * and parsing was unsuccessful
   * @throws XMMMappingException if the required number of alphabetic characters are not 
   * read in accordance with the <numberOfCharsToParse> parameter and isParseOptional is false.
   */
  public String parseAlphaSpaceCharacters(int numberOfCharsToParse, boolean isParseOptional)
      throws XMMMappingException {

    if (numberOfCharsToParse<0) {
      throw new XMMMappingException(NEGATIVE_NUMBER_ERROR);
    }

    int startPosition = currentPosition;
    int pos = currentPosition;
    int end = numberOfCharsToParse != 0 ? pos + numberOfCharsToParse : message.length();
    // Through isSpaceChar, tabs count as spaces here. The regex in
    // parseAlphaNumericSpaceCharacters accepts only ' '.
    while (pos < end && pos < message.length() &&
        (isAlphaChar(message.charAt(pos)) || isSpaceChar(message.charAt(pos)))) {
      pos++;
    }
    int charactersRead = pos - startPosition;
    if (charactersRead < numberOfCharsToParse && !isParseOptional) {
      throw new XMMMappingException(ERROR_PARSING_DATA);
    }
    if ((numberOfCharsToParse > 0 && charactersRead == numberOfCharsToParse) ||
        (numberOfCharsToParse == 0 && charactersRead > 0)) {
      currentPosition = pos;
      return message.substring(startPosition, pos);
    }
    else {
      if (isParseOptional) {
        return null;
      } else {
        throw new XMMMappingException(ERROR_PARSING_DATA);
      }
    }
  }

  /**
   * Parses as many numeric and space characters as possible from the current position of this
   * message
   * @return Parsed numeric and space data
   * @throws XMMMappingException if no numeric characters are found
   */
  public String parseNumericSpaceCharacters() throws XMMMappingException {
    return parseNumericSpaceCharacters(0, false);
  }

  /**
   * Parses numeric and spaces characters from the current position of this message
   * @param isParseOptional - true if these characters are optional, false otherwise
   * @return String - parsed numeric data and spaces, or null is isParseOptional is true and
   * parsing was unsuccessful
   * @throws XMMMappingException if no numeric characters are found and isParseOptional set to
   * false.
   */
  public String parseNumericSpaceCharacters(boolean isParseOptional) throws XMMMappingException {
    return parseNumericSpaceCharacters(0, isParseOptional);
  }

  /**
   * Parses numeric and spaces characters from the current position
   * @param numberOfCharsToParse - number of numeric and space consecutive characters to parse. 
   * If numberOfCharsToParse = 0, the method will continue parsing numeric and space characters
   * until the current character is neither a digit or a space.
   * @return Parsed numeric data and spaces
   * @throws XMMMappingException if the required number of numeric characters are not 
   * read in accordance with the numberOfCharsToParse parameter.
   */
  public String parseNumericSpaceCharacters(int numberOfCharsToParse) throws XMMMappingException {
    return parseNumericSpaceCharacters(numberOfCharsToParse, false);
  }

  /**
   * Parses numeric and spaces characters from the current position of this message
   * @param numberOfCharsToParse - number of numeric and space consecutive characters to parse. 
   * '0' means as many as possible.
   * @param isParseOptional - determines whether the parsing of the characters is optional
   * @return String - parsed numeric data and spaces, or null in isParseOptional is true and
   * parsing was unsuccessful
   * @throws XMMMappingException if the required number of numeric characters are not read in 
   * accordance with the numberOfCharsToParse parameter and isParseOptional is set to false.
   */
  public String parseNumericSpaceCharacters(int numberOfCharsToParse, boolean isParseOptional)
      throws XMMMappingException {

    if (numberOfCharsToParse<0) {
      throw new XMMMappingException(NEGATIVE_NUMBER_ERROR);
    }

    int startPosition = currentPosition;
    int pos = currentPosition;
    // Tabs also count as spaces here, through isSpaceChar.
    int end = numberOfCharsToParse > 0 ? pos + numberOfCharsToParse : message.length();
    while (pos < end && pos < message.length() &&
        (isDigit(message.charAt(pos)) || isSpaceChar(message.charAt(pos)))) {
      pos++;
    }
    int charactersRead = pos - startPosition;
    if (charactersRead < numberOfCharsToParse && !isParseOptional) {
      throw new XMMMappingException(ERROR_PARSING_DATA);
    }
    if ((numberOfCharsToParse > 0 && charactersRead == numberOfCharsToParse) ||
        (numberOfCharsToParse == 0 && charactersRead > 0)) {
      currentPosition = pos;
      return message.substring(startPosition, pos);
    }
    else {
      if (isParseOptional) {
        return null;
      } else {
        throw new XMMMappingException(ERROR_PARSING_DATA);
      }
    }
  }

  /**
   * Skips the given mandatory characters at the current position of this message
   * @param charactersToSkip - the exact characters to skip
   * @throws XMMMappingException 
   * if the characters are not found at the current position
   */
  public void skipCharacters(String charactersToSkip) throws XMMMappingException {
    skipCharacters(charactersToSkip, false);
  }

  /**
   * Skips the given characters at the current position of this message
   * @param charactersToSkip - the exact characters to skip
   * @param isOptional - determines whether the parsing of the characters is optional
   * @throws XMMMappingException if the characters are not found at the current position
   * and isOptional set to false
   */
  public void skipCharacters(String charactersToSkip, boolean isOptional)
      throws XMMMappingException {

    int startPosition = currentPosition;
    int pos = currentPosition;
    int end = charactersToSkip.length() != 0 ? 
        pos + charactersToSkip.length() : message.length();
        int index=0;
        // The text is compared character by character, and a partial match leaves the cursor where
        // it was.
        while (pos < end && pos < message.length() && message.charAt(pos) == charactersToSkip.charAt(index)) {
          pos++;
          index++;
        }
        int charactersRead = pos - startPosition;
        // An optional mismatch returns quietly without moving the cursor.
        if ((charactersToSkip.length() != 0 && charactersToSkip.length() != charactersRead)) {
          if (!isOptional) {
            throw new XMMMappingException(ERROR_PARSING_DATA);
          }
        } else {
          currentPosition = pos;
        }
  }

  /**
   * Skips any mandatory whitespace (consecutive spaces or tabs) from the current position
   * of this message
   * @throws XMMMappingException if no whitespace characters are found
   */
  public void skipWhitespace() throws XMMMappingException {
    skipWhitespace(0, false);
  }

  /**
   * Skips any whitespace (consecutive spaces or tabs) from the current position of this message
   * @param isOptional - true if these characters are optional, false otherwise
   * @throws XMMMappingException if no whitespace characters are found
   */
  public void skipWhitespace(boolean isOptional) throws XMMMappingException {
    skipWhitespace(0, isOptional);
  }

  /**
   * Skips any mandatory whitespace (consecutive spaces or tabs) from the current position of 
   * this message
   * @param numberOfSpacesToSkip - the number of whitespace characters to skip
   * @throws XMMMappingException if the correct number of whitespace characters are not found
   */
  public void skipWhitespace(int numberOfSpacesToSkip) throws XMMMappingException {
    skipWhitespace(numberOfSpacesToSkip, false);
  }

  /**
   * Skips any whitespace (consecutive spaces or tabs) from the current position of this message
   * @param numberOfSpacesToSkip - the maximum number of whitespace characters to skip
   * @param isOptional - determines whether the parsing of the characters is optional
   * @throws XMMMappingException if the correct number of whitespace characters are not 
   * found and isOptional set to false
   */
  public void skipWhitespace(int numberOfSpacesToSkip, boolean isOptional)
      throws XMMMappingException {

    if (numberOfSpacesToSkip<0) {
      throw new XMMMappingException(NEGATIVE_NUMBER_ERROR);
    }
    int startPosition = currentPosition;
    int pos = currentPosition;
    // With n, exactly n spaces or tabs are required. "   X" with 2 skips two and leaves the cursor
    // on the third space. With 0, at least one is required and all are skipped.
    int end = numberOfSpacesToSkip != 0 ? pos + numberOfSpacesToSkip : message.length();
    while (pos < end && pos != message.length() && isSpaceChar(message.charAt(pos))) {
      pos++;
    }
    int charactersRead = pos - startPosition;
    if (charactersRead < numberOfSpacesToSkip && !isOptional) {
      throw new XMMMappingException(ERROR_PARSING_DATA);
    }
    if ((numberOfSpacesToSkip > 0 && charactersRead == numberOfSpacesToSkip) || 
        (numberOfSpacesToSkip == 0 && charactersRead > 0)) {
      currentPosition = pos;
    } else if (charactersRead > numberOfSpacesToSkip) {
      // Skip a specified number of spaces
      currentPosition = currentPosition + numberOfSpacesToSkip;
    } else {
      if (!isOptional) {
        throw new XMMMappingException(ERROR_PARSING_DATA);
      }
    }
  }

  /**
   * Skip characters until a specified string is found.  When this method returns, the cursor
   * is left pointing to the first character of the <skipUntilText> string, i.e. it is not 
   * skipped if found.
   * @param skipUntilText
   * @throws XMMMappingException if <skipUntilText> is not found
   */
  public void skipCharactersUntil(String skipUntilText) throws XMMMappingException {
    String untilPattern = Pattern.quote(skipUntilText);
    pattern = getPattern(SKIP_CHARS_UNTIL_PATTERN_CACHE, untilPattern, false);
    matcher = pattern.matcher(message.subSequence(currentPosition, message.length()));
    if (matcher.find()) {
      // The cursor stops on the text's first character. skipCharacters can then be used to pass
      // it.
      int charactersRead = matcher.start(0);
      currentPosition = currentPosition + charactersRead;
    } else {
      throw new XMMMappingException(ERROR_PARSING_DATA, getNextTextToParse());
    }
  }

  /**
   * Skip the \n or \r at the current position.
   * @throws XMMMappingException if no \n or \r found
   */
  public void skipCarriageReturn() throws XMMMappingException {
    pattern = SKIP_CARRIAGE_RETURN_PATTERN;
    matcher = pattern.matcher(message.subSequence(currentPosition, message.length()));
    if (matcher.find()) {
      // This skips exactly one character, so \r\n needs a second call.
      int charactersRead = matcher.end(0);
      currentPosition = currentPosition + charactersRead;
    } else {
      throw new XMMMappingException(ERROR_PARSING_DATA, getNextTextToParse());
    }
  }

  /**
   * Skip the \n or \r at the current position.
   * @param isOptional
   * @throws XMMMappingException if no \n or \r found and isOptional set to false
   */
  public void skipCarriageReturn(boolean isOptional) throws XMMMappingException {
    pattern = SKIP_CARRIAGE_RETURN_PATTERN;
    matcher = pattern.matcher(message.subSequence(currentPosition, message.length()));
    if (matcher.find()) {
      int charactersRead = matcher.end(0);
      currentPosition = currentPosition + charactersRead;
    } else {
      if (isOptional) {
        return;
      } else {
        throw new XMMMappingException(ERROR_PARSING_DATA, getNextTextToParse());
      }
    }
  }

  /**
   * Removes any instances of <charsToBeTrimmed> from the end of <stringToTrim>.
   * @param stringToTrim
   * @param charsToBeTrimmed
   * @return the trimmed String
   */
  public static String trimCharactersFromEnd(String stringToTrim, String charsToBeTrimmed) {
    // The isEmpty guard is needed because every string ends with "", which would loop forever. The
    // whole sequence is removed repeatedly, not a set of characters: "AXYXY" with "XY" gives "A",
    // while "AYX" stays unchanged.
    while (!charsToBeTrimmed.isEmpty() && stringToTrim.endsWith(charsToBeTrimmed)) {
      stringToTrim = stringToTrim.substring(0, stringToTrim.length()-charsToBeTrimmed.length()); 
    }
    return stringToTrim;
  }

  /**
   * Removes any instances of <charsToBeTrimmed> from the beginning of <stringToTrim>.
   * Use it to remove unwanted characters from a string before it is added to an XMMObject
   * @param stringToTrim
   * @param charsToBeTrimmed
   * @return the trimmed String
   */
  public static String trimCharactersFromBeginning(String stringToTrim, String charsToBeTrimmed) {
    // The same guard applies at the start. "XYXYA" with "XY" gives "A".
    while (!charsToBeTrimmed.isEmpty() && stringToTrim.startsWith(charsToBeTrimmed)) {
      stringToTrim = stringToTrim.substring(charsToBeTrimmed.length(), stringToTrim.length()); 
    }
    return stringToTrim;
  }

  /**
   * Pads out the <stringToPad> with <padChar> to constuct a padded string with length
   * <lengthOfPaddedString>.  If the <stringToPad> is already <lengthOfPaddedString>
   * characters or greater in length, then nothing is added and the <stringToPad> is returned
   * unchanged by default or unless <truncateString> is set to true in which case the 
   * <stringToPad> is truncated to <lengthOfPaddedString> characters and returned
   * @param stringToPad
   * @param padChar - the character used to pad the <stringToPad>
   * @param lengthOfPaddedString - the length of the String to be returned after padding
   * @return a String of length <lengthOfPaddedString> consisting of <stringToPad> plus 
   * <padChar> for each character position shortfall
   */
  public static String padEndOfString(String stringToPad, char padChar, int lengthOfPaddedString,
      boolean truncateString) {

    StringBuilder toPad = new StringBuilder(stringToPad);
    // A negative difference skips the loop, so longer input comes back as it is. "AB", '0', 5
    // gives "AB000".
    int padLength = lengthOfPaddedString-stringToPad.length();
    for (int i=0; i<padLength; i++) {
      toPad.append(padChar);
    }
    if (!truncateString) {
      return toPad.toString();
    } else {
      // After padding, the length is at least the target, so truncation only shortens. "ABCDEF"
      // and 4 gives "ABCD".
      return toPad.substring(0, lengthOfPaddedString);
    }
  }

  /**
   * Pads out the <stringToPad> with <padChar> to constuct a padded string with length
   * <lengthOfPaddedString>.  If the <stringToPad> is already <lengthOfPaddedString>
   * characters or greater in length, then nothing is added and the <stringToPad> is returned
   * unchanged
   * @param stringToPad
   * @param padChar - the character used to pad the <stringToPad>
   * @param lengthOfPaddedString - the length of the String to be returned after padding
   * @return a String of length <lengthOfPaddedString> consisting of <stringToPad> plus 
   * <padChar> for each character position shortfall
   */
  public static String padEndOfString(String stringToPad, char padChar, int lengthOfPaddedString) {
    return padEndOfString(stringToPad, padChar, lengthOfPaddedString, false);
  }

  /**
   * Pads out the <stringToPad> at the start of the string with <padChar> characters to 
   * construct a padded string with length <lengthOfPaddedString>.  If the <stringToPad> 
   * is already <lengthOfPaddedString> or greater in length, then nothing is added and 
   * the <stringToPad> is returned unchanged by default or if <truncateString> is set
   * to true then the <stringToPad> is truncated to <lengthOfPaddedString> and returned
   * @param stringToPad
   * @param padChar - the character used to pad the <stringToPad>
   * @param lengthOfPaddedString - the length of the String to be returned after padding
   * @return a String of length <lengthOfPaddedString> consisting of <padChar> for each 
   * characterposition shortfall plus <stringToPad>
   */
  public static String padBeginningOfString(String stringToPad, char padChar, 
      int lengthOfPaddedString, boolean truncateString) {

    StringBuilder toPad = new StringBuilder(stringToPad);
    int padLength = lengthOfPaddedString-stringToPad.length();
    for (int i=0; i<padLength; i++) {
      // Each pad character is inserted at index 0, so "7", '0', 3 gives "007".
      toPad.insert(0, padChar);
    }
    if (!truncateString) {
      return toPad.toString();
    } else {
      // Truncation keeps the leading characters. "ABCDEF" and 4 gives "ABCD", not the last four.
      return toPad.substring(0, lengthOfPaddedString);
    }
  }

  /**
   * Pads out the <stringToPad> at the start of the string with <padChar> characters to 
   * construct a string with length <lengthOfPaddedString>.  If the <stringToPad> 
   * is already <lengthOfPaddedString> or greater in length, then nothing is added and 
   * the <stringToPad> is returned unchanged
   * @param stringToPad
   * @param padChar - the character used to pad the <stringToPad>
   * @param lengthOfPaddedString - the length of the String to be returned after padding
   * @return a String of length <lengthOfPaddedString> consisting of <padChar> for each 
   * characterposition shortfall plus <stringToPad>
   */
  public static String padBeginningOfString(String stringToPad, char padChar, int lengthOfPaddedString) {
    return padBeginningOfString(stringToPad, padChar, lengthOfPaddedString, false);
  }

  /**
   * Converts time from <currentTimeFormat> to <newTimeFormat>.
   * @param time
   * @param currentTimeFormat
   * @param newTimeFormat
   * @return the time in the new format
   * @throws XMMMappingException if the currentTimeFormat or newTimeFormat parameters
   * are not "HHMM" or "HH:MM:SS" or if the time does not match currentTimeFormat
   */
  public static String changeTimeFormat(String time, String currentTimeFormat, String newTimeFormat)
      throws XMMMappingException {

    // Both formats are upper-cased, so "hhmm" is read as HHMM and not as a 12-hour clock below.
    currentTimeFormat = currentTimeFormat.toUpperCase();
    newTimeFormat = newTimeFormat.toUpperCase();
    if (currentTimeFormat.equalsIgnoreCase(TIME_FORMAT_HHMM) || 
        currentTimeFormat.equalsIgnoreCase(TIME_FORMAT_HH_MM_SS)) {
      // valid currentTimeFormat
    }
    else {
      throw new XMMMappingException("currentTimeFormat is invalid");
    }
    if (newTimeFormat.equalsIgnoreCase(TIME_FORMAT_HHMM) || 
        newTimeFormat.equalsIgnoreCase(TIME_FORMAT_HH_MM_SS)) {
      // valid newTimeFormat
    }
    else {
      throw new XMMMappingException("newTimeFormat is invalid");
    }

    // SimpleDateFormat reads M as month and m as minute, so HHMM becomes HHmm.
    currentTimeFormat = currentTimeFormat.replace('M', 'm');
    newTimeFormat = newTimeFormat.replace('M', 'm');
    Date newTime = parseDateTime(time, currentTimeFormat);
    SimpleDateFormat df = new SimpleDateFormat(newTimeFormat);
    time = df.format(newTime);
    return time;
  }

  /**
   * Adds (INC) or subtracts (DEC) the time in numberOfHoursAndMins to the time supplied in time.
   * @param time - Must be in the format HHMM or HH:MM:SS and must be a valid time.
   * @param incOrDec - the sequence can be either INC to add the time, or DEC
   * to subtract the time. If anything other than "INC" or "DEC" is provided, an
   * XMMMappingException is thrown.
   * @param numberOfHoursAndMins - number of hours and minutes needed to be added or 
   * subtracted to the time
   * @return the adjusted time
   * @throws XMMMappingException if an error occurs
   */
  public static String adjustTime(String time, String incOrDec, String numberOfHoursAndMins) 
      throws XMMMappingException {

    return adjustTime(time, incOrDec, numberOfHoursAndMins, TWENTY_FOUR_HOUR_CLOCK);
  }

  /**
   * Adds (INC) or subtracts (DEC) the time in numberOfHoursAndMins to the time supplied in time.
   * @param time - Must be in the format HHMM or HH:MM:SS and must be a valid time.
   * @param incOrDec - the value can be either INC to add the time, or DEC
   * to subtract the time. If anything other than "INC" or "DEC" is provided, an
   * XMMMappingException is thrown.
   * @param numberOfHoursAndMins - number of hours and minutes needed to be added or 
   * subtracted to the time
   * @param clockFormat - the clock format required for adding time. Must be one of the
   * following constants: 12:TWELVE_HOUR_CLOCK, 24:TWENTY_FOUR_HOUR_CLOCK.
   * @return the adjusted time
   * @throws XMMMappingException if an error occurs
   */
  public static String adjustTime(String time, String incOrDec, String numberOfHoursAndMins, 
      int clockFormat) throws XMMMappingException {

    if (incOrDec.equalsIgnoreCase(INCREMENT) || incOrDec.equalsIgnoreCase(DECREMENT)) {
      // proceed
    }
    else {
      throw new XMMMappingException("incOrDec parameter is invalid. Must be either " + 
          "\"" + INCREMENT + "\" or " + "\"" + DECREMENT + "\"");
    }
    // Non-lenient HHmm limits the offset to hours 00-23 and minutes 00-59.
    if (isValidDateTime(numberOfHoursAndMins, "HHmm")) {
      // proceed
    }
    else {
      throw new XMMMappingException("numberOfHoursAndMins paramter is invalid. " + 
          "Must be of the format " + TIME_FORMAT_HHMM);
    }
    if (clockFormat == TWENTY_FOUR_HOUR_CLOCK || clockFormat == TWELVE_HOUR_CLOCK) {
      // proceed
    }
    else {
      throw new XMMMappingException("clockFormat parameter is invalid. " +
          "Must be either " + TWELVE_HOUR_CLOCK + " or " + TWENTY_FOUR_HOUR_CLOCK);
    }

    Pattern pattern;
    Matcher matcher;
    // Four leading digits select HHmm. Otherwise the colon form must match, or the time is
    // rejected.
    pattern = HHMM_PATTERN;
    matcher = pattern.matcher(time);
    String timePattern = "";
    // In SimpleDateFormat, HH is the 0-23 hour and hh the 1-12 clock hour. The same pattern parses
    // the input and formats the result.
    String hour = clockFormat == TWENTY_FOUR_HOUR_CLOCK ? "HH" : "hh";
    if (matcher.find()) { 
      timePattern = hour + "mm";
    } else {
      pattern = HH_MM_SS_PATTERN;
      matcher = pattern.matcher(time);
      if(matcher.find()) {
        timePattern = hour + ":mm:ss";
      } else {
        throw new XMMMappingException(INVALID_TIME);
      }
    }

    SimpleDateFormat df = new SimpleDateFormat(timePattern);
    Date newTime = parseDateTime(time, timePattern);
    Calendar cal = new GregorianCalendar();
    cal.setLenient(false);
    cal.setTime(newTime);
    // The first two characters are hours and the rest minutes, so 0130 gives 1 hour and 30
    // minutes.
    String hrs = numberOfHoursAndMins.substring(0,2);
    String mins = numberOfHoursAndMins.substring(2);
    int hours = Integer.parseInt(hrs); // will auto trim leading zeros
    int minutes = Integer.parseInt(mins); // will auto trim leading zeros
    // Both parts are negated, so DEC 0130 subtracts 90 minutes in total.
    if (incOrDec.equalsIgnoreCase(DECREMENT)) {
      hours = -hours;
      minutes = -minutes;
    }
    // Only the time of day is formatted, so results wrap round midnight. 2330 INC 0045 gives 0015,
    // and 0030 DEC 0100 gives 2330.
    cal.add(Calendar.HOUR_OF_DAY, hours);
    cal.add(Calendar.MINUTE, minutes);
    return df.format(cal.getTime());
  }

  /**
   * Changes the format of the <date>.
   * For example IATA dates are expected currently in the format DDMMM.
   * This is a 5 character string.  It can be for example YYYY-MM-DD to YYYYMMDD.
   * If you are having difficulties, consult the javadocs for the SimpleDateFormat for additional 
   * information about parsing date formats.
   * @param date to convert
   * @param currentDateFormat of the date
   * @param newDateFormat to be used for the date
   * @return date in the new format
   * @throws XMMMappingException if the date does not match the specified format or is invalid
   */
  public static String changeDateFormat(String date, String currentDateFormat, String newDateFormat)
      throws XMMMappingException {

    // set booking within by default to 331 days from current day of year
    return changeDateFormat(date, currentDateFormat, newDateFormat, 331);
  }

  /**
   * Changes the format of the <date>. e.g. YYYY-MM-DD to YYMMDD.
   * It is necessary to specify the number of days in the future 
   * from the current date that this possible booking will be placed.
   *
   * @param date to convert
   *
   * @param currentDateFormat of the date being converted
   *
   * @param newDateFormat to be used for the date
   *
   * @param bookingDaysOffset - is the number of days from the current date that
   * this date may be booked within. 
   *
   * @return date in the new format
   *
   * @throws XMMMappingException if the date is invalid or does not match the format supplied.
   * For DDMMM dates, the current year is used unless the date falls outside the
   * bookingDaysOffset window from today, in which case the previous or next year is used.
   */
  public static String changeDateFormat(String date, String currentDateFormat, String newDateFormat,
      int bookingDaysOffset) throws XMMMappingException {

    Pattern pattern;
    Matcher matcher;
    int expected=0;

    // check newDateFormat is valid
    if (newDateFormat.equalsIgnoreCase(DATE_FORMAT_DDMMM) || 
        newDateFormat.equalsIgnoreCase(DATE_FORMAT_YYYY_MM_DD) ||
        newDateFormat.equalsIgnoreCase(DATE_FORMAT_YYYYMMDD) ||
        newDateFormat.equalsIgnoreCase(DATE_FORMAT_YYMMDD) ||
        newDateFormat.equalsIgnoreCase(DATE_FORMAT_DDMMYY) ||
        newDateFormat.equalsIgnoreCase(DATE_FORMAT_DDMMMYY)) {
      // valid newDateFormat
    }
    else {
      throw new XMMMappingException("newDateFormat is invalid");
    }
    // check the currentDateFormat is valid and parse
    // if invalid, throw exception. Both formats are upper-cased, so "ddmmyy" does not read mm as
    // minutes below.
    currentDateFormat = currentDateFormat.toUpperCase();
    newDateFormat = newDateFormat.toUpperCase();
    switch (currentDateFormat) {
      case DATE_FORMAT_YYYY_MM_DD:
        pattern = YYYY_MM_DD_PATTERN;
        // The length is checked first because substring(0,10) would throw on a shorter value.
        if (date.length()<10) {
          throw new XMMMappingException(DATE_FORMAT_ERROR);
        }
        else {
          // Only the first ten characters are kept, so anything after the date, such as a time
          // part, is dropped before checking.
          date = date.substring(0,10);
          expected = 10;
        }
        break;
      case DATE_FORMAT_YYYYMMDD:
        pattern = YYYYMMDD_PATTERN;
        expected = 8;
        break;
      case DATE_FORMAT_YYMMDD:
        pattern = YYMMDD_PATTERN;
        expected = 6;
        break;
      case DATE_FORMAT_DDMMYY:
        // This shares the six-digit pattern with YYMMDD. Only the later parse tells the field
        // orders apart.
        pattern = DDMMYY_PATTERN;
        expected = 6;
        break;
      case DATE_FORMAT_DDMMMYY:
        pattern = DDMMMYY_PATTERN;
        expected = 7;
        break;
      case DATE_FORMAT_DDMMM:
        pattern = DDMMM_PATTERN;
        if (date.length()!=5) {
          throw new XMMMappingException(DATE_FORMAT_ERROR);
        }
        // A DDMMM date has no year, so one is inferred from a window of bookingDaysOffset days
        // starting today. earlyYear is true when today's day of year plus the offset stays inside
        // this year. On day 20 of a 365-day year with the default 331, 20 + 331 = 351, so it is
        // true. On day 200, 531 exceeds 365, so it is false.
        Calendar cal = new GregorianCalendar();
        cal.setLenient(false);

        // Are we near the end of the year?
        boolean earlyYear =
            (cal.get(Calendar.DAY_OF_YEAR) + bookingDaysOffset) <= getDaysInYear(cal);

        // Try to get the date for today's year
        String tempDate = date + cal.get(Calendar.YEAR);
        // This is parsed non-leniently against the current year, so a day the month does not have
        // in that year throws here, before any shift.
        Date newDate = parseDateTime(tempDate, "ddMMMyyyy");
        cal.setTime(newDate);

        // Set date for check (add bookingDaysOffset to current date)
        Calendar todayPlusOffset = new GregorianCalendar();
        // The window end is today plus the offset, then forced into the current year below. On day
        // 200 with 331 days it falls on day 166 of next year and becomes day 166 of this year.
        todayPlusOffset.add(Calendar.DAY_OF_YEAR, bookingDaysOffset);

        // Set the year
        todayPlusOffset.set(Calendar.YEAR, cal.get(Calendar.YEAR));

        // Move the date into the booking window
        if (earlyYear && cal.after(todayPlusOffset)) {
          // When the window ends inside this year, a date later than its end cannot be a coming
          // booking, so it belongs to last year. On day 20, a date after day 351 moves back one
          // year.
          cal.add(Calendar.YEAR, -1);
        }
        // When the window crosses into next year, a date before its end lies in next year's part
        // of the window. On day 200, a date before day 166 moves forward one year. Dates from day
        // 166 on keep this year.
        if (!earlyYear && cal.before(todayPlusOffset)) {
          cal.add(Calendar.YEAR, 1);
        }

        // The chosen year is appended to the original five characters, giving nine. The shared
        // check below then parses them as ddMMMyyyy.
        date = date + cal.get(Calendar.YEAR);
        currentDateFormat = "DDMMMYYYY";
        expected = date.length();
        break;
      default:
        throw new XMMMappingException("currentDateFormat is invalid");
    }

    // The patterns are anchored only at the start. Comparing with expected makes trailing text
    // fail, for example a 9-character value checked as YYYYMMDD.
    matcher = pattern.matcher(date);
    if (matcher.find() && date.length()==expected) {
      // SimpleDateFormat reads D as day of year and Y as week year, so both are lowered while MM
      // stays month. YYYYMMDD becomes yyyyMMdd, and DDMMMYY becomes ddMMMyy.
      currentDateFormat = currentDateFormat.replace('D', 'd');
      currentDateFormat = currentDateFormat.replace('Y', 'y');
      newDateFormat = newDateFormat.replace('D', 'd');
      newDateFormat = newDateFormat.replace('Y', 'y');

      Date newDate = parseDateTime(date, currentDateFormat);
      SimpleDateFormat df = new SimpleDateFormat(newDateFormat);
      date = df.format(newDate);
    }
    else {
      throw new XMMMappingException(DATE_FORMAT_ERROR);
    }
    // In an English default locale, MMM formats month names with only the first letter
    // capitalised. Upper-casing gives the all-capitals form the DDMMM patterns expect.
    return date.toUpperCase();
  }

  // Number of days in the calendar year, treating every year divisible by 4 as a leap year
  private static int getDaysInYear(Calendar cal) {
    if ((cal.get(Calendar.YEAR) % 4) == 0) {
      return 366;
    }
    else {
      return 365;
    }
  }

  /**
   * Adds ("INC") or subtracts ("DEC") the <numberOfDays> to the <date>
   * @param date - Must be in the format DDMMM, DDMMYY, DDMMMYY, YYYYMMDD or YYYY-MM-DD and
   * must be a valid date.
   * @param incOrDec - either INC to add the days, or DEC to subtract the days. If anything
   * other than "INC" or "DEC" is provided, an XMMMappingException is thrown.
   * @param numberOfDays - number of days to be added or subtracted
   * @return adjusted date
   * @throws XMMMappingException
   */
  public static String adjustDate(String date, String incOrDec, int numberOfDays) 
      throws XMMMappingException {

    Pattern pattern;
    Matcher matcher;
    String dateFormat = "";
    // The format is chosen by length alone, so a six-character date is always read as DDMMYY and
    // never as YYMMDD.
    switch (date.length()) {
      case 5:
        pattern = DDMMM_PATTERN;
        // No year is parsed, so SimpleDateFormat leaves it at 1970. Day arithmetic then follows
        // that non-leap year and never reaches a 29th of February.
        dateFormat = "ddMMM";
        break;
      case 6:
        pattern = DDMMYY_PATTERN;
        dateFormat = "ddMMyy";
        break;
      case 7:
        pattern = DDMMMYY_PATTERN;
        dateFormat = "ddMMMyy";
        break;
      case 8:
        pattern = YYYYMMDD_PATTERN;
        dateFormat = "yyyyMMdd";
        break;
      case 10:
        pattern = YYYY_MM_DD_PATTERN;
        dateFormat = "yyyy-MM-dd";
        break;
      default:
        throw new XMMMappingException(INVALID_DATE);
    }
    matcher = pattern.matcher(date);
    if (!matcher.find()) {
      throw new XMMMappingException(INVALID_DATE);
    }

    SimpleDateFormat df = new SimpleDateFormat(dateFormat);
    Date newDate = parseDateTime(date, dateFormat);
    Calendar cal = new GregorianCalendar();
    cal.setLenient(false);
    cal.setTime(newDate);
    // Only exact upper-case INC or DEC is accepted here, whereas adjustTime accepts either case.
    if (incOrDec.equals(DECREMENT)) {
      numberOfDays = -numberOfDays;
    } else if (!incOrDec.equals(INCREMENT)) {
      throw new XMMMappingException(
          "incOrDec parameter should be either \"" + INCREMENT + "\" or \"" + DECREMENT + "\"");
    }
    // Calendar.add carries into the month and year, so the last day of a month INC 1 gives the
    // first day of the next month.
    cal.add(Calendar.DAY_OF_MONTH, numberOfDays);
    return df.format(cal.getTime()).toUpperCase();
  }

  private static Date parseDateTime(String dateTime, String dateTimeFormat) throws XMMMappingException {
    Date date = null;
    try {
      SimpleDateFormat format = new SimpleDateFormat(dateTimeFormat);
      // Non-lenient parsing rejects out-of-range fields, such as hour 25 or day 32, instead of
      // rolling them over. parse(String) may stop before the end of the text, so callers that need
      // an exact length check it themselves.
      format.setLenient(false);
      date = format.parse(dateTime);
    } catch (ParseException e) {
      throw new XMMMappingException(
          "The given date/time is either invalid or does not match the specified format");
    }
    return date;
  }

  private static boolean isValidDateTime(String dateTime, String dateTimeFormat) {
    try {
      SimpleDateFormat format = new SimpleDateFormat(dateTimeFormat);
      format.setLenient(false);
      format.parse(dateTime);
    } catch (ParseException e) {
      return false;
    }
    return true;
  }

  /**
   * @param date - date in the format of "YYYY-MM-DD" and must be a valid date
   * @param time - time in the format of "HH:MM:SS" and must be a valid time
   * @return pseudo ISO 8601 compliant date and time
   * @throws XMMMappingException
   */
  public static String constructDateTime(String date, String time) throws XMMMappingException {
    return constructDateTime(date, time, DATE_TIME_FORMAT_YYYY_MM_DDTHH_MM_SS);
  }


  /**
   * @param date - date in the format specified by <formatToConstruct> and must be a valid date
   * @param time - time in the format of "HH:MM:SS" and must be a valid time
   * @param formatToConstruct tells in which form date the time of should be presented
   * @return date and time in the specified form.
   * @throws XMMMappingException
   */
  public static String constructDateTime(String date, String time, String formatToConstruct)
      throws XMMMappingException {
    // Defaults
    String dateFormat = "";
    String timeFormat = "";

    // This is an exact-case match, whereas deconstructDateTime ignores case.
    if (formatToConstruct.equals(DATE_TIME_FORMAT_YYYY_MM_DDTHH_MM_SS)) {
      dateFormat = "yyyy-MM-dd";
      timeFormat = "HH:mm:ss";
      if (isValidDateTime(date, dateFormat)) {
        // proceed
      }
      else {
        throw new XMMMappingException(INVALID_DATE);
      }
      if (isValidDateTime(time, timeFormat)) {
        // proceed
      }
      else {
        throw new XMMMappingException(INVALID_TIME);
      }
      // The inputs are joined as given, not reformatted, which is why both are validated first.
      return date + "T" + time;
    }
    else {
      throw new XMMMappingException("formatToConstruct parameter is invalid");
    }
  }

  /**
   * @param dateTime - ISO compliant date and time in the format of "YYYY-MM-DDTHH:MM:SS" and
   *  must be a valid date and time
   * @return array of size 2 containing the date as the first element 
   * and the time as the second element.
   * The first element can be parsed using the date format "YYYY-MM-DD".
   * The second element can be parsed using the date format "HH:MM:SS".
   * @throws XMMMappingException if the <dateTime> is invalid or is not in ISO 8601 format
   */
  public static String[] deconstructDateTime(String dateTime) throws XMMMappingException {
    return deconstructDateTime(dateTime, DATE_TIME_FORMAT_YYYY_MM_DDTHH_MM_SS);
  }

  /**
   * @param dateTime - ISO compliant date and time in the format of "YYYY-MM-DDTHH:MM:SS" and
   *  must be a valid date and time
   * @param formatToDeconstruct tells in which form should the date and time be presented
   * @return array of size 2 containing the date as the first element 
   * and the time as the second element.
   * The first element can be parsed using the date format "YYYY-MM-DD".
   * The second element can be parsed using the date format "HH:MM:SS".
   * @throws XMMMappingException if the <dateTime> is invalid or is not in 
   * supplied by formatToDeconstruct
   */
  public static String[] deconstructDateTime(String dateTime, String formatToDeconstruct) 
      throws XMMMappingException {

    String dateTimeFormat = "";

    if (formatToDeconstruct.equalsIgnoreCase(DATE_TIME_FORMAT_YYYY_MM_DDTHH_MM_SS)) {
      dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss";
      if (isValidDateTime(dateTime, dateTimeFormat)) {
        // proceed
      }
      else {
        throw new XMMMappingException("dateTime parameter is invalid");
      }
      String[] dtArray = new String[2];
      // The fixed offsets follow the validated layout: ten date characters, 'T' at index 10, then
      // eight time characters.
      dtArray[0] = dateTime.substring(0, 10);
      dtArray[1] = dateTime.substring(11, 19);
      return dtArray;
    }
    else {
      throw new XMMMappingException("formatToDeconstruct parameter is invalid");
    }
  }

  private String getParsedData(Matcher currentMatcher, boolean isOptional)
      throws XMMMappingException {

    if (currentMatcher.find()) {
      // Every pattern used here matches at index 0 of a subsequence that starts at the cursor, so
      // end(0) is exactly the number of characters consumed.
      int charactersRead = currentMatcher.end(0);
      String parsedText = currentMatcher.group();
      currentPosition = currentPosition + charactersRead;
      return parsedText;
    } else {
      if (isOptional) {
        return null;
      } else {
        throw new XMMMappingException(ERROR_PARSING_DATA, getNextTextToParse());
      }
    }
  }

  /**
   * This is a stack of saved cursor positions. Its own currentPosition is the index of the top
   * entry, -1 when empty, and it shadows the outer field of the same name inside this class.
   */
  private class CursorStack {
    private List<Integer> stack;
    private int currentPosition = -1;

    CursorStack() {
      stack = new ArrayList<Integer>();
    }

    public void push(int position) {
      // The new entry is inserted at top index + 1. pop() removes it again.
      stack.add(++currentPosition, position);
    }

    public int pop() throws UnderflowException {
      if (stack.isEmpty() || currentPosition < 0) {
        throw new UnderflowException();
      }
      return stack.remove(currentPosition--);
    }

    public int getFirstPosition() throws UnderflowException {
      if (stack.isEmpty()) {
        throw new UnderflowException();
      }
      return stack.get(0);
    }

    public void clear() {
      stack.clear();
      currentPosition = -1;
    }
  }

  /**
   * This is an internal signal from CursorStack. Every caller turns it into an
   * XMMMappingException.
   */
  private class UnderflowException extends Exception {
    private static final long serialVersionUID = -517051505018959968L;
  }
}
