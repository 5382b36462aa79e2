/*
 * Releases a media player once it reports end of media, stopping and deallocating it and ignoring
 * any exception those calls throw.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class PlayerEndListener implements PlayerListener {

    public final void playerUpdate(Player player, String event, Object data) {
        if (event.equals("endOfMedia")) {
            try {
                player.stop();
                player.deallocate();
            } catch (Exception e) {
            }
        }
    }
}
