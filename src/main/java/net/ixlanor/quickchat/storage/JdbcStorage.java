/*
 * Persists player data through JDBC, one quickchat_players row per player, with the list fields
 * joined by commas. A single Connection is cached, and connection() reopens it through connect()
 * whenever it is missing or fails a validity check. Every statement goes through connection().
 * init creates the table, loadAllPlayerData maps the columns back in SELECT order, and save tries
 * an UPDATE first, then an INSERT when no row was touched. SQL errors are logged, not thrown to
 * callers.
 */
package net.ixlanor.quickchat.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import net.ixlanor.quickchat.Quickchat;

/**
 * Keeps one row per player in the quickchat_players table; lists are stored comma separated.
 * SqliteStorage and MysqlStorage only say how to connect.
 */
public abstract class JdbcStorage extends StorageProvider {

    protected final Quickchat plugin;
    /**
     * Null until the first statement opens it.
     */
    private Connection connection;

    protected JdbcStorage(Quickchat plugin) {
        this.plugin = plugin;
    }

    /**
     * Subclasses open a new connection here. It is called again each time the cached one is found
     * invalid.
     */
    protected abstract Connection connect() throws SQLException;

    @Override
    public void init() {
        // Because uuid is the primary key, there is at most one row per player. The two toggles
        // default to false in a row inserted without them.
        try (PreparedStatement ps = connection().prepareStatement("CREATE TABLE IF NOT EXISTS quickchat_players ("
                + "uuid VARCHAR(36) PRIMARY KEY, color VARCHAR(255), styles VARCHAR(255), ignored TEXT, "
                + "chat_disabled BOOLEAN NOT NULL DEFAULT FALSE, pms_disabled BOOLEAN NOT NULL DEFAULT FALSE)")) {
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not open the database", e);
        }
    }

    @Override
    public void close() {
        try {
            // There is nothing to close when no statement ever ran.
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not close the database", e);
        }
    }

    @Override
    public PlayerData loadAllPlayerData(UUID uuid) {
        try (PreparedStatement ps = connection().prepareStatement(
                "SELECT color, styles, ignored, chat_disabled, pms_disabled FROM quickchat_players WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // No row means nothing has been saved yet. Control then falls through to the
                // defaults, as it also does after a logged error.
                if (rs.next()) {
                    // Column indexes follow the SELECT order. A NULL or empty styles or ignored
                    // column becomes an empty list through split.
                    return new PlayerData(rs.getString(1), split(rs.getString(2)), split(rs.getString(3)),
                            rs.getBoolean(4), rs.getBoolean(5));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not load the data of " + uuid, e);
        }
        return new PlayerData();
    }

    /**
     * Updates the player's row, or inserts it when there is none yet.
     */
    @Override
    protected void save(UUID uuid, String[] fields, Object... values) {
        try {
            // With the fields color and styles this builds "UPDATE quickchat_players SET color =
            // ?, styles = ? WHERE uuid = ?", so the values fill the placeholders in order and the
            // UUID fills the last one.
            String update = "UPDATE quickchat_players SET " + String.join(" = ?, ", fields) + " = ? WHERE uuid = ?";
            // Zero updated rows means the player has no row yet.
            if (execute(update, uuid, values) == 0) {
                // For the same fields this builds "INSERT INTO quickchat_players (color, styles,
                // uuid) VALUES (?, ?, ?)". uuid is listed last to match execute's parameter order.
                String insert = "INSERT INTO quickchat_players (" + String.join(", ", fields) + ", uuid) VALUES ("
                        + "?, ".repeat(fields.length) + "?)";
                execute(insert, uuid, values);
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save the data of " + uuid, e);
        }
    }

    /**
     * Runs one statement with the values, then the UUID, as its parameters.
     */
    @SuppressWarnings("unchecked")
    private int execute(String sql, UUID uuid, Object[] values) throws SQLException {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                Object value = values[i];
                // JDBC parameters are 1-based. A List of strings is joined with commas, the form
                // split reads back; any other value is passed to setObject as it is.
                ps.setObject(i + 1, value instanceof List ? String.join(",", (List<String>) value) : value);
            }
            // The UUID always takes the placeholder after all the values.
            ps.setString(values.length + 1, uuid.toString());
            return ps.executeUpdate();
        }
    }

    /**
     * The open connection, opened again when the server dropped it.
     */
    private Connection connection() throws SQLException {
        // isValid waits up to 2 seconds for its check before the connection is treated as dropped.
        if (connection == null || !connection.isValid(2)) {
            connection = connect();
        }
        return connection;
    }

    private static List<String> split(String value) {
        // Null or empty becomes an empty list. Otherwise the value is split at commas, so "a,b"
        // gives [a, b].
        return value == null || value.isEmpty() ? List.of() : Arrays.asList(value.split(","));
    }
}
