package com.allatro.mobilesdk.digitalkey.api

data class UserMessagesGroup(
    val threadId: String,
    val parent: UserMessage,
    val children: List<UserMessage> = listOf()
) {

    // The first message of the thread becomes the parent, the rest its children.
    constructor(threadId: String, messages: List<UserMessage>) : this(
        threadId = threadId,
        parent = messages[0],
        children = messages.drop(1)
    )

    val unreadMessageCount: Int get() =
        children.count { !it.isRead } + (if (parent.isRead) 0 else 1)

    fun asList(): List<UserMessage> {
        return listOf(
            listOf(parent),
            children
        ).flatten()
    }

    fun hasUnreadMessages(): Boolean = unreadMessageCount != 0
}
