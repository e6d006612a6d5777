/**
 * Hands the game loop from one screen module to another.
 */
public class DialogList {

   public void show(GameState from, GameState to, byte state) {
      GameScreen.engine = to;
      to.setState(to.state, state);
   }
}
