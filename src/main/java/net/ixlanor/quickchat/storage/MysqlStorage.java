/*
 * Connects JdbcStorage to a MySQL server, taking its address, database and login from the
 * storage.mysql keys of the plugin config.
 */
package net.ixlanor.quickchat.storage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Stores player data in the MySQL database set under storage.mysql in config.yml.
 */
public class MysqlStorage extends JdbcStorage {

    public MysqlStorage(Quickchat plugin) {
        super(plugin);
    }

    @Override
    protected Connection connect() throws SQLException {
        FileConfiguration config = plugin.getConfig();
        String url = "jdbc:mysql://" + config.getString("storage.mysql.host", "127.0.0.1") + ":"
                + config.getInt("storage.mysql.port", 3306) + "/" + config.getString("storage.mysql.database", "test");
        // The config is read each time connect runs, so a reconnect uses the values loaded at that
        // moment.
        return DriverManager.getConnection(url, config.getString("storage.mysql.username", "root"),
                config.getString("storage.mysql.password", ""));
    }
}
