/*
 * Contract for a processor that acts on one received push bundle.
 */
package com.solrafen.norranex.gcm.messages;

import android.content.Context;
import android.os.Bundle;

interface PushMessage {
    void process(Context context, Bundle data);
}
