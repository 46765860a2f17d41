// Stand-in for Firebase Cloud Messaging (FirebaseMessaging), the push service, which can't be
// reached here: getToken() gives a completed play-services Task with a random token made once per
// process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token;

    private FirebaseMessaging() {
        // 32 hex digits from a SecureRandom-backed UUID
        token = UUID.randomUUID().toString().replace("-", "");
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
