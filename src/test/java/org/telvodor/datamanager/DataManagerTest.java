/*
 * Tests the DataManager applet by feeding it scripted product streams over loopback and checking
 * the log files it writes and the page callbacks it prints. The product() helper opens a one-shot
 * TCP server that sends a stream and closes. start() points the applet at that server with
 * startLoggingTest and polls until itsEthRcvr goes null, which marks the end of a run. Each test
 * gets a fresh temporary folder and captured standard output, so callback text and files from one
 * test cannot satisfy another.
 */
package org.telvodor.datamanager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the applet as the page does, in its test mode: the callbacks to the page are read from
 * standard output, and the product is played on loopback.
 */
class DataManagerTest
{
  /**
   * One OCTANS frame of five CRLF-ended sentences starting with a heading; octansStreamIsDecoded
   * expects pitch 2.50 M to log as -2.5, roll 1.25 B as -1.25, the linear values 0.10,0.20,0.30 to
   * come out as 0.30 0.10 0.20, and 4830.000 S as -48.5.
   */
  static final String OCTANS_BLOCK = "$HEHDT,123.456,T*00\r\n$PHTRO,2.50,M,1.25,B*00\r\n"
      + "$PHLIN,0.10,0.20,0.30*00\r\n$PHCMP,4830.000,S,12.5*00\r\n$TIME_,123045.250*00\r\n";

  /**
   * A lone heading, appended after the frames so that the last full frame is also written out.
   */
  static final String HEADING = "$HEHDT,123.456,T*00\r\n";

  /**
   * With speeds 4.000 and 3.000, the expected speed norm is sqrt(16 + 9) = 5.0, so the third speed
   * 0.500 is left out of the norm.
   */
  static final String PHINS_BLOCK = "$HEHDT,45.000,T*00\r\n$PIXSE,ATITUD,1.000,-2.000*00\r\n"
      + "$PIXSE,POSITI,48.500000,-4.500000,10.000*00\r\n$PIXSE,SPEED_,4.000,3.000,0.500*00\r\n"
      + "$PIXSE,HEAVE_,0.100,0.200,0.300*00\r\n$PIXSE,TIME__,123045.250*00\r\n"
      + "$PIXSE,STATUS,00000000,00000000*00\r\n$PIXSE,HT_STS,7FFFFFFF*00\r\n";

  /**
   * JUnit creates a new empty folder for each test and deletes it afterwards.
   */
  @TempDir
  Path dir;

  final ByteArrayOutputStream out = new ByteArrayOutputStream();
  PrintStream console;

  @BeforeEach
  void captureOutput()
  {
    console = System.out;
    // Autoflush makes each callback line visible at once to waitFor polls on out.
    System.setOut(new PrintStream(out, true));
  }

  @AfterEach
  void restoreOutput()
  {
    System.setOut(console);
    // Replays the captured output to the real console so it still shows in test reports.
    console.print(out);
  }

  @Test
  void appletStartsAndAnswersTestInit()
  {
    DataManager dm = new DataManager();
    dm.init();
    // Before start() the applet reports "nok"; start() is what makes test_init answer "ok".
    assertEquals("nok", dm.test_init());
    dm.start();
    assertEquals("ok", dm.test_init());
    assertTrue(out.toString().contains("DataManager v1.32"));
  }

  @Test
  void listDirGivesRootsOrSubFolders() throws IOException
  {
    DataManager dm = startedApplet();
    Files.createDirectory(dir.resolve("a"));
    Files.createDirectory(dir.resolve("b"));
    Files.createFile(dir.resolve("f.log"));

    // With no argument or an empty path, the applet answers "/". With a folder it answers only the
    // subfolder names, joined by '*' with files left out; the order is not fixed, so the names are
    // sorted before comparing.
    assertEquals("/", dm.listDir());
    assertEquals("/", dm.listDir(""));
    String[] folders = dm.listDir(dir.toString()).split("\\*");
    Arrays.sort(folders);
    assertArrayEquals(new String[] {"a", "b"}, folders);
  }

