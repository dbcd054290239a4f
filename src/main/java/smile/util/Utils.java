/*
 * Static helpers shared across the program: random strings, keys and ids, IPv4 parsing and subnet
 * matching, splitting of quoted parameter lines, Base64, quoted-printable, URL and RFC 2047 header
 * decoding, GMT date formatting, phone-number normalization, HTML-to-text, host serial lookup by
 * running OS tools, Windows ACL grants and JVM memory queries. Shared state lives only in static
 * fields: two SecureRandom instances, one Timer handed out by getTimer, a compiled tag pattern, a
 * hex digit table and a date format that callers reach only while synchronized on it. Most methods
 * stand alone. getTerminalId picks a per-OS serial lookup that runs a process through getReader,
 * and decodeRFC2047 calls the Base64 or quoted-printable decoder and recurses on the rest of the
 * header.
 */
package smile.util;

import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.smile.Utility;

@SuppressWarnings("unchecked")
public class Utils
{
  /**
   * General random source for ids, strings and the intRandom family; it is a SecureRandom held
   * through the Random type, and the intRandom and longRandom wrappers lock on it.
   */
  private static Random rnd = new SecureRandom();
  /**
   * Separate SecureRandom used for key bytes and returned by getSecureRandom, so callers of that
   * getter share this one instance.
   */
  private static SecureRandom srandom = new SecureRandom();
  /**
   * One Timer for the whole program; Timer's constructor starts its non-daemon worker thread when
   * the class loads.
   */
  private static Timer timer = new Timer();
  /**
   * Matches one tag from '<' to the next '>', with no '>' inside it; htmlToText deletes each
   * match.
   */
  private static Pattern pattern = Pattern.compile("<[^>]*>");
  
  public static Timer getTimer()
  {
    return timer;
  }
  
  /**
   * Lowercase hex digits indexed by nibble value, used by toHexString.
   */
  private final static char DCHAR[]=
  {
    '0','1','2','3','4','5','6','7',
    '8','9','a','b','c','d','e','f',
  };

  /**
   * Returns size random chars drawn from [0-9A-Za-z] but never an uppercase 'O', one char per byte
   * of each fresh random long.
   */
  public static String generateString(int size)
  {
    byte bytes[] = new byte[size];
    
    for(int i = 0; i < size; ){
      long ran = rnd.nextLong();
      
      for(int j = 0; j < 8 && i < size; j++, i++){
        // A long shift uses only the low six bits of its count, so i*8 cycles through the eight
        // bytes of ran; the mask keeps each byte within 0..127.
        bytes[i] = (byte)(0x7f & (ran >> (i * 8)));
        
        // The remaps move each range into letters or digits: 0..47 becomes 48..95, then 58..64
        // becomes 'A'..'G', 91..95 becomes 'a'..'e', and 123..127 becomes 'v'..'z'. For example 93
        // (']') becomes 99 ('c').
        if(bytes[i] < '0')bytes[i] += '0';
        if(bytes[i] > '9' && bytes[i] < 'A')bytes[i] += 'A' - '9' - 1;
        if(bytes[i] == 'O')bytes[i] = 'P';
        if(bytes[i] > 'Z' && bytes[i] < 'a')bytes[i] += 'a' - 'Z' - 1;
        if(bytes[i] > 'z')bytes[i] -= 5;
      }
    }
    
    return new String(bytes);
  }
  
  public static String generateDigitString(int size)
  {
    // The mask clears the sign bit, so each chunk is the decimal form of a non-negative long.
    // Chunks are joined until there are at least size digits, and the result is cut to exactly
    // size.
    String str = String.valueOf(rnd.nextLong() & 0x7fffffffffffffffl);
    
    while(str.length() < size) {
      str += String.valueOf(rnd.nextLong() & 0x7fffffffffffffffl);
    }
    
    return str.substring(0,size);
  }
  
  public static String generateGUID(long id){
    // The id, a dash and 18 lowercase hex chars from 9 random bytes, e.g. id 42 gives "42-"
    // followed by 18 hex digits.
    return id + "-" + createGUID(9);
  }
  
  public static String createGUID(int len){
    byte[] bytes = new byte[len];
    
    rnd.nextBytes(bytes); 
      
    String rs = "";
    
    for(int i = 0; i < len; i++)
    {
      // The & 0xff turns a negative byte into 0..255, and a single digit is padded, so each byte
      // adds exactly two chars; len bytes give 2*len chars.
      String item = Integer.toHexString(bytes[i] & 0xff);
      if(item.length() == 1)item = "0" + item;
      rs += item; 
    }
    
    return rs;
  }
  
