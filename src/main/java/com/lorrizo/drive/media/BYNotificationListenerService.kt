/*
 * A notification listener service that overrides no callbacks of its base class.
 */
package com.lorrizo.drive.media

import android.service.notification.NotificationListenerService

class BYNotificationListenerService : NotificationListenerService()