  @Test
  void octansStreamIsDecoded() throws Exception
  {
    DataManager dm = startedApplet();
    dm.setProductName("OCTANS");
    dm.setSerialNum("1234");
    // Seven frames plus two headings give nine headings, and the sixth to the ninth give the four
    // data lines after the four header lines.
    List<String> lines = log(dm, OCTANS_BLOCK.repeat(7) + HEADING + HEADING, "octans.log");

    assertEquals("Serial number OCTANS :\t1234", lines.get(0));
    assertTrue(lines.get(1).matches("Created the   :\t\\d\\d/\\d\\d/\\d{4}\t\tTime :\t\\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
    assertEquals("Sample period :\t200ms", lines.get(2));
    assertTrue(lines.get(3).startsWith("Pc - HH:MM:SS.SSS\tOctans4 - HH:MM:SS.SSS\tHeading (deg)\tRoll (deg)"));
    // From the sixth heading on, one line a heading: roll with B and pitch with M negated,
    // latitude 48 deg 30 min South, also on the last heading, which follows another with no new sentence.
    assertEquals(8, lines.size());
    for (String line : lines.subList(4, 8)) {
      assertTrue(line.matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\t12:30:45.250\t123.456\t-1.25\t-2.5\t0.30\t0.10\t0.20"
          + "\t-48.5\t12.5(\t0){8}"), line);
    }
    assertTrue(out.toString().contains("datamanager_disconnected"));
  }

  @Test
  void phinsColumnsMatchTheHeaderInEveryFile() throws Exception
  {
    DataManager dm = startedApplet();
    // In mode 1 with a size limit of 1, output is split into files numbered _1 to _4 and the plain
    // name is never created.
    dm.setMode(1);
    dm.setProductName("QUADRANS");
    dm.setSizeMax(1);
    start(dm, product(PHINS_BLOCK.repeat(20) + HEADING + HEADING), dir.resolve("phins.log"));

    assertFalse(Files.exists(dir.resolve("phins.log")));
    for (int n = 1; n <= 4; n++) {
      List<String> lines = Files.readAllLines(dir.resolve("phins_" + n + ".log"));
      // The -1 limit keeps trailing empty fields, so a line with empty last columns still counts
      // as many fields as the header.
      List<String> titles = Arrays.asList(lines.get(3).split("\t", -1));
      assertTrue(titles.contains("Vert. speed (m/s)") && titles.contains("Heave (m)"));
      assertFalse(titles.contains("Altitude (m)"));
      for (String line : lines.subList(4, lines.size())) {
        String[] values = line.split("\t", -1);
        assertEquals(titles.size(), values.length, "phins_" + n + ".log: " + line);
        assertEquals("5.0", values[titles.indexOf("Speed norm (m/s)")]);
        assertEquals("12:30:45.250", values[titles.indexOf("System - HH:MM:SS.SSS")]);
      }
    }

    // LANDINS logs the third algorithm status; a name without .log or .txt is numbered too.
    dm.setProductName("LANDINS");
    start(dm, product((PHINS_BLOCK + "$PIXSE,ALGSTS,00000001,00000002,00000003*00\r\n").repeat(3)), dir.resolve("landins"));
    List<String> lines = Files.readAllLines(dir.resolve("landins_1"));
    // Index 4 is the first data line, under the header line at index 3.
    assertEquals("00000003", lines.get(4).split("\t")[Arrays.asList(lines.get(3).split("\t")).indexOf("Algo status 3")]);
  }

  @Test
  void decimationKeepsOneLineInN() throws Exception
  {
    DataManager dm = startedApplet();
    dm.setDecimation(2);
    List<String> lines = log(dm, OCTANS_BLOCK.repeat(9), "octans.log");

    // A decimation of 2 doubles the 200 ms period shown in the header.
    assertEquals("Sample period :\t400ms", lines.get(2));
    // Four frames from the sixth heading on, one in two written.
    assertEquals(4 + 2, lines.size());
  }

  @Test
  void tcpServerLogsTheRawStreamOfTheProductOnly() throws Exception
  {
    DataManager dm = startedApplet();
    // Mode 2 logs raw bytes; protocol 1 makes the applet the TCP server on the given port,
    // accepting only the given address.
    dm.setMode(2);
    dm.setProtocole(1);
    int port = freePort();
    Path file = dir.resolve("raw.log");
    dm.startLoggingTest("127.0.0.1", String.valueOf(port), file.toString());

    try (Socket stranger = connect("127.0.0.2", port)) {
      // A peer from another loopback address is closed at once, so its read gets end of stream.
      assertEquals(-1, stranger.getInputStream().read());
    }
    byte[] data = new byte[3000];
    for (int i = 0; i < data.length; i++) {
      // The 3000 bytes cycle through every byte value, so any text decoding or line handling would
      // change the file.
      data[i] = (byte) i;
    }
    try (Socket product = connect("127.0.0.1", port)) {
      product.getOutputStream().write(data);
    }
    waitFor(() -> dm.itsEthRcvr == null);
    assertArrayEquals(data, Files.readAllBytes(file));
  }

  @Test
  void udpLogsProductDatagramsSplitByTimeUntilStopped() throws Exception
  {
    DataManager dm = startedApplet();
    dm.setMode(2);
    dm.setProtocole(2);
    dm.setTimeMax(1);
    int port = freePort();
    dm.startLoggingTest("127.0.0.1", String.valueOf(port), dir.resolve("udp.txt").toString());
    waitFor(() -> out.toString().contains("datamanager_connected"));

    InetSocketAddress applet = new InetSocketAddress("127.0.0.1", port);
    try (DatagramSocket stranger = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
        DatagramSocket product = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
      // A datagram from another address must not reach the file.
      stranger.send(new DatagramPacket(new byte[8], 8, applet));
      product.send(new DatagramPacket("a".repeat(600).getBytes(), 600, applet));
      // Waits until more than one time unit of logging has passed, so the limit of 1 is exceeded
      // before the next datagram.
      waitFor(() -> dm.getCurrentLogTime() > 1);
      product.send(new DatagramPacket("b".repeat(600).getBytes(), 600, applet));
      product.send(new DatagramPacket("c".repeat(600).getBytes(), 600, applet));
      waitFor(() -> dir.resolve("udp_2.txt").toFile().length() == 600);
    }

    // "b" arrives after the limit but still lands in udp_1, and only "c" opens udp_2, so the split
    // happens after a write.
    assertEquals("a".repeat(600) + "b".repeat(600), Files.readString(dir.resolve("udp_1.txt")));
    assertEquals(dir.resolve("udp_2.txt").toString(), dm.getFileName());
    assertEquals(2, dm.getFileNumber());
    // Sizes count in a unit larger than a byte: 600 bytes in the current file reads 0, and 1800 in
    // all reads 1.
    assertEquals(0, dm.getCurrentLogSize());
    assertEquals(1, dm.getTotalLogSize());
    assertTrue(dm.getTotalLogTime() >= 2);
    dm.stopLogging();
    waitFor(() -> dm.itsEthRcvr == null);
    assertTrue(out.toString().contains("datamanager_disconnected"));
  }

  @Test
  void errorsAreReportedToThePage() throws Exception
  {
    DataManager dm = startedApplet();
    // Nothing listens on a freed port, so connecting fails with 2301.
    start(dm, String.valueOf(freePort()), dir.resolve("a.log"));
    assertTrue(out.toString().contains("datamanager_error(2301)"));

    // A folder that does not exist gives 2302.
    start(dm, product(OCTANS_BLOCK), dir.resolve("missing").resolve("a.log"));
    assertTrue(out.toString().contains("datamanager_error(2302)"));

    Path file = Files.writeString(dir.resolve("b.log"), "kept");
    // An existing file gives 2303 and is left as it was.
    start(dm, product(OCTANS_BLOCK), file);
    assertTrue(out.toString().contains("datamanager_error(2303)"));
    assertEquals("kept", Files.readString(file));

    // Clears the earlier 2301 so that only the server case below can match.
    out.reset();
    dm.setProtocole(1);
    // While the port is held, the applet cannot listen on it as a TCP server, and this also
    // reports 2301.
    try (ServerSocket taken = new ServerSocket(0)) {
      start(dm, String.valueOf(taken.getLocalPort()), dir.resolve("c.log"));
    }
    assertTrue(out.toString().contains("datamanager_error(2301)"));
  }

  static DataManager startedApplet()
  {
    DataManager dm = new DataManager();
    dm.init();
    dm.start();
    return dm;
  }

  /** Logs what the product sends over a TCP connection and gives the lines of the log file. */
  List<String> log(DataManager dm, String stream, String name) throws Exception
  {
    start(dm, product(stream), dir.resolve(name));
    return Files.readAllLines(dir.resolve(name));
  }

  static void start(DataManager dm, String port, Path file) throws InterruptedException
  {
    dm.startLoggingTest("127.0.0.1", port, file.toString());
    // The receiver is cleared when a run ends, whether it ended by error or by end of stream.
    waitFor(() -> dm.itsEthRcvr == null);
  }

  /** Plays the product that the applet connects to: it sends the stream and closes. */
  static String product(String stream) throws IOException
  {
    // Backlog 1 on loopback, since only the applet connects.
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      // Listing server in the try closes it after the single accept, so the product serves one
      // connection only.
      try (server; Socket s = server.accept()) {
        s.getOutputStream().write(stream.getBytes());
      } catch (IOException e) {
        // The applet may have closed first, on a file error.
      }
    }).start();
    return String.valueOf(server.getLocalPort());
  }

  static int freePort() throws IOException
  {
    // The port is free only once this socket closes, so another process could take it before the
    // applet binds.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /** Connects from the given loopback address once the applet listens. */
  static Socket connect(String from, int port) throws Exception
  {
    // The applet opens its server on its own thread, so connection refusals are retried 25 ms
    // apart for up to 201 attempts, about five seconds.
    for (int i = 0; ; i++) {
      Socket s = new Socket();
      // Binding to the given address sets the source address that the applet filters on.
      s.bind(new InetSocketAddress(from, 0));
      try {
        s.connect(new InetSocketAddress("127.0.0.1", port));
        return s;
      } catch (ConnectException e) {
        s.close();
        if (i == 200) throw e;
        Thread.sleep(25);
      }
    }
  }

  static void waitFor(BooleanSupplier done) throws InterruptedException
  {
    // Polls every 25 ms for up to 400 rounds, about ten seconds; the final assert turns a timeout
    // into a test failure.
    for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
      Thread.sleep(25);
    }
    assertTrue(done.getAsBoolean());
  }
}