  public static int getIPv4(String addr) throws Exception {
    StringTokenizer st = new StringTokenizer(addr, ".");
    int intAddr = 0;
    
    for(int mask = 3; mask >= 0; mask--){
      int value = Integer.parseInt(st.nextToken());
      
      if(value < 0 || value > 255)throw new IllegalArgumentException();
      
      intAddr += value << (8 * mask);
    }
    
    return intAddr;
  }
  
  /**
   * addrList may hold literal address strings, which match exactly, and Integer subnet keys mapped
   * to Integer masks. A subnet entry matches when the address ANDed with its mask equals the key.
   */
  public static boolean checkIPv4List(String addr, Hashtable addrList) {
    if(addrList.containsKey(addr)) return true;
    
    try {
      int intAddr = getIPv4(addr);
      Enumeration enu = addrList.keys();
      
      while(enu.hasMoreElements()) {
        Object obj = enu.nextElement();
        
        if(obj instanceof Integer) {
          Object maskObj = addrList.get(obj);
          int subNetwork = ((Integer) obj).intValue();
          
          if((((Integer) maskObj).intValue() & intAddr) == subNetwork)return true;
        }
      }
    }
    catch(Exception any){}
      
    return false;
  }
  
  public static boolean isHostLocalAddress(String addr) {
    // Prefix tests for the private ranges 10/8, 192.168/16 and 172.16 through 172.31; the string
    // is not parsed.
    return addr.startsWith("10.") || addr.startsWith("192.168.") || addr.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*");
  }
  
  /**
   * Splits on spaces but keeps a double-quoted run as one item without its quotes: a b"c" d gives
   * [a, b"c", d] and a "b c" d gives [a, b c, d]. A quote opens a run only at the start or after a
   * space; a quote elsewhere is skipped and stays inside its token.
   */
  public static String[] getParametersArray(String response) {
    Vector items = new Vector();
    int ptr = response.indexOf('"');
    
    while(ptr != -1) {
      if(ptr > 0 && response.charAt(ptr - 1) != ' ') {
        ptr = response.indexOf('"', ptr + 1);
        
        continue;
      }
      
      StringTokenizer st = new StringTokenizer(response.substring(0,ptr)," ");
      
      while(st.hasMoreTokens())items.addElement(st.nextToken());
      
      response = response.substring(ptr);
      
      ptr = response.indexOf('"', 1);
      
      // With no closing quote the loop stops, and the rest, opening quote included, is split on
      // spaces below.
      if(ptr == -1)break;
      
      items.addElement(response.substring(1,ptr));
      
      response = response.substring(ptr + 1);
      
      ptr = response.indexOf('"');
    }
    
    StringTokenizer st = new StringTokenizer(response," ");
    
    while(st.hasMoreTokens())items.addElement(st.nextToken());
    
    String[] parameters = new String[items.size()];
    
    items.copyInto(parameters);
    
    return parameters;
  }
  
  public static byte[] generateCryptoKey(int size) {
    // size is in bits, so 128 gives 16 bytes; any remainder below 8 bits is dropped by the integer
    // division.
    byte[] key = new byte[ size / 8];
    
    srandom.nextBytes(key);
    
    return key;
  }
  
  public static String generateBase64CryptoKey(int size) {
    return Utils.encodeBase64String(generateCryptoKey(size));
  }
  
  public static String encodeBase64String(byte[] data) {
    return Base64.encode(data);
  }
  
  public static byte[] decodeBase64String(String base64) throws Exception {
    return Base64.decode(base64);
  }
  
  /**
   * CR and LF are removed first, so line-wrapped Base64 can be decoded. The output length is
   * chars*3/4 minus the count of '=' chars, so "QUI=" sizes a 2-byte buffer for Base64.decode to
   * fill.
   */
  public static byte[] decodeBase64Text(String text) throws Exception {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    int pad = 0;
    
    for(int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      
      if(ch != '\n' && ch != '\r') {
        if(ch == '=')pad++;
        
        data.write(ch);
      }
    }
    
    byte[] source = data.toByteArray();
    byte[] result = new byte[ source.length * 3 / 4 - pad];
    
    Base64.decode(source, result);
    
    return result;
  }
  
