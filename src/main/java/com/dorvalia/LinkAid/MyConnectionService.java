/*
 * Builds the Connection that Telecom asks this service for on each outgoing call. The connection
 * carries the requested address and starts in the dialing state. On a disconnect request it
 * reports a local disconnect and destroys itself, and the service keeps no other state.
 */
package com.dorvalia.LinkAid;

import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

/**
 * Answers the outgoing call request that LinkAidUtils.placeCall routes here.
 */
public class MyConnectionService extends ConnectionService {
    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Connection connection = new Connection() {
            @Override
            public void onDisconnect() {
                // Marks the call as ended by the local side before destroy releases the
                // connection.
                setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
                destroy();
            }
        };
        connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        connection.setDialing();
        return connection;
    }
}
