/*
 * A topic's id, as subscribe and unsubscribe take it, with its title.
 */
package com.callavia.android.config.model

data class NotificationTopic(val id: String, val title: String)