  public final static byte[] decodeQuotedPrintable(String str) throws Exception {
    // getBytes uses the platform default charset.
    return decodeQuotedPrintable(str.getBytes());
  }
  
  /**
   * Each '=' must be followed by two hex digits, which become one byte: "=3D" gives 0x3D. All
   * other bytes are copied as they are. Null input returns null.
   */
  public final static byte[] decodeQuotedPrintable(byte[] bytes) throws Exception {
    if(bytes == null) return null;
    
    ByteArrayOutputStream rawData = new ByteArrayOutputStream();
    
    for(int i = 0; i < bytes.length; i++) {
      byte b = bytes[i];
      
      if(b == '=') {
        i++;
        
        int up = Character.digit( (char)bytes[i], 16);
        
        i++;
        
        int lo = Character.digit( (char)bytes[i], 16);
        
        rawData.write( (char)( (up << 4) + lo));
      }
      else rawData.write(b);
    }
    
    return rawData.toByteArray();
  }
  
  /**
   * Works like generateString but reads only five bytes of each random number below 10^16 before
   * drawing a new one. Because its second range stops below '@', a byte of 64 stays '@'.
   */
  public static String makePassword(int size)
  {
    long ran = (long)(rnd.nextDouble() * Math.pow(10, 16));
    int index = 0;
    byte bytes[] = new byte[size];
    
    for(int i = 0; i < size; i++){
      if(index == 5){
        ran = (long)(rnd.nextDouble() * Math.pow(10, 16));
        index = 0;
      }
      
      bytes[i] = (byte)(0x7f & (ran >> (index++ * 8)));
      
      if(bytes[i] < '0')bytes[i] += '0';
      if(bytes[i] > '9' && bytes[i] < '@')bytes[i] += 'A' - '9' - 1;
      if(bytes[i] == 'O')bytes[i] = 'P';
      if(bytes[i] > 'Z' && bytes[i] < 'a')bytes[i] += 'a' - 'Z' - 1;
      if(bytes[i] > 'z')bytes[i] -= 5;
    }
    
    return new String(bytes);
  }
  
  public static int intRandom() {
    synchronized(rnd){
      return rnd.nextInt();
    }
  }
  
  public static int intRandom(int limit) {
    synchronized(rnd){
      return rnd.nextInt(limit);
    }
  }

  /**
   * min is inclusive and max exclusive, so (5, 10) yields 5..9. max must exceed min, or nextInt
   * rejects the non-positive bound.
   */
  public static int intRandom(int min, int max) {
    synchronized(rnd) {
      return min + rnd.nextInt(max - min);
    }
  }
    
  public static long longRandom() {
    synchronized(rnd){
      return rnd.nextLong();
    }
  }
  
  /**
   * Unlike the int and long helpers, this call does not lock on rnd.
   */
  public static byte[] bytesRandom(int count) {
    byte[] bytes = new byte[ count];
    
    rnd.nextBytes(bytes);
    
    return bytes;
  }
  
  /**
   * Hex of the nanosecond clock followed by hex of a random long, with no separator. toHexString
   * drops leading zeros, so the length varies.
   */
  public static String createCallId() {
    long ltime = System.nanoTime();
    long lrand = longRandom();
    
    return Long.toHexString(ltime) + Long.toHexString(lrand);
  }
  
  public static String toHexString(byte block[])
  {
    StringBuffer buf = new StringBuffer(block.length * 2);
    
    for(int i=0;i<block.length;i++)
    {
      // The byte is sign-extended to an int before the shift, and & 0x0f keeps only the high
      // nibble, so (byte)0xAB gives "ab".
      buf.append(DCHAR[(block[i] >>> 4) & 0x0f]);
      buf.append(DCHAR[block[i] & 0x0f]);
    }
    
    return buf.toString();
  }
  
  public static String decodeBase64(String source) {
    // Both Base64 string helpers convert between bytes and text with the platform default charset.
    return new String(Base64.decode(source));
  }
  
  public static String encodeBase64(String source) {
    return Base64.encode(source.getBytes());
  }
  
