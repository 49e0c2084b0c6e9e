// Stand-in for the spatial database server: an in-process database answering the SQL that the
// viewer, the tools and the exporter send, from the rasters listed in standin/catalog.txt (cells
// from an image file, GeoRaster metadata XML beside it). Each raster is cut into blocks and
// pyramid levels as its metadata says, as the server keeps them in its raster data table. A block
// is cut once and kept in memory, so what a program writes into its BLOB is what every later
// query answers, for the life of the process.
package oracle.spatial.util;

import java.awt.image.Raster;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import org.w3c.dom.Document;

class StandInDatabase
{
  /** The port the stand-in listens on; -Dstandin.port changes it. */
  static final int PORT = Integer.getInteger("standin.port", 1521);

  private static String sid;
  private static final Map<String, String> logins = new HashMap<>();
  private static final List<GeoRaster> rasters = new ArrayList<>();
  private static final Map<String, BLOB> blocks = new HashMap<>();

  static class GeoRaster
  {
    String table, column, rdt, xml, userId;
    long id;
    int rasterType, rowBlock, columnBlock, bandBlock, interleaving, maxLevel, ultRow, ultColumn;
    Raster cells;

    int levelSize(int size, int level) { return size >> level; }
    int blockSize(int block, int size, int level) { return Math.min(block, Math.max(1, levelSize(size, level))); }
    int rowBlockSize(int level) { return blockSize(rowBlock, cells.getHeight(), level); }
    int columnBlockSize(int level) { return blockSize(columnBlock, cells.getWidth(), level); }
    int cellBytes() { return cells.getSampleModel().getSampleSize(0) / 8; }
  }

  static synchronized Connection connect(String host, int port, String dbSid, String user, String password)
    throws SQLException
  {
    if (sid == null)
      load();
    // Only a host naming this machine and the one configured port are accepted, whereas a real
    // server can be reached from anywhere on the network.
    if (!isThisMachine(host) || port != PORT)
      throw new SQLException("IO Error: The Network Adapter could not establish the connection to " + host + ":" + port);
    if (!sid.equalsIgnoreCase(dbSid))
      throw new SQLException("ORA-12505: listener does not currently know of SID given in connect descriptor: " + dbSid);
    if (user == null || password == null || !password.equals(logins.get(user.toUpperCase())))
      throw new SQLException("ORA-01017: invalid username/password; logon denied");
    return (Connection)proxy(Connection.class, new Session(user.toUpperCase()));
  }

