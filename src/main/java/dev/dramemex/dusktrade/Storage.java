/*
 * Keeps DuskTrade's trade records, delivery and economy intents, per-player mailbox entries and an
 * audit trail in a SQL database reached through a HikariCP pool. The pool is SQLite on a local
 * file unless a JDBC URL is given. The constructor builds the pool and creates or updates the
 * schema before returning. Each public async method hands its work to one daemon thread and
 * returns a CompletableFuture, so writes run one at a time in the order they were submitted. A
 * SQLException inside that work is wrapped in a CompletionException, so the returned future fails
 * with it. Mailbox items move from PENDING to CLAIMING through claim, then to DELIVERED through
 * finishClaim.
 */
package dev.dramemex.dusktrade;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class Storage implements AutoCloseable {
    /**
     * The compact constructor copies the payload, so later changes to the caller's array do not
     * reach the entry; a null payload throws NullPointerException from Arrays.copyOf.
     */
    public record MailEntry(java.util.UUID id, byte[] payload) { public MailEntry { payload = Arrays.copyOf(payload, payload.length); } }
    private final HikariDataSource dataSource;
    /**
     * One worker thread, together with a pool of at most one connection, keeps database work from
     * running in parallel. Because the thread is a daemon, it does not keep the JVM alive at
     * shutdown.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "DuskTrade-Storage"); t.setDaemon(true); return t; });
    /**
     * A null or blank jdbcUrl selects SQLite at the file's absolute path, and a username or
     * password is set only when non-blank. SQLite gets a 5000 ms busy timeout both as a driver
     * property and as connection init SQL; other drivers get prepared-statement caching instead.
     * migrate runs here on the calling thread, so a schema failure surfaces as the constructor's
     * SQLException.
     */
    public Storage(Path file, String jdbcUrl, String user, String password) throws SQLException { var cfg = new HikariConfig(); var sqlite = jdbcUrl == null || jdbcUrl.isBlank(); cfg.setJdbcUrl(sqlite ? "jdbc:sqlite:" + file.toAbsolutePath() : jdbcUrl); if (user != null && !user.isBlank()) cfg.setUsername(user); if (password != null && !password.isBlank()) cfg.setPassword(password); cfg.setMaximumPoolSize(1); cfg.setMinimumIdle(0); cfg.setPoolName("DuskTrade-Hikari"); if (sqlite) { cfg.addDataSourceProperty("busy_timeout", "5000"); cfg.setConnectionInitSql("PRAGMA busy_timeout=5000"); } else { cfg.addDataSourceProperty("cachePrepStmts", "true"); cfg.addDataSourceProperty("prepStmtCacheSize", "250"); cfg.addDataSourceProperty("prepStmtCacheSqlLimit", "2048"); } dataSource = new HikariDataSource(cfg); migrate(sqlite); }
    /**
     * WAL journaling applies only to SQLite. schema_version is seeded with 1 only when it holds no
     * rows, so running this again does not add a second row.
     */
    private void migrate(boolean sqlite) throws SQLException { try (var c = dataSource.getConnection(); var s = c.createStatement()) { if (sqlite) s.execute("PRAGMA journal_mode=WAL"); s.executeUpdate("CREATE TABLE IF NOT EXISTS schema_version(version INTEGER NOT NULL)"); try (var rs = s.executeQuery("SELECT COUNT(*) FROM schema_version")) { if(rs.next() && rs.getInt(1)==0) s.executeUpdate("INSERT INTO schema_version VALUES(1)"); }
        s.executeUpdate("CREATE TABLE IF NOT EXISTS trades (trade_id VARCHAR(36) PRIMARY KEY, short_id VARCHAR(16), player_a VARCHAR(36), player_b VARCHAR(36), state VARCHAR(24), revision BIGINT, created_at BIGINT, reason TEXT, escrow_a BLOB, escrow_b BLOB, money_a DECIMAL(19,2) NOT NULL DEFAULT 0, money_b DECIMAL(19,2) NOT NULL DEFAULT 0)");
        s.executeUpdate("CREATE TABLE IF NOT EXISTS deliveries (delivery_id VARCHAR(80) PRIMARY KEY, trade_id VARCHAR(36), recipient VARCHAR(36), status VARCHAR(24), payload BLOB, created_at BIGINT)");
        s.executeUpdate("CREATE TABLE IF NOT EXISTS mailbox_entries (entry_id VARCHAR(36) PRIMARY KEY, player_id VARCHAR(36), payload BLOB, status VARCHAR(24), created_at BIGINT)");
        s.executeUpdate("CREATE TABLE IF NOT EXISTS trade_audit (id INTEGER PRIMARY KEY, trade_id VARCHAR(36), action VARCHAR(48), detail TEXT, at BIGINT)");
        s.executeUpdate("CREATE TABLE IF NOT EXISTS economy_operations (trade_id VARCHAR(36) PRIMARY KEY, money_a DECIMAL(19,2), money_b DECIMAL(19,2), status VARCHAR(24), updated_at BIGINT)");
        // For an existing trades table that lacks money_a, this runs ALTER TABLE trades ADD COLUMN
        // money_a DECIMAL(19,2) NOT NULL DEFAULT 0, so old rows read as 0.
        addColumnIfMissing(c, "trades", "money_a", "DECIMAL(19,2) NOT NULL DEFAULT 0");
        addColumnIfMissing(c, "trades", "money_b", "DECIMAL(19,2) NOT NULL DEFAULT 0");
        // These indexes serve lookups by state and player: one for each side of a trade, one for
        // mailbox owner and status, and one for deliveries by trade.
        addIndexIfMissing(c, "trades", "idx_trades_state_a_created", "state,player_a,created_at");
        addIndexIfMissing(c, "trades", "idx_trades_state_b_created", "state,player_b,created_at");
        addIndexIfMissing(c, "mailbox_entries", "idx_mailbox_owner_status", "player_id,status");
        addIndexIfMissing(c, "deliveries", "idx_deliveries_trade", "trade_id,status"); } }
    /**
     * The row is upserted on trade_id. On conflict, only state, revision, reason, escrow and money
     * are replaced; short_id, the players and created_at keep their first values. With autocommit
     * off, the upsert and its audit row commit together. The audit detail reads like "LOCKED
     * rev=3".
     */
    public CompletableFuture<Void> save(TradeSession.Persistence s, byte[] a, byte[] b, String act){return CompletableFuture.runAsync(()->{String sql="INSERT INTO trades(trade_id,short_id,player_a,player_b,state,revision,created_at,reason,escrow_a,escrow_b,money_a,money_b) VALUES(?,?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT(trade_id) DO UPDATE SET state=excluded.state,revision=excluded.revision,reason=excluded.reason,escrow_a=excluded.escrow_a,escrow_b=excluded.escrow_b,money_a=excluded.money_a,money_b=excluded.money_b"; try(var c=dataSource.getConnection()){c.setAutoCommit(false); try(var p=c.prepareStatement(sql)){p.setString(1,s.id().toString());p.setString(2,s.shortId());p.setString(3,s.a().toString());p.setString(4,s.b().toString());p.setString(5,s.state().name());p.setLong(6,s.revision());p.setLong(7,s.created().toEpochMilli());p.setString(8,s.reason());p.setBytes(9,a);p.setBytes(10,b);p.setBigDecimal(11,s.moneyA());p.setBigDecimal(12,s.moneyB());p.executeUpdate();} audit(c,s.id(),act,s.state()+" rev="+s.revision());c.commit();}catch(SQLException e){throw new CompletionException(e);}},io); }
    /**
     * ON CONFLICT DO NOTHING makes a repeated call with the same delivery_id leave the first row,
     * including its payload and status, unchanged. New rows always start as PENDING.
     */
    public CompletableFuture<Void> deliveryIntent(String id, java.util.UUID trade, java.util.UUID recipient, byte[] payload){return CompletableFuture.runAsync(()->{try(var c=dataSource.getConnection(); var p=c.prepareStatement("INSERT INTO deliveries(delivery_id,trade_id,recipient,status,payload,created_at) VALUES(?,?,?,?,?,?) ON CONFLICT(delivery_id) DO NOTHING")){p.setString(1,id);p.setString(2,trade.toString());p.setString(3,recipient.toString());p.setString(4,"PENDING");p.setBytes(5,payload);p.setLong(6,Instant.now().toEpochMilli());p.executeUpdate();}catch(SQLException e){throw new CompletionException(e);}},io); }
    /**
     * Records each participant's amount through moneyFor. A second intent for the same trade is
     * ignored, so the amounts stored first stand.
     */
    public CompletableFuture<Void> economyIntent(TradeSession s){return CompletableFuture.runAsync(()->{try(var c=dataSource.getConnection();var p=c.prepareStatement("INSERT INTO economy_operations(trade_id,money_a,money_b,status,updated_at) VALUES(?,?,?,?,?) ON CONFLICT(trade_id) DO NOTHING")){p.setString(1,s.id().toString());p.setBigDecimal(2,s.moneyFor(s.a()));p.setBigDecimal(3,s.moneyFor(s.b()));p.setString(4,"PENDING");p.setLong(5,Instant.now().toEpochMilli());p.executeUpdate();}catch(SQLException e){throw new CompletionException(e);}},io); }
    /**
     * Updates status and updated_at only. If no intent row exists for the trade, zero rows change
     * and the future still completes normally.
     */
    public CompletableFuture<Void> economyStage(java.util.UUID trade,String stage){return CompletableFuture.runAsync(()->{try(var c=dataSource.getConnection();var p=c.prepareStatement("UPDATE economy_operations SET status=?,updated_at=? WHERE trade_id=?")){p.setString(1,stage);p.setLong(2,Instant.now().toEpochMilli());p.setString(3,trade.toString());p.executeUpdate();}catch(SQLException e){throw new CompletionException(e);}},io); }
    /**
     * The positional insert depends on the column order entry_id, player_id, payload, status,
     * created_at. A repeated entry id violates the primary key, so the future fails.
     */
    public CompletableFuture<Void> mailbox(java.util.UUID owner, java.util.UUID entry, byte[] payload){return CompletableFuture.runAsync(()->{try(var c=dataSource.getConnection(); var p=c.prepareStatement("INSERT INTO mailbox_entries VALUES(?,?,?,?,?)")){p.setString(1,entry.toString());p.setString(2,owner.toString());p.setBytes(3,payload);p.setString(4,"PENDING");p.setLong(5,Instant.now().toEpochMilli());p.executeUpdate();}catch(SQLException e){throw new CompletionException(e);}},io); }
    /**
     * Counts trades left in RECOVERY, COMMITTING or LOCKED, and returns 0 if the query yields no
     * row.
     */
    public CompletableFuture<Integer> recoveryCount(){return CompletableFuture.supplyAsync(()->{try(var c=dataSource.getConnection();var p=c.prepareStatement("SELECT COUNT(*) FROM trades WHERE state='RECOVERY' OR state='COMMITTING' OR state='LOCKED'");var r=p.executeQuery()){return r.next()?r.getInt(1):0;}catch(SQLException e){throw new CompletionException(e);}},io);}
    /**
     * Completed trades where the player is either side are merged, newest first. The limit is
     * clamped to 1..7, so 0 becomes 1 and 20 becomes 7. The returned list is unmodifiable.
     */
    public CompletableFuture<java.util.List<CompletedTrade>> completedHistory(java.util.UUID player,int limit){return CompletableFuture.supplyAsync(()->{var out=new java.util.ArrayList<CompletedTrade>();String sql="SELECT trade_id,short_id,player_a,player_b,created_at,escrow_a,escrow_b,money_a,money_b FROM (SELECT trade_id,short_id,player_a,player_b,created_at,escrow_a,escrow_b,money_a,money_b FROM trades WHERE state='COMPLETED' AND player_a=? UNION ALL SELECT trade_id,short_id,player_a,player_b,created_at,escrow_a,escrow_b,money_a,money_b FROM trades WHERE state='COMPLETED' AND player_b=?) ORDER BY created_at DESC LIMIT ?";try(var c=dataSource.getConnection();var p=c.prepareStatement(sql)){p.setString(1,player.toString());p.setString(2,player.toString());p.setInt(3,Math.max(1,Math.min(7,limit)));try(var r=p.executeQuery()){while(r.next())out.add(new CompletedTrade(java.util.UUID.fromString(r.getString(1)),r.getString(2),java.util.UUID.fromString(r.getString(3)),java.util.UUID.fromString(r.getString(4)),r.getLong(5),r.getBytes(6),r.getBytes(7),r.getBigDecimal(8),r.getBigDecimal(9)));}}catch(SQLException e){throw new CompletionException(e);}return java.util.List.copyOf(out);},io); }
    /**
     * Runs synchronously on the caller's thread, not on the io executor. Every in-progress state
     * is moved to RECOVERY with a fixed reason, and the number of rows changed is returned.
     */
    public int recoverUnfinishedTrades() throws SQLException { try(var c=dataSource.getConnection(); var p=c.prepareStatement("UPDATE trades SET state='RECOVERY', reason=? WHERE state IN ('EDITING','A_CONFIRMED','B_CONFIRMED','LOCKED','COMMITTING')")){p.setString(1,"Plugin stopped or reloaded before the session completed"); return p.executeUpdate();}}
    /**
     * Reading PENDING entries and marking them CLAIMING share one transaction, so after commit a
     * second claim for the same owner does not return them again. An owner with no entries gets an
     * empty list and an empty batch.
     */
    public CompletableFuture<java.util.List<MailEntry>> claim(java.util.UUID owner){return CompletableFuture.supplyAsync(()->{var out=new java.util.ArrayList<MailEntry>(); try(var c=dataSource.getConnection()){c.setAutoCommit(false); try(var q=c.prepareStatement("SELECT entry_id,payload FROM mailbox_entries WHERE player_id=? AND status='PENDING'")){q.setString(1,owner.toString());try(var r=q.executeQuery()){while(r.next())out.add(new MailEntry(java.util.UUID.fromString(r.getString(1)),r.getBytes(2)));}} try(var u=c.prepareStatement("UPDATE mailbox_entries SET status='CLAIMING' WHERE entry_id=?")){for(var e:out){u.setString(1,e.id().toString());u.addBatch();}u.executeBatch();}c.commit();return out;}catch(SQLException e){throw new CompletionException(e);}},io);}
    /**
     * Only entries still in CLAIMING become DELIVERED; ids in any other status are left untouched.
     * Each update runs with the connection's default autocommit rather than in one explicit
     * transaction.
     */
    public CompletableFuture<Void> finishClaim(java.util.Collection<java.util.UUID> ids){return CompletableFuture.runAsync(()->{try(var c=dataSource.getConnection();var p=c.prepareStatement("UPDATE mailbox_entries SET status='DELIVERED' WHERE entry_id=? AND status='CLAIMING'")){for(var id:ids){p.setString(1,id.toString());p.addBatch();}p.executeBatch();}catch(SQLException e){throw new CompletionException(e);}},io); }
    /**
     * Writes on the caller's connection, so the audit row joins whatever transaction the caller
     * has open; save relies on this to commit both rows at once.
     */
    private static void audit(Connection c, java.util.UUID id, String action, String detail) throws SQLException { try(var p=c.prepareStatement("INSERT INTO trade_audit(trade_id,action,detail,at) VALUES(?,?,?,?)")){p.setString(1,id.toString());p.setString(2,action);p.setString(3,detail);p.setLong(4,Instant.now().toEpochMilli());p.executeUpdate();} }
    /**
     * The column is looked up through JDBC metadata, and ALTER runs only when that lookup returns
     * no row.
     */
    private static void addColumnIfMissing(Connection c,String table,String column,String definition)throws SQLException{var meta=c.getMetaData();try(var r=meta.getColumns(null,null,table,column)){if(!r.next())try(var s=c.createStatement()){s.executeUpdate("ALTER TABLE "+table+" ADD COLUMN "+column+" "+definition);}}}
    /**
     * Scans every index the driver reports for the table and compares names case-insensitively.
     * CREATE runs only when no name matches.
     */
    private static void addIndexIfMissing(Connection c,String table,String index,String columns)throws SQLException{var meta=c.getMetaData();try(var r=meta.getIndexInfo(null,null,table,false,false)){while(r.next())if(index.equalsIgnoreCase(r.getString("INDEX_NAME")))return;}try(var s=c.createStatement()){s.executeUpdate("CREATE INDEX "+index+" ON "+table+"("+columns+")");}}
    /**
     * Tasks still queued on the io thread get up to 5 seconds to finish before the pool closes, so
     * their writes are not lost.
     */
    @Override public void close(){io.shutdown();try{io.awaitTermination(5,TimeUnit.SECONDS);}catch(InterruptedException e){Thread.currentThread().interrupt();}dataSource.close();}
}
