/*
 * Scene callbacks GameScreen calls: attach, per-frame update with a key mask, hide and show,
 * detach.
 */
package quickgame.client;

public interface GameState {

	public void update(int keyMask);

	public void attach(GameScreen screen);

	public void detach();

	public void onHide();

	public void onShow();
}
