/**
 * Passes a purchase event on to the engine.
 */
public class EventHandler {

   public void handleEvent(int index, byte event) {
      GameScreen.engine.sendEvent(index, event);
   }
}