  /**
   * Removes the first field equal to what, together with one delimiter next to it, and returns
   * from unchanged if none matches. With ',' and "a,b,c": removing "b" gives "a,c", "a" gives
   * "b,c" and "c" gives "a,b".
   */
  public static String removeFromTokenizedString(String from, String what, char delimiter) {
    for(int start = 0;;) {
      int pos = from.indexOf(delimiter, start);
      String chunk = pos != -1 ? from.substring( start, pos) : from.substring(start);
      
      if(chunk.equals(what)) {
        // A middle or last field takes the delimiter before it (start - 1), while a first field
        // takes the one after it (pos + 1).
        if(start > 0) from = from.substring(0, start - 1) + (pos != -1 ? from.substring(pos) : "");
        else if(pos != -1) from = from.substring(pos + 1);
        else from = "";
        
        break;
      }
      
      // Stops at the last field, or when a trailing delimiter leaves no text after it.
      if(pos == -1 || (start = pos + 1) >= from.length()) break;
    }
    
    return from;
  }
  
  /**
   * Drains the iterator into a list and sorts it by natural order, so the elements must be
   * mutually Comparable or Collections.sort throws ClassCastException.
   */
  public static Iterator getSortedObjects(Iterator iter) {
    ArrayList list = new ArrayList();
    
    while(iter.hasNext()) {
      list.add(iter.next());
    }
    
    Collections.sort(list);
    
    return list.iterator();
  }
  
  public static Iterator getSortedObjects(Enumeration enu) {
    ArrayList list = new ArrayList();
    
    while(enu.hasMoreElements()) {
      list.add(enu.nextElement());
    }
    
    Collections.sort(list);
    
    return list.iterator();
  }
  
  /**
   * Overwrites or creates to in 4 KB chunks and returns true on success. On any error it logs
   * through ResourceStore.error, closes whatever was opened and returns false.
   */
  public static boolean copyFile(File from, File to) {
    FileInputStream fis = null;
    FileOutputStream fos = null;
    
    try {
      fis = new FileInputStream(from);
      fos = new FileOutputStream(to);
      
      byte[] bytes = new byte[ 4096];
      int len = 0;
      
      while( (len = fis.read(bytes)) != -1) fos.write(bytes, 0, len);
      
      fis.close();
      fos.close();
      
      return true;
    }
    catch(Exception e) {
      ResourceStore.error("copyFile", e);
    }
    
    try {
      if(fis != null) fis.close();
    }
    catch(Exception e){}
    
    try {
      if(fos != null) fos.close();
    }
    catch(Exception e){}
    
    return false;
  }
  
  /**
   * Same quote-aware splitting as getParametersArray, used to build an argument array for a
   * command line.
   */
  public static String[] makeCmdArray(String cmd) {
    Vector items = new Vector();
    int ptr = cmd.indexOf('"');
    
    while(ptr != -1) {
      if(ptr > 0 && cmd.charAt(ptr - 1) != ' ') {
        ptr = cmd.indexOf('"', ptr + 1);
        
        continue;
      }
      
      StringTokenizer st = new StringTokenizer(cmd.substring(0, ptr)," ");
      
      while(st.hasMoreTokens())items.addElement(st.nextToken());
      
      cmd = cmd.substring(ptr);
      
      ptr = cmd.indexOf('"', 1);
      
      if(ptr == -1)break;
      
      items.addElement(cmd.substring(1, ptr));
      
      cmd = cmd.substring(ptr + 1);
      
      ptr = cmd.indexOf('"');
    }
    
    StringTokenizer st = new StringTokenizer(cmd," ");
    
    while(st.hasMoreTokens())items.addElement(st.nextToken());
    
    String[] cmda = new String[items.size()];
    
    items.copyInto(cmda);
    
    return cmda;
  }
  
  public static Map fromJSONString(String json) throws IOException {
    try {
      return Utility.parseJson(json).getMap();
    }
    catch(Exception e) {
      // Only the parser's message is kept; the original exception is not attached as a cause.
      throw new IOException(e.getMessage());
    }
  }
  
  public static SecureRandom getSecureRandom() {
    return srandom;
  }

  /**
   * Chooses the serial lookup from the lowercased os.name. Any other OS gives null, and a failure
   * is printed, logged and also gives null.
   */
  public static String getTerminalId() {
    String osName = System.getProperty("os.name").toLowerCase();
    String terminalId = null;

    try {

      if (osName.indexOf("linux") != -1) {
        terminalId = getSerialNumberLinux();
      } else if (osName.indexOf("windows") != -1) {
        terminalId = getSerialNumberWindows();
      } else if (osName.indexOf("mac os x") != -1) {
        terminalId = getSerialNumberMac();
      } else {
        return null;
      }

    } catch (Throwable t) {
      t.printStackTrace();
      ResourceStore.error(osName, t);
    }

    return terminalId;
  }

