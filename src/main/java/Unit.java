/**
 * A general of the party.
 */
public class Unit extends Combatant {

   public int nextExp;
   public int totalExp;
   public int levelExp;
   public int tick;
}
