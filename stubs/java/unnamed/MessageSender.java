/*
 * Stand-in for Cast's message sender: the way the media channel sends its JSON commands.
 */
package unnamed;

import java.io.IOException;

public interface MessageSender {
    void sendCustomMessage(String namespace, String message, long requestId) throws IOException;

    long nextRequestId();
}
