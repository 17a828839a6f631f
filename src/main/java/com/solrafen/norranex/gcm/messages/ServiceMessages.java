/*
 * Builds a fresh push message from its type string; null or unmatched types give null.
 */
package com.solrafen.norranex.gcm.messages;

public class ServiceMessages {
    static PushMessage  fromType(String type) {
        // A switch on a null string throws, so null is checked first.
        if (type == null) {
            return null;
        }
        switch (type) {
            case "update":
                return new UpdatePush();
        }

        return null;
    }
}