  private static boolean isThisMachine(String host)
  {
    try
    {
      InetAddress a = InetAddress.getByName(host);
      return a.isLoopbackAddress() || a.isAnyLocalAddress() || NetworkInterface.getByInetAddress(a) != null;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  private static void load() throws SQLException
  {
    try (BufferedReader in = new BufferedReader(new InputStreamReader(resource("catalog.txt"), StandardCharsets.UTF_8)))
    {
      for (String line; (line = in.readLine()) != null; )
      {
        String[] f = line.trim().split("\\s+");
        if (f[0].equals("sid"))
          sid = f[1];
        else if (f[0].equals("login"))
          logins.put(f[1].toUpperCase(), f[2]);
        else if (f[0].equals("raster"))
        {
          GeoRaster g = new GeoRaster();
          g.table = f[1];
          g.column = f[2];
          g.id = Long.parseLong(f[3]);
          g.rdt = f[4];
          g.cells = ImageIO.read(resource(f[5])).getRaster();
          g.xml = new String(resource(f[6]).readAllBytes(), StandardCharsets.UTF_8);
          Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new java.io.ByteArrayInputStream(g.xml.getBytes(StandardCharsets.UTF_8)));
          g.rasterType = number(d, "rasterType");
          g.rowBlock = number(d, "rowBlockSize");
          g.columnBlock = number(d, "columnBlockSize");
          g.bandBlock = number(d, "bandBlockSize");
          g.maxLevel = number(d, "maxLevel");
          g.ultRow = number(d, "row");
          g.ultColumn = number(d, "column");
          org.w3c.dom.NodeList ids = ((org.w3c.dom.Element)d.getElementsByTagName("objectInfo").item(0)).getElementsByTagName("ID");
          g.userId = ids.getLength() > 0 ? ids.item(0).getTextContent().trim() : null;
          g.interleaving = "BSQ BIL BIP".indexOf(d.getElementsByTagName("interleaving").item(0).getTextContent().trim()) / 4 + 1;
          rasters.add(g);
        }
      }
    }
    catch (Exception e)
    {
      throw new SQLException("ORA-01034: the stand-in database could not open its data: " + e);
    }
  }

  private static InputStream resource(String name)
  {
    return StandInDatabase.class.getResourceAsStream("/" + name);
  }

  private static int number(Document d, String tag)
  {
    return Integer.parseInt(d.getElementsByTagName(tag).item(0).getTextContent().trim());
  }

  private static Object proxy(Class<?> type, InvocationHandler h)
  {
    return Proxy.newProxyInstance(StandInDatabase.class.getClassLoader(), new Class<?>[] {type}, h);
  }

  private static Object nothing(Class<?> type)
  {
    if (type == boolean.class)
      return false;
    if (type == void.class || !type.isPrimitive())
      return null;
    return type == double.class ? 0d : type == float.class ? 0f : type == long.class ? 0L :
           type == short.class ? (short)0 : type == byte.class ? (byte)0 : 0;
  }

  /** A connection: statements over the shared data, and the logged-in user, until it is closed. */
  static class Session implements InvocationHandler
  {
    final String user;
    boolean closed;

    Session(String user) { this.user = user; }

    public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) throws SQLException
    {
      switch (m.getName())
      {
        case "close":
          closed = true;
          return null;
        case "isClosed":
          return closed;
        case "prepareStatement":
        case "prepareCall":
          if (closed)
            throw new SQLException("Closed Connection");
          return proxy(OracleCallableStatement.class, new Statement(this, (String)a[0]));
        case "getMetaData":
          // Apart from getUserName, every metadata call gives null, false or zero, where a driver
          // reports the database's real metadata.
          return proxy(DatabaseMetaData.class, (q, mm, aa) -> mm.getName().equals("getUserName") ? user : nothing(mm.getReturnType()));
        default:
          // Any other connection call, such as createStatement, commit or rollback, does nothing
          // and gives null, false or zero.
          return nothing(m.getReturnType());
      }
    }
  }

  /** A statement: its SQL and bound parameters, answered when it is executed. */
  static class Statement implements InvocationHandler
  {
    final Session session;
    final String sql;
    final Map<Integer, Object> params = new HashMap<>();

    Statement(Session session, String sql) { this.session = session; this.sql = sql; }

    public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) throws SQLException
    {
      // Statements keep answering queries after their connection is closed, where a driver would
      // throw.
      if (m.getName().startsWith("set") && a != null && a.length == 2 && a[0] instanceof Integer)
        params.put((Integer)a[0], a[1]);
      else if (m.getName().equals("executeQuery"))
        return query(session.user, bind());
      // Only executeQuery is answered; execute and executeUpdate run nothing and give false or
      // zero, so no statement changes the data, unlike a real database.
      return nothing(m.getReturnType());
    }

