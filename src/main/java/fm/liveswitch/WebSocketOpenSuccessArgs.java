/*
 * Empty args passed to the open success callback once the handshake completes.
 */
package fm.liveswitch;

public class WebSocketOpenSuccessArgs
{
}
