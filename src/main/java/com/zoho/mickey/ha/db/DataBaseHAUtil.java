package com.zoho.mickey.ha.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers of database HA, where PostgreSQL streams its WAL to the peer's standby through the
 * physical replication slot of the primary.
 */
public class DataBaseHAUtil {

	private static final Logger LOG = Logger.getLogger(DataBaseHAUtil.class.getName());

	/**
	 * On the primary, the peer runs when a standby is streaming from it; on a standby, when it is
	 * streaming from the primary.
	 */
	public static boolean isPeerDataBaseRunning() throws SQLException {
		// The connection is closed when the check ends, whatever the outcome.
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			boolean inRecovery;
			try (PreparedStatement statement = connection.prepareStatement("select pg_is_in_recovery()");
					ResultSet rs = statement.executeQuery()) {
				// pg_is_in_recovery is true only on a standby.
				inRecovery = rs.next() && rs.getBoolean(1);
			}
			// A standby reports its incoming stream in pg_stat_wal_receiver.status, and a primary
			// reports its senders in pg_stat_replication.state.
			String sql = inRecovery ? "select count(*) from pg_stat_wal_receiver where status = ?" : "select count(*) from pg_stat_replication where state = ?";
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				statement.setString(1, "streaming");
				try (ResultSet rs = statement.executeQuery()) {
					// One streaming peer is enough.
					return rs.next() && rs.getLong(1) > 0;
				}
			}
		}
	}

	public static void dropReplicationSlot(Connection connection, String slotName) throws SQLException {
		LOG.log(Level.INFO, "Dropping replication slot {0}", slotName);
		// PostgreSQL raises an error for a slot that is missing or still in use; it reaches the
		// caller as SQLException.
		try (PreparedStatement statement = connection.prepareStatement("select pg_drop_replication_slot(?)")) {
			statement.setString(1, slotName);
			statement.execute();
		}
	}

	/**
	 * Sets the STATUS of the node's row in the given table (IP, STATUS), adding the row if needed.
	 */
	public static void updateStatus(String tableName, String ipaddr, String status) throws DataAccessException {
		// ON_DUPLICATE_PK_UPDATE turns the insert into an update when a row with the same key
		// exists.
		InsertQueryImpl insertQuery = new InsertQueryImpl(tableName, 1, InsertQueryImpl.Condition.ON_DUPLICATE_PK_UPDATE);
		Row row = new Row(tableName);
		row.set("IP", ipaddr);
		row.set("STATUS", status);
		insertQuery.addRow(row);
		DataAccess.add(insertQuery);
	}
}