    // The statement with each ? replaced by its parameter as an SQL literal.
    private String bind() throws SQLException
    {
      StringBuilder s = new StringBuilder();
      int n = 0;
      for (char c : sql.toCharArray())
      {
        if (c != '?')
        {
          s.append(c);
          continue;
        }
        Object v = params.get(++n);
        if (v instanceof Datum)
          v = ((Datum)v).stringValue();
        s.append(v instanceof Number ? v.toString() : "'" + String.valueOf(v).replace("'", "''") + "'");
      }
      return s.toString();
    }
  }

  private static final Pattern FROM = Pattern.compile("from ([\\w$.]+)");
  private static final Pattern ID = Pattern.compile("rasterid = '?(-?\\d+)'?");
  private static final Pattern RDT = Pattern.compile("rasterdatatable = '([^']*)'");
  private static final Pattern CELL = Pattern.compile("getcellvalue\\((?:a\\.)?(\\w+), ?(-?\\d+), ?(-?\\d+), ?(-?\\d+), ?(-?\\d+)\\)");
  private static final Pattern GETID = Pattern.compile("getid\\((?:a\\.)?(\\w+)\\)");
  private static final Pattern COLUMN = Pattern.compile("^select (?:a\\.)?(\\w+) from");

  static ResultSet query(String user, String sql) throws SQLException
  {
    // Lower-casing the whole statement lowers quoted literals too, so names and values in WHERE
    // clauses match without regard to case, where the server compares strings exactly.
    String q = sql.replaceAll("\\s+", " ").replaceAll(" ?([(),]) ?", "$1").replace(",", ", ").trim().toLowerCase();
    List<Object[]> rows = new ArrayList<>();
    if (q.equals("select sdo_version from dual"))
    {
      // The version is fixed here, whatever server a program expects.
      rows.add(new Object[] {"11.2.0.4.0"});
      return result(new String[] {"SDO_VERSION"}, rows);
    }
    if (q.contains("from all_sdo_geor_sysdata"))
    {
      // Any WHERE clause is ignored: every raster is listed, with the session user as its owner.
      String[] names = q.substring(7, q.indexOf(" from ")).toUpperCase().split(", ");
      for (GeoRaster g : rasters)
      {
        Map<String, Object> row = Map.of("OWNER", user, "TABLE_NAME", g.table, "COLUMN_NAME", g.column,
                                         "RASTER_ID", g.id, "RDT_TABLE_NAME", g.rdt);
        Object[] values = new Object[names.length];
        for (int i = 0; i < names.length; i++)
          if ((values[i] = row.get(names[i])) == null)
            throw new SQLException("ORA-00904: \"" + names[i] + "\": invalid identifier");
        rows.add(values);
      }
      return result(names, rows);
    }
    Matcher from = FROM.matcher(q);
    if (!from.find())
      throw new SQLException("ORA-00900: invalid SQL statement");
    String table = from.group(1).toUpperCase();
    if (table.contains("."))
    {
      // Tables in another schema are reported missing even where the server would grant access to
      // them.
      if (!table.startsWith(user + "."))
        throw new SQLException("ORA-00942: table or view does not exist");
      table = table.substring(user.length() + 1);
    }
    if (q.contains("rasterblock"))
      return blocks(table, q);
    String column = match(CELL, q, match(GETID, q, match(COLUMN, q, null)));
    boolean known = false;
    for (GeoRaster g : rasters)
    {
      if (!g.table.equalsIgnoreCase(table))
        continue;
      known = true;
      if (column == null || !g.column.equalsIgnoreCase(column))
        throw new SQLException("ORA-00904: \"" + column + "\": invalid identifier");
      if (!String.valueOf(g.id).equals(match(ID, q, "")) || !g.rdt.equalsIgnoreCase(match(RDT, q, "")))
        continue;
      Matcher cell = CELL.matcher(q);
      if (cell.find())
        rows.add(new Object[] {cellValue(g, Integer.parseInt(cell.group(2)), Integer.parseInt(cell.group(3)),
                                         Integer.parseInt(cell.group(4)), Integer.parseInt(cell.group(5)))});
      else if (GETID.matcher(q).find())
        rows.add(new Object[] {g.userId});
      else
        rows.add(new Object[] {new STRUCT("MDSYS.SDO_GEORASTER", new Datum[] {new NUMBER(g.rasterType), null,
                                          new CHAR(g.rdt), new NUMBER(g.id), new CHAR(g.xml)})});
    }
    if (!known)
      throw new SQLException("ORA-00942: table or view does not exist");
    return result(new String[] {column.toUpperCase()}, rows);
  }

  private static String match(Pattern p, String q, String otherwise)
  {
    Matcher m = p.matcher(q);
    return m.find() ? m.group(1) : otherwise;
  }

  private static Object cellValue(GeoRaster g, int level, int row, int column, int band) throws SQLException
  {
    int r = row - g.ultRow, c = column - g.ultColumn;
    if (level < 0 || level > g.maxLevel || r < 0 || c < 0 || band < 0 || band >= g.cells.getNumBands()
        || r >= g.levelSize(g.cells.getHeight(), level) || c >= g.levelSize(g.cells.getWidth(), level))
      throw new SQLException("ORA-13415: invalid or out of scope point specification");
    int rbs = g.rowBlockSize(level), cbs = g.columnBlockSize(level), bytes = g.cellBytes();
    byte[] data = ((ByteArrayInputStream)block(g, level, band / g.bandBlock, r / rbs, c / cbs).getBinaryStream()).readAllBytes();
    // The cell's bytes are read as an unsigned big-endian integer, so signed or floating-point
    // cells give their raw bits, where the server's getCellValue gives the cell's value.
    long v = 0;
    for (int k = 0, at = index(g, band % g.bandBlock, r % rbs, c % cbs, rbs, cbs) * bytes; k < bytes; k++)
      v = (v << 8) | (data[at + k] & 0xff);
    return v;
  }

  // The place of a cell within its block, as the raster's interleaving says.
  private static int index(GeoRaster g, int b, int y, int x, int rbs, int cbs)
  {
    if (g.interleaving == 1)
      return (b * rbs + y) * cbs + x;
    return g.interleaving == 2 ? (y * g.bandBlock + b) * cbs + x : (y * cbs + x) * g.bandBlock + b;
  }

  // The kept block of a raster, cut from its cells the first time it is asked for; each cell
  // takes bytes of its sample size, big-endian.
  private static synchronized BLOB block(GeoRaster g, int l, int bb, int rb, int cb)
  {
    return blocks.computeIfAbsent(g.rdt + " " + g.id + " " + l + " " + bb + " " + rb + " " + cb, key -> {
      int w = g.levelSize(g.cells.getWidth(), l), h = g.levelSize(g.cells.getHeight(), l), bands = g.cells.getNumBands();
      int rbs = g.rowBlockSize(l), cbs = g.columnBlockSize(l), bytes = g.cellBytes();
      byte[] data = new byte[rbs * cbs * g.bandBlock * bytes];
      for (int b = 0; b < g.bandBlock; b++)
        for (int y = 0; y < rbs; y++)
          for (int x = 0; x < cbs; x++)
          {
            int row = rb * rbs + y, col = cb * cbs + x, band = bb * g.bandBlock + b;
            int v = row < h && col < w && band < bands ? g.cells.getSample(col << l, row << l, band) : 0;
            for (int k = 0, at = index(g, b, y, x, rbs, cbs) * bytes; k < bytes; k++)
              data[at + k] = (byte)(v >>> (8 * (bytes - 1 - k)));
          }
      return new BLOB(data);
    });
  }

  private static final Pattern LEVEL = Pattern.compile("pyramidlevel = (\\d+)");
  private static final Pattern ROWS = Pattern.compile("rowblocknumber between (-?\\d+) and (-?\\d+)");
  private static final Pattern COLUMNS = Pattern.compile("columnblocknumber between (-?\\d+) and (-?\\d+)");

  // The blocks of one raster and level within the row and column block ranges.
  private static ResultSet blocks(String table, String q) throws SQLException
  {
    Matcher level = LEVEL.matcher(q), rows = ROWS.matcher(q), cols = COLUMNS.matcher(q);
    if (!level.find() || !rows.find() || !cols.find())
      throw new SQLException("ORA-00904: invalid block query");
    int l = Integer.parseInt(level.group(1));
    List<Object[]> out = new ArrayList<>();
    boolean known = false;
    for (GeoRaster g : rasters)
    {
      if (!g.rdt.equalsIgnoreCase(table))
        continue;
      known = true;
      if (!String.valueOf(g.id).equals(match(ID, q, "")) || l > g.maxLevel)
        continue;
      int w = g.levelSize(g.cells.getWidth(), l), h = g.levelSize(g.cells.getHeight(), l), bands = g.cells.getNumBands();
      int rbs = g.rowBlockSize(l), cbs = g.columnBlockSize(l), bbs = g.bandBlock;
      for (int rb = Math.max(0, Integer.parseInt(rows.group(1))); rb <= Integer.parseInt(rows.group(2)) && rb * rbs < h; rb++)
        for (int cb = Math.max(0, Integer.parseInt(cols.group(1))); cb <= Integer.parseInt(cols.group(2)) && cb * cbs < w; cb++)
          for (int bb = 0; bb * bbs < bands; bb++)
          {
            double[] mbr = {g.ultRow + rb * rbs, g.ultColumn + cb * cbs,
                            g.ultRow + rb * rbs + rbs - 1, g.ultColumn + cb * cbs + cbs - 1};
            Datum[] ords = new Datum[4];
            for (int i = 0; i < 4; i++)
              ords[i] = new NUMBER(mbr[i]);
            STRUCT geometry = new STRUCT("MDSYS.SDO_GEOMETRY", new Datum[] {new NUMBER(2003), null, null,
              new STRUCT("MDSYS.SDO_ELEM_INFO_ARRAY", new Datum[] {new NUMBER(1), new NUMBER(1003), new NUMBER(3)}),
              new STRUCT("MDSYS.SDO_ORDINATE_ARRAY", ords)});
            out.add(new Object[] {g.id, (long)l, (long)bb, (long)rb, (long)cb, geometry, block(g, l, bb, rb, cb)});
          }
    }
    if (!known)
      throw new SQLException("ORA-00942: table or view does not exist");
    return result(new String[] {"RASTERID", "PYRAMIDLEVEL", "BANDBLOCKNUMBER", "ROWBLOCKNUMBER",
                                "COLUMNBLOCKNUMBER", "BLOCKMBR", "RASTERBLOCK"}, out);
  }

  private static ResultSet result(String[] labels, List<Object[]> rows)
  {
    int[] at = {-1};
    return (ResultSet)proxy(OracleResultSet.class, (p, m, a) -> {
      String name = m.getName();
      if (name.equals("next"))
        return ++at[0] < rows.size();
      // getMetaData, wasNull, close and any call that isn't a one-argument getter give null, false
      // or zero, so wasNull never reports a null read, unlike a driver.
      if (!name.startsWith("get") || a == null || a.length != 1 || name.equals("getMetaData"))
        return nothing(m.getReturnType());
      int index = -1;
      if (a[0] instanceof Integer)
        index = (Integer)a[0] - 1;
      else
        for (int i = 0; i < labels.length; i++)
          if (labels[i].equalsIgnoreCase((String)a[0]))
            index = i;
      if (index < 0 || index >= labels.length)
        throw new SQLException("Invalid column name: " + a[0]);
      if (at[0] < 0 || at[0] >= rows.size())
        throw new SQLException("Exhausted Resultset");
      Object v = rows.get(at[0])[index];
      Class<?> t = m.getReturnType();
      if (name.equals("getNUMBER"))
        return v == null ? null : v instanceof Long ? new NUMBER((Long)v) : new NUMBER(((Number)v).doubleValue());
      if (t == String.class)
        return v == null ? null : v instanceof Datum ? ((Datum)v).stringValue() : v.toString();
      if (!t.isPrimitive())
        return v;
      double d = v == null ? 0 : v instanceof Number ? ((Number)v).doubleValue() : Double.parseDouble(v.toString());
      return t == int.class ? (int)d : t == long.class ? (long)d : t == short.class ? (short)d :
             t == float.class ? (float)d : t == double.class ? d : t == byte.class ? (byte)d : (Object)(d != 0);
    });
  }
}
