/*
 * Encodes and decodes the messages servers exchange over Redis as compact JSON strings, one kind
 * of message per type code. Each static factory sets the type and origin server id plus only the
 * fields its kind uses; every other field stays null, or 0 for the timestamp. toJson writes the
 * type under "t" and the server under "s", then a per-type set of short keys, and fromJson reads
 * the same keys back into a new instance. fromJson returns null instead of throwing on malformed
 * JSON, a missing required key or an unknown type code, so every caller must null-check.
 */
package net.ixlanor.quickchat.redis;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RedisMessageData {
    /**
     * Wire codes written under "t"; fromJson and the receiver match them by exact string equality,
     * so sender and receiver must agree on each value.
     */
    public static final String TYPE_PM = "PM";
    public static final String TYPE_JOIN = "JOIN";
    public static final String TYPE_QUIT = "QUIT";
    public static final String TYPE_HEARTBEAT = "HB";
    public static final String TYPE_STAFFCHAT = "SC";
    public static final String TYPE_PUBLIC_CHAT = "PC";
    public static final String TYPE_BROADCAST = "BC";

    private final String type;
    private final String serverId;

    private String senderName;
    private String targetName;
    private String message;

    private String playerName;

    /**
     * Set only for heartbeats; timestamp stays 0 for every other type.
     */
    private String[] players;
    private long timestamp;

    /**
     * Shared by staff chat, public chat and broadcast; rawMessage is used only by public chat and
     * may be null.
     */
    private String formattedMessage;

    private String rawMessage;

    /**
     * type and serverId are fixed here; the per-type fields are assigned afterwards by a factory
     * or by fromJson.
     */
    private RedisMessageData(String type, String serverId) {
        this.type = type;
        this.serverId = serverId;
    }

    public static RedisMessageData privateMessage(String serverId, String senderName, String targetName, String message) {
        RedisMessageData data = new RedisMessageData(TYPE_PM, serverId);
        data.senderName = senderName;
        data.targetName = targetName;
        data.message = message;
        return data;
    }

    public static RedisMessageData playerJoin(String serverId, String playerName) {
        RedisMessageData data = new RedisMessageData(TYPE_JOIN, serverId);
        data.playerName = playerName;
        return data;
    }

    public static RedisMessageData playerQuit(String serverId, String playerName) {
        RedisMessageData data = new RedisMessageData(TYPE_QUIT, serverId);
        data.playerName = playerName;
        return data;
    }

    /**
     * The timestamp is taken when the object is built, not when it is published, and the array is
     * stored as given without copying.
     */
    public static RedisMessageData heartbeat(String serverId, String[] players) {
        RedisMessageData data = new RedisMessageData(TYPE_HEARTBEAT, serverId);
        data.players = players;
        data.timestamp = System.currentTimeMillis();
        return data;
    }

    public static RedisMessageData staffChat(String serverId, String senderName, String formattedMessage) {
        RedisMessageData data = new RedisMessageData(TYPE_STAFFCHAT, serverId);
        data.senderName = senderName;
        data.formattedMessage = formattedMessage;
        return data;
    }

    /**
     * rawMessage may be null, in which case toJson omits the "rm" key entirely.
     */
    public static RedisMessageData publicChat(String serverId, String senderName, String formattedMessage, String rawMessage) {
        RedisMessageData data = new RedisMessageData(TYPE_PUBLIC_CHAT, serverId);
        data.senderName = senderName;
        data.formattedMessage = formattedMessage;
        data.rawMessage = rawMessage;
        return data;
    }

    public static RedisMessageData broadcast(String serverId, String formattedMessage) {
        RedisMessageData data = new RedisMessageData(TYPE_BROADCAST, serverId);
        data.formattedMessage = formattedMessage;
        return data;
    }

    /**
     * A required field left null is passed to JSONObject.put, which drops the key, so the
     * receiving fromJson fails its getString and returns null for the whole message.
     */
    public String toJson() {
        JSONObject obj = new JSONObject();
        obj.put("t", type);
        obj.put("s", serverId);

        switch (type) {
            case TYPE_PM:
                obj.put("sn", senderName);
                obj.put("tn", targetName);
                obj.put("m", message);
                break;
            case TYPE_JOIN:
            case TYPE_QUIT:
                obj.put("p", playerName);
                break;
            case TYPE_HEARTBEAT:
                // A null list is sent as an empty array so the receiver's getJSONArray("ps") still
                // finds the key.
                obj.put("ps", players != null ? players : new String[0]);
                obj.put("ts", timestamp);
                break;
            case TYPE_STAFFCHAT:
                obj.put("sn", senderName);
                obj.put("fm", formattedMessage);
                break;
            case TYPE_PUBLIC_CHAT:
                obj.put("sn", senderName);
                obj.put("fm", formattedMessage);
                if (rawMessage != null) {
                    obj.put("rm", rawMessage);
                }
                break;
            case TYPE_BROADCAST:
                obj.put("fm", formattedMessage);
                break;
        }

        return obj.toString();
    }

    /**
     * Any parse failure, missing key or wrong value type is caught below and turned into null.
     */
    public static RedisMessageData fromJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            String type = obj.getString("t");
            String serverId = obj.getString("s");

            RedisMessageData data = new RedisMessageData(type, serverId);

            switch (type) {
                case TYPE_PM:
                    data.senderName = obj.getString("sn");
                    data.targetName = obj.getString("tn");
                    data.message = obj.getString("m");
                    break;
                case TYPE_JOIN:
                case TYPE_QUIT:
                    data.playerName = obj.getString("p");
                    break;
                case TYPE_HEARTBEAT:
                    // "ps" is required, and each element is read with getString, so one non-string
                    // entry makes the whole message decode to null.
                    JSONArray playersArray = obj.getJSONArray("ps");
                    data.players = new String[playersArray.length()];
                    for (int i = 0; i < playersArray.length(); i++) {
                        data.players[i] = playersArray.getString(i);
                    }
                    // A heartbeat without "ts" is stamped with the receiver's current time
                    // instead.
                    data.timestamp = obj.optLong("ts", System.currentTimeMillis());
                    break;
                case TYPE_STAFFCHAT:
                    data.senderName = obj.getString("sn");
                    data.formattedMessage = obj.getString("fm");
                    break;
                case TYPE_PUBLIC_CHAT:
                    data.senderName = obj.getString("sn");
                    data.formattedMessage = obj.getString("fm");
                    // A null default leaves rawMessage null when "rm" is absent, matching how
                    // toJson omits it.
                    data.rawMessage = obj.optString("rm", null);
                    break;
                case TYPE_BROADCAST:
                    data.formattedMessage = obj.getString("fm");
                    break;
                // Unknown codes yield null even though "t" and "s" parsed successfully.
                default:
                    return null;
            }

            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public String getType() {
        return type;
    }

    public String getServerId() {
        return serverId;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getMessage() {
        return message;
    }

    public String getPlayerName() {
        return playerName;
    }

    /**
     * Returns the internal array itself, so changes made through it alter this instance.
     */
    public String[] getPlayers() {
        return players;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getFormattedMessage() {
        return formattedMessage;
    }

    public String getRawMessage() {
        return rawMessage;
    }
}
