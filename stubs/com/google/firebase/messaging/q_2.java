/*
 * Stand-in for firebase-messaging's encoder of its client events (not served): the served protobuf
 * encoder, without the generated field configuration of those events.
 */
package com.google.firebase.messaging;

import com.google.firebase.encoders.proto.ProtobufEncoder;

public final class q_2 {
    public static final ProtobufEncoder a_2 = ProtobufEncoder.builder().build();

    private q_2() {
    }
}
