/**
 * Receives a menu's events: a choice (event 0, with the selected index), or the cursor leaving
 * the grid past its left (-1) or right (-2) edge.
 */
public interface GameInputHandler
{
	void onMenuEvent(Object source, int event, int index);
}