  // Runs "wmic bios get serialnumber"; the output is the header
  // "SerialNumber" followed by the BIOS serial number.

  public static final String getSerialNumberWindows() throws Exception {
    // wmic prints the header "SerialNumber" and then the value.
    Process process = Runtime.getRuntime()
        .exec(new String[] { "wmic", "bios", "get", "serialnumber" });

    OutputStream os = process.getOutputStream();

    InputStream is = process.getInputStream();

    // Closing the child's stdin first means the tool sees end of input and cannot wait on it.
    os.close();

    Scanner sc = new Scanner(is);

    try {
      while (sc.hasNext()) {
        String propertyName = sc.next();

        if ("SerialNumber".equals(propertyName)) {
          // Only the first whitespace-separated token after the header is returned; null if the
          // header never appears.
          String sn = sc.next();

          return sn.trim();
        }
      }
    } finally {
      is.close();
    }

    return null;
  }

  public static final String getSerialNumberMac() throws Exception {
    BufferedReader reader = null;
    String serialNumber = null;

    try {
      reader = getReader("/usr/sbin/system_profiler SPHardwareDataType");

      String line = null;

      // Looks for a line of the form "Serial Number (system): <value>"
      while ((line = reader.readLine()) != null) {
        if (line.contains("Serial Number")) {
          // Takes the text after the first ':' on the first line that mentions "Serial Number"; an
          // IOException while reading leaves the result null.
          serialNumber = line.split(":")[1].trim();
          break;
        }
      }

    } catch (IOException e) {
      // ignore
    } finally {
      try {
        if (reader != null) reader.close();
      } catch (IOException ex) {
        //ignore
      }
    }

    return serialNumber;
  }

  /**
   * Tries dmidecode first and uses lshal only when that produced no serial.
   */
  public static final String getSerialNumberLinux() throws Exception {
    BufferedReader reader = null;
    String serialNumber = null;

    try {
      reader = getReader("dmidecode -t system");

      String line = null;

      while ((line = reader.readLine()) != null) {
        if (line.indexOf("Serial Number:") != -1) {
          serialNumber = line.split("Serial Number:")[1].trim();
          break;
        }
      }
    } catch (IOException e) {
      // ignore
    } finally {
      try {
        reader.close();
      } catch (Exception ex) {
        //ignore
      }
    }

    if (serialNumber != null) {
      return serialNumber;
    }

    try {
      reader = getReader("lshal");

      String line = null;

      while ((line = reader.readLine()) != null) {
        if (line.indexOf("system.hardware.serial =") != -1) {
          // An lshal line carries the value in single quotes followed by "(string)"; both are
          // stripped before trimming.
          serialNumber = line.split("system.hardware.serial =")[1]
              .replaceAll("\\(string\\)|(\\')", "").trim();
          break;
        }
      }

    } catch (IOException e) {
      // ignore
    } finally {
      try {
        reader.close();
      } catch (Exception ex) {
        //ignore
      }
    }

    return serialNumber;
  }

  private static BufferedReader getReader(String sysCmd) throws Exception {
    // Splits on single spaces, so no argument may contain a space. Only stdout is wrapped, and the
    // caller must close the reader.
    String[] params = sysCmd.split(" ");

    Process process = Runtime.getRuntime().exec(params);

    OutputStream os = process.getOutputStream();

    InputStream is = process.getInputStream();

    os.close();

    BufferedReader reader = new BufferedReader(new InputStreamReader(is));

    return reader;
  }

  /**
   * Every char up to 0xFF except a Unicode letter or digit becomes '%' plus its code in two
   * lowercase hex digits, as urlDecode reads it. ' ' gives "%20" and '\n' gives "%0a", while
   * letters beyond ASCII and every char beyond 0xFF pass through.
   */
  public static String urlEncode(String str) {
    if (str == null) {
      return null;
    }

    String encoded = "";

    for (int i = 0; i < str.length(); i++) {
      char ch = str.charAt(i);

      if (Character.isLetterOrDigit(ch) || ch > 0xFF) {
        encoded += ch;
      } else {
        encoded += "%" + (ch < 0x10 ? "0" : "") + Integer.toHexString((int) ch);
      }
    }

    return encoded;
  }
  
