// Stand-in for Capacitor's push-notifications plugin service (served only as sources for a Gradle
// build): the app's FCM service extends it, and it is the real FirebaseMessagingService.
package com.capacitorjs.plugins.pushnotifications;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MessagingService extends FirebaseMessagingService {}
