package net.ixlanor.quickchat.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import net.ixlanor.quickchat.Quickchat;

/**
 * Stores player data in the SQLite file data.db in the data folder.
 */
public class SqliteStorage extends JdbcStorage {

    public SqliteStorage(Quickchat plugin) {
        super(plugin);
    }

    @Override
    protected Connection connect() throws SQLException {
        plugin.getDataFolder().mkdirs();
        return DriverManager.getConnection("jdbc:sqlite:" + new File(plugin.getDataFolder(), "data.db").getAbsolutePath());
    }
}
