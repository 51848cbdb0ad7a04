package com.rendavo.controlcenterios.services;

import android.service.notification.NotificationListenerService;

/**
 * The notification-access component of the app. MainService and TopMainService name it when they
 * ask MediaSessionManager for the active media sessions, which needs notification access granted
 * to this listener. It handles no notifications itself.
 */
public class NotificationListener extends NotificationListenerService {
}
