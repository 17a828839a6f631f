package com.solrafen.norranex.gcm.messages;

public class ServiceMessages {
    static PushMessage  fromType(String type) {
        switch (type) {
            case "update":
                return new UpdatePush();
        }

        return null;
    }
}
