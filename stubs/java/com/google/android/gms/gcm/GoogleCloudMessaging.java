package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for Google Play services' push client, which no registry here serves. It reads the
 * message type of a push intent and makes registration ids of its own; it talks to no server.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /** The push service marks the type in the "message_type" extra; a plain message has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /** Returns a new registration id of its own making; the sender ids are not checked. */
    public String register(String... senderIds) {
        // Never throws, unlike the real call, which can throw IOException.
        return "stub-" + UUID.randomUUID();
    }
}