  public static String urlDecode(String str) {
    if (str == null) {
      return null;
    }
    
    String decoded = "";
    
    for(int n = 0; n < str.length(); n++) {
      char ch = str.charAt(n);
      
      if(ch == '%') {
        // Each '%' must be followed by two hex digits: "%20" becomes ' '. '+' is kept as it is.
        String num = str.substring(n + 1, n + 3);
        
        ch = (char) Integer.parseInt(num, 16);
        
        n += 2;
      }
      
      decoded += ch;
    }
    
    return decoded;
  }
  
  /**
   * Formats without a zone suffix, fixed to GMT and English day and month names. SimpleDateFormat
   * is not thread-safe, so both methods below lock on this instance.
   */
  private static DateFormat rfc1121 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.UK);
  static {
    rfc1121.setTimeZone(TimeZone.getTimeZone("GMT+0"));
  }

  public static String getRFC1121Date(long time) {
    synchronized(rfc1121) {
      return rfc1121.format(Long.valueOf(time));
    }
  }
  
  public static long parseRFC1121Date(String str) throws ParseException {
    synchronized(rfc1121) {
      // Parsing reads the text as GMT and returns epoch milliseconds.
      return rfc1121.parse(str).getTime();
    }
  }
  
  /**
   * Decodes the first =?charset?B|Q?text?= word and recurses on what follows its "?=". Text before
   * the word is kept; an incomplete word returns the input unchanged. For example
   * "=?utf-8?Q?caf=C3=A9?=" decodes the bytes 63 61 66 C3 A9 as UTF-8, giving "café".
   */
  public static String decodeRFC2047(String str) throws Exception {
    int ptr = str.indexOf("=?");
    
    if(ptr == -1) return str;
    
    int end = str.indexOf("?", ptr + 2);
    
    if(end == -1) return str;
    
    String charset = str.substring(ptr + 2, end);
    boolean base64 = str.charAt(end + 1) == 'B' || str.charAt(end + 1) == 'b';
    
    // Skips the encoding letter and the '?' after it, so end points at the encoded text.
    end += 3;
    
    int endtag = str.indexOf("?=", end);
    
    if(endtag == -1) return str;
    
    String value = str.substring(end, endtag);
    
    if(charset.equalsIgnoreCase("utf")) charset = "utf-8";
    
    byte[] bytes = null;
    
    if(base64) bytes = decodeBase64String(value);
    else bytes = decodeQuotedPrintable(value.replace('_', ' '));
    
    String decoded = null;
    
    try {
      decoded = new String(bytes, charset);
    }
    catch(UnsupportedEncodingException e) {
      // An unknown charset name falls back to the platform default charset.
      decoded = new String(bytes);
    }
    
    decoded = str.substring(0, ptr) + decoded;
    if(endtag < str.length() - 2) decoded += decodeRFC2047(str.substring(endtag + 2));

    return decoded;
  }
  
  /**
   * Drops milliseconds. Minutes and seconds are zero-padded and hours appear only when nonzero:
   * 3725000 gives "1:02:05" and 65000 gives "01:05".
   */
  public static String formatDuration(long millis) {
    int sec = (int)(millis / 1000);
    int hr = 0;
    
    if(sec >= 3600) {
      hr = sec / 3600;
      
      sec -= hr * 3600;
    }
    
    int min = 0;
    
    if(sec >= 60) {
      min = sec / 60;
      
      sec -= min * 60;
    }
    
    return (hr > 0 ? hr + ":" : "") +
           (min < 10 ? ("0" + min) : min) + ":" +
           (sec < 10 ? ("0" + sec) : sec);
  }
  
  /**
   * Grants access to file and its direct children for the current user, for every whitespace token
   * printed by "net user" and for every entry name under the parent of user.home. Tokens that are
   * not account names fail lookup inside the two-argument overload and are skipped there.
   */
  public static void setWindowsAllPermissions(File file) {
    setWindowsAllPermissions(file, System.getProperty("user.name"));
    
    Runtime runtime = Runtime.getRuntime();
    Process process = null;
    
    try {
      process = runtime.exec(new String[] { "net", "user" });
      
      OutputStream os = process.getOutputStream();
      
      InputStream is = process.getInputStream();
      
      os.close();
      
      Scanner sc = new Scanner(is, "utf8");
      
      try {
        while(sc.hasNext()) {
          String user = sc.next();
          
          setWindowsAllPermissions(file, user);
        }
      }
      finally {
        is.close();
      }
    }
    catch(Exception err) {
      err.printStackTrace();
    }
    
    File homedir = new File(System.getProperty("user.home")).getParentFile();
    File[] files = homedir.listFiles();
    
    for(int n = 0; n < files.length; n++) {
      setWindowsAllPermissions(file, files[n].getName());
    }
  }
  
  /**
   * Resolves the name and adds an ALLOW entry to file and to each direct child, not deeper. Every
   * exception, including a failed lookup, is swallowed. For a plain file listFiles returns null,
   * so the call ends after the file itself is updated.
   */
  public static void setWindowsAllPermissions(File file, String user) {
    try {
      UserPrincipalLookupService lookupService
        = FileSystems.getDefault().getUserPrincipalLookupService();
      UserPrincipal userPrincipal = lookupService.lookupPrincipalByName(user);
          
      setWindowsPermissions(file, userPrincipal);
      
      File[] files = file.listFiles();
      
      for(int n = 0; n < files.length; n++) {
        setWindowsPermissions(files[n], userPrincipal);
      }
      
      ResourceStore.error(user + " setFilesPermissions " + file);
    }
    catch(Exception e) {
      
    }
  }
  
  public static void setWindowsPermissions(final File file, UserPrincipal user) throws Exception {
    // Files.getFileAttributeView returns null where the file system has no ACL support, and the
    // call then throws.
    AclFileAttributeView view = Files.getFileAttributeView(Paths.get(file.getAbsolutePath()), AclFileAttributeView.class);
    
    // Directories get read, write, add-file and delete-child rights; files get a wider set that
    // includes changing the ACL, attributes and owner.
    EnumSet<AclEntryPermission> permissions = file.isDirectory() ?
      EnumSet.of(AclEntryPermission.READ_DATA, AclEntryPermission.WRITE_DATA,
        AclEntryPermission.DELETE_CHILD,
        AclEntryPermission.ADD_FILE,
        AclEntryPermission.READ_ATTRIBUTES,
        AclEntryPermission.READ_NAMED_ATTRS,
        AclEntryPermission.READ_ACL)
      : EnumSet.of(AclEntryPermission.READ_DATA, AclEntryPermission.WRITE_DATA,
        AclEntryPermission.DELETE,
        AclEntryPermission.READ_ATTRIBUTES,
        AclEntryPermission.READ_NAMED_ATTRS,
        AclEntryPermission.READ_ACL,
        AclEntryPermission.APPEND_DATA,
        AclEntryPermission.SYNCHRONIZE,
        AclEntryPermission.WRITE_ACL,
        AclEntryPermission.WRITE_ATTRIBUTES,
        AclEntryPermission.WRITE_NAMED_ATTRS,
        AclEntryPermission.WRITE_OWNER);
    
    AclEntry.Builder bld = AclEntry.newBuilder();
    
    bld.setPrincipal(user);
    bld.setType(AclEntryType.ALLOW);
    bld.setPermissions(permissions);
    
    AclEntry entry = bld.build();
    
    List<AclEntry> acl = view.getAcl();
    
    // The new entry is appended to the existing ACL and written back, so earlier entries stay in
    // force.
    acl.add(entry);
    
    view.setAcl(acl);
  }
  
  public static String normalizePhoneNumber(String str) {
    return normalizePhoneNumber(str, null);
  }
  
  /**
   * Input that is empty or longer than 30 chars gives "". Only ASCII digits, * # + , and ASCII
   * letters are kept, so "(555) 123-4567" gives "5551234567". When no letter was kept and a
   * language is given, the digits go through CountryCodes.getE164.
   */
  public static String normalizePhoneNumber(String str, String language) {
    if(str.length() == 0 || str.length() > 30) return "";
    
    String norm = "";
    boolean alphanum = false;
    
    for(int n = 0; n < str.length(); n++) {
      char ch = str.charAt(n);
      
      if((ch > 47 && ch < 58) || ch == '*' || ch == '#' || ch == '+' || ch == ',') {
        norm += str.charAt(n);
      }
      else if((ch > 64 && ch < 91) || (ch > 96 && ch < 123)) {
        norm += str.charAt(n);
        
        alphanum = true;
      }
    }
    
    if(alphanum == false && language != null) {
      return CountryCodes.getE164(norm, language);
    }
    
    return norm;
  }
  
  /**
   * Both strings must be non-empty. One leading '0' is dropped from each; equal lengths must match
   * exactly. Otherwise both need at least 9 chars and the shorter must be the tail of the longer,
   * so "0612345678" and "+33612345678" match on "612345678".
   */
  public static boolean equalPhoneNumbers(String str1, String str2) {
    int str1Len = str1.length();
    int str2Len = str2.length();
    
    if(str1.charAt(0) == '0') {
      str1 = str1.substring(1);
      
      str1Len--;
    }
    
    if(str2.charAt(0) == '0') {
      str2 = str2.substring(1);
      
      str2Len--;
    }
    
    if(str1Len == str2Len) return str1.equals(str2);
    
    if(str1Len < 9 || str2Len < 9) return false;
    
    if(str1Len > str2Len) {
      return str1.substring(str1Len - str2Len).equals(str2);
    }
    else {
      return str2.substring(str2Len - str1Len).equals(str1);
    }
  }

  /**
   * Breaks are inserted for </p> and <br before tags are stripped, so they survive. Entities are
   * decoded after stripping, so "&lt;b&gt;" ends as literal text. Tag matching is case-sensitive
   * and only spaces are collapsed.
   */
  public static String htmlToText(String html) {
    // Keeps only the text after the first "</head>" (7 chars) and before the first "</body>",
    // where present.
    int ptr = html.indexOf("</head>");
    
    if(ptr != -1) html = html.substring(ptr + 7);
    
    ptr = html.indexOf("</body>");
    
    if(ptr != -1) html = html.substring(0, ptr);
    
    html = html.replace("</p>", "\r\n"); 
    html = html.replace("<br", "\r\n<br"); 
    
    Matcher matcher = pattern.matcher(html);
    StringBuffer clean = new StringBuffer(html.length());
    
    while(matcher.find()) {
      matcher.appendReplacement(clean, "");
    }

    matcher.appendTail(clean);
    
    html = clean.toString().trim();
    
    html = html.replace("&nbsp;", " ");
    html = html.replaceAll(" +" , " ");
    html = html.replace("&lt;", "<"); 
    html = html.replace("&gt;", ">"); 
    html = html.replace("&amp;", "&"); 
    
    return html;
  }
  
  /**
   * Reads the whole file into memory and then runs Java deserialization on it; the caller casts
   * the result.
   */
  public static Object readObject(File target) throws Exception {
    FileInputStream fis = new FileInputStream(target);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] bytes = new byte[ 1024];
    int nread = 0;
    
    while( (nread = fis.read(bytes)) != -1) {
      bos.write(bytes, 0, nread);
    }
    
    fis.close();
    
    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
    Object obj = ois.readObject();
    
    ois.close();
    
    return obj;
  }
  
  /**
   * Prints the current call stack to stderr by throwing and catching a throwaway exception.
   */
  public static void stackTrace() {
    try {
      throw new Exception();
    }
    catch(Exception err) {
      err.printStackTrace();
    }
  }
  
  /**
   * These memory queries need the com.sun.management form of the OS bean; the result is in bytes,
   * and any failure, including a failed cast, returns 0.
   */
  public static long getTotalPhysicalMemorySize() {
    try {
      return OperatingSystemMXBean.class.cast(ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize();
    }
    catch(Throwable err) {
      return 0l;
    }
  }

  public static long getFreePhysicalMemorySize() {
    try {
      return OperatingSystemMXBean.class.cast(ManagementFactory.getOperatingSystemMXBean()).getFreePhysicalMemorySize();
    }
    catch(Throwable err) {
      return 0l;
    }
  }

  public static long getCommittedVirtualMemorySize() {
    try {
      return OperatingSystemMXBean.class.cast(ManagementFactory.getOperatingSystemMXBean()).getCommittedVirtualMemorySize();
    }
    catch(Throwable err) {
      return 0l;
    }
  }
  
  public static long getFreeSwapSpaceSize() {
    try {
      return OperatingSystemMXBean.class.cast(ManagementFactory.getOperatingSystemMXBean()).getFreeSwapSpaceSize();
    }
    catch(Throwable err) {
      return 0l;
    }
  }
  
  /**
   * True when the mask is a run of 1 bits from the top followed only by 0s, scanning from bit 0
   * upward. 0xFFFFFF00, 0 and -1 pass, while 0xFFFF00FF fails because a 0 follows a 1.
   */
  public static boolean isValidIPv4Subnet(int subnet) {
    boolean zeros = true;
    
    for(int n = 0; n < 32; n++) {
      int bit = (subnet >> n) & 0x1;
      
      if(bit == 0) {
        if(zeros == false) return false;
      }
      else zeros = false;
    }
    
    return true;
  }
}
