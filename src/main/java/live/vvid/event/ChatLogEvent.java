/*
 * Event with a final field carrying the one chat Message parsed from a chatlog push.
 */
package live.vvid.event;

import live.vvid.model.Message;

public class ChatLogEvent {
    public final Message chatLog;

    public ChatLogEvent(Message chatLog) {
        this.chatLog = chatLog;
    }
}
